/*
 * Base filter with the size uniforms turned on, plus shared fragment shader sources from
 * ShaderScript (the sobel, sobel2 and gauss scripts) that group filters pass in. Every constructor
 * ends in the two-shader one, which tags the filter _FilterType_BaseFunc and sets
 * _isShaderNeedTextureSize. As a result, OnCreate looks up uWidth and uHeight, and each draw
 * uploads the current size.
 */
package com.media.mediasdk.OpenGL.gl;

import com.media.mediasdk.OpenGL.processor.ShaderScript;

/**
 * 基础处理滤镜（对图像增强处理）
 * 纹理类型：GLES20.GL_TEXTURE_2D
 */
class BaseFuncFilter extends BaseFilter {
    protected static String TAG = "BaseFuncFilter";
    //公开属性
    static final String FILTER_SOBEL = ShaderScript.GetShaderScript(ShaderScript._ShaderScriptType_Func_sobel_Frag);        //边缘
    static final String FILTER_SOBEL_REVERSE = ShaderScript.GetShaderScript(ShaderScript._ShaderScriptType_Func_sobel2_Frag);
    static final String FILTER_GAUSS = ShaderScript.GetShaderScript(ShaderScript._ShaderScriptType_Func_gauss_Frag);          //高斯模糊

    /**
     * 构建方法
     */
    BaseFuncFilter() {
        this(ShaderScript.GetShaderScript(ShaderScript._ShaderScriptType_Base_Frag));
    }

    /**
     * 构建方法
     * @param shader_fragment  片段着色器
     */
    BaseFuncFilter(String shader_fragment){
        this(ShaderScript.GetShaderScript(ShaderScript._ShaderScriptType_Base_Vert), shader_fragment);
    }

    /**
     * 构建方法
     * @param shader_vertex  顶点着色器
     * @param shader_fragment  片段着色器
     */
    BaseFuncFilter(String shader_vertex, String shader_fragment) {
        super(_FilterType_BaseFunc, shader_vertex, shader_fragment);

        Label = TAG;

        // Set in the constructor, before any Create, so the flag is already in place when OnCreate
        // checks it.
        _isShaderNeedTextureSize = true;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }
}
