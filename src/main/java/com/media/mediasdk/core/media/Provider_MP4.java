/*
 * Open must be called while closed. It finds the first video track and the first AAC track, starts
 * a decoder that renders into a Surface over the given SurfaceTexture, reports the metadata to the
 * listener and starts the audio thread. The caller then pulls frames with frame() and reads
 * GetTimeStamp. Close releases the decoder, extractor and surface and wakes the audio thread.
 * _lock guards the codec, the extractor and the end flags, which Open, frame(), Close and the
 * audio thread all touch, and _frameSemaphore carries frame-available callbacks from the
 * SurfaceTexture to frame().
 */
package com.media.mediasdk.core.media;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.view.Surface;

import com.media.mediasdk.codec.common.VideoSize;
import com.media.mediasdk.codec.info.MetaInfo;
import com.media.mediasdk.common.log.AVLog;
import com.media.mediasdk.core.media.store.IStore;

import java.nio.ByteBuffer;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Plays an MP4 file into the pipeline: its video track is decoded onto the processor's
 * SurfaceTexture one frame per frame() call, and its AAC track is copied unchanged into the store
 * by the provider's own thread. That thread reports the end (status 1) once the provider is
 * closed, which the processor does after the last frame.
 */
class Provider_MP4 extends ITextureProvider_File {
    private static final String TAG = "Provider_MP4";
    /**
     * Every audio sample is read into one buffer of this capacity.
     */
    private static final int SAMPLE_SIZE = 256 * 1024;

    private String _path;
    private IStore _store;
    private final Object _lock = new Object();
    private MediaExtractor _extractor;
    private MediaCodec _decoder;
    private Surface _surface;
    private final Semaphore _frameSemaphore = new Semaphore(0);
    /**
     * _inputEnd means the extractor has no more video samples; _outputEnd means the decoder gave
     * its end-of-stream buffer or stopped producing output; _closed starts true because only a
     * closed provider can be opened.
     */
    private boolean _inputEnd = false;
    private boolean _outputEnd = false;
    private boolean _closed = true;
    /**
     * Kept in nanoseconds, converted from the decoder's microsecond presentation time.
     */
    private long _timeStamp = 0;

    Provider_MP4() {
        super();
    }

    @Override
    public void SetInputPath(String path) {
        _path = path;
    }

    @Override
    public void SetStore(IStore store) {
        _store = store;
    }

    @Override
    public void SetPreviewParam(int nWidth, int nHeight, int nFrameRate, boolean front) {
    }

    /**
     * The longest track's duration in milliseconds, 0 when the file can't be read.
     */
    @Override
    public long GetMediaDuration() {
        long ret = 0;
        MediaExtractor extractor = new MediaExtractor();
        try {
            // Uses its own extractor, so it works whether or not the provider is open, and
            // releases that extractor on both paths.
            extractor.setDataSource(_path);
            ret = Duration(extractor);
        } catch (Exception e) {
            AVLog.Error(TAG, "duration: " + e);
        }
        extractor.release();
        return ret;
    }

