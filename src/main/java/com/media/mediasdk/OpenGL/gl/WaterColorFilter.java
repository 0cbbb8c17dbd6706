/*
 * Group filter whose single sub-filter runs the step-1 script; the group's own water colour
 * script, given the frame size, then draws the result.
 */
package com.media.mediasdk.OpenGL.gl;

import com.media.mediasdk.OpenGL.processor.ShaderScript;

/**
 * Water colour in two passes: the step-1 script into a texture, then the water colour script.
 * 纹理类型：GLES20.GL_TEXTURE_2D
 */
class WaterColorFilter extends GroupFilter {
    protected static String TAG = "WaterColorFilter";

    WaterColorFilter() {
        super(_FilterType_WaterColor, BASE_VERT,
                ShaderScript.GetShaderScript(ShaderScript._ShaderScriptType_Effect_water_color_Frag));

        Label = TAG;
        // Offers the script the frame size (uWidth/uHeight); a script without them ignores it.
        ShaderNeedTextureSize(true);
    }

    @Override
    protected void initBuffer() {
        super.initBuffer();

        // The step-1 pass is the only sub-filter, so Draw feeds its output texture straight to the
        // water colour script.
        addFilter(new BaseFuncFilter(
                ShaderScript.GetShaderScript(ShaderScript._ShaderScriptType_Effect_water_color_step1_Frag)));
    }
}
