/*
 * Runs a list of sub-filters in turn, feeding each one's output texture to the next, then draws
 * the final texture with the group's own scripts. Sub-filters are added during initBuffer. They
 * are then created, resized and destroyed together with the group, in list order.
 */
package com.media.mediasdk.OpenGL.gl;

import java.util.ArrayList;
import java.util.List;

/**
 * A chain of sub-filters: each draws into its own frame buffer and the next reads that texture;
 * the group's own program then draws the last result.
 * 纹理类型：GLES20.GL_TEXTURE_2D
 */
class GroupFilter extends BaseFilter {
    protected static String TAG = "GroupFilter";
    /**
     * No initialiser: subclasses call addFilter from initBuffer, inside BaseFilter's constructor,
     * and an initialiser would run afterwards and drop what they added.
     */
    List<BaseFilter> _filters;

    GroupFilter(String shader_vertex, String shader_fragment) {
        this(_FilterType_Group, shader_vertex, shader_fragment);
    }

    GroupFilter(int type, String shader_vertex, String shader_fragment) {
        super(type, shader_vertex, shader_fragment);
    }

    @Override
    protected void initBuffer() {
        super.initBuffer();

        // Set here rather than in the constructor, so the label a subclass sets in its own
        // initBuffer (BlackMagicFilter) is not overwritten.
        Label = TAG;
    }

    void addFilter(BaseFilter filter) {
        if (_filters == null) {
            _filters = new ArrayList<BaseFilter>();
        }
        _filters.add(filter);
    }

    @Override
    protected boolean OnCreate() {
        boolean ret = super.OnCreate();
        // Sub-filters are created only if the group's own program was. The &= keeps creating the
        // rest after one fails, and the group reports failure if any of them did.
        if (ret && _filters != null) {
            for (BaseFilter filter : _filters) {
                ret &= filter.Create();
            }
        }
        return ret;
    }

    @Override
    protected void OnSizeChanged(int nWidth, int nHeight) {
        if (_filters != null) {
            for (BaseFilter filter : _filters) {
                filter.SizeChanged(nWidth, nHeight);
            }
        }
    }

    @Override
    public boolean Draw(int nTextureID) {
        int texture = nTextureID;
        if (_filters != null) {
            for (BaseFilter filter : _filters) {
                // For example, StickFigureFilter's input T0 goes through GrayFilter to give T1,
                // then through the Sobel filter to give T2, and the group's program draws T2.
                texture = filter.DrawToTexture(texture);
            }
        }
        return super.Draw(texture);
    }

    @Override
    public boolean Destroy() {
        if (_filters != null) {
            // The sub-filters are torn down before the group itself.
            for (BaseFilter filter : _filters) {
                filter.Destroy();
            }
        }
        return super.Destroy();
    }
}
