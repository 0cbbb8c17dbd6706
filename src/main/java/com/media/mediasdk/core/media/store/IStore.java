/*
 * Fixes the store contract that writers rely on, with a factory that always returns an MP4Store,
 * so callers depend only on this type.
 */
package com.media.mediasdk.core.media.store;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.media.mediasdk.common.AVException;

import java.nio.ByteBuffer;

/**
 * A media file that several writers fill, one track each. A writer joins with AddTrack, gives its
 * track's format with SetTrackFormat and then its encoded samples with AddSample. Close ends the
 * file; the same store then takes the writers of the next file.
 */
public abstract class IStore {

    public interface IStoreListener {
        /**
         * Called once per file; ret is true only for a finished file.
         */
        void OnStoreStatusCallback(boolean ret, String outputFilePath);
    }

    public static IStore CreateStoreInstance() {
        return new MP4Store();
    }

    public abstract void SetStoreListener(IStoreListener listener);

    public abstract void SetOutputPath(String path);

    /**
     * Joins a writer to the current file; returns its track key, or -1 once the file has started.
     */
    public abstract int AddTrack();

    /**
     * The track key must come from AddTrack for the current file.
     */
    public abstract boolean SetTrackFormat(int track, MediaFormat format);

    /**
     * Samples may arrive before every format is known; the store either keeps them or writes them.
     */
    public abstract boolean AddSample(int track, ByteBuffer data, MediaCodec.BufferInfo info);

    /**
     * Resets the store for the next file, even when it throws.
     */
    public abstract void Close() throws AVException;
}
