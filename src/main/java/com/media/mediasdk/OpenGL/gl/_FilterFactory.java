/*
 * Maps a TextureFilter type constant to a new filter. Only Base, BaseFunc and Group use the given
 * shader strings; every other type builds its filter with no arguments. Faltung3x3, Proxy,
 * YUVOutput and any unmatched type return null. Destory_Instance destroys a filter and returns
 * null, so callers can assign the result back to drop their reference.
 */
package com.media.mediasdk.OpenGL.gl;

import com.media.mediasdk.OpenGL.TextureFilter;

public class _FilterFactory
{
    /**
     * Each branch compares the type to a constant and builds at most one filter. The branches
     * whose body is empty leave filter null, so callers must check for null.
     */
    public static TextureFilter Create_Instance(int filterType, String vertexShader, String fragmentShader)
    {
        TextureFilter filter = null;

        if (TextureFilter._FilterType_Base == filterType)
            filter = new BaseFilter(vertexShader, fragmentShader);
        else if (TextureFilter._FilterType_BaseFunc == filterType)
            filter = new BaseFuncFilter(vertexShader, fragmentShader);
        else if (TextureFilter._FilterType_Beautify == filterType)
            filter = new BeautyFilter();
        else if (TextureFilter._FilterType_BlackMagic == filterType)
            filter = new BlackMagicFilter();
        else if (TextureFilter._FilterType_Candy == filterType)
            filter = new CandyFilter();
        else if (TextureFilter._FilterType_FairtyTable == filterType)
            filter = new FairtytableFilter();
        else if (TextureFilter._FilterType_Faltung3x3 == filterType)
        {
        }
        else if (TextureFilter._FilterType_FluoreScense == filterType)
            filter = new FluorescenceFilter();
        else if (TextureFilter._FilterType_Gray == filterType)
            filter = new GrayFilter();
        else if (TextureFilter._FilterType_Group == filterType)
            filter = new GroupFilter(vertexShader, fragmentShader);
        else if (TextureFilter._FilterType_Lazy == filterType)
            filter = new LazyFilter();
        else if (TextureFilter._FilterType_OES == filterType)
            filter = new OesFilter();
        else if (TextureFilter._FilterType_Proxy == filterType)
        {
        }
        else if (TextureFilter._FilterType_Roll == filterType)
            filter = new RollFilter();
        else if (TextureFilter._FilterType_Sketch == filterType)
            filter = new SketchFilter();
        else if (TextureFilter._FilterType_StickFigure == filterType)
            filter = new StickFigureFilter();
        else if (TextureFilter._FilterType_Warm == filterType)
            filter = new WarmFilter();
        else if (TextureFilter._FilterType_WaterColor == filterType)
            filter = new WaterColorFilter();
        else if (TextureFilter._FilterType_WaterMark == filterType)
            filter = new WaterMarkFilter();
        else if (TextureFilter._FilterType_YUVOutput == filterType)
        {

        }

        return filter;
    }

    /**
     * Returns null in every case. A null filter is passed straight back, and a non-null one is
     * destroyed and then cleared. Destroy's own result is discarded.
     */
    public static TextureFilter Destory_Instance(TextureFilter filter)
    {
        TextureFilter newFilter = filter;

        if (newFilter != null)
        {
            newFilter.Destroy();
            newFilter = null;
        }
        return newFilter;
    }
}
