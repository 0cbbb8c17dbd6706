/*
 * Tests FileProcessor, which re-encodes an input file, in one run without preview and one with it.
 * Support probes the size and duration and rejects files that are not MP4 or are missing. In each
 * run, Init works once until UnInit, and a path set before Init is dropped, so the path must be
 * set again. The result reports the source's size and counts as finished only when the output
 * holds both a moov box and an mdat box. The output file holds the source's audio bytes.
 */
package com.media.mediasdk.core.record.RDRecorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;

import com.media.mediasdk.TestMedia;
import com.media.mediasdk.codec.common.VideoSize;
import com.media.mediasdk.codec.info.INTInfo;
import com.media.mediasdk.core.record.IFileProcessor;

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
public class FileProcessorTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void reencodesAFileWithItsAudioAndReportsTheEncoderSize() throws Exception {
        byte[] audio = "aac-samples".getBytes();
        // The plain input has the audio bytes and a 64-byte video sample at 320x240.
        File in = TestMedia.registerMp4(new File(tmp.getRoot(), "in.mp4"), audio, new byte[64], 320, 240);
        // The same samples as an MP4's moov and mdat boxes, read in the run with preview: only an
        // output holding both counts as finished.
        byte[] boxed = TestMedia.concat(TestMedia.box("moov"), TestMedia.box("mdat", audio));
        File boxedIn = TestMedia.registerMp4(new File(tmp.getRoot(), "boxed.mp4"), boxed, new byte[64], 320, 240);
        IFileProcessor processor = IFileProcessor.CreateProcessorInstance();
        assertTrue(processor instanceof FileProcessor);
        VideoSize size = new VideoSize();
        INTInfo duration = new INTInfo();
        // Support fills the size and duration it is given; for this file, 320x240 and 2000 ms.
        assertTrue(processor.Support(in.getPath(), size, duration));
        assertEquals(320, size.nWidth);
        assertEquals(240, size.nHeight);
        assertEquals(2000, duration.value);
        // An 8-byte .mov file is rejected, and null size and duration holders are accepted when
        // rejecting.
        assertFalse(processor.Support(TestMedia.write(tmp.newFile("in.mov"), new byte[8]).getPath(), null, null));
        assertFalse(processor.Support(new File(tmp.getRoot(), "missing.mp4").getPath(), null, null));

        // The run without preview uses the plain input and must report false; the preview run uses
        // the boxed input and must report true.
        for (boolean preview : new boolean[] {false, true}) {
            File out = new File(tmp.getRoot(), "out-" + preview + ".mp4");
            File source = preview ? boxedIn : in;
            processor.SetInputPath(source.getPath());
            assertTrue(processor.Init(preview));
            // A second Init without UnInit returns false.
            assertFalse(processor.Init(preview));
            // The path given before Init was dropped.
            assertEquals(0, processor.GetDuration_MS());
            processor.SetInputPath(source.getPath());
            // Once set again after Init, the path gives the registered 2000 ms duration.
            assertEquals(2000, processor.GetDuration_MS());
            processor.SetOutputPath(out.getPath());
            processor.SetSurface(new SurfaceTexture(1));
            // The preview size 480x640 does not change the reported size, which stays 320x240.
            processor.SetPreviewSize(480, 640);
            LinkedBlockingQueue<String> results = new LinkedBlockingQueue<>();
            processor.SetResultCallback((ok, path, width, height, ms) ->
                    results.add(ok + " " + new File(path).getName() + " " + width + "x" + height));
            assertTrue(processor.Open());
            assertEquals(preview, processor.IsSupportPreview());
            processor.StartPreview();
            if (preview) {
                // The private _open flag of the private _shower is read by reflection; preview
                // opens it.
                assertEquals(true, TestMedia.field(TestMedia.field(processor, "_shower"), "_open"));
            }
            // The run finishes on its own after StartPreview, with no record call, and reports
            // within ten seconds.
            assertEquals(preview + " " + out.getName() + " 320x240", results.poll(10, TimeUnit.SECONDS));
            processor.StopPreview();
            if (preview) {
                assertEquals(false, TestMedia.field(TestMedia.field(processor, "_shower"), "_open"));
            }
            processor.Close();
            // Close and then UnInit let the next run's Init succeed.
            processor.UnInit();
            // The output is the source's audio bytes: the boxed ones in the preview run, the plain
            // ones otherwise.
            assertArrayEquals(preview ? boxed : audio, Files.readAllBytes(out.toPath()));
            // Each run reports only once.
            assertEquals(null, results.poll(200, TimeUnit.MILLISECONDS));
        }
    }
}
