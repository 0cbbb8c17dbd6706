/*
 * Checks the static probes of IMediaFileEditor, IMediaFileMixer and FileUtil against .mp4 files
 * registered through TestMedia.registerMp4. The expected numbers come from that registration: a
 * 2000 ms duration, 44100 Hz stereo audio, and 25 fps video at the size passed in. Single-track
 * files, a non-mp4 extension and a missing file cover the remaining cases.
 */
package com.media.mediasdk.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.media.mediasdk.TestMedia;
import com.media.mediasdk.codec.FileUtil;
import com.media.mediasdk.codec.common.VideoSize;
import com.media.mediasdk.codec.info.INTInfo;
import com.media.mediasdk.codec.info.MetaInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MediaProbeTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void probesAnAudioAndVideoFile() throws Exception {
        String path = TestMedia.registerMp4(tmp.newFile("both.mp4"), new byte[64], new byte[64], 320, 240).getPath();

        VideoSize size = new VideoSize();
        INTInfo duration = new INTInfo();
        // Support fills size from the width and height metadata and duration from the duration
        // metadata, and reports whether the file can be handled.
        assertTrue(IMediaFileEditor.Support(path, size, duration));
        assertEquals(320, size.nWidth);
        assertEquals(240, size.nHeight);
        assertEquals(2000, duration.value);
        assertTrue(IMediaFileMixer.Support(path, new VideoSize(), new INTInfo()));

        MetaInfo meta = IMediaFileEditor.GetMetaInfo(path);
        assertNotNull(meta);
        // Both flags come from the two registered tracks; the sample rate and channel count match
        // aacFormat, and the frame rate matches avcFormat.
        assertTrue(meta.exist_audio && meta.exist_video);
        assertEquals(44100, meta.audio.nSampleRate);
        assertEquals(2, meta.audio.nChannels);
        assertEquals(320, meta.video.nWidth);
        assertEquals(25, meta.video.nFrameRate);
        assertNotNull(IMediaFileMixer.GetMetaInfo(path));
    }

    @Test
    public void probesSingleTrackFilesAndRefusesOtherExtensions() throws Exception {
        String video = TestMedia.registerMp4(tmp.newFile("video.mp4"), null, new byte[64], 640, 480).getPath();
        MetaInfo videoMeta = IMediaFileEditor.GetMetaInfo(video);
        // With only a video track registered, the meta info reports video but no audio; the
        // audio-only file below mirrors this.
        assertTrue(videoMeta.exist_video);
        assertFalse(videoMeta.exist_audio);

        String audio = TestMedia.registerMp4(tmp.newFile("audio.mp4"), new byte[64], null, 0, 0).getPath();
        MetaInfo audioMeta = IMediaFileMixer.GetMetaInfo(audio);
        assertTrue(audioMeta.exist_audio);
        assertFalse(audioMeta.exist_video);

        // clip.mkv is written and registered exactly like the mp4 files, so its extension is the
        // only difference behind the refusal and the null meta info.
        File other = TestMedia.registerMp4(tmp.newFile("clip.mkv"), new byte[64], new byte[64], 320, 240);
        assertFalse(IMediaFileEditor.Support(other.getPath(), new VideoSize(), new INTInfo()));
        assertNull(IMediaFileEditor.GetMetaInfo(other.getPath()));
    }

    @Test
    public void getMetaInfoFillsItsOutputsAndReportsSuccess() throws Exception {
        String path = TestMedia.registerMp4(tmp.newFile("meta.mp4"), null, new byte[64], 640, 360).getPath();
        VideoSize size = new VideoSize();
        INTInfo duration = new INTInfo();
        assertTrue(FileUtil.GetMetaInfo(path, size, duration));
        assertEquals(640, size.nWidth);
        assertEquals(360, size.nHeight);
        assertEquals(2000, duration.value);
        // For a file that does not exist, GetMetaInfo returns false.
        assertFalse(FileUtil.GetMetaInfo(new File(tmp.getRoot(), "none.mp4").getPath(), size, duration));
    }
}
