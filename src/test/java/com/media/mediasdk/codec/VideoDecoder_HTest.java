package com.media.mediasdk.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.media.mediasdk.codec.common.MediaObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class VideoDecoder_HTest {
    @Test
    public void framesFedReachTheListenerWithTheirTimesOnTheHostCodec() throws Exception {
        LinkedBlockingQueue<byte[]> frames = new LinkedBlockingQueue<>();
        LinkedBlockingQueue<Long> times = new LinkedBlockingQueue<>();
        VideoDecoderUI decoder = VideoDecoderUI.CreateVideoDecoder(2, 5, 3);
        decoder.SetEventListener(new VideoDecoderEventListener() {
            @Override
            public int DecodeCallback_Frame(int codecType, int worker, byte[] frame, int len, int colorSpace, long pts, int id) {
                times.add(pts);
                frames.add(Arrays.copyOf(frame, len));
                return 0;
            }

            @Override
            public int ErrorCallback(int codecType, int worker, int pictureID, int error) {
                return 0;
            }

            @Override
            public boolean OnDecoderStatus(int funType, int codecType, MediaObject media, int status) {
                return true;
            }
        });
        byte[] sps = {0, 0, 0, 1, 0x67, 0x42, 0, 0x1e};
        byte[] pps = {0, 0, 0, 1, 0x68, (byte) 0xce, 0x3c, (byte) 0x80};
        assertEquals(0, decoder.SetDecParam(CodecConst._VideoCspType_I420, 16, 16, 25, 0, 0, sps, pps, null));
        // 1: the decoder's own thread drains the codec (the codec itself runs on byte buffers, no surface)
        assertEquals(0, decoder.Start(1));
        for (int i = 0; i < 3; i++) {
            byte[] frame = EncodedFrames.picture(8, 8, i);
            assertEquals(0, ((VideoDecoder_H) decoder).Decode(frame, frame.length, i * 40, i * 40, CodecConst._VideoFrameType_P, i));
            byte[] out = frames.poll(5, TimeUnit.SECONDS);
            assertArrayEquals(frame, out);
            assertEquals(Long.valueOf(i * 40L), times.poll());
        }
        assertEquals(0, decoder.Stop());
        assertTrue(frames.isEmpty());
        assertNull(VideoDecoderUI.DestoryVideoDecoder(decoder));
    }
}
