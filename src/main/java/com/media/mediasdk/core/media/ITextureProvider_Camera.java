/*
 * Camera-specific provider layer. Its factory builds a Provider_Camera only for the camera type
 * code and returns null otherwise, and its destroyer closes the provider and returns null. The
 * one-argument Open reuses whichever facing IsFrontCamera reports, so a reopen after Close keeps
 * the last camera direction. Subclasses supply the two-argument Open plus switching and torch
 * control.
 */
package com.media.mediasdk.core.media;

import android.graphics.SurfaceTexture;

import com.media.mediasdk.codec.common.VideoSize;

public abstract class ITextureProvider_Camera extends ITextureProvider {

    public static ITextureProvider_Camera CreateCameraProviderInstance(int nType) {
        ITextureProvider_Camera provider = null;
        if (_ProviderType_Camera == nType) {
            provider = new Provider_Camera();
        }

        return provider;
    }

    public static ITextureProvider_Camera DestoryCameraProviderInstance(ITextureProvider_Camera provider) {
        if (null != provider) {
            provider.Close();
            provider = null;
        }
        return provider;
    }




    protected @Override void finalize() throws Throwable {
        super.finalize();
    }

    ITextureProvider_Camera()
    {
        super(_ProviderType_Camera);
    }

    ITextureProvider_Camera(int nType)
    {
        super(nType);
    }

    public VideoSize Open(SurfaceTexture surface)
    {
        return Open(surface, IsFrontCamera());
    }

    public abstract boolean IsFrontCamera();
    public abstract VideoSize Open(SurfaceTexture surface, boolean front);
    public abstract VideoSize Switch();
    public abstract void TurnLightOn();
    public abstract void TurnLightOff();
}
