/*
 * Tests SimpleFile's path, write, read and name helpers under Robolectric external storage,
 * OSUtil's home and camera paths, and AVThread's lifecycle. AVThread must call Msg_Start on its
 * own thread, then RunThread, then Msg_Stop, once per start. A Stop issued right after Start must
 * wait for the run. A thread must be able to start again after Stop. TimeUtil must measure
 * milliseconds since construction or Reset.
 */
package com.media.mediasdk.common;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class FileAndThreadHelpersTest {
    private final String sd = Environment.getExternalStorageDirectory().getAbsolutePath();

    @Test
    public void simpleFileWritesUnderExternalStorage() {
        // GetFilePath prefixes the storage root and creates the directory, as the next check
        // shows.
        String path = SimpleFile.GetFilePath("dir/a.h264");
        assertEquals(sd + "/dir/a.h264", path);
        assertTrue(new File(sd, "dir").isDirectory());

        SimpleFile file = new SimpleFile();
        // The leading slash still resolves to the same file as path.
        file.init("/dir/a.h264");
        // The write covers offset 1 for 3 bytes, so the file holds 1, 2, 3.
        file.WriteData(new byte[] {9, 1, 2, 3}, 1, 3);
        file.close();
        assertArrayEquals(new byte[] {1, 2, 3}, SimpleFile.readStream(path));
        assertNull(SimpleFile.readStream(sd + "/dir/none"));
        // By this point the written file no longer exists.
        assertFalse(new File(SimpleFile.GetFilePath("dir/a.h264")).exists());
    }

    @Test
    public void nameHelpersAndSizes() {
        assertEquals("mp4", SimpleFile.getExtensionName("/sd/a.mp4"));
        // Without a dot, getExtensionName returns the whole string. Without a slash,
        // getFileNameNoExNoPath returns null. getFileNameNoEx drops only the last extension.
        assertEquals("abc", SimpleFile.getExtensionName("abc"));
        assertEquals("a", SimpleFile.getFileNameNoExNoPath("/sd/a.mp4"));
        assertNull(SimpleFile.getFileNameNoExNoPath("abc"));
        assertEquals("a.b", SimpleFile.getFileNameNoEx("a.b.mp4"));
        assertEquals("512B", SimpleFile.showFileSize(512));
        // 1536 is 1.5 times 1024. String.format gives the expected text the same locale decimal
        // separator as the code under test.
        assertEquals(String.format("%.1fKB", 1.5), SimpleFile.showFileSize(1536));
        assertEquals(String.format("%.1fMB", 2.0), SimpleFile.showFileSize(2L << 20));
        assertEquals(String.format("%.1fGB", 3.0), SimpleFile.showFileSize(3L << 30));
    }

    @Test
    public void osUtilPaths() {
        assertEquals(sd, OSUtil.GetHomeDir());
        OSUtil.SetHomeDir();
        assertEquals(sd + "/DCIM", OSUtil.GetCameraPath());
        // With the device brand set as shown, the camera path gains /Camera.
        ShadowBuild.setBrand("Xiaomi");
        assertEquals(sd + "/DCIM/Camera", OSUtil.GetCameraPath());
    }

    /**
     * Msg_Start sleeps so that Stop arrives before the run. Each round must still add exactly one
     * run, which shows that Stop waited and that Start works again afterwards. The timeout catches
     * a Stop that never returns.
     */
    @Test(timeout = 5000)
    public void avThreadStopRightAfterStartWaitsForRunAndStartsAgain() {
        List<String> calls = Collections.synchronizedList(new ArrayList<>());
        AVThread thread = new AVThread(new AVThread.Thread_UI() {
            @Override
            public void Msg_Start(long threadID, String name) {
                try {
                    Thread.sleep(100); // Stop is called before the thread gets further
                } catch (InterruptedException e) {
                }
            }

            @Override
            public void RunThread(long threadID, String name) {
                calls.add("run");
            }

            @Override
            public void Msg_Stop(long threadID, String name) {
            }
        }, "worker");
        for (int i = 1; i <= 2; i++) {
            thread.Start();
            thread.Stop();
            assertEquals(i, calls.size());
        }
    }

    @Test
    public void avThreadCallsItsUiInOrderAndTimeUtilMeasures() throws Exception {
        List<String> calls = new ArrayList<>();
        CountDownLatch done = new CountDownLatch(1);
        AVThread thread = new AVThread(new AVThread.Thread_UI() {
            @Override
            public void Msg_Start(long threadID, String name) {
                // The appended true confirms Msg_Start runs on the thread whose ID it is given.
                calls.add("start " + name + (threadID == Thread.currentThread().getId()));
            }

            @Override
            public void RunThread(long threadID, String name) {
                calls.add("run " + name);
            }

            @Override
            public void Msg_Stop(long threadID, String name) {
                calls.add("stop " + name);
                done.countDown();
            }
        }, "worker");
        thread.Start();
        // The second Start, issued while the thread is running, adds no further calls.
        thread.Start();
        assertTrue(done.await(5, SECONDS));
        thread.join(5000);
        thread.Stop();
        assertEquals(List.of("start workertrue", "run worker", "stop worker"), calls);

        TimeUtil time = new TimeUtil();
        Thread.sleep(100);
        assertTrue(time.GetCurrentTime_MS() >= 100);
        // Reset restarts the measured time from zero.
        time.Reset();
        assertTrue(time.GetCurrentTime_MS() < 100);
    }
}
