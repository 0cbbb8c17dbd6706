/*
 * Tests Player, which plays a URL through a MediaPlayer and moves a SeekBar from a java.util.Timer
 * thread that posts to the main looper. The first test finds the timer thread by comparing the
 * threads alive before and after Player is built, plays, advances the looper clock, and checks
 * that the progress matches the position. It then leaves a tick queued during stop and checks that
 * the timer thread ends. The second test feeds a buffering update directly to the seek bar's
 * secondary progress.
 */
package com.media.mediasdk.core.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    @Test
    public void playsAUrlAndMovesTheSeekBar() throws Exception {
        String url = "http://example.com/clip.mp4";
        // The shadow player knows this URL with a duration of 1000000 ms and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000000, 0));
        SeekBar seekBar = new SeekBar(RuntimeEnvironment.getApplication());
        // max * position passes the int range
        seekBar.setMax(1000000);
        // Threads are snapshotted first, so the new thread named with the Timer prefix can only be
        // the player's timer.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        Player player = new Player(seekBar);
        Thread timer = null;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread) && thread.getName().startsWith("Timer-")) {
                timer = thread;
            }
        }

        player.playUrl(url);
        player.play();
        assertTrue(player._player.isPlaying());
        // Advancing the looper clock by 2500 ms moves the shadow player's position to 2500.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        // The timer polls once a second on its own thread and posts to this looper.
        for (int i = 0; i < 40 && seekBar.getProgress() == 0; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(2500, seekBar.getProgress());

        // a tick still queued when stop runs
        for (int i = 0; i < 40 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(100);
        }
        player.pause();
        assertFalse(player._player.isPlaying());
        player.stop();
        // stop sets _player to null.
        assertNull(player._player);
        // The queued tick now runs after _player is null, and it must not throw.
        shadowOf(Looper.getMainLooper()).idle();
        // The timer thread must end after stop.
        timer.join(5000);
        assertFalse(timer.isAlive());
    }

    @Test
    public void takesBufferingUpdatesOfAStreamWithNoDuration() {
        String url = "http://example.com/live";
        // A duration of 0 stands for a stream of unknown length.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(0, 0));
        SeekBar seekBar = new SeekBar(RuntimeEnvironment.getApplication());
        Player player = new Player(seekBar);

        player.playUrl(url);
        // The update is called directly; with the seek bar's default max, 40 percent appears as a
        // secondary progress of 40.
        player.onBufferingUpdate(player._player, 40);
        assertEquals(40, seekBar.getSecondaryProgress());
        player.stop();
    }
}
