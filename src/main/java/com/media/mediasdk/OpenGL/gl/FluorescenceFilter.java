/*
 * Fluorescence filter: the base vertex script with the fluorescence fragment script, labelled with
 * its TAG.
 */
package com.media.mediasdk.OpenGL.gl;

import com.media.mediasdk.OpenGL.processor.ShaderScript;

/**
 * Fluorescence effect.
 * 纹理类型：GLES20.GL_TEXTURE_2D
 */
class FluorescenceFilter extends BaseFilter {
    protected static String TAG = "FluorescenceFilter";

    FluorescenceFilter() {
        super(_FilterType_FluoreScense, BASE_VERT, ShaderScript.GetShaderScript(ShaderScript._ShaderScriptType_Effect_Fluorescence_Frag));

        Label = TAG;
    }
}
