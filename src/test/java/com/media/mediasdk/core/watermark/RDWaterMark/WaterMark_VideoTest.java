/*
 * Drives the video watermark processor through its lifecycle: probing input files, refusing to run
 * without both paths, cancelling a run, finishing a second run with preview, and running without
 * preview. Internal state is read by reflection, and completion is observed through a listener
 * that pushes one string per finished job into a blocking queue.
 */
package com.media.mediasdk.core.watermark.RDWaterMark;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;

import com.media.mediasdk.TestMedia;
import com.media.mediasdk.UI.ITextureFilterWrap;
import com.media.mediasdk.UI.IWaterProcessor;
import com.media.mediasdk.codec.common.VideoSize;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class WaterMark_VideoTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Reads a field of the processor's preview shower object, two reflective hops deep.
     */
    private static Object shower(IWaterProcessor processor, String field) throws Exception {
        return TestMedia.field(TestMedia.field(processor, "_shower"), field);
    }

    @Test
    public void marksAFileKeepingItsAudio() throws Exception {
        // The samples form an MP4's moov and mdat boxes: only an output holding both counts as finished.
        byte[] audio = TestMedia.concat(TestMedia.box("moov"), TestMedia.box("mdat", "aac-samples".getBytes()));
        // Both files share 64 video bytes and 320x240 dimensions; only the first carries the audio
        // boxes.
        File in = TestMedia.registerMp4(new File(tmp.getRoot(), "in.mp4"), audio, new byte[64], 320, 240);
        File silent = TestMedia.registerMp4(new File(tmp.getRoot(), "silent.mp4"), null, new byte[64], 320, 240);
        IWaterProcessor processor = IWaterProcessor.CreateProcessorInstance();
        VideoSize size = new VideoSize();
        // Support reports the input's dimensions through the VideoSize it is given; the silent
        // file is rejected even with a null size.
        assertTrue(processor.Support(in.getPath(), size));
        assertEquals(320, size.nWidth);
        assertEquals(240, size.nHeight);
        assertFalse(processor.Support(silent.getPath(), null));

        LinkedBlockingQueue<String> results = new LinkedBlockingQueue<>();
        processor.SetWaterMarkListener((ok, path, width, height, ms) ->
                results.add(ok + " " + new File(path).getName() + " " + width + "x" + height));
        // Neither path set yet.
        assertFalse(processor.Process());
        // A refused Process leaves no texture processor behind, both with neither path and with
        // only the input path set.
        assertNull(TestMedia.field(processor, "_textureProcessor"));
        processor.SetFilePath_In(in.getPath());
        assertFalse(processor.Process());
        assertNull(TestMedia.field(processor, "_textureProcessor"));

        Bitmap mark = Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888);
        // Mark geometry is x, y, width, height, checked below against the filter's fields.
        processor.SetWaterMark(mark, 10, 20, 30, 40);
        processor.SupportPreview(true);
        processor.SetSurface(new SurfaceTexture(1));
        processor.SetPreviewSize(480, 640);
        processor.SetFilePath_Out(new File(tmp.getRoot(), "cancelled.mp4").getPath());
        assertTrue(processor.Process());
        // Cancel releases the texture processor; its job may still report through the listener,
        // which the wait loop below skips.
        processor.Cancel();
        assertNull(TestMedia.field(processor, "_textureProcessor"));

        // A second Process starts afresh.
        File out = new File(tmp.getRoot(), "out.mp4");
        processor.SetFilePath_Out(out.getPath());
        assertTrue(processor.Process());
        ITextureFilterWrap filter = (ITextureFilterWrap) TestMedia.field(TestMedia.field(processor, "_textureProcessor"), "_filter");
        Object markFilter = filter.GetTextureFilter();
        // The filter keeps the caller's bitmap instance, not a copy.
        assertSame(mark, TestMedia.field(markFilter, "_mark"));
        assertEquals(10, TestMedia.field(markFilter, "_markX"));
        assertEquals(20, TestMedia.field(markFilter, "_markY"));
        assertEquals(30, TestMedia.field(markFilter, "_markWidth"));
        assertEquals(40, TestMedia.field(markFilter, "_markHeight"));
        processor.StartPreview();
        assertEquals(true, shower(processor, "_open"));
        // The shower is sized from SetPreviewSize, not from the video.
        assertEquals(480, shower(processor, "_nWidth"));
        processor.StopPreview();
        assertEquals(false, shower(processor, "_open"));
        String result;
        // Skip any callback for the cancelled output; poll returns null after ten seconds, ending
        // the loop so the assertion fails instead of hanging.
        do {
            result = results.poll(10, TimeUnit.SECONDS);
        } while (result != null && result.contains("cancelled"));
        // The listener reports the source size, 320x240, not the 480x640 preview.
        assertEquals("true out.mp4 320x240", result);
        // The output bytes equal exactly the input's moov and mdat boxes.
        assertArrayEquals(audio, Files.readAllBytes(out.toPath()));
        processor.Cancel();

        // Without preview the shower never exists.
        processor.SupportPreview(false);
        assertTrue(processor.Process());
        processor.StartPreview();
        processor.StopPreview();
        assertNull(TestMedia.field(processor, "_shower"));
        processor.Cancel();
    }
}
