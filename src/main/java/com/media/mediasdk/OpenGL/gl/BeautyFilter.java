/*
 * Skin smoothing filter. Unlike most filters, it passes its own vertex script as well as a
 * fragment script, and it asks for the frame size uniforms.
 */
package com.media.mediasdk.OpenGL.gl;

import com.media.mediasdk.OpenGL.processor.ShaderScript;

/**
 * Skin smoothing, with its own vertex script.
 * 纹理类型：GLES20.GL_TEXTURE_2D
 */
class BeautyFilter extends BaseFilter {
    protected static String TAG = "BeautyFilter";

    BeautyFilter() {
        super(_FilterType_Beautify,
                ShaderScript.GetShaderScript(ShaderScript._ShaderScriptType_Buautify_Vert),
                ShaderScript.GetShaderScript(ShaderScript._ShaderScriptType_Beautify_Frag));

        Label = TAG;
        // Offers the scripts the frame size (uWidth/uHeight); scripts without them ignore it.
        ShaderNeedTextureSize(true);
    }
}
