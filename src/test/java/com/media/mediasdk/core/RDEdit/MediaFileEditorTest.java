/*
 * Tests trimming with IMediaFileEditor on MP4 files whose tracks the Robolectric host serves from
 * registered byte arrays. The trim helper runs one edit on a fresh editor, waits for the edit
 * listener on another thread, checks the state and paths it reports, and returns the bytes of the
 * output file. Each test compares those bytes with the track arrays, so whether a track was kept
 * or dropped shows directly. The listener must be set before Process, and SupportMediaType is only
 * called when both flags are given.
 */
package com.media.mediasdk.core.RDEdit;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.media.mediasdk.TestMedia;
import com.media.mediasdk.UI.IMediaFileEditor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class MediaFileEditorTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The two tracks use different fill values, so the output bytes show which track they came
     * from.
     */
    private final byte[] audio = TestMedia.fill(300, 1);
    // 16x16 video is read in 1024-byte samples: six of them, more than the muxer's queue holds.
    private final byte[] video = TestMedia.fill(6000, 2);

    /**
     * Trims in from start for one second (types: SupportMediaType's arguments, none for the
     * default) and returns the output once EditCallback(0, in, out) has arrived.
     */
    private byte[] trim(File in, int start, boolean... types) throws Exception {
        // A new editor for each call keeps the listener, types and window of one trim from
        // carrying into the next.
        IMediaFileEditor editor = IMediaFileEditor.CreateProcessorInstance();
        // The listener fills these slots on its own thread; they are read only after the latch
        // wait, which makes the writes visible.
        String[] called = new String[3];
        CountDownLatch done = new CountDownLatch(1);
        // The listener is set before Process so that a fast edit cannot finish before anyone is
        // listening.
        editor.SetEditListener((state, input, output) -> {
            called[0] = String.valueOf(state);
            called[1] = input;
            called[2] = output;
            done.countDown();
        });
        // With no flags, or any count other than two, the editor keeps its default media types.
        if (types.length == 2) {
            editor.SupportMediaType(types[0], types[1]);
        }
        // The window is one second long starting at start; for example, start 500 gives the window
        // 500 to 1500 ms.
        editor.SetStartTimeStamp(start, start + 1000);
        String out = new File(tmp.getRoot(), in.getName() + ".out.mp4").getPath();
        // Process returning 0 only means the edit started; the finish is signalled by the
        // callback.
        assertEquals(0, editor.Process(in.getPath(), out));
        // The ten-second bound makes a missing callback fail the test instead of hanging it.
        assertTrue(done.await(10, SECONDS));
        // The state is compared as text, so the callback must give exactly 0.
        assertArrayEquals(new String[] {"0", in.getPath(), out}, called);
        return Files.readAllBytes(new File(out).toPath());
    }

    @Test
    public void trimsBothTracksIntoTheOutput() throws Exception {
        File in = TestMedia.registerMp4(tmp.newFile("both.mp4"), audio, video, 16, 16);
        // The output is all audio bytes followed by all video bytes, so neither track loses or
        // reorders a sample.
        assertArrayEquals(TestMedia.concat(audio, video), trim(in, 0));
    }

    @Test
    public void aWindowAfterTheSamplesDropsThem() throws Exception {
        // The host gives every sample the time 0.
        File in = TestMedia.registerMp4(tmp.newFile("window.mp4"), audio, video, 16, 16);
        // Every sample is at time 0, so a window starting at 500 keeps none of them, and the
        // output file exists but is empty.
        assertEquals(0, trim(in, 500).length);
    }

    @Test
    public void trimsSingleTrackFilesWithTheMatchingTypeAndTheDefault() throws Exception {
        // A null video array with a 0x0 size registers a file with only an audio track.
        File audioOnly = TestMedia.registerMp4(tmp.newFile("audio.mp4"), audio, null, 0, 0);
        assertArrayEquals(audio, trim(audioOnly, 0));
        // The flags true, false ask for audio only, which matches this file's single track.
        assertArrayEquals(audio, trim(audioOnly, 0, true, false));
        File videoOnly = TestMedia.registerMp4(tmp.newFile("video.mp4"), null, video, 16, 16);
        assertArrayEquals(video, trim(videoOnly, 0));
        assertArrayEquals(video, trim(videoOnly, 0, false, true));
    }

    @Test
    public void aMissingInputReturnsMinusOneWithoutCallback() throws Exception {
        IMediaFileEditor editor = IMediaFileEditor.CreateProcessorInstance();
        CountDownLatch called = new CountDownLatch(1);
        editor.SetEditListener((state, input, output) -> called.countDown());
        File missing = new File(tmp.getRoot(), "none.mp4");
        // Process reports the missing file itself by returning -1, without starting any work.
        assertEquals(-1, editor.Process(missing.getPath(), new File(tmp.getRoot(), "out.mp4").getPath()));
        // The listener gets 300 ms to wrongly fire; a later call would go unnoticed by this check.
        assertFalse(called.await(300, MILLISECONDS));
    }
}
