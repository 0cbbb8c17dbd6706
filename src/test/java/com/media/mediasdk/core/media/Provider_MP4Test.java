/*
 * Drives the file texture provider through a whole playback of a file with a rotated AVC track.
 * Audio is registered by TestMedia, and the video track is added to the same data source with its
 * own format. The test checks the size and meta info given at Open, steps frames until the end,
 * closes twice, and then checks that the statuses arrived once each and that the store's file
 * holds exactly the audio samples. The store must be given to the provider before Open so that the
 * audio can be copied.
 */
package com.media.mediasdk.core.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.media.MediaFormat;

import com.media.mediasdk.TestMedia;
import com.media.mediasdk.codec.common.VideoSize;
import com.media.mediasdk.codec.info.MetaInfo;
import com.media.mediasdk.core.media.store.IStore;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class Provider_MP4Test {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void playsRotatedFileAndCopiesItsAudioIntoTheStore() throws Exception {
        byte[] audio = "aac-samples".getBytes();
        // This registers audio only; the video track with rotation and bitrate is added two lines
        // below.
        File in = TestMedia.registerMp4(new File(tmp.getRoot(), "in.mp4"), audio, null, 0, 0);
        MediaFormat video = TestMedia.avcFormat(640, 360);
        // A rotation of 90 swaps the reported size: the 640x360 format is given as 360 wide and
        // 640 high.
        video.setInteger(MediaFormat.KEY_ROTATION, 90);
        video.setInteger(MediaFormat.KEY_BIT_RATE, 800000);
        // The video track holds one sample of 64 zero bytes.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(in.getPath()), video, new byte[64]);

        File out = new File(tmp.getRoot(), "out.mp4");
        IStore store = IStore.CreateStoreInstance();
        store.SetOutputPath(out.getPath());
        ITextureProvider_File provider = (ITextureProvider_File) ITextureProvider.CreateProviderInstance(ITextureProvider._ProviderType_File);
        provider.SetInputPath(in.getPath());
        provider.SetStore(store);
        // The duration is known right after the input path is set, before Open: 2000 ms for the
        // registered file.
        assertEquals(2000, provider.GetMediaDuration());

        // The callback runs on provider threads, so the list must tolerate writes from them while
        // the test reads it.
        List<Integer> statuses = new CopyOnWriteArrayList<>();
        MetaInfo[] meta = new MetaInfo[1];
        CountDownLatch ended = new CountDownLatch(1);
        // Status 0 carries the MetaInfo, and any other status counts as the end; the callback
        // always answers true.
        provider.SetProviderCallback((type, status, object, error) -> {
            statuses.add(status);
            if (status == 0) {
                meta[0] = (MetaInfo) object;
            } else {
                ended.countDown();
            }
            return true;
        });
        VideoSize size = provider.Open(new SurfaceTexture(1));
        assertNotNull(size);
        assertEquals(360, size.nWidth);
        assertEquals(640, size.nHeight);
        assertEquals(360, meta[0].video.nWidth);
        assertEquals(640, meta[0].video.nHeight);
        assertEquals(25, meta[0].video.nFrameRate);
        // The bitrate is the one set on the format above.
        assertEquals(800000, meta[0].video.nBitrate);
        assertEquals(2000, meta[0].nDuration_ms);
        assertTrue(meta[0].exist_audio);

        // frame() returns false while playback goes on; the loop allows at most 19 such calls
        // before failing.
        int frames = 0;
        while (!provider.frame()) {
            assertTrue(++frames < 20);
        }
        // After the end, frame() keeps returning true.
        assertTrue(provider.frame());
        provider.Close();
        // The second Close must neither throw nor send another end status.
        provider.Close();
        assertTrue(ended.await(5, TimeUnit.SECONDS));
        // The short wait gives any duplicate late status time to arrive before the list is
        // checked.
        Thread.sleep(100);
        // Exactly one meta status 0 then one end status 1, with nothing repeated by the double
        // Close.
        assertEquals(List.of(0, 1), statuses);
        // The store is closed by the caller; only then is its file read and compared with the
        // audio bytes.
        store.Close();
        assertArrayEquals(audio, Files.readAllBytes(out.toPath()));
    }
}
