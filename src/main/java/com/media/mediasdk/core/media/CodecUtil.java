package com.media.mediasdk.core.media;

import android.media.MediaCodec;
import android.os.Build;

import java.nio.ByteBuffer;

/**
 * Hides the per-index buffer getters added in API 21 behind one call.
 */
public class CodecUtil {
    public static ByteBuffer getInputBuffer(MediaCodec codec, int bufferIndex) {
        if (Build.VERSION.SDK_INT >= 21) {
            return codec.getInputBuffer(bufferIndex);
        } else {
            // Below API 21 only the whole buffer array is available, indexed by the dequeued
            // index.
            return codec.getInputBuffers()[bufferIndex];
        }
    }

    public static ByteBuffer getOutputBuffer(MediaCodec codec, int bufferIndex) {
        if (Build.VERSION.SDK_INT >= 21) {
            return codec.getOutputBuffer(bufferIndex);
        } else {
            return codec.getOutputBuffers()[bufferIndex];
        }
    }
}
