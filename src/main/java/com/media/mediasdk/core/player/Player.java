package com.media.mediasdk.core.player;

import android.annotation.SuppressLint;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Handler;
import android.os.Message;
import android.widget.SeekBar;

import com.media.mediasdk.common.log.AVLog;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Wraps a MediaPlayer and mirrors its playback position and buffering onto a SeekBar. Playback
 * starts on its own once preparation completes.
 */
public class Player implements OnBufferingUpdateListener, OnCompletionListener, OnPreparedListener {
	public MediaPlayer _player;

	// SeekBar进度条对象
	private SeekBar _seekBar;
	// 计时器
	private Timer _timer;
	private final static String TAG = "Player";

	@SuppressLint("HandlerLeak")
	Handler _handler;

	@SuppressLint("HandlerLeak") public Player(SeekBar seekBar) {
		super();
		_seekBar = seekBar;
		try {
			_player = new MediaPlayer();
			_player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			_player.setOnBufferingUpdateListener(this);
			_player.setOnPreparedListener(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		_timer = new Timer();
		// Bound to the thread that constructs the Player, so timer ticks update the SeekBar
		// through this handler rather than from the timer thread.
		_handler = new Handler() {
			public void handleMessage(Message msg) {
				// A tick queued before stop() finds the player gone.
				if (_player == null)
					return;
				int position = _player.getCurrentPosition();
				int duration = _player.getDuration();

				// The position is scaled into the bar's range. For example, max 100, position
				// 30000 ms and duration 120000 ms give progress 25.
				if (duration > 0) {
					// 计算进度（获取进度条最大刻度*当前音乐播放位置 / 当前音乐时长）
					long pos = (long) _seekBar.getMax() * position / duration;
					_seekBar.setProgress((int) pos);

				}
			}
		};

		// 计时器
		TimerTask task = new TimerTask() {

			@Override
			public void run() {
				// Under the Player's lock, so stop() cannot release the player in between.
				synchronized (Player.this) {
					if (_player == null)
						return;
					// Skips updates while the user holds the thumb, so the timer does not fight the
					// drag.
					if (_player.isPlaying() && !_seekBar.isPressed()) {
						_handler.sendEmptyMessage(0);
					}
				}
			}
		};
		// Polls once per second, starting immediately.
		_timer.schedule(task, 0, 1000);
	}

	/**
	 * @return false when the source can't be prepared; the error is printed and the player stays
	 *         unprepared, so play() must not follow
	 */
	public boolean playUrl(String videoUrl) {
		try {
			_player.reset();
			_player.setDataSource(videoUrl);
			// Blocks until the source is ready.
			_player.prepare();// 进行缓冲
			return true;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	public void play() {
		_player.start();
	}

	public void pause() {
		_player.pause();
	}

	/**
	 * After this the player is released and nulled, and the timer is cancelled.
	 */
	public synchronized void stop() {
		_timer.cancel();
		if (_player != null) {
			_player.stop();
			_player.release();
			_player = null;
		}
	}

	// 通过onPrepared播放
	public void onPrepared(MediaPlayer mediaPlayer)
	{
		mediaPlayer.start();
	}

	public void onCompletion(MediaPlayer mediaPlayer)
	{
	}

	public void onBufferingUpdate(MediaPlayer mediaPlayer, int bufferingProgress)
	{
		// bufferingProgress is a percentage of the stream.
		_seekBar.setSecondaryProgress(bufferingProgress);
		int duration = _player.getDuration();
		// A stream may report no duration; its play progress counts as 0.
		int currentProgress = duration > 0 ? (int) ((long) _seekBar.getMax() * _player.getCurrentPosition() / duration) : 0;
		AVLog.Debug(TAG, currentProgress + "% play " + bufferingProgress + " buffer");
	}
}
