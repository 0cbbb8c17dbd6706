/*
 * Filter that samples an external OES texture using the OES vertex and fragment scripts.
 */
package com.media.mediasdk.OpenGL.gl;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.media.mediasdk.OpenGL.processor.ShaderScript;

/**
 * Reads an external OES texture (camera or decoder SurfaceTexture), the first pass of
 * TextureProcessorImpl.
 * 纹理类型：GLES11Ext.GL_TEXTURE_EXTERNAL_OES
 */
class OesFilter extends BaseFilter {
    protected static String TAG = "OesFilter";

    OesFilter() {
        super(_FilterType_OES,
                ShaderScript.GetShaderScript(ShaderScript._ShaderScriptType_OES_Vert),
                ShaderScript.GetShaderScript(ShaderScript._ShaderScriptType_OES_Frag));

        Label = TAG;
    }

    @Override
    protected boolean OnBindTexture(int nTextureID) {
        // Binds to the external-OES target rather than GL_TEXTURE_2D, because an external texture
        // can't be sampled through a 2D binding. It then points the sampler uniform at texture
        // unit 0.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, nTextureID);
        GLES20.glUniform1i(_glTexture, 0);
        return true;
    }
}
