/*
 * Base for frame sources that feed a SurfaceTexture, with static factories that pick a camera or
 * file subclass by type code. CreateProviderInstance returns null for an unknown code.
 * DestoryProviderInstance casts by GetType and lets the subclass destroyer close the provider; it
 * always returns null, so callers can clear their reference with the result. The listener is
 * swapped under _lock_event, and Provider_Camera takes the same lock while invoking it, so setting
 * a listener waits for a running callback to finish.
 */
package com.media.mediasdk.core.media;

import android.graphics.SurfaceTexture;

import com.media.mediasdk.codec.common.MediaObject;
import com.media.mediasdk.codec.common.VideoSize;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public abstract class ITextureProvider {

    public static final int _ProviderType_Camera = 0;
    public static final int _ProviderType_File = 1;

    /**
     * Provider status events reported through ProviderListener.
     */
    public static final int _Provider_Open = 0;
    public static final int _Provider_Close = 1;
    protected ProviderListener _listener;

    public interface ProviderListener
    {
        /**
         * nType is the provider type code, nStatus one of the open or close events, and nError a
         * MediaConst code; Provider_Camera passes a null object and ignores the returned value.
         */
        boolean OnProviderStatus(int nType, int nStatus,MediaObject object, int nError);
    };


    public static ITextureProvider CreateProviderInstance(int nType)
    {
        ITextureProvider provider = null;
        if (_ProviderType_Camera == nType) {
            provider = ITextureProvider_Camera.CreateCameraProviderInstance(nType);
        } else if (_ProviderType_File == nType) {
            provider = ITextureProvider_File.CreateFileProviderInstance(nType);
        }

        return provider;
    }

    public static ITextureProvider DestoryProviderInstance(ITextureProvider provider)
    {
        if (null != provider) {
            if (_ProviderType_Camera == provider.GetType()) {
                ITextureProvider_Camera camera = (ITextureProvider_Camera)provider;
                // The returned null is discarded; this call matters only for the Close it
                // performs.
                camera = ITextureProvider_Camera.DestoryCameraProviderInstance(camera);
            } else if (_ProviderType_File == provider.GetType()) {
                ITextureProvider_File file = (ITextureProvider_File)provider;
                file = ITextureProvider_File.DestoryFileProviderInstance(file);
            }
            provider = null;
        }

        return provider;
    }

    protected @Override void finalize() throws Throwable {
        super.finalize();
    }

    protected int _type;
    protected Lock _lock_event = new ReentrantLock();

    /**
     * Package-private, so subclasses must live in this package and are reached through the
     * factories.
     */
    ITextureProvider(int nType)
    {
        _type = nType;
    }

    public int GetType()
    {
        return _type;
    }

    public abstract void SetPreviewParam(int nWidth, int nHeight, int nFrameRate, boolean front);
    public abstract VideoSize Open(SurfaceTexture surface);
    public abstract void Close();
    public abstract boolean frame();
    public abstract long GetTimeStamp();
    public abstract boolean IsLandscape();

    public void SetProviderCallback(ProviderListener listener) {
        _lock_event.lock();
        _listener = listener;
        _lock_event.unlock();
    }
}
