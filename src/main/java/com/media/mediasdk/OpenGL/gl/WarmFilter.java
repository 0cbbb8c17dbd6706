/*
 * Warm filter: the base vertex script plus the warm fragment script, labelled with its TAG.
 */
package com.media.mediasdk.OpenGL.gl;

import com.media.mediasdk.OpenGL.processor.ShaderScript;

/**
 * Warm colour tone.
 * 纹理类型：GLES20.GL_TEXTURE_2D
 */
class WarmFilter extends BaseFilter {
    protected static String TAG = "WarmFilter";

    WarmFilter() {
        super(_FilterType_Warm, BASE_VERT, ShaderScript.GetShaderScript(ShaderScript._ShaderScriptType_Warm_Frag));

        Label = TAG;
    }
}
