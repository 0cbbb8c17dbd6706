/*
 * Exercises the still-image watermarker end to end: an image is set, marks are queued, and Do
 * renders them and writes a file whose extension decides PNG or JPEG; then Reset clears the queue
 * so a second image can be marked at a new size.
 */
package com.media.mediasdk.core.watermark;

import static com.media.mediasdk.codec.GIF.TestGif.solid;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ImageWaterMarkTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void drawsQueuedMarksAndSaves() throws Exception {
        ImageWaterMark waterMark = new ImageWaterMark();
        Bitmap mark = solid(2, 2, Color.RED);
        String png = new File(tmp.getRoot(), "marked.png").getPath();
        // Do fails before SetImage, so the order SetImage, add marks, Do is required.
        assertFalse(waterMark.Do(png)); // no image yet

        waterMark.SetImage(solid(8, 8, Color.WHITE), 8, 8);
        waterMark.AddWaterMark_Image_RightBottom(mark, 1, 1);
        waterMark.AddWaterMark_Image(mark, 0, 0);
        waterMark.AddWaterMark_Text("mark", 0, 4);
        assertTrue(waterMark.Do(png));
        Bitmap written = BitmapFactory.decodeFile(png);
        assertEquals(Arrays.asList(8, 8), Arrays.asList(written.getWidth(), written.getHeight()));
        // The 2x2 mark at 0,0 covers (1,1); right-bottom with a 1 pixel margin spans 5 to 6 on
        // both axes of the 8x8 image, covering (5,6) and leaving (7,7) white.
        assertEquals(Arrays.asList(Color.RED, Color.RED, Color.WHITE, Color.WHITE),
                Arrays.asList(written.getPixel(1, 1), written.getPixel(5, 6), written.getPixel(4, 4), written.getPixel(7, 7)));

        // a smaller, immutable image is drawn on a copy at the set size; Reset drops the marks
        Bitmap small = solid(8, 8, Color.WHITE).copy(Bitmap.Config.ARGB_8888, false);
        waterMark.Reset();
        waterMark.SetImage(small, 16, 16);
        waterMark.AddWaterMark_Image_Center(solid(4, 4, Color.RED));
        String jpg = new File(tmp.getRoot(), "marked.jpg").getPath();
        assertTrue(waterMark.Do(jpg));
        written = BitmapFactory.decodeFile(jpg);
        assertEquals(Arrays.asList(16, 16), Arrays.asList(written.getWidth(), written.getHeight()));
        // The 4x4 centred mark spans 6 to 9 on the 16x16 output, so (7,8) is red; JPEG is lossy,
        // hence thresholds, and a green corner shows the earlier 0,0 mark was dropped by Reset.
        int center = written.getPixel(7, 8), corner = written.getPixel(0, 0);
        assertTrue(Integer.toHexString(center), Color.red(center) > 200 && Color.green(center) < 100);
        assertTrue(Integer.toHexString(corner), Color.green(corner) > 200);
        // The passed bitmap itself stays unmarked.
        assertEquals(Color.WHITE, small.getPixel(0, 0));
    }
}
