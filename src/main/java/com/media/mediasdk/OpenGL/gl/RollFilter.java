/*
 * Draws with the base fragment script, as LazyFilter does; only its filter type and label set it
 * apart.
 */
package com.media.mediasdk.OpenGL.gl;

import com.media.mediasdk.OpenGL.processor.ShaderScript;

/**
 * No script of its own and nothing to build it from: draws with the base scripts under its own
 * type.
 * 纹理类型：GLES20.GL_TEXTURE_2D
 */
class RollFilter extends BaseFilter {
    protected static String TAG = "RollFilter";

    RollFilter() {
        super(_FilterType_Roll,
                ShaderScript.GetShaderScript(ShaderScript._ShaderScriptType_Base_Vert),
                ShaderScript.GetShaderScript(ShaderScript._ShaderScriptType_Base_Frag));

        Label = TAG;
    }
}
