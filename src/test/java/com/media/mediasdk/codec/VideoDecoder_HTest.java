/*
 * Drives VideoDecoder_H, the decoder returned for worker 3, on Robolectric's host codec. In these
 * tests each fed frame comes back to the listener unchanged, with its pts. A gate in the listener
 * can hold the decoder's worker thread. That lets the test fill the codec's input buffers and see
 * Decode return 1, then check that the worker drains them. A third test feeds a frame with a
 * negative time and then stops.
 */
package com.media.mediasdk.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.media.mediasdk.codec.common.MediaObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class VideoDecoder_HTest {
    /**
     * The gate is awaited after each frame for up to 5 s. The default count of 0 never blocks.
     */
    private static class Frames implements VideoDecoderEventListener {
        final LinkedBlockingQueue<byte[]> frames = new LinkedBlockingQueue<>();
        final LinkedBlockingQueue<Long> times = new LinkedBlockingQueue<>();
        final CountDownLatch gate;

        Frames() {
            this(new CountDownLatch(0));
        }

        Frames(CountDownLatch gate) {
            this.gate = gate;
        }

        @Override
        public int DecodeCallback_Frame(int codecType, int worker, byte[] frame, int len, int colorSpace, long pts, int id) {
            // The frame is queued before the gate wait, so the test sees it even while the worker
            // is held.
            times.add(pts);
            frames.add(Arrays.copyOf(frame, len));
            try {
                gate.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return 0;
        }

        @Override
        public int ErrorCallback(int codecType, int worker, int pictureID, int error) {
            return 0;
        }

        @Override
        public boolean OnDecoderStatus(int funType, int status, MediaObject media, int ret) {
            return true;
        }
    }

    // 1: the decoder's own thread drains the codec (the codec itself runs on byte buffers, no surface)
    private static VideoDecoder_H start(Frames out) {
        // The decoder is set up for 16x16 I420 with a fixed SPS and PPS. The cast to
        // VideoDecoder_H holds only if worker 3 creates that class.
        VideoDecoderUI decoder = VideoDecoderUI.CreateVideoDecoder(2, 5, 3);
        decoder.SetEventListener(out);
        byte[] sps = {0, 0, 0, 1, 0x67, 0x42, 0, 0x1e};
        byte[] pps = {0, 0, 0, 1, 0x68, (byte) 0xce, 0x3c, (byte) 0x80};
        assertEquals(0, decoder.SetDecParam(CodecConst._VideoCspType_I420, 16, 16, 25, 0, 0, sps, pps, null));
        assertEquals(0, decoder.Start(1));
        return (VideoDecoder_H) decoder;
    }

    private static int decode(VideoDecoder_H decoder, int i, long time) {
        // An 8x8 synthetic picture is fed as the compressed frame, as a P frame with pts equal to
        // dts and picture ID i.
        byte[] frame = EncodedFrames.picture(8, 8, i);
        return decoder.Decode(frame, frame.length, time, time, CodecConst._VideoFrameType_P, i);
    }

    @Test
    public void framesFedReachTheListenerWithTheirTimesOnTheHostCodec() throws Exception {
        Frames out = new Frames();
        VideoDecoder_H decoder = start(out);
        for (int i = 0; i < 3; i++) {
            assertEquals(0, decode(decoder, i, i * 40));
            // The listener gets back exactly the bytes that were fed, followed by the time they
            // carried.
            assertArrayEquals(EncodedFrames.picture(8, 8, i), out.frames.poll(5, TimeUnit.SECONDS));
            assertEquals(Long.valueOf(i * 40L), out.times.poll());
        }
        assertEquals(0, decoder.Stop());
        assertTrue(out.frames.isEmpty());
        decoder.flush(); // no codec after Stop: nothing to flush
        assertNull(VideoDecoderUI.DestoryVideoDecoder(decoder));
    }

    @Test
    public void aFullCodecGivesTryAgainAndTheWorkerDrainsIt() throws Exception {
        CountDownLatch gate = new CountDownLatch(1);
        Frames out = new Frames(gate);
        VideoDecoder_H decoder = start(out);
        assertEquals(0, decode(decoder, 0, 0));
        assertNotNull(out.frames.poll(5, TimeUnit.SECONDS)); // the worker now waits at the gate
        // the host codec has 10 input buffers: the 11th frame finds none free
        Future<Integer> fed = Executors.newSingleThreadExecutor().submit(() -> {
            int ret = 0;
            for (int i = 1; i <= 11 && ret == 0; i++) {
                ret = decode(decoder, i, i * 40);
            }
            return ret;
        });
        // The 11th frame returns 1, since no input buffer is free.
        assertEquals(Integer.valueOf(1), fed.get(5, TimeUnit.SECONDS));
        // Opening the gate lets the worker hand on the ten frames that were accepted.
        gate.countDown();
        for (int i = 1; i <= 10; i++) {
            assertNotNull(out.frames.poll(5, TimeUnit.SECONDS));
        }
        assertEquals(0, decoder.Stop());
    }

    @Test
    public void stopReleasesTheCodecAfterTheWorkerMetTheEnd() throws Exception {
        Frames out = new Frames();
        VideoDecoder_H decoder = start(out);
        // a negative time marks the end of the stream: the worker ends after handing on this frame
        assertEquals(0, decode(decoder, 0, -40));
        assertNotNull(out.frames.poll(5, TimeUnit.SECONDS));
        // The pause gives the worker time to end after the marked frame, so Stop runs against a
        // worker that has already finished.
        Thread.sleep(100);
        assertEquals(0, decoder.Stop());
    }
}
