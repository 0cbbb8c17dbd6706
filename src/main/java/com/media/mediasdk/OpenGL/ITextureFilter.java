/*
 * Defines the abstract contract for an OpenGL texture filter, plus a static facade that forwards
 * creation, destruction and global filter selection to TextureFilter. A filter is built with
 * CreateInstance from an integer type id and optional vertex and fragment shader sources. It is
 * then driven through Create, SizeChanged and Draw or DrawToTexture, and finally released with
 * DestoryInstance. The integer constants are the type ids passed to CreateInstance and returned by
 * GetType.
 */
package com.media.mediasdk.OpenGL;

import android.content.Context;

import com.media.mediasdk.OpenGL.filterHelper.FilterType;

import java.nio.FloatBuffer;

public abstract class ITextureFilter {
    public static int GetTextureFilterType(FilterType _type) {
        return TextureFilter.GetTextureFilterType(_type);
    }

    /**
     * Sets a process-wide filter choice held in a static field, so it affects every caller rather
     * than a single instance.
     */
    public static void ChangeFilter(FilterType _type) {
        TextureFilter.Change_Filter(_type);
    }

    public static void SetFilterContext(Context _context) {
        TextureFilter.Set_FilterContext(_context);
    }

    public static ITextureFilter CreateInstance(int TYPE) {
        return CreateInstance(TYPE, null);
    }

    /**
     * Missing shader sources are passed on as null, leaving the choice of default shaders to the
     * factory.
     */
    public static ITextureFilter CreateInstance(int TYPE, String shader_fragment) {
        return CreateInstance(TYPE, null, shader_fragment);
    }

    public static ITextureFilter CreateInstance(
            int TYPE, String shader_vertex, String shader_fragment) {
        ITextureFilter pInstance = null;
        pInstance = TextureFilter.Create_Instance(TYPE, shader_vertex, shader_fragment);
        return pInstance;
    }

    /**
     * Returns what the caller should store back in its reference. For a TextureFilter it is the
     * value returned by TextureFilter.Destory_Instance; for any other subclass it is null, after
     * calling Destroy; for null input it is null.
     */
    public static ITextureFilter DestoryInstance(ITextureFilter pInstance) {
        if (pInstance != null) {
            ITextureFilter pFilter = pInstance;
            if (pFilter instanceof TextureFilter) {
                pFilter = TextureFilter.Destory_Instance((TextureFilter) pFilter);
            } else {
                pFilter.Destroy();
                pFilter = null;
            }
            pInstance = pFilter;
        }
        return pInstance;
    }

    public static int _FilterType_Unknown = -1;
    public static int _FilterType_Base = 0;
    public static int _FilterType_BaseFunc = 1;
    public static int _FilterType_Beautify = 2;
    public static int _FilterType_BlackMagic = 3;
    public static int _FilterType_Candy = 4;
    public static int _FilterType_FairtyTable = 5;
    public static int _FilterType_Faltung3x3 = 6;
    public static int _FilterType_FluoreScense = 7;
    public static int _FilterType_Gray = 8;
    public static int _FilterType_Group = 9;
    public static int _FilterType_Lazy = 10;
    public static int _FilterType_OES = 11;
    public static int _FilterType_Proxy = 12;
    public static int _FilterType_Roll = 13;
    public static int _FilterType_Sketch = 14;
    public static int _FilterType_StickFigure = 15;
    public static int _FilterType_Warm = 16;
    public static int _FilterType_WaterColor = 17;
    public static int _FilterType_WaterMark = 18;
    public static int _FilterType_YUVOutput = 19;
    public static int _FilterType_Export = 20;

    /**
     * Type id fixed at construction; the no-argument constructor uses _FilterType_Unknown (-1).
     */
    protected int _type;

    protected ITextureFilter() {
        this(_FilterType_Unknown);
    }

    public ITextureFilter(int TYPE) {
        _type = TYPE;
    }

    protected void finalize() throws Throwable {
        super.finalize();
    }

    public int GetType() {
        return _type;
    }

    public abstract boolean Create();

    public abstract boolean Destroy();

    public abstract void SizeChanged(int width, int height);

    public abstract boolean Draw(int nTextureID);

    /**
     * Renders the input texture into another texture and returns that texture's id, which
     * TextureProcessorImpl feeds straight into the next filter's Draw.
     */
    public abstract int DrawToTexture(int nTextureID);

    public abstract float[] GetVertexMatrix();

    public abstract float[] GetTextureMatrix();

    public abstract void SetVertexCo(float[] fVertexCo);

    public abstract void SetTextureCo(float[] fTextureCo);

    public abstract void SetVertexBuffer(FloatBuffer fVertexBuffer);

    public abstract void SetTextureBuffer(FloatBuffer fTextureBuffer);

    public abstract void SetVertexMatrix(float[] fVertxieMatrix);

    public abstract void SetTextureMatrix(float[] fTextureMatrix);

    public abstract void RunOnGLThread(Runnable runnable);
}
