/*
 * Encodes synthetic 64x48 pictures through VideoEncoderUI worker 4 and checks the frame sequence
 * the listener receives. The stream must be SPS, PPS, IDR, then P frames, and the NAL types must
 * match. Each frame must carry the picture ID and times it was fed with. A second test covers
 * failing calls and a forced IDR. `encode` is also reused by Mp4FileCodecTest to produce real
 * H.264 frames.
 */
package com.media.mediasdk.codec;

import static com.media.mediasdk.codec.CodecConst._VideoFrameType_IDR;
import static com.media.mediasdk.codec.CodecConst._VideoFrameType_P;
import static com.media.mediasdk.codec.CodecConst._VideoFrameType_PPS;
import static com.media.mediasdk.codec.CodecConst._VideoFrameType_SPS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class JNIVideoEncoderTest {
    /**
     * A start code is either 00 00 01 or 00 00 00 01; a 1 at index 2 means the 3-byte form. The
     * low 5 bits of the byte after it give the NAL type, for example 0x67 & 0x1f = 7.
     */
    private static int nalType(byte[] frame) {
        int start = frame[2] == 1 ? 3 : 4;
        return frame[start] & 0x1f;
    }

    /** Encodes three pictures of the colour space; picture size 64x48, encode size as given. */
    static EncodedFrames encode(int colorSpace, int encWidth, int encHeight, int pictures) {
        VideoEncoderUI encoder = VideoEncoderUI.CreateVideoEncoder(2, 5, 4);
        EncodedFrames out = new EncodedFrames();
        assertEquals(0, encoder.SetEventListener(out));
        assertEquals(0, encoder.SetEncParam(colorSpace, 64, 48, encWidth, encHeight, 25, 200000, 0));
        assertEquals(0, encoder.Start(VideoEncoderUI._Mode_BYTE));
        for (int i = 0; i < pictures; i++) {
            byte[] picture = EncodedFrames.picture(64, 48, i);
            // Picture i is fed with pts and dts of i * 40 and picture ID i, so the test can map
            // each output frame back to its picture.
            assertEquals(0, encoder.Encode(picture, picture.length, i * 40, i * 40, CodecConst._VideoFrameType_Auto, i));
        }
        assertEquals(0, encoder.Stop());
        assertNull(VideoEncoderUI.DestoryVideoEncoder(encoder));
        return out;
    }

    @Test
    public void encodesI420AndScaledNV21PicturesToSpsPpsThenIdr() {
        // The encoder runs twice: once on I420 at full size, once on NV21 scaled down to 32x24.
        for (int[] size : new int[][] {{CodecConst._VideoCspType_I420, 64, 48}, {CodecConst._VideoCspType_NV21, 32, 24}}) {
            EncodedFrames out = encode(size[0], size[1], size[2], 3);
            // Three pictures yield five frames. The first picture gives SPS, PPS and IDR; each
            // later picture gives one P.
            assertArrayEquals(new int[] {_VideoFrameType_SPS, _VideoFrameType_PPS, _VideoFrameType_IDR,
                    _VideoFrameType_P, _VideoFrameType_P}, out.types());
            assertEquals(7, nalType(out.frames.get(0).data));
            assertEquals(8, nalType(out.frames.get(1).data));
            // Frames 2 to 4 belong to pictures 0 to 2, hence the i - 2.
            for (int i = 2; i < 5; i++) {
                EncodedFrames.Frame frame = out.frames.get(i);
                assertEquals(i - 2, frame.pictureID);
                assertEquals((i - 2) * 40L, frame.pts);
                assertEquals((i - 2) * 40L, frame.dts);
            }
            assertTrue(out.errors.isEmpty());
        }
    }

    @Test
    public void forcedIdrAndBadParametersAndShortPicturesFail() {
        VideoEncoderUI encoder = VideoEncoderUI.CreateVideoEncoder(2, 5, 4);
        EncodedFrames out = new EncodedFrames();
        encoder.SetEventListener(out);
        byte[] picture = EncodedFrames.picture(32, 32, 0);
        // Encode before any SetEncParam fails, and it reports its picture ID, 9, through the error
        // callback.
        assertEquals(-1, encoder.Encode(picture, picture.length, 0, 0, 7, 9));
        // The short SetEncParam form takes a single size for both picture and encode. It refuses
        // RGB, an encode width of 33 over a picture width of 32, and a zero where the other calls
        // pass 25.
        assertEquals(-1, encoder.SetEncParam(CodecConst._VideoCspType_RGB, 32, 32, 25, 100000, 0));
        assertEquals(-1, encoder.SetEncParam(CodecConst._VideoCspType_I420, 32, 32, 33, 32, 25, 100000, 0));
        assertEquals(-1, encoder.SetEncParam(CodecConst._VideoCspType_I420, 32, 32, 0, 100000, 0));
        assertEquals(0, encoder.SetEncParam(CodecConst._VideoCspType_YV12, 32, 32, 25, 100000, 0));
        // A picture one byte short fails. The errors list ends up holding only the picture IDs of
        // the two failed Encode calls, so the SetEncParam failures report nothing there.
        assertEquals(-1, encoder.Encode(picture, picture.length - 1, 0, 0, 7, 10));
        assertEquals(Arrays.asList(9, 10), out.errors);

        assertEquals(0, encoder.Encode(picture, picture.length, 0, 0, 7, 0));
        // Forcing IDR on the second picture makes the encoder emit SPS and PPS again before that
        // IDR.
        assertEquals(0, encoder.Encode(picture, picture.length, 40, 40, CodecConst._VideoFrameType_IDR, 1));
        assertArrayEquals(new int[] {_VideoFrameType_SPS, _VideoFrameType_PPS, _VideoFrameType_IDR,
                _VideoFrameType_SPS, _VideoFrameType_PPS, _VideoFrameType_IDR}, out.types());
        VideoEncoderUI.DestoryVideoEncoder(encoder);
    }
}
