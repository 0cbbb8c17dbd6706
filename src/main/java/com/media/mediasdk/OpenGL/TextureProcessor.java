/*
 * Abstract processor base whose factory methods always return a TextureProcessorImpl, optionally
 * wrapping a given filter.
 */
package com.media.mediasdk.OpenGL;

public abstract class TextureProcessor extends ITextureProcessor {

    public static TextureProcessor Create_Instance() {
        return new TextureProcessorImpl();
    }

    public static TextureProcessor Create_Instance(ITextureFilter pfilter) {
        return new TextureProcessorImpl(pfilter);
    }

    /**
     * Runs UnInit on the instance and returns null; a null argument throws when UnInit is called.
     */
    public static TextureProcessor Destory_Instance(TextureProcessor pInstance) {
        pInstance.UnInit();
        pInstance = null;
        return pInstance;
    }

    public TextureProcessor() {
        this(null);
    }

    public TextureProcessor(ITextureFilter filter) {
        super(filter);
    }

    protected void finalize() throws Throwable {
        super.finalize();
    }
}
