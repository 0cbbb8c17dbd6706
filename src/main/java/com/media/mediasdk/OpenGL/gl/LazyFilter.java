/*
 * Pass-through filter that draws its input texture as is; WaterMarkFilter uses one, with clearing
 * turned off, to draw the mark.
 */
package com.media.mediasdk.OpenGL.gl;

import com.media.mediasdk.OpenGL.processor.ShaderScript;

/**
 * Draws its input unchanged with the base scripts.
 * 纹理类型：GLES20.GL_TEXTURE_2D
 */
class LazyFilter extends BaseFilter {
    protected static String TAG = "LazyFilter";

    LazyFilter() {
        super(_FilterType_Lazy, BASE_VERT, ShaderScript.GetShaderScript(ShaderScript._ShaderScriptType_Base_Frag));

        Label = TAG;
    }
}
