/*
 * Tests MediaExtractorWarpper, which splits an MP4 into a raw audio file framed with ADTS headers
 * and a raw video file starting with the SPS and PPS. The files are named after the input with
 * _audio.aac and _video.264 and are written next to it, and the listener reports those names once
 * the split ends. The second test checks GetStartAndEndTimeStamp, which rewrites its INTInfo range
 * in place and returns -1 when a video range cannot be settled.
 */
package com.media.mediasdk.core.media.store;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.media.mediasdk.TestMedia;
import com.media.mediasdk.codec.common.AudioSpecificConfig;
import com.media.mediasdk.codec.common.MediaObject;
import com.media.mediasdk.codec.info.INTInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class MediaExtractorWarpperTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The outputs are read by file name from the temporary folder, where the input file lives.
     */
    private byte[] read(String name) throws Exception {
        return Files.readAllBytes(new File(tmp.getRoot(), name).toPath());
    }

    @Test
    public void splitsAFileIntoAdtsAudioAndH264Video() throws Exception {
        byte[] audio = TestMedia.fill(100, 1);
        byte[] video = TestMedia.fill(600, 2);
        File in = TestMedia.registerMp4(tmp.newFile("clip.mp4"), audio, video, 16, 16);
        String[] result = new String[3];
        CountDownLatch done = new CountDownLatch(1);
        MediaExtractorWarpper extractor = new MediaExtractorWarpper();
        // Both outputs are turned on, so both files must be written.
        extractor.SupportOutputFile(true, true);
        // Only the finishing callback with the two paths is recorded; the per-sample and parse-end
        // callbacks are left empty.
        extractor.SetExtractorListener(new MediaExtractorWarpper.MediaExtractorListener() {
            @Override
            public void ExtractorCallback(int mediaType, int codecType, int subType, int frameType, byte[] data,
                    int dataLength, long timestamp_ms, int rawId, MediaObject object) {
            }

            @Override
            public void ExtractorCallback_TrackParseEnd(int retTrack, int codecAudio, int codecVideo) {
            }

            @Override
            public void ExtractorCallback_DataParseEnd(int mediaType, int status) {
            }

            @Override
            public void ExtractorCallback(int status, String audioPath, String videoPath) {
                result[0] = String.valueOf(status);
                result[1] = audioPath;
                result[2] = videoPath;
                done.countDown();
            }
        });
        // A return of 0 only means the split started; the finish comes through the listener.
        assertEquals(0, extractor.Process(in.getPath()));
        assertTrue(done.await(10, SECONDS));
        // The listener gives the output names alone, not full paths.
        assertArrayEquals(new String[] {"0", "clip_audio.aac", "clip_video.264"}, result);

        // AAC LC, 44100 Hz, 2 channels, 107 bytes with the header.
        byte[] adts = {(byte) 0xFF, (byte) 0xF9, 0x50, (byte) 0x80, 0x0D, 0x7F, (byte) 0xFC};
        // A single header before the 100 audio bytes shows they were written as one sample.
        assertArrayEquals(TestMedia.concat(adts, audio), read("clip_audio.aac"));
        byte[] header = new byte[7];
        // The helper is given the payload length 100 and builds the same header that is in the
        // file, which ties the file output to GetADTS.
        assertTrue(AudioSpecificConfig.GetADTS(2, 44100, 2, header, 100));
        assertArrayEquals(adts, header);

        // The SPS and PPS come from a fresh format of the same size; they appear once, before all
        // the video bytes.
        byte[] sps = TestMedia.avcFormat(16, 16).getByteBuffer("csd-0").array();
        byte[] pps = TestMedia.avcFormat(16, 16).getByteBuffer("csd-1").array();
        assertArrayEquals(TestMedia.concat(sps, pps, video), read("clip_video.264"));
    }

    @Test
    public void keyFrameRangeAsTheHostServesIt() throws Exception {
        // No host sample is flagged a key frame: a video range stays unsettled, an open one is.
        String video = TestMedia.registerMp4(tmp.newFile("video.mp4"), null, new byte[3000], 16, 16).getPath();
        // A range inside the video, 500 to 1500, cannot be aligned to a key frame, so the call
        // gives -1.
        assertEquals(-1, MediaExtractorWarpper.GetStartAndEndTimeStamp(video, new INTInfo(500), new INTInfo(1500)));
        // The range 0 to 0 needs no key frame and succeeds.
        assertEquals(0, MediaExtractorWarpper.GetStartAndEndTimeStamp(video, new INTInfo(0), new INTInfo(0)));

        // Audio only: the range is clamped to [0, duration].
        String audio = TestMedia.registerMp4(tmp.newFile("audio.mp4"), new byte[100], null, 0, 0).getPath();
        // The INTInfo values are inputs and outputs; the call rewrites them.
        INTInfo start = new INTInfo(-5);
        INTInfo end = new INTInfo(5000);
        assertEquals(0, MediaExtractorWarpper.GetStartAndEndTimeStamp(audio, start, end));
        // Worked clamp: -5 rises to 0, and 5000 falls to the 2000 ms duration.
        assertEquals(0, start.value);
        assertEquals(2000, end.value);
    }
}
