/*
 * Drives IImageWaterProcessor end to end on JPEG, PNG and GIF files. Each run creates a processor
 * for the file's type and gives it a Marker listener that stamps a green corner on every picture
 * it receives. The run then waits for the completion callback and decodes the written output to
 * check its size, the stamped pixels and the untouched pixels. GIF inputs are first produced with
 * GIFEncoder. One GIF run cancels from inside the first picture callback to check that nothing is
 * written.
 */
package com.media.mediasdk.UI;

import static com.media.mediasdk.codec.GIF.TestGif.assertColor;
import static com.media.mediasdk.codec.GIF.TestGif.solid;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.media.mediasdk.codec.GIF.GIFDecoder;
import com.media.mediasdk.codec.GIF.GIFEncoder;
import com.media.mediasdk.codec.GIF.TestGif;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class IImageWaterProcessorTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Draws a green 2x2 mark at the top left of every picture and records the completion. */
    private static class Marker implements IImageWaterProcessor.ImageWaterMarkListener {
        /**
         * Counted down by OnWaterMarkComplete; process waits on it before it reads any result.
         */
        final CountDownLatch done = new CountDownLatch(1);
        final AtomicInteger pictures = new AtomicInteger();
        /**
         * Status starts at 1 and path at empty, so a Marker that was never completed differs from
         * both the 0 success tag and the -1 failure tag, and from the null path of a failed run.
         */
        volatile int status = 1;
        volatile String path = "";
        /**
         * When set, the first picture callback cancels this processor, so no later frame should be
         * handed out.
         */
        IImageWaterProcessor cancelOnFirst;

        @Override
        public Bitmap OnWaterMarkCallback(Bitmap bitmap_wm) {
            if (pictures.incrementAndGet() == 1 && cancelOnFirst != null) {
                cancelOnFirst.Cancel();
            }
            // Draws on a mutable ARGB copy, because setPixel throws on an immutable bitmap, and
            // returns that copy as the marked picture.
            Bitmap marked = bitmap_wm.copy(Bitmap.Config.ARGB_8888, true);
            // i from 0 to 3 maps through (i % 2, i / 2) to (0,0), (1,0), (0,1) and (1,1): the 2x2
            // corner the tests probe.
            for (int i = 0; i < 4; i++) {
                marked.setPixel(i % 2, i / 2, Color.GREEN);
            }
            return marked;
        }

        @Override
        public void OnWaterMarkComplete(int tag, String filePath) {
            status = tag;
            path = filePath;
            done.countDown();
        }
    }

    /**
     * A width of 0 selects Process() at the source size; otherwise Process(width, height) is used.
     * A non-null made switches on cancel-on-first and receives the processor.
     */
    private Marker process(String in, String out, int width, int height, IImageWaterProcessor[] made) throws Exception {
        Marker marker = new Marker();
        IImageWaterProcessor processor = IImageWaterProcessor.CreateInstance(IImageWaterProcessor.GetFileType(in));
        processor.SetFilePath_In(in);
        processor.SetFilePath_Out(out);
        processor.SetWaterMarkListener(marker);
        if (made != null) {
            made[0] = marker.cancelOnFirst = processor;
        }
        boolean started = width == 0 ? processor.Process() : processor.Process(width, height);
        assertTrue(TestGif.await(marker.done));
        // A run that succeeded or was cancelled must have returned true from Process. A failing
        // run, such as a missing file (status -1, no cancel), must have returned false.
        assertEquals(marker.status == 0 || made != null, started);
        return marker;
    }

    private String image(String name, Bitmap bitmap, Bitmap.CompressFormat format) throws Exception {
        File file = new File(tmp.getRoot(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(format, 100, out);
        }
        return file.getPath();
    }

    @Test
    public void watermarksJpegAndPng() throws Exception {
        String png = image("in.png", solid(8, 6, Color.WHITE), Bitmap.CompressFormat.PNG);
        // The upper-case JPG extension checks that the type lookup ignores case; replace turns
        // in.JPG into out.JPG.
        String jpg = image("in.JPG", solid(8, 6, Color.WHITE), Bitmap.CompressFormat.JPEG);
        for (String in : new String[] {png, jpg}) {
            String out = in.replace("in.", "out.");
            Marker marker = process(in, out, 0, 0, null);
            // Expects status 0, the output path echoed back, and exactly one picture callback for
            // a still image.
            assertEquals(Arrays.asList(0, out, 1), Arrays.asList(marker.status, marker.path, marker.pictures.get()));
            Bitmap written = BitmapFactory.decodeFile(out);
            assertEquals(Arrays.asList(8, 6), Arrays.asList(written.getWidth(), written.getHeight()));
            // (0,0) lies inside the green mark and (6,4) outside it. The checks use thresholds
            // rather than exact colours so that lossy JPEG output still passes.
            int mark = written.getPixel(0, 0), plain = written.getPixel(6, 4);
            assertTrue(Integer.toHexString(mark), Color.green(mark) > 200 && Color.red(mark) < 100);
            assertTrue(Integer.toHexString(plain), Color.red(plain) > 200 && Color.blue(plain) > 200);
        }

        String out = new File(tmp.getRoot(), "small.png").getPath();
        assertEquals(0, process(png, out, 4, 3, null).status);
        Bitmap written = BitmapFactory.decodeFile(out);
        assertEquals(Arrays.asList(4, 3), Arrays.asList(written.getWidth(), written.getHeight()));

        // the host hands out a made-up bitmap for a file it can't read unless told not to
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        Marker missing = process(new File(tmp.getRoot(), "missing.png").getPath(), out, 0, 0, null);
        assertEquals(-1, missing.status);
        assertNull(missing.path);
    }

    @Test
    public void watermarksGifFramesAndCancels() throws Exception {
        String in = new File(tmp.getRoot(), "in.gif").getPath();
        CountDownLatch encoded = new CountDownLatch(1);
        GIFEncoder encoder = GIFEncoder.CreateGIFEncoder(8, 8);
        encoder.SetEventListener(filePath -> encoded.countDown());
        int[] colors = {Color.RED, Color.BLUE, Color.WHITE};
        assertTrue(encoder.encode(in, 8, 8, new Bitmap[] {solid(8, 8, colors[0]), solid(8, 8, colors[1]), solid(8, 8, colors[2])}));
        // Waiting for the encoder's callback ensures the GIF is complete on disk before it is
        // processed.
        assertTrue(TestGif.await(encoded));

        String out = new File(tmp.getRoot(), "out.gif").getPath();
        Marker marker = process(in, out, 0, 0, null);
        // Three frames must produce three picture callbacks.
        assertEquals(Arrays.asList(0, out, 3), Arrays.asList(marker.status, marker.path, marker.pictures.get()));
        GIFDecoder decoder = TestGif.decode(out);
        assertEquals(3, decoder.getFrameCount());
        for (int i = 0; i < 3; i++) {
            Bitmap frame = decoder.getFrame(i).image;
            assertEquals(Arrays.asList(8, 8), Arrays.asList(frame.getWidth(), frame.getHeight()));
            // (1,1) lies inside the mark, while (5,5) must keep frame i's own colour.
            assertColor(Color.GREEN, frame.getPixel(1, 1));
            assertColor(colors[i], frame.getPixel(5, 5));
        }
        // a preview larger than the frames scales them up
        String big = new File(tmp.getRoot(), "big.gif").getPath();
        assertEquals(0, process(in, big, 16, 12, null).status);
        Bitmap frame = TestGif.decode(big).getFrame(2).image;
        assertEquals(Arrays.asList(16, 12), Arrays.asList(frame.getWidth(), frame.getHeight()));

        String cancelled = new File(tmp.getRoot(), "cancelled.gif").getPath();
        marker = process(in, cancelled, 0, 0, new IImageWaterProcessor[1]);
        // The pause lets any callback that would still follow the cancel arrive before the counts
        // are checked. The expected result is one picture, tag -1, a null path and no output file.
        Thread.sleep(300);
        assertEquals(Arrays.asList(-1, null, 1), Arrays.asList(marker.status, marker.path, marker.pictures.get()));
        assertFalse(new File(cancelled).exists());
    }

    @Test
    public void getFileTypeFromExtension() {
        // Extensions are compared without case, and full paths are accepted. gif maps to 1; other
        // extensions, including bmp, map to 0. A name without a dot, an empty extension and null
        // all give -1.
        assertEquals(Arrays.asList(0, 0, 1, 1, 0, -1, -1, -1),
                Arrays.asList(IImageWaterProcessor.GetFileType("a.jpg"), IImageWaterProcessor.GetFileType("a.Png"),
                        IImageWaterProcessor.GetFileType("a.GIF"), IImageWaterProcessor.GetFileType("/x/a.gif"),
                        IImageWaterProcessor.GetFileType("a.bmp"), IImageWaterProcessor.GetFileType("gif"),
                        IImageWaterProcessor.GetFileType("a."), IImageWaterProcessor.GetFileType(null)));
    }
}
