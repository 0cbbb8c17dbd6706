/*
 * Gray filter: the base vertex script plus the gray fragment script; StickFigureFilter runs it as
 * its first pass.
 */
package com.media.mediasdk.OpenGL.gl;

import com.media.mediasdk.OpenGL.processor.ShaderScript;

/**
 * Turns the frame gray.
 * 纹理类型：GLES20.GL_TEXTURE_2D
 */
class GrayFilter extends BaseFilter {
    protected static String TAG = "GrayFilter";

    GrayFilter() {
        super(_FilterType_Gray, BASE_VERT, ShaderScript.GetShaderScript(ShaderScript._ShaderScriptType_Color_Gray_Frag));

        Label = TAG;
    }
}
