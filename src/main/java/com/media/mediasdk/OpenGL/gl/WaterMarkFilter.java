/*
 * Draws the frame through the base scripts, then draws a mark bitmap over a pixel rectangle of it
 * with a second pass-through filter that doesn't clear. setMark and setMarkPosition only store
 * values. Create uploads the bitmap to a texture, and Draw maps the rectangle into clip space on
 * every frame. So the position can change between frames, but a new bitmap needs another Create.
 */
package com.media.mediasdk.OpenGL.gl;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.media.mediasdk.OpenGL.Common.TextureUtil;
import com.media.mediasdk.OpenGL.processor.ShaderScript;

/**
 * Draws the frame, then a mark bitmap blended into a rectangle of it.
 * 纹理类型：GLES20.GL_TEXTURE_2D
 */
public class WaterMarkFilter extends BaseFilter {
    protected static String TAG = "WaterMarkFilter";

    Bitmap _mark = null;
    int _markX;
    int _markY;
    int _markWidth;
    int _markHeight;
    /**
     * Stays NO_TEXTURE while no mark is uploaded; Draw then skips the mark pass.
     */
    private int _markTexture = TextureUtil.NO_TEXTURE;
    //贴图绘制（不清除已绘制的帧）
    private final BaseFilter _markFilter;

    WaterMarkFilter() {
        super(_FilterType_WaterMark,
                ShaderScript.GetShaderScript(ShaderScript._ShaderScriptType_Base_Vert),
                ShaderScript.GetShaderScript(ShaderScript._ShaderScriptType_Base_Frag));

        Label = TAG;

        _markFilter = new LazyFilter() {
            @Override
            protected void OnClear() {
            }
        };
        // A bitmap is uploaded top row first, so the top vertices take t = 0.
        _markFilter.SetTextureCo(new float[] {0.0f, 0.0f, 0.0f, 1.0f, 1.0f, 0.0f, 1.0f, 1.0f});
    }

    /**
     * Kept until the next Create, which uploads it on the GL thread. Null draws no mark.
     */
    public void setMark(Bitmap mark) {
        _mark = mark;
    }

    /**
     * The mark's rectangle in pixels of the frame, from its top-left corner.
     */
    public void setMarkPosition(int x, int y, int w, int h) {
        _markX = x;
        _markY = y;
        _markWidth = w;
        _markHeight = h;
    }

    @Override
    protected boolean OnCreate() {
        boolean ret = false;
        if (super.OnCreate() && _markFilter.Create()) {
            if (_mark != null) {
                // The bitmap is copied, as level 0, into the 2D texture bound at this point; from
                // then on Draw uses only _markTexture.
                _markTexture = TextureUtil.CreateTextureID(false);
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, _mark, 0);
            }
            ret = true;
        }
        return ret;
    }

    @Override
    public boolean Draw(int nTextureID) {
        boolean ret = super.Draw(nTextureID);
        if (ret && _markTexture != TextureUtil.NO_TEXTURE && _nWidth > 0 && _nHeight > 0) {
            // Converts pixels to clip space, with y flipped. For example, a 1280x720 frame with
            // the mark at (20, 20) sized 200x100 gives left -0.96875, right -0.65625, top 0.944
            // and bottom 0.667.
            float left = 2.0f * _markX / _nWidth - 1.0f;
            float right = 2.0f * (_markX + _markWidth) / _nWidth - 1.0f;
            float top = 1.0f - 2.0f * _markY / _nHeight;
            float bottom = 1.0f - 2.0f * (_markY + _markHeight) / _nHeight;
            _markFilter.SetVertexCo(new float[] {left, top, left, bottom, right, top, right, bottom});

            // The blend enable state is saved and put back, so later draws see GL_BLEND as it was
            // before the mark pass.
            boolean isBlend = GLES20.glIsEnabled(GLES20.GL_BLEND);
            GLES20.glEnable(GLES20.GL_BLEND);
            // Bitmaps are uploaded with premultiplied alpha.
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            _markFilter.Draw(_markTexture);
            if (!isBlend) {
                GLES20.glDisable(GLES20.GL_BLEND);
            }
        }
        return ret;
    }

    @Override
    public boolean Destroy() {
        boolean ret = false;
        if (super.Destroy()) {
            // Runs only after the base filter is destroyed; if that fails, the mark texture and
            // mark filter are left alone.
            if (_markTexture != TextureUtil.NO_TEXTURE) {
                GLES20.glDeleteTextures(1, new int[] {_markTexture}, 0);
                _markTexture = TextureUtil.NO_TEXTURE;
            }
            _markFilter.Destroy();
            ret = true;
        }
        return ret;
    }
}
