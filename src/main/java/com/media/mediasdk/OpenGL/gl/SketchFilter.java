/*
 * Sketch filter: the base vertex script with the sketch fragment script. It is one of the filters
 * that asks for the frame size uniforms.
 */
package com.media.mediasdk.OpenGL.gl;

import com.media.mediasdk.OpenGL.processor.ShaderScript;

/**
 * Pencil sketch look.
 * 纹理类型：GLES20.GL_TEXTURE_2D
 */
class SketchFilter extends BaseFilter {
    protected static String TAG = "SketchFilter";

    SketchFilter() {
        super(_FilterType_Sketch, BASE_VERT, ShaderScript.GetShaderScript(ShaderScript._ShaderScriptType_Sketch_Frag));

        Label = TAG;
        // Offers the script the frame size (uWidth/uHeight); a script without them ignores it.
        ShaderNeedTextureSize(true);
    }
}