    private static long Duration(MediaExtractor extractor) {
        long ret = 0;
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            if (format.containsKey(MediaFormat.KEY_DURATION)) {
                // KEY_DURATION is in microseconds, so for example 5,000,000 becomes 5000 ms.
                ret = Math.max(ret, format.getLong(MediaFormat.KEY_DURATION) / 1000);
            }
        }
        return ret;
    }

    private static int FindTrack(MediaExtractor extractor, String mime) {
        int ret = -1;
        // Stops at the first track whose MIME starts with the prefix, so "video/" matches any
        // video codec while the AAC MIME matches only AAC; the result is -1 when nothing matches.
        for (int i = 0; i < extractor.getTrackCount() && ret < 0; i++) {
            if (extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME).startsWith(mime)) {
                ret = i;
            }
        }
        return ret;
    }

    private static int IntKey(MediaFormat format, String key) {
        int ret = 0;
        if (format.containsKey(key)) {
            try {
                // Some files store the key as a float, so getInteger throws ClassCastException and
                // the float is truncated: a frame rate of 29.97 gives 29. A missing key gives 0.
                ret = format.getInteger(key);
            } catch (ClassCastException e) {
                ret = (int) format.getFloat(key);
            }
        }
        return ret;
    }

    @Override
    public VideoSize Open(SurfaceTexture surface) {
        VideoSize size = null;
        MetaInfo meta = new MetaInfo();
        int audio = -1;
        synchronized (_lock) {
            MediaExtractor extractor = new MediaExtractor();
            do {
                // Opening while already open, or with no path, returns null without touching the
                // current state.
                if (!_closed || null == _path) {
                    break;
                }
                try {
                    extractor.setDataSource(_path);
                    int video = FindTrack(extractor, "video/");
                    // The audio index is found even when there is no video track, but Open then
                    // fails and no audio is copied.
                    audio = FindTrack(extractor, MediaFormat.MIMETYPE_AUDIO_AAC);
                    if (video < 0) {
                        break;
                    }
                    MediaFormat format = extractor.getTrackFormat(video);
                    extractor.selectTrack(video);
                    _surface = new Surface(surface);
                    // Each frame the decoder renders onto the SurfaceTexture releases one permit,
                    // which frame() waits for.
                    surface.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
                        @Override
                        public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                            _frameSemaphore.release();
                        }
                    });
                    _decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
                    // Output goes straight to the Surface, so decoded buffers are released with
                    // render set to true instead of being read.
                    _decoder.configure(format, _surface, null, 0);
                    _decoder.start();

                    // The displayed size: a quarter turn swaps the axes.
                    int w = format.getInteger(MediaFormat.KEY_WIDTH);
                    int h = format.getInteger(MediaFormat.KEY_HEIGHT);
                    // For example a 1920x1080 stream with rotation 90 reports 1080x1920, while 0
                    // or 180 keeps 1920x1080.
                    if (IntKey(format, MediaFormat.KEY_ROTATION) % 180 != 0) {
                        int t = w;
                        w = h;
                        h = t;
                    }
                    meta.exist_video = true;
                    meta.videoCodec = format.getString(MediaFormat.KEY_MIME);
                    meta.nWidth = meta.video.nWidth = w;
                    meta.nHeight = meta.video.nHeight = h;
                    meta.video.nFrameRate = IntKey(format, MediaFormat.KEY_FRAME_RATE);
                    meta.video.nIFrameInterval = IntKey(format, MediaFormat.KEY_I_FRAME_INTERVAL);
                    meta.nBitrate = meta.video.nBitrate = IntKey(format, MediaFormat.KEY_BIT_RATE);
                    // Only the video track is selected, but Duration scans every track, so this is
                    // the length of the longest one.
                    meta.nDuration_ms = meta.video.nDuration_ms = (int) Duration(extractor);
                    meta.exist_audio = audio >= 0;
                    if (meta.exist_audio) {
                        meta.audioCodec = MediaFormat.MIMETYPE_AUDIO_AAC;
                    }
                } catch (Exception e) {
                    AVLog.Error(TAG, "open: " + e);
                    // Frees whatever decoder and surface were made before the exception; the local
                    // extractor is released below because _extractor is still unset.
                    Release();
                    break;
                }
                // Moving the extractor to the field and clearing the local keeps the release below
                // from freeing it; the flags are cleared only now, so frame() starts on a fresh
                // stream.
                _extractor = extractor;
                extractor = null;
                _inputEnd = _outputEnd = _closed = false;
                size = new VideoSize(meta.nWidth, meta.nHeight);
            } while (false);
            if (null != extractor) {
                extractor.release();
            }
        }

        if (null != size) {
            // The audio track joins the store before the report, and gives its format only after
            // it, so that the encoder opened there joins before the muxer can start.
            final IStore store = _store;
            // -1 marks that there is no store track; CopyAudio then copies nothing but still waits
            // for Close and reports it.
            final int storeTrack = (null != store && audio >= 0) ? store.AddTrack() : -1;
            // The listener is read and called under _lock_event, the same lock CopyAudio takes for
            // the close report.
            _lock_event.lock();
            if (null != _listener) {
                _listener.OnProviderStatus(_ProviderType_File, _Provider_Open, meta, MediaConst._MediaErrorCode_OK);
            }
            _lock_event.unlock();

            final int audioTrack = audio;
            // One thread per successful Open; it outlives the audio copy and ends only after Close
            // or an interrupt.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    CopyAudio(store, audioTrack, storeTrack);
                }
            }, TAG).start();
        }
        return size;
    }

    /**
     * Copies the AAC samples into the store (a Close before the video's end stops it), then waits
     * for Close and reports the end.
     */
    private void CopyAudio(IStore store, int audio, int track) {
        if (null != store && audio >= 0) {
            MediaExtractor extractor = new MediaExtractor();
            try {
                // A second extractor reads the file independently of the video extractor that
                // frame() advances.
                extractor.setDataSource(_path);
                extractor.selectTrack(audio);
                // The track's format goes to the store before any of its samples.
                store.SetTrackFormat(track, extractor.getTrackFormat(audio));
                ByteBuffer buffer = ByteBuffer.allocate(SAMPLE_SIZE);
                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                while (true) {
                    synchronized (_lock) {
                        // Checked before each sample; once the video has reached its end,
                        // _outputEnd stays true, so a later Close lets the remaining audio finish.
                        if (_closed && !_outputEnd) {
                            break;
                        }
                    }
                    buffer.clear();
                    int n = extractor.readSampleData(buffer, 0);
                    // A negative size means the track has no more samples.
                    if (n < 0) {
                        break;
                    }
                    boolean sync = 0 != (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC);
                    // Each sample goes in whole at offset 0 with the file's own time in
                    // microseconds, and sync samples are flagged as key frames.
                    info.set(0, n, extractor.getSampleTime(), sync ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
                    store.AddSample(track, buffer, info);
                    extractor.advance();
                }
            } catch (Exception e) {
                AVLog.Error(TAG, "audio: " + e);
            }
            extractor.release();
        }

        synchronized (_lock) {
            // Waits on _lock, which Close notifies after setting _closed; an interrupt ends the
            // wait early and the close is still reported.
            while (!_closed) {
                try {
                    _lock.wait();
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
        _lock_event.lock();
        if (null != _listener) {
            _listener.OnProviderStatus(_ProviderType_File, _Provider_Close, null, MediaConst._MediaErrorCode_OK);
        }
        _lock_event.unlock();
    }

    private void Release() {
        // Runs with _lock held, from Open's failure path and from Close; each field is nulled so
        // that a later call skips it.
        CodecUtil.release(_decoder);
        _decoder = null;
        if (null != _extractor) {
            _extractor.release();
            _extractor = null;
        }
        if (null != _surface) {
            _surface.release();
            _surface = null;
        }
    }

    @Override
    public void Close() {
        synchronized (_lock) {
            // Only the first Close after an Open releases and notifies; later calls do nothing.
            if (!_closed) {
                _closed = true;
                Release();
                _lock.notifyAll();
            }
        }
    }

    /**
     * Decodes and renders the next frame, waiting a bounded time for the decoder and for the
     * SurfaceTexture; true at the end of the stream (or when the decoder gives nothing).
     */
    @Override
    public boolean frame() {
        synchronized (_lock) {
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            int tries = 0;
            // Loops until one frame is rendered, the stream ends, or the decoder is gone after
            // Close.
            while (null != _decoder && !_outputEnd) {
                if (!_inputEnd) {
                    // At most one input sample is fed per pass, waiting up to 10 ms for a free
                    // buffer.
                    int index = _decoder.dequeueInputBuffer(10000);
                    if (index >= 0) {
                        ByteBuffer input = CodecUtil.getInputBuffer(_decoder, index);
                        input.clear();
                        int n = _extractor.readSampleData(input, 0);
                        _inputEnd = n < 0;
                        // At the end n and getSampleTime are both -1, so an empty buffer stamped 0
                        // carries the end-of-stream flag.
                        _decoder.queueInputBuffer(index, 0, Math.max(n, 0), Math.max(_extractor.getSampleTime(), 0),
                                _inputEnd ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                        _extractor.advance();
                    }
                }
                // Output also waits up to 10 ms; format and buffer changes come back as other
                // negative codes and simply loop again.
                int index = _decoder.dequeueOutputBuffer(info, 10000);
                if (index >= 0) {
                    _outputEnd = 0 != (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    boolean render = info.size > 0;
                    // Stale permits are dropped before rendering, so the wait below counts only
                    // the callback for this frame.
                    _frameSemaphore.drainPermits();
                    _decoder.releaseOutputBuffer(index, render);
                    if (render) {
                        // Microseconds to nanoseconds: for example 40,000 becomes 40,000,000.
                        _timeStamp = info.presentationTimeUs * 1000;
                        try {
                            // The frame counts as ready after at most 100 ms even when no callback
                            // arrives, since the result is not checked.
                            _frameSemaphore.tryAcquire(100, TimeUnit.MILLISECONDS);
                        } catch (InterruptedException e) {
                            // The interrupt flag is restored for the caller, and the frame still
                            // counts as rendered.
                            Thread.currentThread().interrupt();
                        }
                        break;
                    }
                } else if (MediaCodec.INFO_TRY_AGAIN_LATER == index && ++tries >= 200) {
                    _outputEnd = true;
                }
            }
            // True after Close, when there is no decoder, or at the end of the stream.
            return null == _decoder || _outputEnd;
        }
    }

    /**
     * The last rendered frame's presentation time in nanoseconds.
     */
    @Override
    public long GetTimeStamp() {
        // Returns the value frame() last set, without taking _lock.
        return _timeStamp;
    }

    @Override
    public boolean IsLandscape() {
        return false;
    }
}
