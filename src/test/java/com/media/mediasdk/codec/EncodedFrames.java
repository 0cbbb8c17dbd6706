/*
 * Records every frame, status and error callback that an encoder sends into thread-safe lists, and
 * lets a test poll until enough frames have arrived. picture builds deterministic planar 4:2:0
 * input whose content changes with a seed.
 */
package com.media.mediasdk.codec;

import com.media.mediasdk.codec.common.MediaObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Test helper: what an encoder hands its listener, and synthetic pictures to feed it. */
class EncodedFrames implements VideoEncoderEventListener {
    static class Frame {
        final int pictureID;
        final int type;
        final byte[] data;
        final long pts;
        final long dts;

        Frame(int pictureID, int type, byte[] data, long pts, long dts) {
            this.pictureID = pictureID;
            this.type = type;
            this.data = data;
            this.pts = pts;
            this.dts = dts;
        }
    }

    /**
     * The lists are synchronized because callbacks may arrive on encoder threads while the test
     * reads them.
     */
    final List<Frame> frames = Collections.synchronizedList(new ArrayList<>());
    final List<Integer> statuses = Collections.synchronizedList(new ArrayList<>());
    final List<Integer> errors = Collections.synchronizedList(new ArrayList<>());

    @Override
    public boolean OnEncoderStatus(int codecType, int status, MediaObject mediaInfo, int ret) {
        // Returns true for every status without any check.
        statuses.add(status);
        return true;
    }

    @Override
    public int EncodeCallback_Frame(int codecType, int worker, int picid, byte[] buf, int len, int type,
                                    int frameID, long pts, long dts) {
        // Keeps a copy of only the first len bytes, so if the caller later reuses buf, the
        // recorded frame does not change.
        frames.add(new Frame(picid, type, Arrays.copyOf(buf, len), pts, dts));
        return 0;
    }

    @Override
    public int ErrorCallback(int codecType, int worker, int pictureID, int error) {
        errors.add(pictureID);
        return 0;
    }

    int[] types() {
        // Streaming a synchronized list needs the list's own lock held for the whole traversal.
        synchronized (frames) {
            return frames.stream().mapToInt(f -> f.type).toArray();
        }
    }

    /** Waits at most ms for n frames; true when they came. */
    boolean await(int n, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        // Polls in 10 ms steps until n frames have arrived or the deadline passes; the final check
        // tells which happened.
        while (frames.size() < n && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        return frames.size() >= n;
    }

    /** A w x h 4:2:0 picture (Y plane then chroma) whose bytes move with seed. */
    static byte[] picture(int w, int h, int seed) {
        // w*h luma bytes plus half as many chroma bytes, so a 4x4 picture is 24 bytes. The luma
        // byte at column x, row y is 4x + 2y + 8*seed, kept to its low 8 bits; every chroma byte
        // is 128 + seed. For w 4 and seed 1, byte 5 (x 1, y 1) is 14.
        byte[] p = new byte[w * h * 3 / 2];
        for (int i = 0; i < p.length; i++) {
            p[i] = (byte) (i < w * h ? (i % w) * 4 + (i / w) * 2 + seed * 8 : 128 + seed);
        }
        return p;
    }
}
