/*
 * open builds an AVC encoder from the output size and MediaConfig, creates its input surface, adds
 * a store track and reports status 0 to the listener. onCall draws each frame onto the input
 * surface with the frame's timestamp through a GLWindow, made on the first frame and sharing that
 * frame's context, and then drains the encoder into the track. _lock serialises open, close,
 * onCall and the size accessors, while the listener is always called outside it. close ends the
 * stream if it is still running, frees everything and reports status 1.
 */
package com.media.mediasdk.core.media;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.Surface;

import com.media.mediasdk.codec.common.MediaObject;
import com.media.mediasdk.codec.info.VideoInfo;
import com.media.mediasdk.common.Size;
import com.media.mediasdk.common.log.AVLog;
import com.media.mediasdk.core.IObserver;
import com.media.mediasdk.core.media.store.IStore;

/**
 * Encodes the processor's frames to AVC through the encoder's input surface and writes the
 * samples into a store track. A frame with the end flag, or close, ends the stream; the drain
 * after that is bounded. open and close may be repeated.
 */
public class SurfaceEncoder implements IObserver<TextureFrame> {
    private static final String TAG = "SurfaceEncoder";

    public interface EncoderListener {
        /**
         * encoderType 1: video; encoderStatus 0: opened, 1: closed.
         */
        boolean OnEncoderStatus(int encoderType, int encoderStatus, MediaObject mediaObject, int subCode);
    }

    private final Object _lock = new Object();
    private IStore _store;
    private MediaConfig _config = new MediaConfig();
    private int _nWidth;
    private int _nHeight;
    private EncoderListener _listener;
    private MediaCodec _encoder;
    private Surface _inputSurface;
    private GLWindow _window;
    private VideoInfo _info;
    private int _track = -1;
    /**
     * Set once the end of stream is signalled, so onCall stops drawing and End runs only once per
     * open.
     */
    private boolean _ended = false;

    public void setStore(IStore store) {
        _store = store;
    }

    public void setOutputSize(int nWidth, int nHeight) {
        synchronized (_lock) {
            _nWidth = nWidth;
            _nHeight = nHeight;
        }
    }

    public Size GetOutputSize() {
        synchronized (_lock) {
            return new Size(_nWidth, _nHeight);
        }
    }

    public void setConfig(MediaConfig config) {
        // Also copies the config's size into the output size, replacing any earlier setOutputSize.
        _config = config;
        setOutputSize(config.mVideo.width, config.mVideo.height);
    }

    public void SetEncoderListener(EncoderListener listener) {
        _listener = listener;
    }

    private static int Or(int value, int otherwise) {
        // Keeps positive values and replaces 0 or negatives: Or(0, 25) is 25, while Or(30, 25) is
        // 30.
        return value > 0 ? value : otherwise;
    }

    public int open() {
        int ret = -1;
        VideoInfo info = new VideoInfo();
        synchronized (_lock) {
            do {
                // Fails before anything is created when already open or when no store is set.
                if (null != _encoder || null == _store) {
                    break;
                }
                MediaConfig.Video defaults = new MediaConfig.Video();
                // A size left at 0x0 becomes the default 720x1280, and the chosen size is kept for
                // drawing.
                _nWidth = Or(_nWidth, defaults.width);
                _nHeight = Or(_nHeight, defaults.height);
                info.nWidth = _nWidth;
                info.nHeight = _nHeight;
                info.nFrameRate = Or(_config.mVideo.frameRate, defaults.frameRate);
                info.nIFrameInterval = Or(_config.mVideo.iframe, defaults.iframe);
                info.nBitrate = Or(_config.mVideo.bitrate, defaults.bitrate);
                try {
                    MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, _nWidth, _nHeight);
                    // The surface colour format means frames arrive through the input surface, not
                    // through input buffers.
                    format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
                    format.setInteger(MediaFormat.KEY_BIT_RATE, info.nBitrate);
                    format.setInteger(MediaFormat.KEY_FRAME_RATE, info.nFrameRate);
                    format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, info.nIFrameInterval);
                    _encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
                    _encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                    // The input surface has to be made after configure and before start.
                    _inputSurface = _encoder.createInputSurface();
                    _encoder.start();
                } catch (Exception e) {
                    AVLog.Error(TAG, "open: " + e);
                    Release();
                    break;
                }
                // The track is added only after the encoder has started, so a failed open adds
                // none.
                _track = _store.AddTrack();
                _ended = false;
                _info = info;
                ret = 0;
            } while (false);
        }
        // The listener runs after _lock is released, so onCall calls from other threads are not
        // held up by it.
        if (0 == ret && null != _listener) {
            _listener.OnEncoderStatus(1, 0, info, 0);
        }
        return ret;
    }

    public void close() {
        VideoInfo info;
        synchronized (_lock) {
            // The info is taken before Release clears it, so a close with no prior open reports
            // nothing.
            info = _info;
            if (null != _encoder) {
                // A stream already ended by a frame's end flag is not signalled again, because End
                // checks _ended.
                End();
            }
            Release();
        }
        if (null != info && null != _listener) {
            _listener.OnEncoderStatus(1, 1, info, 0);
        }
    }

    private void End() {
        if (!_ended) {
            _ended = true;
            try {
                // With an input surface the end comes from signalEndOfInputStream rather than from
                // a flagged input buffer; a failure is logged and the final drain still runs.
                _encoder.signalEndOfInputStream();
            } catch (Exception e) {
                AVLog.Error(TAG, "end of stream: " + e);
            }
            CodecUtil.Drain(_encoder, _store, _track, true);
        }
    }

    private void Release() {
        if (null != _window) {
            // The window goes first, so its EGL surface is destroyed before the input surface it
            // draws on is released.
            _window.Release();
            _window = null;
        }
        CodecUtil.release(_encoder);
        _encoder = null;
        if (null != _inputSurface) {
            _inputSurface.release();
            _inputSurface = null;
        }
        _info = null;
        _track = -1;
    }

    @Override
    public void onCall(TextureFrame frame) {
        synchronized (_lock) {
            if (null != _encoder && !_ended) {
                // The window is made on the first frame because it must share that frame's EGL
                // context to draw its texture; if Init fails, the next frame tries again.
                if (null == _window && null != _inputSurface) {
                    _window = new GLWindow();
                    if (!_window.Init(frame.context, _inputSurface)) {
                        _window = null;
                    }
                }
                if (null != _window) {
                    // Drawn at the output size fixed at open, whatever the frame's own size.
                    _window.Draw(frame, _nWidth, _nHeight, frame.timeStamp);
                }
                // A frame with the end flag is still drawn first, then ends the stream with a
                // final drain; every other frame gets a non-final drain.
                if (frame.end) {
                    End();
                } else {
                    CodecUtil.Drain(_encoder, _store, _track, false);
                }
            }
        }
    }
}
