/*
 * Tests IStore with two writers, one per track, that send samples before every track has a format.
 * Samples sent before all formats are known are kept and written once the last format arrives,
 * then later samples follow in write order. The listener reports once per output file, and a Close
 * with a track that never got a format throws once and then reports failure. The same store is
 * reused for each output path.
 */
package com.media.mediasdk.core.media.store;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.media.MediaCodec;

import com.media.mediasdk.TestMedia;
import com.media.mediasdk.common.AVException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IStoreTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The sample is written after a one-byte prefix with offset 1; for example "a1" becomes the
     * buffer "_a1", offset 1, size 2, so the store must honour the offset.
     */
    private static void add(IStore store, int track, String bytes, long pts) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // The sample sits at an offset in its buffer, as codec output may.
        info.set(1, bytes.length(), pts, 0);
        store.AddSample(track, ByteBuffer.wrap(("_" + bytes).getBytes()), info);
    }

    @Test
    public void twoWritersInEitherOrderKeepEarlySamplesAndReportOncePerFile() throws Exception {
        IStore store = IStore.CreateStoreInstance();
        List<String> reports = new ArrayList<>();
        store.SetStoreListener((ret, path) -> reports.add(ret + " " + new File(path).getName()));
        File[] out = {new File(tmp.getRoot(), "a.mp4"), new File(tmp.getRoot(), "b.mp4")};
        // Both runs use one store instance, switching only the output path.
        for (int run = 0; run < 2; run++) {
            store.SetOutputPath(out[run].getPath());
            // The video track is added before the audio track, which sets the order kept samples
            // are written in.
            int video = store.AddTrack();
            int audio = store.AddTrack();
            // Run 0 gives the audio format first, run 1 the video format.
            store.SetTrackFormat(run == 0 ? audio : video, run == 0 ? TestMedia.aacFormat() : TestMedia.avcFormat(64, 48));
            // These three samples come before both formats are known, so the store must keep them.
            add(store, audio, "a1", 0);
            add(store, video, "v1", 0);
            add(store, audio, "a2", 10);
            // This format completes the set, so the kept samples can now be written.
            store.SetTrackFormat(run == 0 ? video : audio, run == 0 ? TestMedia.avcFormat(64, 48) : TestMedia.aacFormat());
            // v2 arrives once both formats are known and goes straight after the kept samples.
            add(store, video, "v2", 40);
            store.Close();
            // The provider's end and the caller's Close both close the store.
            store.Close();
            // Kept samples go in track by track, then the rest in write order.
            assertArrayEquals("v1a1a2v2".getBytes(), Files.readAllBytes(out[run].toPath()));
        }
        // Each file gives one success report under its own name, despite Close being called twice
        // per run.
        assertEquals(List.of("true a.mp4", "true b.mp4"), reports);

        // Writers that joined but never gave a format leave no finished file.
        store.AddTrack();
        // The first Close throws AVException because a track has no format.
        try {
            store.Close();
            fail();
        } catch (AVException expected) {
        }
        // The second Close must not throw, and across both calls only one failure report is added.
        store.Close();
        assertEquals("false b.mp4", reports.get(2));
        assertEquals(3, reports.size());
    }
}
