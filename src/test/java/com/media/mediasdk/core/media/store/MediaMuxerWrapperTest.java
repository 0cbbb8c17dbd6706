/*
 * Checks that Cancel wakes an AddData call blocked on the full sample queue of a muxer that was
 * initialised but never started. A producer thread adds six video samples: the first five are
 * queued and return 0, and the sixth blocks. Cancel is then run on its own thread, and the sixth
 * call must return -1 with both threads ending.
 */
package com.media.mediasdk.core.media.store;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.media.mediasdk.codec.CodecConst;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class MediaMuxerWrapperTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void cancelEndsAnAddDataWaitingOnTheFullQueueOfAMuxerNeverStarted() throws Exception {
        // No track formats are ever given, so the muxer never starts and its queue is never
        // drained.
        MediaMuxerWrapper muxer = new MediaMuxerWrapper();
        assertEquals(0, muxer.Init(new File(tmp.getRoot(), "out.mp4").getPath()));
        // ret has one slot per AddData call and is read only after the producer is joined.
        int[] ret = new int[6];
        CountDownLatch queueFull = new CountDownLatch(1);
        Thread producer = new Thread(() -> {
            for (int i = 0; i < ret.length; i++) {
                // The latch is released just before the sixth call, the one expected to block on
                // the full queue.
                if (i == 5) {
                    queueFull.countDown();
                }
                ret[i] = muxer.AddData(CodecConst._MediaType_Video, new byte[4], 4, false, false, 0);
            }
        });
        producer.start();
        assertTrue(queueFull.await(5, SECONDS));
        // The pause gives the sixth call time to reach its wait, so Cancel wakes a waiting caller
        // rather than running first.
        Thread.sleep(100);
        // Cancel runs on its own thread, so if it blocked, the test would see a live thread
        // instead of hanging.
        Thread cancel = new Thread(muxer::Cancel);
        cancel.start();
        cancel.join(5000);
        producer.join(5000);
        // Both joins are bounded, so a thread still alive here means Cancel or AddData never
        // returned.
        assertFalse(cancel.isAlive() || producer.isAlive());
        assertArrayEquals(new int[] {0, 0, 0, 0, 0, -1}, ret);
    }
}
