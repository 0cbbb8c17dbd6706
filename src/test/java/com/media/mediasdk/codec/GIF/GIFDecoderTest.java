/*
 * Hand-assembles a three-frame GIF byte by byte and decodes it from a file with GIFDecoder. It
 * checks the listener's call sequence, the frame count, the frame link, the delays and individual
 * pixels. The frames cover a kept frame, a local palette with transparency and interlacing that is
 * then cleared, and a partial frame. A truncated copy must then end with a failure call.
 */
package com.media.mediasdk.codec.GIF;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class GIFDecoderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Opaque ARGB values, the form getPixel returns.
     */
    private static final int RED = 0xFFFF0000, BLUE = 0xFF0000FF, GREEN = 0xFF00FF00;

    private static void put(ByteArrayOutputStream out, int... bytes) {
        for (int b : bytes) {
            out.write(b);
        }
    }

    /** Image data with minimum code size 2: a clear code before every two pixels keeps codes at 3 bits. */
    private static void lzw(ByteArrayOutputStream out, int... pixels) {
        // Sized for the worst case of one clear code per pixel, plus the end code.
        int[] codes = new int[pixels.length * 2 + 1];
        int n = 0;
        for (int i = 0; i < pixels.length; i++) {
            if (i % 2 == 0) {
                // 4 and 5 are the clear and end codes the GIF format fixes for minimum code size
                // 2. With a clear before every second pixel, the code table grows by at most one
                // entry between clears, so no code needs a fourth bit.
                codes[n++] = 4;
            }
            codes[n++] = pixels[i];
        }
        codes[n++] = 5;
        byte[] data = new byte[(n * 3 + 7) / 8];
        // Packs codes least significant bit first. For lzw(out, 1), codes 4, 1 and 5 take 9 bits,
        // giving the two bytes 0x4C and 0x01.
        for (int bit = 0; bit < n * 3; bit++) {
            if ((codes[bit / 3] >> (bit % 3) & 1) != 0) {
                data[bit / 8] |= 1 << (bit % 8);
            }
        }
        // Writes the minimum code size, a single sub-block whose length byte is data.length (so it
        // must stay below 256), and the zero terminator.
        put(out, 2, data.length);
        out.write(data, 0, data.length);
        put(out, 0);
    }

    /**
     * 4x4, global table {red, blue}. Frame 1: red with blue at (3,0), 100 ms, kept. Frame 2:
     * local table {-, green}, index 0 transparent, interlaced, a green diagonal, 200 ms, then
     * cleared. Frame 3: blue at (1,2) only, no delay.
     */
    private static byte[] knownGif() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        put(out, 'G', 'I', 'F', '8', '9', 'a', 4, 0, 4, 0, 0x80, 0, 0, 0xFF, 0, 0, 0, 0, 0xFF);
        put(out, 0x21, 0xF9, 4, 1 << 2, 10, 0, 0, 0, 0x2C, 0, 0, 0, 0, 4, 0, 4, 0, 0);
        lzw(out, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        put(out, 0x21, 0xF9, 4, (2 << 2) | 1, 20, 0, 0, 0, 0x2C, 0, 0, 0, 0, 4, 0, 4, 0, 0xC0, 0, 0, 0, 0, 0xFF, 0);
        // The second listed row (0,0,1,0) is stored as row 2, giving green at (2,2); the third
        // (0,1,0,0) becomes row 1, giving green at (1,1).
        lzw(out, 1, 0, 0, 0, 0, 0, 1, 0, 0, 1, 0, 0, 0, 0, 0, 1); // rows 0, 2, 1, 3
        put(out, 0x2C, 1, 0, 2, 0, 1, 0, 1, 0, 0);
        lzw(out, 1);
        put(out, 0x3B);
        return out.toByteArray();
    }

    private List<String> decode(byte[] gif, GIFDecoder[] decoder) throws Exception {
        File file = tmp.newFile();
        Files.write(file.toPath(), gif);
        List<String> calls = new CopyOnWriteArrayList<>();
        CountDownLatch done = new CountDownLatch(1);
        // Each call is recorded as "ok index", and a failure or index -1 ends the wait. The list
        // is copy-on-write because the listener may run on the decoder's own thread.
        decoder[0] = new GIFDecoder(file.getPath(), (ok, index) -> {
            calls.add(ok + " " + index);
            if (!ok || index == -1) {
                done.countDown();
            }
        });
        decoder[0].start();
        assertTrue(done.await(10, SECONDS));
        return calls;
    }

    @Test
    public void decodesFramesAndReportsTruncation() throws Exception {
        GIFDecoder[] decoder = new GIFDecoder[1];
        byte[] gif = knownGif();
        // One true call per decoded frame, numbered from 1, followed by true -1 when the stream
        // ends.
        assertEquals(Arrays.asList("true 1", "true 2", "true 3", "true -1"), decode(gif, decoder));
        assertEquals(3, decoder[0].getFrameCount());
        GIFFrame first = decoder[0].getFrame(0), second = decoder[0].getFrame(1), third = decoder[0].getFrame(2);
        assertEquals(second, first.nextFrame);
        assertEquals(Arrays.asList(100, 200, 0), Arrays.asList(first.delay, second.delay, third.delay));
        Bitmap b = first.image;
        assertEquals(Arrays.asList(4, 4), Arrays.asList(b.getWidth(), b.getHeight()));
        assertEquals(Arrays.asList(RED, BLUE, RED), Arrays.asList(b.getPixel(0, 0), b.getPixel(3, 0), b.getPixel(1, 1)));
        b = second.image;
        // Index 0 is transparent in frame 2, so (3,0) keeps frame 1's blue and (0,1) keeps its red
        // beside the green diagonal.
        assertEquals(Arrays.asList(GREEN, GREEN, GREEN, GREEN, BLUE, RED),
                Arrays.asList(b.getPixel(0, 0), b.getPixel(1, 1), b.getPixel(2, 2), b.getPixel(3, 3), b.getPixel(3, 0), b.getPixel(0, 1)));
        b = third.image;
        // Frame 2 is cleared after it is shown, so everywhere outside frame 3's single pixel at
        // (1,2) the image is the transparent value 0.
        assertEquals(Arrays.asList(BLUE, 0, 0), Arrays.asList(b.getPixel(1, 2), b.getPixel(0, 0), b.getPixel(3, 3)));

        // Cutting 8 bytes removes the trailer, frame 3's 5 bytes of image data and the last 2
        // bytes of its descriptor; the final call must report failure.
        List<String> calls = decode(Arrays.copyOf(gif, gif.length - 8), decoder);
        assertEquals("false -1", calls.get(calls.size() - 1));
    }
}
