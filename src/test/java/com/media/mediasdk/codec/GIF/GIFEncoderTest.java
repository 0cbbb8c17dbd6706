/*
 * Encodes GIFs from bitmaps, image files, drawable resources and content URIs, then decodes each
 * result to check frame count, size, delay and colours. The completion listener stores the path
 * and releases a latch; the encoded helper waits on that latch and renews it for the next encode.
 * A second test shows that a listener cleared before the main looper runs the posted completion is
 * never called.
 */
package com.media.mediasdk.codec.GIF;

import static com.media.mediasdk.codec.GIF.TestGif.assertColor;
import static com.media.mediasdk.codec.GIF.TestGif.solid;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class GIFEncoderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Written by the listener and read only after the latch has been released.
     */
    private final String[] _path = new String[1];
    private CountDownLatch _done;

    private GIFDecoder encoded(boolean started, String path) throws Exception {
        assertTrue(started);
        assertTrue(TestGif.await(_done));
        assertEquals(path, _path[0]);
        // A fresh latch must be in place before the next encode, because the listener counts down
        // whatever latch _done holds when it fires.
        _done = new CountDownLatch(1);
        return TestGif.decode(path);
    }

    private File png(int color) throws Exception {
        // The file is named after the colour value, so each colour can be used only once per test;
        // a second newFile with the same name throws.
        File file = tmp.newFile(color + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            solid(6, 6, color).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static int color(int x, int y) {
        // For these coordinates h stays within 0 to 63 and splits into three 2-bit levels, giving
        // 0, 64, 128 or 192 per channel and at most 64 colours. For (1, 0): 7919 % 64 is 47, which
        // gives red 192, green 192 and blue 128.
        int h = (x * 7919 + y * 104729 + x * y * 31) % 64;
        return Color.rgb(h % 4 * 64, h / 4 % 4 * 64, h / 16 * 64);
    }

    @Test
    public void encodesBitmapsFilesResourcesAndUris() throws Exception {
        Context cxt = RuntimeEnvironment.getApplication();
        GIFEncoder encoder = GIFEncoder.CreateGIFEncoder(4, 4);
        _done = new CountDownLatch(1);
        encoder.SetEventListener(filePath -> {
            _path[0] = filePath;
            _done.countDown();
        });

        // a 40x40 pattern of 64 colours takes many LZW codes, so the code size grows
        Bitmap pattern = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 1600; i++) {
            pattern.setPixel(i % 40, i / 40, color(i % 40, i / 40));
        }
        String path = new File(tmp.getRoot(), "bitmaps.gif").getPath();
        // a smaller bitmap is scaled up; the caller's bitmaps stay usable; the delay is the constructor's
        GIFDecoder decoder = encoded(encoder.encode(path, 40, 40, new Bitmap[] {pattern, solid(40, 40, Color.GREEN), solid(20, 20, Color.BLUE)}), path);
        assertFalse(pattern.isRecycled());
        assertEquals(3, decoder.getFrameCount());
        for (int i = 0; i < 3; i++) {
            Bitmap frame = decoder.getFrame(i).image;
            assertEquals(Arrays.asList(40, 40, 500), Arrays.asList(frame.getWidth(), frame.getHeight(), decoder.getFrame(i).delay));
        }
        for (int i = 0; i < 1600; i++) {
            // Every pixel of the pattern must come back as its own colour.
            assertColor(color(i % 40, i / 40), decoder.getFrame(0).image.getPixel(i % 40, i / 40));
        }
        assertColor(Color.GREEN, decoder.getFrame(1).image.getPixel(39, 39));
        assertColor(Color.BLUE, decoder.getFrame(2).image.getPixel(39, 39));

        // a file that is no image is skipped and the GIF still finishes; no input file stays open
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        path = new File(tmp.getRoot(), "files.gif").getPath();
        // bad.png is an empty file, which cannot be decoded now that invalid data is refused.
        // encode returns false here, yet the listener still reports the path and the GIF holds the
        // two good frames.
        assertFalse(encoder.encode(4, 4, path, Arrays.asList(png(Color.YELLOW), tmp.newFile("bad.png"), png(Color.CYAN))));
        decoder = encoded(true, path);
        assertEquals(2, decoder.getFrameCount());
        // Lists the descriptors this process has open and checks that none still points into the
        // temporary folder.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertFalse(fd.getCanonicalPath().startsWith(tmp.getRoot().getCanonicalPath()));
        }
        assertColor(Color.YELLOW, decoder.getFrame(0).image.getPixel(2, 2));
        assertColor(Color.CYAN, decoder.getFrame(1).image.getPixel(2, 2));

        path = new File(tmp.getRoot(), "res.gif").getPath();
        // The resource variant takes a Context and drawable IDs; one ID gives one frame.
        decoder = encoded(encoder.encode(cxt, path, 4, 4, new int[] {android.R.drawable.ic_delete}), path);
        assertEquals(1, decoder.getFrameCount());

        final File file = png(Color.MAGENTA);
        Uri uri = Uri.parse("content://com.media.test/images/1");
        // The fake cursor answers any column name with index 0 and any string request with the
        // PNG's path, so the URI resolves to that file whichever column is read. Its empty close
        // lets it be closed without error.
        shadowOf(cxt.getContentResolver()).setCursor(uri, new BaseCursor() {
            @Override
            public int getColumnIndexOrThrow(String columnName) {
                return 0;
            }

            @Override
            public boolean moveToFirst() {
                return true;
            }

            @Override
            public String getString(int columnIndex) {
                return file.getPath();
            }

            @Override
            public void close() {
            }
        });
        path = new File(tmp.getRoot(), "uri.gif").getPath();
        decoder = encoded(encoder.encode(cxt, path, 4, 4, Collections.singletonList(uri)), path);
        assertEquals(1, decoder.getFrameCount());
        assertColor(Color.MAGENTA, decoder.getFrame(0).image.getPixel(1, 1));
    }

    @Test
    public void removedListenerHearsNothing() throws Exception {
        GIFEncoder encoder = GIFEncoder.CreateGIFEncoder(4, 4);
        encoder.SetEventListener(filePath -> fail("removed listener called"));
        assertTrue(encoder.encode(new File(tmp.getRoot(), "a.gif").getPath(), 4, 4, new Bitmap[] {solid(4, 4, Color.RED)}));
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Waits up to 10 seconds, in 10 ms steps, until the encoder's completion has been posted
        // to the paused main looper.
        for (int i = 0; i < 1000 && main.isIdle(); i++) {
            Thread.sleep(10);
        }
        assertFalse(main.isIdle());
        // The listener is removed after the post but before the looper runs it. idle then runs the
        // queued task, and fail would throw if the old listener were still reached.
        encoder.SetEventListener(null);
        main.idle();
    }
}
