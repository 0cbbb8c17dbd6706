/*
 * Group filter that adds a GrayFilter and then a BaseFuncFilter using FILTER_SOBEL, in that order.
 */
package com.media.mediasdk.OpenGL.gl;

import com.media.mediasdk.OpenGL.processor.ShaderScript;

/**
 *
 * 纹理类型：GLES20.GL_TEXTURE_2D
 */

class BlackMagicFilter extends GroupFilter {
    protected static String TAG = "BlackMagicFilter";

    /**
     * 构建方法
     */
    BlackMagicFilter() {
        this(
                ShaderScript.GetShaderScript(ShaderScript._ShaderScriptType_Base_Vert),
                ShaderScript.GetShaderScript(ShaderScript._ShaderScriptType_Base_Frag)
        );
    }

    /**
     * 构建方法
     * @param shader_vertex  自定义顶点着色器
     * @param shader_fragment  自定义片段着色器
     */
    BlackMagicFilter(String shader_vertex, String shader_fragment) {
        super(_FilterType_BlackMagic, shader_vertex, shader_fragment);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    @Override
    protected void initBuffer() {
        super.initBuffer();

        Label = TAG;

        // initBuffer is called from BaseFilter's constructor, so these children are added, and
        // Label is set, while the superclass constructors are still running.
        addFilter(new GrayFilter());
        addFilter(new BaseFuncFilter(BaseFuncFilter.FILTER_SOBEL));
    }
}
