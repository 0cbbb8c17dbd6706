/*
 * Checks that the combine mode of IMediaFileMixer takes the audio track of the first input and the
 * video track of the second. Every track is filled with its own byte value from 1 to 4. After the
 * listener reports the finish, the test counts how often each value appears in the output, which
 * confirms which tracks were used whatever their interleaving.
 */
package com.media.mediasdk.core.RDEdit;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.media.mediasdk.TestMedia;
import com.media.mediasdk.UI.IMediaFileMixer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class MediaFileMixerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void combinesTheAudioOfInputOneWithTheVideoOfInputTwo() throws Exception {
        // Input one has audio of value 1 and video of value 2; input two has audio of value 3 and
        // video of value 4.
        String in1 = TestMedia.registerMp4(tmp.newFile("one.mp4"), TestMedia.fill(300, 1), TestMedia.fill(600, 2), 16, 16).getPath();
        String in2 = TestMedia.registerMp4(tmp.newFile("two.mp4"), TestMedia.fill(400, 3), TestMedia.fill(6000, 4), 16, 16).getPath();
        String out = new File(tmp.getRoot(), "mix.mp4").getPath();
        Object[] called = new Object[3];
        CountDownLatch done = new CountDownLatch(1);
        IMediaFileMixer mixer = IMediaFileMixer.CreateProcessorInstance();
        // The processor type is set before the listener and Process, so the mix runs in combine
        // mode.
        mixer.setProcessorType(IMediaFileMixer.MIX_COMBINE);
        mixer.SetMixListener((state, paths, output) -> {
            called[0] = state;
            called[1] = paths;
            called[2] = output;
            done.countDown();
        });
        // A return of 0 only means the mix started; the latch waits for the finish.
        assertEquals(0, mixer.Process(in1, in2, out));
        assertTrue(done.await(10, SECONDS));
        // The paths are compared as a list equal to in1 then in2, so the listener must report the
        // inputs in call order.
        assertArrayEquals(new Object[] {0, Arrays.asList(in1, in2), out}, called);

        // The samples of both tracks may interleave: count whose bytes arrived.
        int[] count = new int[5];
        // Each byte is used as an index, so any value outside 0 to 4 would throw and fail the
        // test.
        for (byte b : Files.readAllBytes(new File(out).toPath())) {
            count[b]++;
        }
        // Worked count: 300 bytes of value 1 come from input one's audio and 6000 bytes of value 4
        // from input two's video; values 2 and 3 must not appear.
        assertArrayEquals(new int[] {0, 300, 0, 0, 6000}, count);
    }
}
