/*
 * File-backed provider layer whose factory yields a Provider_MP4 only for the file type code and
 * null otherwise, and whose destroyer closes the provider and returns null. On top of the base
 * contract it requires an input path, an IStore and a media duration from subclasses.
 */
package com.media.mediasdk.core.media;

import com.media.mediasdk.core.media.store.IStore;

public abstract class ITextureProvider_File extends ITextureProvider {
    public static ITextureProvider_File CreateFileProviderInstance(int nType) {
        ITextureProvider_File provider = null;
        if (_ProviderType_File == nType) {
            provider = new Provider_MP4();
        }

        return provider;
    }

    public static ITextureProvider_File DestoryFileProviderInstance(ITextureProvider_File provider) {
        if (null != provider) {
            provider.Close();
            provider = null;
        }
        return provider;
    }




    protected @Override void finalize() throws Throwable {
        super.finalize();
    }

    ITextureProvider_File() {
        super(_ProviderType_File);
    }

    ITextureProvider_File(int nType) {
        super(nType);
    }

    public abstract void SetInputPath(String path);

    public abstract void SetStore(IStore store);

    public abstract long GetMediaDuration();
}
