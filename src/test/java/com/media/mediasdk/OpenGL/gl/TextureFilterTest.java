/*
 * Exercises the factories for filter wraps and filters over type numbers -1 to 21, BaseFilter's
 * cross-thread task queue, and how GroupFilter chains its sub-filters. Types in UNKNOWN give no
 * filter and a wrap whose calls all fail. Every other type gives a filter of that type whose wrap
 * cannot create but still renders to a texture. Only Base, BaseFunc and Group are built from
 * caller scripts and go through create, draw and destroy in full. RecordingFilter logs the texture
 * each draw binds and the one DrawToTexture returns, which lets the group test follow textures
 * from stage to stage.
 */
package com.media.mediasdk.OpenGL.gl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.media.mediasdk.OpenGL.ITextureFilter;
import com.media.mediasdk.UI.ITextureFilterWrap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TextureFilterTest {
    // Opaque inputs: the GL stand-in compiles and links anything.
    private static final String VERT = "void main(){}";
    private static final String FRAG = "void main(){ }";

    /**
     * Type numbers inside the tested range that the factories do not map; the loop expects no
     * filter for them.
     */
    private static final List<Integer> UNKNOWN = Arrays.asList(-1, 6, 12, 19, 20, 21);

    @Test
    public void everyTypeIsMadeReportedAndRunsItsLifeCycle() {
        for (int type = -1; type <= 21; type++) {
            ITextureFilterWrap wrap = ITextureFilterWrap.CreateInstance(type);
            // The wrap reports the requested type even when no filter backs it.
            assertEquals(type, wrap.GetType());
            ITextureFilter filter = ITextureFilter.CreateInstance(type);
            if (UNKNOWN.contains(type)) {
                assertNull("type " + type, filter);
                assertNull(wrap.GetTextureFilter());
                assertFalse(wrap.Create());
                // -1 is the failed result of DrawToTexture.
                assertEquals(-1, wrap.DrawToTexture(1));
                continue;
            }
            assertEquals(type, filter.GetType());
            assertEquals(type, wrap.GetTextureFilter().GetType());
            // Typed scripts come from the native library; the stand-in has none.
            assertFalse("type " + type, wrap.Create());
            wrap.SizeChanged(64, 48);
            assertFalse(wrap.Draw(1));
            // After a failed Create, Draw reports failure, yet DrawToTexture still hands back a
            // texture id above 0.
            assertTrue(wrap.DrawToTexture(1) > 0);
            assertFalse(wrap.Destroy());
            // Both factories' DestoryInstance calls return null for every type checked here.
            assertNull(ITextureFilterWrap.DestoryInstance(wrap));
            assertNull(ITextureFilter.DestoryInstance(filter));
        }
        // Only Base, BaseFunc and Group take the caller's scripts and go all the way.
        for (int type : new int[] {ITextureFilter._FilterType_Base, ITextureFilter._FilterType_BaseFunc,
                ITextureFilter._FilterType_Group}) {
            ITextureFilter filter = ITextureFilter.CreateInstance(type, VERT, FRAG);
            assertEquals(type, filter.GetType());
            assertTrue(filter.Create());
            filter.SizeChanged(64, 48);
            assertTrue(filter.Draw(1));
            int texture = filter.DrawToTexture(1);
            assertTrue(texture > 0);
            // A second draw returns the same id: the filter keeps one output texture and draws
            // into it again.
            assertEquals(texture, filter.DrawToTexture(2));
            assertTrue(filter.Destroy());
            assertNull(ITextureFilter.DestoryInstance(filter));
        }
    }

    @Test
    public void aDrawTakesQueuedTasksUnderTheQueueLock() throws Exception {
        final BaseFilter filter = new BaseFilter(VERT, FRAG);
        assertTrue(filter.Create());
        final CountDownLatch ran = new CountDownLatch(1);
        Thread draw = new Thread(() -> filter.Draw(1));
        // Holding the _tasks monitor plays another thread that is queueing; the draw thread must
        // not run the queued task until the monitor is freed.
        synchronized (filter._tasks) {
            filter.RunOnGLThread(ran::countDown);
            draw.start();
            // another thread is queueing: the draw waits for it
            assertFalse(ran.await(300, TimeUnit.MILLISECONDS));
        }
        // Once the monitor is freed the draw runs the task; the five-second wait bounds a hang.
        assertTrue(ran.await(5, TimeUnit.SECONDS));
        draw.join(5000);
    }

    /** Records the texture each draw reads and the one DrawToTexture hands on. */
    static class RecordingFilter extends BaseFilter {
        final List<Integer> read = new ArrayList<Integer>();
        int written = -1;

        RecordingFilter() {
            super(VERT, FRAG);
        }

        @Override
        protected boolean OnBindTexture(int nTextureID) {
            read.add(nTextureID);
            // Calls the base so the texture is still bound; the override only records it.
            return super.OnBindTexture(nTextureID);
        }

        @Override
        public int DrawToTexture(int nTextureID) {
            written = super.DrawToTexture(nTextureID);
            return written;
        }
    }

    @Test
    public void groupChainsSubFiltersThroughTheirOwnFrameBuffers() {
        RecordingFilter first = new RecordingFilter();
        RecordingFilter second = new RecordingFilter();
        final List<Integer> groupRead = new ArrayList<Integer>();
        GroupFilter group = new GroupFilter(VERT, FRAG) {
            @Override
            protected boolean OnBindTexture(int nTextureID) {
                groupRead.add(nTextureID);
                return super.OnBindTexture(nTextureID);
            }
        };
        group.addFilter(first);
        group.addFilter(second);
        assertTrue(group.Create());
        group.SizeChanged(64, 48);
        // SizeChanged on the group reaches each sub-filter.
        assertEquals(64, second._nWidth);
        // Trace of Draw(7): first reads 7 and writes texture A, second reads A and writes a
        // different B, and the group's own pass reads B, so each stage draws into its own frame
        // buffer.
        assertTrue(group.Draw(7));
        assertEquals(Arrays.asList(7), first.read);
        assertTrue(first.written > 0);
        assertEquals(Arrays.asList(first.written), second.read);
        assertNotEquals(first.written, second.written);
        assertEquals(Arrays.asList(second.written), groupRead);
        assertTrue(group.Destroy());

        // Subclasses add their sub-filters from initBuffer, inside BaseFilter's constructor.
        assertEquals(2, new BlackMagicFilter()._filters.size());
        assertEquals("BlackMagicFilter", new BlackMagicFilter().Label);
        assertEquals(3, new CandyFilter()._filters.size());
        assertEquals(2, new StickFigureFilter()._filters.size());
        // Checks only that the list exists; its length is not fixed here.
        assertNotNull(new WaterColorFilter()._filters);
    }
}
