/*
 * Base class for concrete filters. It maps the FilterType enum to integer type ids, writes global
 * filter settings into FilterParams, and forwards instance creation and destruction to
 * _FilterFactory.
 */
package com.media.mediasdk.OpenGL;

import android.content.Context;

import com.media.mediasdk.OpenGL.filterHelper.FilterType;
import com.media.mediasdk.OpenGL.gl._FilterFactory;
import com.media.mediasdk.OpenGL.processor.FilterParams;

public abstract class TextureFilter extends ITextureFilter {
    /**
     * Only four enum values are recognised; anything else, including null, yields
     * _FilterType_Unknown. For example, GRAY gives _FilterType_Gray (8) and an unlisted value
     * gives -1.
     */
    public static int GetTextureFilterType(FilterType _type) {
        int filter_type = _FilterType_Unknown;

        if (FilterType.FAIRTYABLE == _type) {
            filter_type = _FilterType_FairtyTable;
        } else if (FilterType.GRAY == _type) {
            filter_type = _FilterType_Gray;
        } else if (FilterType.WARM == _type) {
            filter_type = _FilterType_Warm;
        } else if (FilterType.SKETCH == _type) {
            filter_type = _FilterType_Sketch;
        } // end if

        return filter_type;
    }

    /**
     * FilterParams.type and FilterParams.context are static, so these setters change state shared
     * by all filters.
     */
    public static void Change_Filter(FilterType _type) {
        FilterParams.type = _type;
    }

    public static void Set_FilterContext(Context _context) {
        FilterParams.context = _context;
    }

    public static TextureFilter Create_Instance(
            int TYPE, String shader_vertex, String shader_fragment) {
        return _FilterFactory.Create_Instance(TYPE, shader_vertex, shader_fragment);
    }

    public static TextureFilter Destory_Instance(TextureFilter pInstance) {
        return _FilterFactory.Destory_Instance(pInstance);
    }

    public TextureFilter() {
        this(_FilterType_Unknown);
    }

    public TextureFilter(int TYPE) {
        super(TYPE);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }
}
