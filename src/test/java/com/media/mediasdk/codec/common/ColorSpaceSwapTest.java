/*
 * Checks ColorSpaceSwap's planar and semi-planar YUV conversions on a 4x2 picture, whose chroma is
 * two samples of each kind. It also checks NV21 to RGB on a 2x2 picture, including the order of
 * the chroma bytes and the clamping of the output.
 */
package com.media.mediasdk.codec.common;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ColorSpaceSwapTest {
    // a 4x2 picture: Y 0..7, U 20,21, V 30,31
    private static final byte[] Y = {0, 1, 2, 3, 4, 5, 6, 7};
    /**
     * I420 stores U then V, YV12 stores V then U, NV12 interleaves U and V, and NV21 interleaves V
     * and U.
     */
    private static final byte[] I420 = cat(Y, new byte[] {20, 21, 30, 31});
    private static final byte[] YV12 = cat(Y, new byte[] {30, 31, 20, 21});
    private static final byte[] NV12 = cat(Y, new byte[] {20, 30, 21, 31});
    private static final byte[] NV21 = cat(Y, new byte[] {30, 20, 31, 21});

    private static byte[] cat(byte[] a, byte[] b) {
        byte[] out = new byte[a.length + b.length];
        System.arraycopy(a, 0, out, 0, a.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    private interface Swap {
        void run(byte[] src, byte[] dst, int width, int height);
    }

    /**
     * The destination is sized from the expected array, and every conversion runs at 4x2.
     */
    private static void check(Swap swap, byte[] src, byte[] expected) {
        byte[] dst = new byte[expected.length];
        swap.run(src, dst, 4, 2);
        assertArrayEquals(expected, dst);
    }

    @Test
    public void yuvConversionsPutEachPlaneInPlace() {
        check(ColorSpaceSwap::NV21_to_I420, NV21, I420);
        check(ColorSpaceSwap::NV12_to_I420, NV12, I420);
        check(ColorSpaceSwap::YV12_to_I420, YV12, I420);
        check(ColorSpaceSwap::YV12_to_NV12, YV12, NV12);
        check(ColorSpaceSwap::NV21_to_NV12, NV21, NV12);
    }

    @Test
    public void nv21ToRgbTakesVThenU() {
        // Y 100, V 128 (v 0), U 228 (u 100): b 100+177 clamps to 255, g 100-34, r 100
        byte[] nv21 = {100, 100, 100, 100, (byte) 128, (byte) 228};
        byte[] bgr = new byte[12];
        ColorSpaceSwap.NV21_to_RGB(nv21, bgr, 2, 2);
        // The single chroma pair covers all four pixels, so each 3-byte group holds the same blue,
        // green and red.
        for (int i = 0; i < 12; i += 3) {
            assertArrayEquals(new byte[] {(byte) 255, 66, 100}, Arrays.copyOfRange(bgr, i, i + 3));
        }
    }
}
