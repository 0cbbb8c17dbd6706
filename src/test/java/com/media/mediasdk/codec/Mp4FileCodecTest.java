/*
 * Round-trips H.264 and AAC frames through an MP4 file. Video comes from
 * JNIVideoEncoderTest.encode, and each non-parameter video frame is followed by a synthetic AAC
 * frame. The file is written with FileEncoderUI, then read back with FileDecoderUI into a Demuxed
 * listener. The test checks the metadata, the frame bytes, their order and their times. A second
 * test checks that a missing input file fails Start and reports one error.
 */
package com.media.mediasdk.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.media.mediasdk.codec.common.MediaObject;
import com.media.mediasdk.codec.info.FileInfo;
import com.media.mediasdk.codec.info.MetaInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class Mp4FileCodecTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Written as the AAC specific frame right after Start, and expected back as the first audio
     * frame.
     */
    private static final byte[] AAC_CONFIG = {0x12, 0x10};

    /** Frames a FileDecoderUI hands on, with its statuses and errors. */
    static class Demuxed implements FileDecoderEventListener {
        /**
         * Each row holds codec type, frame type, pts and dts. The bytes of the same callback sit
         * at the same index in data.
         */
        final List<long[]> frames = Collections.synchronizedList(new ArrayList<>()); // codec, type, pts, dts
        final List<byte[]> data = Collections.synchronizedList(new ArrayList<>());
        final List<Integer> errors = Collections.synchronizedList(new ArrayList<>());
        final CountDownLatch end = new CountDownLatch(1);
        volatile MetaInfo meta;

        @Override
        public boolean OnDecoderStatus(int fileCodecType, int decoderStatus, MediaObject mediaObject, int error) {
            // The open status carries a FileInfo, whose meta is kept. Any other status counts as
            // the end of the stream and releases the latch.
            if (VideoDecoderUI._Decode_Open == decoderStatus) {
                meta = ((FileInfo) mediaObject).meta;
            } else {
                end.countDown();
            }
            return true;
        }

        @Override
        public int DecodeCallback_Frame(int codecType, int codecWorker, int frameType, byte[] buffer, int size,
                                        int colorSpace, long pts, long dts, int streamIndex) {
            frames.add(new long[] {codecType, frameType, pts, dts});
            // Only the first size bytes are copied, so each stored frame has exactly the reported
            // length.
            data.add(Arrays.copyOf(buffer, size));
            return 0;
        }

        @Override
        public int ErrorCallback(int FunType, int MediaType, int CodecType, int CodecWorker, int error) {
            errors.add(error);
            return 0;
        }

        /**
         * Selects payloads by codec type. This relies on frames and data being appended in pairs,
         * so their indexes line up.
         */
        List<byte[]> data(int codecType) {
            List<byte[]> out = new ArrayList<>();
            for (int i = 0; i < frames.size(); i++) {
                if (frames.get(i)[0] == codecType) {
                    out.add(data.get(i));
                }
            }
            return out;
        }
    }

    /** Annex-B with every start code 4 bytes long, as the demuxer writes it. */
    private static byte[] longStartCodes(byte[] f) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < f.length; i++) {
            if (i + 2 < f.length && f[i] == 0 && f[i + 1] == 0 && f[i + 2] == 1 && (i == 0 || f[i - 1] != 0)) {
                out.write(0);
            }
            out.write(f[i]);
        }
        return out.toByteArray();
    }

    /**
     * Frame i is 20 + i bytes of the value 0x21 + i, so every audio frame differs in both length
     * and content.
     */
    private static byte[] aac(int i) {
        byte[] frame = new byte[20 + i];
        Arrays.fill(frame, (byte) (0x21 + i));
        return frame;
    }

    private File mux(List<EncodedFrames.Frame> video) throws Exception {
        File file = new File(tmp.getRoot(), "out.mp4");
        FileEncoderUI muxer = FileEncoderUI.CreateVideoEncoder(CodecConst._FileType_MP4Encode);
        muxer.SetSaveFilePath(file.getPath());
        muxer.SetParam_Audio(44100, 2, 16);
        muxer.SetParam_Video(64, 48, 25);
        EncodedFrames.Frame sps = video.get(0);
        // Before Start, both EncodeVideo and EncodeAudio are refused with -1.
        assertEquals(-1, muxer.EncodeVideo(sps.data, sps.data.length, 0, 0, sps.type, 0));
        assertEquals(-1, muxer.EncodeAudio(AAC_CONFIG, 2, 0, CodecConst._AudioFrameType_AAC_Specific, 1));
        assertEquals(0, muxer.Start());
        assertEquals(0, muxer.EncodeAudio(AAC_CONFIG, 2, 0, CodecConst._AudioFrameType_AAC_Specific, 1));
        int audio = 0;
        for (EncodedFrames.Frame f : video) {
            assertEquals(0, muxer.EncodeVideo(f.data, f.data.length, f.pts, f.dts, f.type, 0));
            // One raw AAC frame follows each picture frame, at time audio * 23. Four pictures
            // therefore give raw frames at 0, 23, 46 and 69.
            if (f.type != CodecConst._VideoFrameType_SPS && f.type != CodecConst._VideoFrameType_PPS) {
                assertEquals(0, muxer.EncodeAudio(aac(audio), aac(audio).length, audio * 23L, CodecConst._AudioFrameType_AAC_Raw, 1));
                audio++;
            }
        }
        assertEquals(0, muxer.Stop());
        FileEncoderUI.DestoryVideoEncoder(muxer);
        return file;
    }

    @Test
    public void muxedFramesComeBackFromTheFileInOrder() throws Exception {
        // Four pictures give six video frames: SPS, PPS, IDR and three P frames.
        List<EncodedFrames.Frame> video = JNIVideoEncoderTest.encode(CodecConst._VideoCspType_I420, 64, 48, 4).frames;
        File file = mux(video);
        MP4HeadInfo head = new MP4HeadInfo();
        assertTrue(FileUtil.MP4FileAtomReady(file.getPath(), head));

        FileDecoderUI demuxer = FileDecoderUI.CreateVideoDecoder(CodecConst._FileType_MP4Decode);
        Demuxed out = new Demuxed();
        demuxer.SetInFilePath(file.getPath());
        assertEquals(0, demuxer.SetEventListener(out));
        assertEquals(0, demuxer.Start());
        // The latch is released by the first status other than open.
        assertTrue(out.end.await(10, TimeUnit.SECONDS));
        assertEquals(0, demuxer.Stop());
        FileDecoderUI.DestoryVideoDecoder(demuxer);

        assertTrue(out.meta.exist_video && out.meta.exist_audio);
        assertEquals(64, out.meta.video.nWidth);
        assertEquals(48, out.meta.video.nHeight);
        assertEquals(44100, out.meta.audio.nSampleRate);
        assertEquals(2, out.meta.audio.nChannels);
        List<byte[]> videoOut = out.data(CodecConst._CodecType_H264);
        List<byte[]> audioOut = out.data(CodecConst._CodecType_AAC);
        assertEquals(video.size(), videoOut.size());
        for (int i = 0; i < video.size(); i++) {
            // Frames come back in input order, with every start code lengthened to four bytes.
            assertArrayEquals(longStartCodes(video.get(i).data), videoOut.get(i));
        }
        assertArrayEquals(AAC_CONFIG, audioOut.get(0));
        // Five audio frames come back: the configuration plus four raw frames.
        assertEquals(5, audioOut.size());
        for (int i = 1; i < 5; i++) {
            assertArrayEquals(aac(i - 1), audioOut.get(i));
        }
        // v walks the input video frames in order. a counts audio frames, and the first one (the
        // configuration) is skipped. On the second audio frame the post-increment makes a equal 2,
        // so the expected time is (2 - 2) * 23 = 0, matching aac(0).
        int v = 0;
        int a = 0;
        for (long[] f : out.frames) {
            if (f[0] == CodecConst._CodecType_H264) {
                EncodedFrames.Frame in = video.get(v++);
                assertEquals(in.type, f[1]);
                assertEquals(in.pts, f[2]);
            } else if (a++ > 0) {
                assertEquals(CodecConst._AudioFrameType_AAC_Raw, f[1]);
                assertEquals((a - 2) * 23L, f[2]);
            }
        }
    }

    @Test
    public void aMissingFileReportsTheError() {
        FileDecoderUI demuxer = FileDecoderUI.CreateVideoDecoder(CodecConst._FileType_MP4Decode);
        Demuxed out = new Demuxed();
        demuxer.SetEventListener(out);
        demuxer.SetInFilePath(new File(tmp.getRoot(), "missing.mp4").getPath());
        // Start fails on the missing file, and exactly one error reaches the listener.
        assertEquals(-1, demuxer.Start());
        assertEquals(1, out.errors.size());
        FileDecoderUI.DestoryVideoDecoder(demuxer);
    }
}
