/*
 * Walks a FrameBuffer through its life. It has no storage before a sized bind, is built on the
 * first bind with a size, is reused at the same size, is rebuilt at a new size and is reset by
 * destroy. It also checks that OES and plain texture ids are positive and distinct.
 */
package com.media.mediasdk.OpenGL.Common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FrameBufferTest {

    @Test
    public void bindsRebuildsOnResizeAndDestroys() {
        FrameBuffer frame = new FrameBuffer();
        // -1 from the sizeless bind and from the texture getter marks a buffer with no storage.
        assertEquals(-1, frame.BindFrameBuffer());
        assertEquals(-1, frame.GetCacheTextureId());

        // 0 is what a successful sized bind returns.
        assertEquals(0, frame.BindFrameBuffer(64, 48));
        int texture = frame.GetCacheTextureId();
        assertTrue(texture > 0);
        frame.UnBindFrameBuffer();
        // Same size: the same texture is bound again.
        assertEquals(0, frame.BindFrameBuffer(64, 48));
        assertEquals(texture, frame.GetCacheTextureId());
        frame.UnBindFrameBuffer();
        // New size: rebuilt with a new texture.
        assertEquals(0, frame.BindFrameBuffer(32, 32));
        assertNotEquals(texture, frame.GetCacheTextureId());
        frame.UnBindFrameBuffer();

        // After destroy the buffer is back to its first state, with both calls giving -1 again.
        frame.DestroyFrameBuffer();
        assertEquals(-1, frame.GetCacheTextureId());
        assertEquals(-1, frame.BindFrameBuffer());
    }

    @Test
    public void createsTextureIds() {
        int oes = TextureUtil.CreateTextureID(true);
        int plain = TextureUtil.CreateTextureID(false);
        assertTrue(oes > 0);
        assertTrue(plain > 0);
        // Two calls give two different ids, whatever the target.
        assertNotEquals(oes, plain);
    }
}
