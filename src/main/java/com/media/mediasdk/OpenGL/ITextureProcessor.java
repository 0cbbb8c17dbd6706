/*
 * Abstract texture processor that holds one optional filter, with static factory methods that
 * build and tear down TextureProcessor instances. Subclasses implement the Init, ChangeSize,
 * Process and UnInit lifecycle around that filter.
 */
package com.media.mediasdk.OpenGL;

public abstract class ITextureProcessor {
    public static ITextureProcessor CreateInstance() {
        return CreateInstance(null);
    }

    public static ITextureProcessor CreateInstance(ITextureFilter pfilter) {
        ITextureProcessor pInstance = null;
        pInstance = TextureProcessor.Create_Instance(pfilter);
        return pInstance;
    }

    /**
     * Returns null for any non-null input, after UnInit has run, so callers can write the result
     * back into their reference.
     */
    public static ITextureProcessor DestoryInstance(ITextureProcessor pInstance) {
        if (pInstance != null) {
            ITextureProcessor pprocess = pInstance;
            if (pprocess instanceof TextureProcessor) {
                pprocess = TextureProcessor.Destory_Instance((TextureProcessor) pprocess);
            } else {
                pprocess.UnInit();
            } // end if

            pprocess = null;
            pInstance = pprocess;
        } // end if
        return pInstance;
    }

    protected ITextureFilter _filter;

    public ITextureProcessor() {
        this(null);
    }

    public ITextureProcessor(ITextureFilter filter) {
        _filter = filter;
    }

    protected void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * The processor treats the filter as owned: the old filter is destroyed before the new one is
     * stored, so callers must not keep using the old one.
     */
    public void SetFilter(ITextureFilter filter) {
        if (_filter != null) {
            _filter.Destroy();
            _filter = null;
        }
        _filter = filter;
    }

    public abstract boolean SetOESMatrixTransformationFlag(int flag);

    public abstract boolean Init();

    public abstract boolean UnInit();

    public abstract boolean ChangeSize(int nWidth, int nHeight);

    public abstract boolean Process(int nTextureID);

    public abstract float[] GetTextureMatrix();
}
