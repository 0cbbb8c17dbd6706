/*
 * Drives ITextureProcessorWrap through Init, ChangeSize, Process and UnInit with a gray filter,
 * with no filter and with a watermark filter, checking which calls succeed in each state. The
 * watermark test reads WaterMarkFilter's fields to confirm that the bitmap and rectangle given to
 * the processor reach the filter on Init.
 */
package com.media.mediasdk.OpenGL.gl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.media.mediasdk.OpenGL.Common.MatrixUtils;
import com.media.mediasdk.UI.ITextureFilterWrap;
import com.media.mediasdk.UI.ITextureProcessorWrap;
import com.media.mediasdk.common.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TextureProcessorTest {

    @Test
    public void processesAnOesTextureWithAndWithoutAFilter() {
        ITextureProcessorWrap processor = ITextureProcessorWrap.CreateInstance(
                ITextureFilterWrap.CreateInstance(ITextureFilterWrap._FilterType_Gray));
        // Nothing to drive before Init.
        assertFalse(processor.Process(1));
        // The OES matrix flag is refused before Init, as Process is.
        assertFalse(processor.SetOESMatrixTransformationFlag(1));
        assertTrue(processor.Init());
        assertTrue(processor.ChangeSize(64, 48));
        assertTrue(processor.SetOESMatrixTransformationFlag(1));
        // The flag takes 1 but not 2; VideoSurfaceProcessor only ever passes 0 or 1.
        assertFalse(processor.SetOESMatrixTransformationFlag(2));
        assertTrue(processor.Process(1));
        // After Process the texture matrix still equals MatrixUtils.getOriginalMatrix(), since no
        // SurfaceTexture filled it.
        assertArrayEquals(MatrixUtils.getOriginalMatrix(), processor.GetTextureMatrix(), 0f);
        assertTrue(processor.UnInit());
        assertNull(ITextureProcessorWrap.DestoryInstance(processor));

        // Without a wrap only the OES pass runs.
        processor = ITextureProcessorWrap.CreateInstance(null);
        // With no wrap, Init and ChangeSize report false, yet Process still succeeds;
        // VideoSurfaceProcessor only reports Init's result and keeps going.
        assertFalse(processor.Init());
        assertFalse(processor.ChangeSize(64, 48));
        assertTrue(processor.Process(1));
        assertTrue(processor.UnInit());
        assertNull(ITextureProcessorWrap.DestoryInstance(processor));
    }

    @Test
    public void waterMarkAndPositionReachTheWaterMarkFilter() {
        Bitmap mark = Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888);
        Rect position = new Rect();
        // Example: a mark at (10, 20) sized 8x4, which the filter's fields must hold after Init.
        position.x = 10;
        position.y = 20;
        position.nWidth = 8;
        position.nHeight = 4;
        ITextureFilterWrap wrap = ITextureFilterWrap.CreateInstance(ITextureFilterWrap._FilterType_WaterMark);
        ITextureProcessorWrap processor = ITextureProcessorWrap.CreateInstance(wrap);
        processor.SetWaterMark(mark);
        processor.SetWaterMarkPosition(position);
        assertTrue(processor.Init());
        WaterMarkFilter filter = (WaterMarkFilter) wrap.GetTextureFilter();
        assertSame(mark, filter._mark);
        assertEquals(10, filter._markX);
        assertEquals(20, filter._markY);
        assertEquals(8, filter._markWidth);
        assertEquals(4, filter._markHeight);
        assertTrue(processor.ChangeSize(64, 48));
        assertTrue(processor.Process(1));
        // A later Init passes the mark again; null is allowed.
        processor.SetWaterMark(null);
        assertTrue(processor.Init());
        assertNull(filter._mark);
        assertNull(ITextureProcessorWrap.DestoryInstance(processor));
    }
}
