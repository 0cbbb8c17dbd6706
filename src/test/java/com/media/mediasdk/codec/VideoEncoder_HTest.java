/*
 * Checks the byte-mode host codec encoder of worker 3. Each Encode hands the listener one frame
 * during the call, carrying the picture bytes unchanged, tagged P, with its ID and pts. It also
 * checks the AVC output format and that only the open and close statuses are reported.
 */
package com.media.mediasdk.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.media.MediaFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class VideoEncoder_HTest {
    @Test
    public void byteModeHandsEachPictureToTheListenerOnTheHostCodec() {
        VideoEncoderUI encoder = VideoEncoderUI.CreateVideoEncoder(2, 5, 3);
        EncodedFrames out = new EncodedFrames();
        encoder.SetEventListener(out);
        assertEquals(0, encoder.SetEncParam(CodecConst._VideoCspType_I420, 16, 16, 25, 100000, 0));
        encoder.SetProfile(1);
        assertEquals(0, encoder.Start(VideoEncoderUI._Mode_BYTE));
        // SetBitrate is called while the encoder is running, and the frames that follow still
        // arrive.
        encoder.SetBitrate(200000);
        for (int i = 0; i < 3; i++) {
            byte[] picture = EncodedFrames.picture(16, 16, i);
            assertEquals(0, encoder.Encode(picture, picture.length, i * 40, i * 40, CodecConst._VideoFrameType_Auto, i));
            // Reading frame i right after Encode works only because the frame reaches the listener
            // within that call.
            EncodedFrames.Frame frame = out.frames.get(i);
            assertArrayEquals(picture, frame.data);
            assertEquals(i, frame.pictureID);
            assertEquals(i * 40L, frame.pts);
            assertEquals(CodecConst._VideoFrameType_P, frame.type);
        }
        assertEquals(MediaFormat.MIMETYPE_VIDEO_AVC, encoder.GetEncMediaFormat().getString(MediaFormat.KEY_MIME));
        assertEquals(0, encoder.Stop());
        assertEquals(3, out.frames.size());
        assertEquals(Arrays.asList(VideoEncoderUI._Encode_Open, VideoEncoderUI._Encode_Close), out.statuses);
        assertEquals(null, VideoEncoderUI.DestoryVideoEncoder(encoder));
    }
}
