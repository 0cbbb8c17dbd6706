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

    private static void add(VideoEncoderService service, int from, int count) {
        for (int i = from; i < from + count; i++) {
            byte[] picture = EncodedFrames.picture(32, 32, i);
            service.AddPicture(CodecConst._VideoCspType_I420, picture, picture.length, 32, 32, i * 40L, i * 40L, i);
        }
    }

    @Test
    public void stopDrainsTheBufferUnlessImmediate() throws Exception {
        VideoEncoderService service = VideoEncoderService.CreateVideoEncoderService(2, 5, 4);
        EncodedFrames out = new EncodedFrames();
        assertEquals(0, service.SetEventListener(out));
        assertEquals(0, service.SetParam(CodecConst._VideoCspType_I420, 32, 32, 25, 100000, 0));
        service.Start();
        add(service, 0, 5);
        service.Stop(false);
        // SPS, PPS and IDR for the first picture, one P for each other
        assertTrue(out.await(7, 5000));
        assertEquals(new TreeSet<>(Arrays.asList(0, 1, 2, 3, 4)), pictureIDs(out, 0));
        Thread.sleep(50); // the service thread goes idle after the last picture

        service.Start();
        add(service, 100, 20);
        service.Stop(true);
        Thread.sleep(300);
        assertTrue(pictureIDs(out, 100).size() < 20);
        assertNull(VideoEncoderService.DestoryVideoEncoderService(service));
    }
}
