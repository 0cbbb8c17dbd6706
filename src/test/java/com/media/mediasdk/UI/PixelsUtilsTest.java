/*
 * Sets up a 320x480 dp portrait screen at xhdpi, where one dp is two pixels, and checks the pixel
 * sizes and dp conversions. It then switches to landscape and expects the same width and height.
 */
package com.media.mediasdk.UI;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PixelsUtilsTest {
    @Test
    public void reportsPortraitSizesInBothOrientationsAndConvertsDp() {
        RuntimeEnvironment.setQualifiers("w320dp-h480dp-port-xhdpi");
        PixelsUtils pixels = PixelsUtils.getInstance(RuntimeEnvironment.getApplication());
        assertEquals(640, pixels.getWidthPixels());
        assertEquals(960, pixels.getHeightPixels());
        assertEquals(21, pixels.dp2px(10.3f));
        // 10.3 dp is 20.6 px, reported as 21; 101 px is 50.5 dp, reported as 51, so a half rounds
        // up.
        assertEquals(51, pixels.px2dp(101));

        // "+land" is added to the current qualifiers. The same instance must still report 640 by
        // 960.
        RuntimeEnvironment.setQualifiers("+land");
        assertEquals(640, pixels.getWidthPixels());
        assertEquals(960, pixels.getHeightPixels());
    }
}
