/*
 * Records encoded audio and video frames into a container file through Android's MediaMuxer. A
 * caller first calls Init with a path, then AddTrack for each stream, then Process, which starts a
 * worker thread running MuxerMedia. It feeds frames with AddData into a five-slot queue that the
 * worker drains into the muxer, and calls AddAllData to finish. All public entry points
 * synchronize on _lock_processing and use it for wait/notify hand-offs with the worker. The
 * outcome goes to the listener on a separate thread, and Cancel stops the worker and clears the
 * state.
 */
package com.media.mediasdk.core.media.store;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;

import com.media.mediasdk.codec.CodecConst;
import com.media.mediasdk.codec.common.MediaObject;
import com.media.mediasdk.codec.info.AudioFrameInfo;
import com.media.mediasdk.codec.info.AudioInfo;
import com.media.mediasdk.codec.info.FrameInfo;
import com.media.mediasdk.codec.info.VideoFrameInfo;
import com.media.mediasdk.codec.info.VideoInfo;
import com.media.mediasdk.common.SimpleFile;

import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 复用器
 * 保存媒体数据到本地 例如 音频AAC 视频AVC H264
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class MediaMuxerWrapper {
    private final static String TAG = "MediaMuxerWrapper";

    /**
     * These values are passed unchanged to the MediaMuxer constructor as its output format. Init
     * accepts only these three.
     */
    public final static int MUXER_OUTPUT_MPEG_4 = 0;
    public final static int MUXER_OUTPUT_WEBM = 1;
    public final static int MUXER_OUTPUT_3GPP = 2;


    /**
     * One queued sample: a frame info carrying the key and end-of-stream flags, a private copy of
     * the encoded bytes, and the timestamp in milliseconds.
     */
    private class FrameUnit {
        FrameInfo frameInfo;
        ByteBuffer buffer;
        int timestamp_ms;

        /**
         * The destination buffer must already have room for the source's remaining bytes.
         * ByteBuffer.put(ByteBuffer) advances the source position, so a second copy from the same
         * unit transfers nothing until its position is reset.
         */
        void CopyTo(FrameUnit _dst) {
            _dst.frameInfo = frameInfo.Copy();
            _dst.buffer.position(0);
            _dst.buffer.put(buffer);
            _dst.timestamp_ms = this.timestamp_ms;
        }

        /**
         * The new buffer is sized by the source capacity, but only the bytes from the source
         * position to its limit are copied. The copy is left positioned after the data.
         */
        FrameUnit Copy() {
            FrameUnit t = new FrameUnit();
            if (frameInfo != null) t.frameInfo = frameInfo.Copy();
            if (buffer != null) {
                t.buffer = ByteBuffer.allocate(this.buffer.capacity());
                t.buffer.put(buffer);
            }
            t.timestamp_ms = this.timestamp_ms;
            return t;
        }
    }

    /**
     * Matches by substring on the lowercased extension, testing mp4, then webm, then 3gpp, so the
     * first hit wins. An extension containing MP4 yields 0, while a null path, an empty path or an
     * unmatched extension yields -1.
     */
    static public int GetMediaFileFormat(String _path) {
        int format = -1;

        if (_path != null && _path.length() > 0) {
            String format_str = SimpleFile.getExtensionName(_path);
            if (format_str != null && format_str.length() > 0) {
                format_str = format_str.toLowerCase();
                if (format_str.contains("mp4")) {
                    format = MUXER_OUTPUT_MPEG_4;
                } else if (format_str.contains("webm")) {
                    format = MUXER_OUTPUT_WEBM;
                } else if (format_str.contains("3gpp")) {
                    format = MUXER_OUTPUT_3GPP;
                }
            }
        }

        return format;
    }

    public interface MediaMuxerListener {
        void MuxerCallback(int result, String path);
    }

    /**
     * Created anew on each MuxerMedia run, and always stopped, released and set to null before
     * that run ends.
     */
    private MediaMuxer _muxer;
    private String _filePath;
    private int _format;
    private int _rotation = 0;
    private MediaFormat _format_audio;
    private MediaFormat _format_video;
    /**
     * Set by any write, queue or interrupt failure. It ends the worker loop and forces a failure
     * result.
     */
    private AtomicBoolean _isRunningTimeError = new AtomicBoolean(false);
    private MediaMuxerListener _listener;
    private boolean _init;//是否初始化成功.
    /**
     * True only while the worker thread is between its start and end notifications. Read and
     * written under _lock_processing.
     */
    private boolean _processing = false;
    private AtomicBoolean _AddDataEnd = new AtomicBoolean(false);//是否所有数据输入
    private AtomicBoolean _isCancel = new AtomicBoolean(false);//是否取消中
    /**
     * Guards _init, _processing and the stored formats, and is the monitor for the wait/notify
     * hand-offs among Process, Cancel, AddData and the worker.
     */
    private final Object _lock_processing = new Object();
    private Lock _lock = new ReentrantLock();
    private Recycler<FrameUnit> _recycler;
    private LinkedBlockingQueue<FrameUnit> _cache;
    private boolean _started = false;


    public MediaMuxerWrapper() {
        _recycler = new Recycler<FrameUnit>();
        // Holds at most 5 frames. AddData waits until the worker frees a slot, so the producer can
        // never run ahead of the muxer by more than this.
        _cache = new LinkedBlockingQueue<FrameUnit>(5);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    public void SetMuxerListener(MediaMuxerListener _callback) {
        _listener = _callback;
    }

    /**
     * 设置Muxer输出视频是否需要旋转
     *
     * @param _rotation0_90_180_270
     */
    public void SetRotation(int _rotation0_90_180_270) {
        _rotation = _rotation0_90_180_270;
    }

    /**
     * An unrecognised extension gives -1, so Init fails and returns -1.
     */
    public int Init(String _path) {
        return Init(_path, GetMediaFileFormat(_path));
    }

    /**
     * Cancel runs first and clears _init, so each call re-initialises from scratch even after an
     * earlier success. Returns 0 on success and -1 for an unknown format or an empty path.
     */
    public int Init(String _path, int _format) {
        int ret = -1;
        _isRunningTimeError.set(false);
        Cancel();
        synchronized (_lock_processing) {
            if (!_init) {
                do {
                    // The format argument is validated before the path's extension is examined.
                    if (MUXER_OUTPUT_MPEG_4 != _format
                            && MUXER_OUTPUT_WEBM != _format
                            && MUXER_OUTPUT_3GPP != _format) {
                        break;
                    }

                    this._filePath = _path;

                    try {
                        if (this._filePath == null || this._filePath.isEmpty()) {
                            break;
                        }
                        // A recognised extension overrides the format argument. For example,
                        // Init("x.webm", MUXER_OUTPUT_MPEG_4) stores MUXER_OUTPUT_WEBM.
                        String format_str = SimpleFile.getExtensionName(_path);
                        if (format_str != null && format_str.length() > 0) {
                            format_str = format_str.toLowerCase();
                            if (format_str.contains("mp4")) {
                                _format = MUXER_OUTPUT_MPEG_4;
                            } else if (format_str.contains("webm")) {
                                _format = MUXER_OUTPUT_WEBM;
                            } else if (format_str.contains("3gpp")) {
                                _format = MUXER_OUTPUT_3GPP;
                            }
                        }

                        this._format = _format;
                        _init = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } while (false);
                if (_init) {
                    ret = 0;
                    // Clears any end-of-data request left from an earlier session.
                    _AddDataEnd.set(false);
                }
            }
        }
        return ret;
    }


    /**
     * Stores a ready MediaFormat for the audio or video track, replacing any earlier one of that
     * type. It must come before Process, because MuxerMedia reads the formats only once, when it
     * starts. For a valid type it returns 0 even when not initialised, in which case nothing is
     * stored.
     */
    public int AddTrack(int _mediaType, int codec, MediaFormat _media) {
        int ret = -1;
        if (_media == null) {
            return ret;

        }

        // 1: audio, 2: video
        if (CodecConst._MediaType_Audio != _mediaType &&
                CodecConst._MediaType_Video != _mediaType) {
            return ret;
        }
        synchronized (_lock_processing) {
            if (_init) {
                if (CodecConst._MediaType_Audio == _mediaType) {
                    _format_audio = _media;
                } else if (CodecConst._MediaType_Video == _mediaType) {
                    _format_video = _media;

                }
            }
            ret = 0;
        }
        return ret;
    }

    /**
     * Builds a MediaFormat from codec parameters and stores it like the other overload. It returns
     * -1 and stores nothing whenever no format was built.
     */
    public int AddTrack(int _mediaType, int _sub_mediaType, int _channel, MediaObject info, byte[] sps, byte[] pps, byte[] extension) {
        int ret = -1;

        MediaFormat format = null;

        do {
            String mine = null;

            if (CodecConst._MediaType_Audio == _mediaType) {
                AudioInfo audioInfo = null;
                AudioFrameInfo audioFrameInfo = null;

                int nSampleRate = 0;
                int nChannels = 0;
                int nBitsPerSampel = 0;
                int nBitrate = 0;

                // 4: AAC
                if (CodecConst._CodecType_AAC == _sub_mediaType) {
                    int currentapiVersion = Build.VERSION.SDK_INT;
                    if (currentapiVersion >= Build.VERSION_CODES.LOLLIPOP) {
                        mine = MediaFormat.MIMETYPE_AUDIO_AAC;
                    } else {
                        mine = MediaFormat.MIMETYPE_AUDIO_AAC;
                    }
                }
                // Parameters come from either an AudioInfo or an AudioFrameInfo. Any other object
                // type leaves them at 0, so no format is built.
                if (info != null) {
                    if (info.GetType() == MediaObject._MediaObject_Type_AudioInfo) {
                        audioInfo = (AudioInfo) info;
                        nSampleRate = audioInfo.nSampleRate;
                        nChannels = audioInfo.nChannels;
                        nBitsPerSampel = audioInfo.nBitsPerSample;
                        nBitrate = audioInfo.nBitrate;
                    } else if (info.GetType() == MediaObject._MediaObject_Type_AudioFrameInfo) {
                        audioFrameInfo = (AudioFrameInfo) info;
                        nSampleRate = audioFrameInfo.nSampleRate;
                        nChannels = audioFrameInfo.nChannels;
                        nBitsPerSampel = audioFrameInfo.nBitsPerSample;
                        nBitrate = audioFrameInfo.nBitrate;
                    }
                }

                // All four values must be positive. The bits per sample are checked but not
                // written into the format.
                if (
                        mine != null
                                && nSampleRate > 0
                                && nChannels > 0
                                && nBitsPerSampel > 0
                                && nBitrate > 0) {
                    // For example, 44100 Hz, 2 channels and 128000 bps give an AAC format with
                    // those three values.
                    format = MediaFormat.createAudioFormat(mine, nSampleRate, nChannels);
                    format.setInteger(MediaFormat.KEY_BIT_RATE, nBitrate);
                }
            } else if (CodecConst._MediaType_Video == _mediaType) {
                VideoInfo videoInfo = null;
                VideoFrameInfo videoFrameInfo = null;

                int nWidth = 0;
                int nHeight = 0;
                int nFrameRate = 0;
                int nIFrameInterval = 1;
                int nBitrate = 0;

                // 5: H264
                if (CodecConst._CodecType_H264 == _sub_mediaType) {
                    int currentapiVersion = Build.VERSION.SDK_INT;
                    if (currentapiVersion >= Build.VERSION_CODES.LOLLIPOP) {
                        mine = MediaFormat.MIMETYPE_VIDEO_AVC;
                    } else {
                        mine = MediaFormat.MIMETYPE_VIDEO_AVC;
                    }
                }

                if (info != null) {
                    if (info.GetType() == MediaObject._MediaObject_Type_VideoInfo) {
                        videoInfo = (VideoInfo) info;
                        nWidth = videoInfo.nWidth;
                        nHeight = videoInfo.nHeight;
                        nFrameRate = videoInfo.nFrameRate;
                        nIFrameInterval = videoInfo.nIFrameInterval;
                        nBitrate = videoInfo.nBitrate;
                    } else if (info.GetType() == MediaObject._MediaObject_Type_VideoFrameInfo) {
                        videoFrameInfo = (VideoFrameInfo) info;
                        nWidth = videoFrameInfo.nWidth;
                        nHeight = videoFrameInfo.nHeight;
                        nFrameRate = videoFrameInfo.nFrameRate;
                        nIFrameInterval = videoFrameInfo.nIFrameInterval;
                        nBitrate = videoFrameInfo.nBitrate;
                    }
                }

                if (
                        mine != null
                ) {
                    if ((nWidth > 0 && nHeight > 0 && nFrameRate > 0 && nIFrameInterval > 0 && nBitrate > 0)) {
                        if (
                                (sps != null && sps.length > 0 && pps != null && pps.length > 0)
                        ) {
                        }
                    }
                }
            }
        } while (false);
        if (format != null) {
            synchronized (_lock_processing) {
                if (_init) {
                    if (CodecConst._MediaType_Audio == _mediaType) {
                        _format_audio = format;
                    } else if (CodecConst._MediaType_Video == _mediaType) {
                        _format_video = format;

                    }
                }
                ret = 0;
            }
        }

        return ret;
    }

    /**
     * Returns 0 once the frame is queued. It returns -1 when not initialised, for an unknown media
     * type, when _init is cleared while waiting for a slot, or on an exception. An exception also
     * sets the runtime error, which stops the worker.
     */
    public int AddData(int media_type, byte[] data, int data_len, boolean is_key_farme, boolean is_end_frame, int timetamp_ms) {
        int ret = -1;
        synchronized (_lock_processing) {
            if (_init) {

                if (
                        CodecConst._MediaType_Audio == media_type
                                || CodecConst._MediaType_Video == media_type) {
                    try {
                        FrameUnit t = new FrameUnit();

                        if (CodecConst._MediaType_Audio == media_type) {
                            t.frameInfo = new AudioFrameInfo();
                        } else if (CodecConst._MediaType_Video == media_type) {
                            t.frameInfo = new VideoFrameInfo();
                        }
                        // 1: key frame, 4: end of stream
                        if (is_key_farme) t.frameInfo.flags |= FrameInfo.FLAG_KEY_FRAME;
                        if (is_end_frame) t.frameInfo.flags |= FrameInfo.FLAG_END_OF_STREAM;

                        // The bytes are copied into a fresh buffer, so the caller may reuse its
                        // array once this returns. A data_len beyond data.length throws and is
                        // handled as a runtime error.
                        t.buffer = ByteBuffer.allocate(data_len);
                        t.buffer.position(0);

                        t.buffer.put(data, 0, data_len);

                        t.timestamp_ms = timetamp_ms;

                        // wait releases _lock_processing while the queue is full, so Cancel can take it. The
                        // worker's poll loop takes no lock and frees a slot; a Cancel clears _init
                        // and the frame is dropped with -1.
                        boolean queued = false;
                        while (_init && !(queued = _cache.offer(t))) {
                            _lock_processing.wait(1);
                        }
                        if (queued) ret = 0;
                    } catch (Exception e) {
                        e.printStackTrace();
                        _isRunningTimeError.set(true);
                    }
                }
            }
        }

        return ret;
    }

    /**
     * The worker finishes once it sees this flag with an empty queue. The worker clears the flag
     * when it starts, so this must be called after Process has returned.
     */
    public void AddAllData() {
        _AddDataEnd.set(true);
        return;
    }

    public int Process() {
        return Process(_filePath);
    }

    public int Process(String _filePath) {
        return Process(_filePath, _rotation);
    }

    /**
     * Returns 0 only after the worker reports it is running. wait releases _lock_processing so the worker
     * can enter its synchronized block. Returns -1 when not initialised or when a worker is
     * already running.
     */
    public int Process(final String _filePath, final int _rotation) {
        int ret = -1;
        synchronized (_lock_processing) {
            if (_init) {
                if (!_processing) {
                    Runnable mediaRunnable = new Runnable() {
                        @Override
                        public void run() {
                            // The flags are cleared before Process returns, so an AddAllData or
                            // Cancel that follows it is not lost.
                            synchronized (_lock_processing) {
                                _AddDataEnd.set(false);
                                _isCancel.set(false);
                                _processing = true;
                                _lock_processing.notifyAll();
                            }

                            MuxerMedia(_filePath, _rotation);

                            synchronized (_lock_processing) {
                                _processing = false;
                                _lock_processing.notifyAll();
                            }
                        }
                    };
                    // The thread is started while this thread holds the lock, so the worker's
                    // first synchronized block can run only once the wait below releases it.
                    Thread thread = new Thread(mediaRunnable);
                    thread.start();
                    try {
                        _lock_processing.wait();
                        if (_processing) {
                            ret = 0;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Returns false only when not initialised, and true otherwise. After it, AddData and Process
     * fail until Init succeeds again.
     */
    public boolean Cancel() {
        boolean ret = false;
        synchronized (_lock_processing) {
            if (_init) {
                if (_processing) {
                    _isCancel.set(true);
                    try {
                        // Waits for the worker's exit notification. The worker notices _isCancel
                        // at its next loop check, then writes its result and clears _processing.
                        _lock_processing.wait();
                        assert !_processing;
                        ret = !_processing;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The worker has already read _isCancel when it decided whether to call back,
                    // so clearing it here does not change that decision.
                    _isCancel.set(false);
                }
                // Drops frames the worker never took, and releases any AddData that is waiting for
                // a slot.
                _cache.clear();
                _init = false;
                ret = true;
            }
        }
        return ret;
    }


    /**
     * These overloads fill in the stored path and rotation.
     */
    private int MuxerMedia() {
        return MuxerMedia(_filePath);
    }

    private int MuxerMedia(String _filePath) {
        return MuxerMedia(_filePath, _rotation);
    }

    /**
     * Runs on the worker thread started by Process, which has cleared the end-of-data flag.
     */
    public int MuxerMedia(String _filePath, int _rotation) {
        int ret = -1;
        _isRunningTimeError.set(false);

        boolean bRun = false;
        try {

            // Releases any muxer left from an earlier run before a new one is created.
            if (_muxer != null) {
                _muxer.stop();
                _muxer.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            _muxer = null;
        }

        // Tracks come only from formats stored through AddTrack. With neither format present, no
        // file is created and the result stays -1.
        boolean support_audio = _format_audio != null;
        boolean support_video = _format_video != null;

        int track_audio = -1;
        int track_video = -1;

        boolean write_ok_audio = false;
        boolean write_ok_video = false;

        boolean ready_track = false;

        if (support_audio || support_video) {
            try {
                // An invalid path or format throws here. The outer catch then skips the track
                // setup and the loop.
                _muxer = new MediaMuxer(_filePath, _format);
                bRun = true;

                int max_len = 0;
                //add audio track

                if (bRun)
                    if (support_audio) {
                        // Each stage clears bRun and sets it back only on success, so a failed
                        // addTrack prevents start and the loop.
                        bRun = false;
                        if (_format_audio != null) {
                            try {
                                track_audio = _muxer.addTrack(_format_audio);
                                bRun = true;
                                int nSampleRate = _format_audio.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                                int nChannels = _format_audio.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                                int len = nSampleRate * 2 * nChannels;
                                if (len > max_len) {
                                    max_len = len;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                //add video track
                if (bRun)
                    if (support_video) {
                        bRun = false;
                        if (_format_video != null) {
                            try {
                                track_video = _muxer.addTrack(_format_video);
                                bRun = true;
                                int nWidth = _format_video.getInteger(MediaFormat.KEY_WIDTH);
                                int nHeight = _format_video.getInteger(MediaFormat.KEY_HEIGHT);
                                int len = nWidth * nHeight * 4;
                                if (len > max_len) {
                                    max_len = len;
                                }
                                // A rotation stored in the video format overrides the argument.
                                // For example, a KEY_ROTATION of 90 calls setOrientationHint(90),
                                // while 0 or any other value sets no hint.
                                if (_format_video.containsKey(MediaFormat.KEY_ROTATION)) {
                                    _rotation = _format_video.getInteger(MediaFormat.KEY_ROTATION);
                                } else if (_format_video.containsKey("rotation")) {
                                    _rotation = _format_video.getInteger("rotation");
                                }

                                // 0 90 180 270
                                if (_rotation == 90 || _rotation == 180 || _rotation == 270) {
                                    _muxer.setOrientationHint(_rotation);
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                if (bRun)
                    try {
                        // MediaMuxer needs every track added before start, which is why both
                        // addTrack calls come first.
                        _muxer.start();
                        while (!_isCancel.get() && !_isRunningTimeError.get()) {
                            try {

                                boolean is_last_frame = false;

                                // The poll does not block. When the queue is empty, the loop spins
                                // with a short sleep between checks.
                                FrameUnit unit = _cache.poll();

                                // This is checked after the poll. If the end is requested and
                                // nothing remains, the unit just taken, if any, is the last one
                                // and gets the end-of-stream flag. When no unit was taken, the
                                // loop simply ends.
                                if (_AddDataEnd.get() && _cache.size() == 0) {
                                    is_last_frame = true;
                                }

                                if (unit != null) {

                                    if (unit.frameInfo != null) {

                                        // 6: audio frame, 7: video frame
                                        int track = -1;
                                        // The track is chosen by the frame type. A frame whose
                                        // track has no format keeps track at -1 and is dropped.
                                        if (unit.frameInfo.GetType() == MediaObject._MediaObject_Type_AudioFrameInfo) {
                                            track = track_audio;
                                        } else if (unit.frameInfo.GetType() == MediaObject._MediaObject_Type_VideoFrameInfo) {
                                            track = track_video;
                                        }
                                        if (track >= 0) {
                                            int flags = 0;

                                            int currentapiVersion = Build.VERSION.SDK_INT;
                                            // BUFFER_FLAG_KEY_FRAME exists only from API 21, so
                                            // key frames are not marked on older versions.
                                            if (currentapiVersion >= Build.VERSION_CODES.LOLLIPOP) {
                                                if ((unit.frameInfo.flags & FrameInfo.FLAG_KEY_FRAME) == FrameInfo.FLAG_KEY_FRAME) flags |= MediaCodec.BUFFER_FLAG_KEY_FRAME;
                                            }

                                            if ((unit.frameInfo.flags & FrameInfo.FLAG_CODEC_CONFIG) == FrameInfo.FLAG_CODEC_CONFIG)
                                                flags |= MediaCodec.BUFFER_FLAG_CODEC_CONFIG;
                                            if ((unit.frameInfo.flags & FrameInfo.FLAG_END_OF_STREAM) == FrameInfo.FLAG_END_OF_STREAM)
                                                flags |= MediaCodec.BUFFER_FLAG_END_OF_STREAM;
                                            if (currentapiVersion >= Build.VERSION_CODES.O) {//安卓8.0 以上
                                                if ((unit.frameInfo.flags & FrameInfo.FLAG_PARTIAL_FRAME) == FrameInfo.FLAG_PARTIAL_FRAME)
                                                    flags |= MediaCodec.BUFFER_FLAG_PARTIAL_FRAME;
                                            }
                                            if (is_last_frame) flags |= MediaCodec.BUFFER_FLAG_END_OF_STREAM;
                                            try {

                                                if (unit.buffer != null) {
                                                    unit.buffer.position(0);
                                                    // The position is reset to 0 and the limit equals
                                                    // data_len from AddData, so the whole payload is
                                                    // written.
                                                    int len = unit.buffer.limit() - unit.buffer.position();
                                                    MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                                                    // MediaMuxer takes microseconds. A timestamp of 40
                                                    // ms becomes 40000 µs, with offset 0.
                                                    info.set(0, len, ((long) unit.timestamp_ms) * 1000, flags);
                                                    _muxer.writeSampleData(track, unit.buffer, info);
                                                } else {
                                                    assert (false);
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                // One failed write ends the loop and makes the
                                                // result a failure.
                                                _isRunningTimeError.set(true);
                                            }

                                            if ((unit.frameInfo.flags & FrameInfo.FLAG_END_OF_STREAM) == FrameInfo.FLAG_END_OF_STREAM) {

                                                if (unit.frameInfo.GetType() == MediaObject._MediaObject_Type_AudioFrameInfo) {
                                                    write_ok_audio = true;
                                                } else if (unit.frameInfo.GetType() == MediaObject._MediaObject_Type_VideoFrameInfo) {
                                                    write_ok_video = true;
                                                }
                                            }
                                        }
                                    }
                                }

                                // Reaching the end of data marks each track that has a format
                                // complete, whether or not it received frames.
                                if (is_last_frame) {
                                    write_ok_audio = support_audio;
                                    write_ok_video = support_video;
                                    break;
                                }

                                // Sleeps for 50000 ns between polls, which keeps the loop from
                                // spinning at full speed.
                                Thread.sleep(0, 50000);//50µs
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                _isRunningTimeError.set(true);
                            }

                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        _isRunningTimeError.set(true);
                    }
            } catch (Exception e) {
                e.printStackTrace();
                bRun = false;
            }
            // Always stops and releases the muxer, ignoring errors, so the next run starts with
            // _muxer null. A stop that throws (a muxer never started) still releases it.
            try {
                try {
                    _muxer.stop();
                } finally {
                    _muxer.release();
                }
            } catch (Exception e) {

            } finally {
                _muxer = null;
            }
        }

        // Discards frames left after a cancel or an error, so that none leak into the next run.
        _cache.clear();

        if (_listener != null) {
            // A runtime error, or no completed track, leaves ret at -1. Otherwise ret is 0, and
            // each completed track must also have a format. A track can complete only through its
            // own frames or the end-of-data path, and both paths require a format, so those checks
            // keep 0.
            if (_isRunningTimeError.get() || (!write_ok_audio && !write_ok_video)) {

            } else {
                ret = 0;
                if (0 == ret && write_ok_audio) {
                    ret = -1;
                    if (support_audio) ret = 0;
                }
                if (0 == ret && write_ok_video) {
                    ret = -1;
                    if (support_video) ret = 0;
                }
            }

            boolean isCallback = true;

            // After a cancel, only a success is reported. A cancelled run that failed produces no
            // callback.
            if (_isCancel.get() && 0 != ret) isCallback = false;

            if (isCallback) {
                final int _ret = ret;
                Runnable mediaRunnable = new Runnable() {
                    @Override
                    public void run() {
                        _listener.MuxerCallback(_ret, _filePath);
                    }
                };

                // The listener runs on a new thread, so the worker proceeds at once to clear
                // _processing and wake Process or Cancel.
                Thread thread = new Thread(mediaRunnable);
                thread.start();
            }
        }
        return ret;
    }
}
