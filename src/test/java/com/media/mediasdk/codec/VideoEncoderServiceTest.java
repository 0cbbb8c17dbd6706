/*
 * Exercises VideoEncoderService, which buffers pictures passed to AddPicture and encodes them on
 * its own thread. A non-immediate Stop must encode everything buffered, and the service must be
 * able to start again. An immediate Stop must drop part of a 20-picture backlog. Worker 3 must
 * encode buffered pictures through the host codec.
 */
package com.media.mediasdk.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class VideoEncoderServiceTest {
    /**
     * The lock on out.frames is held while iterating, because the service thread may still be
     * adding to it. Only distinct IDs at or above from are collected.
     */
    private static Set<Integer> pictureIDs(EncodedFrames out, int from) {
        Set<Integer> ids = new TreeSet<>();
        synchronized (out.frames) {
            out.frames.forEach(f -> {
                if (f.pictureID >= from) {
                    ids.add(f.pictureID);
                }
            });
        }
        return ids;
    }

    /** A started service of the worker for size x size I420 pictures, handing its frames to out. */
    private static VideoEncoderService start(int worker, int size, EncodedFrames out) {
        VideoEncoderService service = VideoEncoderService.CreateVideoEncoderService(2, 5, worker);
        assertEquals(0, service.SetEventListener(out));
        assertEquals(0, service.SetParam(CodecConst._VideoCspType_I420, size, size, 25, 100000, 0));
        service.Start();
        return service;
    }

    /**
     * Picture i is added with times i * 40 and picture ID i.
     */
    private static void add(VideoEncoderService service, int size, int from, int count) {
        for (int i = from; i < from + count; i++) {
            byte[] picture = EncodedFrames.picture(size, size, i);
            service.AddPicture(CodecConst._VideoCspType_I420, picture, picture.length, size, size, i * 40L, i * 40L, i);
        }
    }

    @Test
    public void stopDrainsTheBufferUnlessImmediate() throws Exception {
        EncodedFrames out = new EncodedFrames();
        VideoEncoderService service = start(4, 32, out);
        add(service, 32, 0, 5);
        service.Stop(false);
        // SPS, PPS and IDR for the first picture, one P for each other
        assertTrue(out.await(7, 5000));
        // All five picture IDs appear after the draining Stop.
        assertEquals(new TreeSet<>(Arrays.asList(0, 1, 2, 3, 4)), pictureIDs(out, 0));
        Thread.sleep(50); // the service thread goes idle after the last picture

        service.Start();
        // IDs 100 to 119 keep the second batch apart from the first one.
        add(service, 32, 100, 20);
        service.Stop(true);
        Thread.sleep(300);
        // After an immediate Stop, fewer than all 20 pictures get encoded.
        assertTrue(pictureIDs(out, 100).size() < 20);
        assertNull(VideoEncoderService.DestoryVideoEncoderService(service));
    }

    @Test
    public void bufferedPicturesAreEncodedOverMediaCodecWithoutAnEncoderStart() throws Exception {
        EncodedFrames out = new EncodedFrames();
        // the host codec's input buffers take a 16x16 picture
        VideoEncoderService service = start(3, 16, out);
        add(service, 16, 0, 3);
        service.Stop(false);
        // Three frames are expected for three pictures: with this worker each picture yields a
        // single frame.
        assertTrue(out.await(3, 5000));
        assertEquals(new TreeSet<>(Arrays.asList(0, 1, 2)), pictureIDs(out, 0));
        assertNull(VideoEncoderService.DestoryVideoEncoderService(service));
    }
}
