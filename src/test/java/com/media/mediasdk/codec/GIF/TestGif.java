/*
 * Test helpers for the GIF codec. `solid` builds an ARGB_8888 bitmap filled with one colour.
 * `await` polls a latch while running the Robolectric main looper. `decode` starts a GIFDecoder
 * and blocks until its listener reports the end or a failure. `assertColor` compares pixels with a
 * tolerance of 8 per channel and requires them to be opaque.
 */
package com.media.mediasdk.codec.GIF;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;

/** Test helper: solid bitmaps, waits that run the main looper, GIF files decoded whole. */
public final class TestGif {
    private TestGif() {
    }

    public static Bitmap solid(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /** Waits up to 10 s, running what is posted to the main looper meanwhile. */
    public static boolean await(CountDownLatch latch) throws InterruptedException {
        // The loop runs 1000 rounds of 10 ms, which gives the 10 s limit. Each round first runs
        // whatever is queued on the main looper, so callbacks posted there can count the latch
        // down.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (latch.await(10, MILLISECONDS)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The listener releases the latch only on a failure or on frame index -1, and ignores every
     * frame in between. The one-element array lets the lambda record the outcome.
     */
    public static GIFDecoder decode(String path) throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        final boolean[] ok = {false};
        GIFDecoder decoder = new GIFDecoder(path, (bDecodeOK, nFrameIndex) -> {
            if (!bDecodeOK || nFrameIndex == -1) {
                ok[0] = bDecodeOK;
                done.countDown();
            }
        });
        decoder.start();
        // The wait is capped at 10 s. The path is the failure message when the decode reports not
        // OK.
        assertTrue(done.await(10, SECONDS));
        assertTrue(path, ok[0]);
        return decoder;
    }

    /** The pixel is within 8 of the colour in each channel (the encoder keeps 5 bits of each). */
    public static void assertColor(int expected, int actual) {
        assertTrue(Integer.toHexString(actual), Math.abs(Color.red(expected) - Color.red(actual)) <= 8
                && Math.abs(Color.green(expected) - Color.green(actual)) <= 8
                && Math.abs(Color.blue(expected) - Color.blue(actual)) <= 8
                && Color.alpha(actual) == 255);
    }
}
