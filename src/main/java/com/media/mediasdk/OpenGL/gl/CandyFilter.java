/*
 * Group filter that adds three children in order: a GrayFilter, a BaseFuncFilter with
 * FILTER_GAUSS, and one with FILTER_SOBEL.
 */
package com.media.mediasdk.OpenGL.gl;

import com.media.mediasdk.OpenGL.processor.ShaderScript;

/**
 *
 * 纹理类型：GLES20.GL_TEXTURE_2D
 */
class CandyFilter extends GroupFilter {
    protected static String TAG = "CandyFilter";

    /**
     * 构建方法
     */
    CandyFilter() {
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
    CandyFilter(String shader_vertex, String shader_fragment) {
        super(_FilterType_Candy, shader_vertex, shader_fragment);

        Label = TAG;
    }

    @Override
    protected void initBuffer() {
        super.initBuffer();

        // initBuffer runs inside BaseFilter's constructor, so these children exist before
        // CandyFilter's constructor body sets Label.
        addFilter(new GrayFilter());
        addFilter(new BaseFuncFilter(BaseFuncFilter.FILTER_GAUSS));
        addFilter(new BaseFuncFilter(BaseFuncFilter.FILTER_SOBEL));
    }
}
