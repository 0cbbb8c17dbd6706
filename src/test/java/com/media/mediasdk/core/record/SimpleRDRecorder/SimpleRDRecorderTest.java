/*
 * Tests the version 1 recorder, which records through MediaRecorder, once with video and once with
 * audio only. A back camera and a high-quality camcorder profile are registered, and the
 * recorder's private MediaRecorder is read by reflection while recording to check its state,
 * format, encoders, sources and sizes. Each run reports the output name with the preview size, and
 * closing during a second recording must end it. The video type is set explicitly; the audio run
 * keeps the instance's default type.
 */
package com.media.mediasdk.core.record.SimpleRDRecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;

import com.media.mediasdk.TestMedia;
import com.media.mediasdk.UI.IRecorder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SimpleRDRecorderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void recordsVideoAndAudioOnly() throws Exception {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        // The profile gives MPEG-4 output with H.264 at 1280x720 and AAC at 44100 Hz with 2
        // channels for camera 0.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH, ShadowCamcorderProfile.createProfile(
                0, CamcorderProfile.QUALITY_HIGH, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264,
                2000000, 30, 1280, 720, MediaRecorder.AudioEncoder.AAC, 96000, 44100, 2));
        LinkedBlockingQueue<String> results = new LinkedBlockingQueue<>();

        for (int type : new int[] {IRecorder.MEDIA_VIDEO, IRecorder.MEDIA_AUDIO}) {
            IRecorder recorder = IRecorder.CreateRecordInstance(1);
            if (type == IRecorder.MEDIA_VIDEO) {
                // Only the video run sets its type; the audio run relies on the default giving
                // audio-only settings.
                recorder.setRecorderType(type);
            }
            recorder.SetSurface(new SurfaceTexture(1));
            recorder.SetOutputPath(new File(tmp.getRoot(), type + ".mp4").getPath());
            recorder.SetPreviewSize(480, 640);
            recorder.SetResultCallback((ok, name, width, height, ms) ->
                    results.add(new File(name).getName() + " " + width + "x" + height));
            recorder.Open();
            // The host camera has no separate video sizes.
            recorder.StartPreview();
            recorder.StartRecord();
            // The MediaRecorder is the private _mediaRecorder field, read after StartRecord so it
            // is configured and recording.
            ShadowMediaRecorder shadow = shadowOf((MediaRecorder) TestMedia.field(recorder, "_mediaRecorder"));
            assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadow.getState());
            assertEquals(MediaRecorder.OutputFormat.MPEG_4, shadow.getOutputFormat());
            assertEquals(MediaRecorder.AudioEncoder.AAC, shadow.getAudioEncoder());
            assertEquals(MediaRecorder.AudioSource.MIC, shadow.getAudioSource());
            if (type == IRecorder.MEDIA_VIDEO) {
                assertEquals(MediaRecorder.VideoSource.CAMERA, shadow.getVideoSource());
                // The video size is the 480x640 preview size swapped to 640x480, not the profile's
                // 1280x720.
                assertEquals(640, shadow.getVideoWidth());
                assertEquals(480, shadow.getVideoHeight());
            } else {
                // No video settings without a video source.
                assertEquals(0, shadow.getVideoEncoder());
                assertEquals(0, shadow.getVideoFrameRate());
                assertEquals(2, shadow.getAudioChannels());
            }
            recorder.StopRecord();
            // Both runs report the preview size as given, 480x640, with their own file name.
            assertEquals(type + ".mp4 480x640", results.poll(5, TimeUnit.SECONDS));
            // Closing while recording ends the recording.
            recorder.StartRecord();
            // Close is called while recording and must leave the recorder stopped.
            recorder.Close();
            assertFalse(recorder.isRecording());
        }
    }
}
