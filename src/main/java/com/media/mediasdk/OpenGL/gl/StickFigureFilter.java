/*
 * Two-pass group filter whose sub-filters do the work; the group's base scripts only draw their
 * result.
 */
package com.media.mediasdk.OpenGL.gl;

import com.media.mediasdk.OpenGL.processor.ShaderScript;

/**
 * Dark edges on a light ground: gray, then the reversed Sobel edge filter. No script of its own.
 * 纹理类型：GLES20.GL_TEXTURE_2D
 */
class StickFigureFilter extends GroupFilter {
    protected static String TAG = "StickFigureFilter";

    StickFigureFilter() {
        super(_FilterType_StickFigure,
                ShaderScript.GetShaderScript(ShaderScript._ShaderScriptType_Base_Vert),
                ShaderScript.GetShaderScript(ShaderScript._ShaderScriptType_Base_Frag));

        Label = TAG;
    }

    @Override
    protected void initBuffer() {
        super.initBuffer();

        // Order matters, because list order is draw order: the gray pass runs first so the edge
        // filter works on the gray image.
        addFilter(new GrayFilter());
        addFilter(new BaseFuncFilter(BaseFuncFilter.FILTER_SOBEL_REVERSE));
    }
}
