/*
 * Wraps MediaCodec calls that differ by platform level and moves encoded output into an IStore.
 * The buffer getters use the per-index API on Lollipop and later and index into the buffer array
 * before that. Drain uses the output getter while pulling samples, and release stops and then
 * frees a codec, tolerating one that was never started.
 */
package com.media.mediasdk.core.media;

import android.media.MediaCodec;
import android.os.Build;

import com.media.mediasdk.core.media.store.IStore;

import java.nio.ByteBuffer;

public class CodecUtil {
    public static ByteBuffer getInputBuffer(MediaCodec codec, int bufferIndex) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return codec.getInputBuffer(bufferIndex);
        } else {
            return codec.getInputBuffers()[bufferIndex];
        }
    }

    public static ByteBuffer getOutputBuffer(MediaCodec codec, int bufferIndex) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return codec.getOutputBuffer(bufferIndex);
        } else {
            return codec.getOutputBuffers()[bufferIndex];
        }
    }

    /**
     * Moves an encoder's output into a store track, its format first. With end set it waits,
     * bounded (about a second without output), for the end of the stream; otherwise it takes only
     * what is ready.
     */
    public static void Drain(MediaCodec codec, IStore store, int track, boolean end) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int tries = 0;
        // Only INFO_TRY_AGAIN_LATER counts as a try. With end set, 100 tries of a 10000
        // microsecond wait give the bound in the Javadoc; without it, the first empty poll ends
        // the loop. Other negative codes loop again without being counted.
        while (tries < (end ? 100 : 1)) {
            int index = codec.dequeueOutputBuffer(info, end ? 10000 : 0);
            if (MediaCodec.INFO_OUTPUT_FORMAT_CHANGED == index) {
                store.SetTrackFormat(track, codec.getOutputFormat());
            } else if (index >= 0) {
                // Codec config buffers are handed back to the codec without being stored.
                if (0 == (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG)) {
                    store.AddSample(track, getOutputBuffer(codec, index), info);
                }
                codec.releaseOutputBuffer(index, false);
                // The release comes before this check so the end-of-stream buffer is also returned
                // to the codec.
                if (0 != (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM)) {
                    break;
                }
            } else if (MediaCodec.INFO_TRY_AGAIN_LATER == index) {
                tries++;
            }
        }
    }

    public static void release(MediaCodec codec) {
        if (null != codec) {
            try {
                codec.stop();
            } catch (Exception e) {
                // not started, or already failed
            }
            // Reached even when stop threw.
            codec.release();
        }
    }
}
