/*
 * Tests the default IRecorder, version 2, through a camera session and two microphone recordings.
 * Two shadow cameras and a fake microphone are set up; the microphone hands out counted bytes and
 * keeps a copy of each byte it gave. Each recording must write exactly the bytes read, in order,
 * into its own file. The result callback reports success only for the run whose output starts with
 * a moov box and an mdat box, and it reports the encoder's size. After Close, no further result
 * arrives and SwitchCamera opens no camera.
 */
package com.media.mediasdk.core.record.RDRecorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import com.media.mediasdk.TestMedia;
import com.media.mediasdk.UI.IRecorder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CameraRecorderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void recordsTheMicrophoneIntoOneFilePerRecording() throws Exception {
        // Cameras 0 and 1 are registered with facing 0 and 1, so switching has two cameras to move
        // between.
        for (int facing = 0; facing < 2; facing++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            ShadowCamera.addCameraInfo(facing, info);
        }
        // A microphone giving counted samples at about the pace of a real one; handed keeps them.
        // While boxed, the first samples form an MP4's moov box and an mdat running to the end.
        ByteArrayOutputStream handed = new ByteArrayOutputStream();
        byte[] boxes = TestMedia.concat(TestMedia.box("moov"), new byte[] {0, 0, 0, 0, 'm', 'd', 'a', 't'});
        boolean[] boxed = {false};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                for (int i = offset; i < offset + size; i++) {
                    // Each byte is taken from the box prefix while boxed and still within the
                    // prefix, otherwise it is the running count modulo 251; for example, byte
                    // number 300 is 49.
                    data[i] = boxed[0] && handed.size() < boxes.length ? boxes[handed.size()] : (byte) (handed.size() % 251);
                    handed.write(data[i]);
                }
                try {
                    // The 20 ms sleep per read keeps the fake microphone near a real one's pace.
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
        IRecorder recorder = IRecorder.CreateRecordInstance();
        assertEquals(IRecorder._Recorder_Ver_2, recorder.GetRecordVer());
        LinkedBlockingQueue<String> results = new LinkedBlockingQueue<>();
        recorder.SetResultCallback((ok, name, width, height, ms) ->
                results.add(ok + " " + new File(name).getName() + " " + width + "x" + height));
        recorder.SetSurface(new SurfaceTexture(1));
        recorder.SetPreviewSize(480, 640);
        // Open opens camera 0.
        assertTrue(recorder.Open());
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        recorder.StartPreview();
        // SwitchCamera after preview opens camera 1.
        recorder.SwitchCamera();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // Turning the light on and off must not throw.
        recorder.TurnLightOn();
        recorder.TurnLightOff();

        for (String name : new String[] {"first.mp4", "second.mp4"}) {
            File out = new File(tmp.getRoot(), name);
            recorder.SetOutputPath(out.getPath());
            // The copy is cleared, so each file is compared only with the bytes read for it.
            handed.reset();
            // Only the second recording gets the box prefix, so the first result is false and the
            // second true.
            boxed[0] = name.equals("second.mp4");
            recorder.StartRecord();
            // Recording for 200 ms lets several reads happen before the stop.
            Thread.sleep(200);
            recorder.StopRecord();
            // The encoder's size, not the preview's; a file without moov and mdat is a failure.
            assertEquals(boxed[0] + " " + name + " 720x1280", results.poll(10, TimeUnit.SECONDS));
            // every sample read, in order
            assertTrue(handed.size() > 0);
            // The file equals every byte handed out, so no read sample was dropped, repeated or
            // reordered.
            assertArrayEquals(handed.toByteArray(), Files.readAllBytes(out.toPath()));
        }
        recorder.StopPreview();
        recorder.Close();
        // Closing must not produce another result.
        assertEquals(null, results.poll(200, TimeUnit.MILLISECONDS));
        // A switch once closed opens no camera (the last opened id stays 0).
        Camera.open(0).release();
        recorder.SwitchCamera();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
    }
}
