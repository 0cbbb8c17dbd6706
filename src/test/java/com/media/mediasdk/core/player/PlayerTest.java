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

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    @Test
    public void playsAUrlAndMovesTheSeekBar() throws Exception {
        String url = "http://example.com/clip.mp4";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(10000, 0));
        SeekBar seekBar = new SeekBar(RuntimeEnvironment.getApplication());
        Player player = new Player(seekBar);

        player.playUrl(url);
        player.play();
        assertTrue(player._player.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        // The timer polls once a second on its own thread and posts to this looper.
        for (int i = 0; i < 40 && seekBar.getProgress() == 0; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(25, seekBar.getProgress());

        player.pause();
        assertFalse(player._player.isPlaying());
        player.stop();
        assertNull(player._player);
    }
}
