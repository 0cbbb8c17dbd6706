/*
 * Wraps an Android MediaCodec AVC (H.264) decoder, configured with the inherited _surface, and
 * reports its lifecycle and decoded frames to the inherited listener. Start builds and starts the
 * codec through InitDecoder, then launches a thread; in input mode 1 that thread runs Worker,
 * which polls output through GetCompleteFrame and GetFullFrame, copies each finished frame into
 * _picture and hands it to the listener. Callers feed compressed data through Decode, which queues
 * it with Input. _lock_dec guards every use of the codec, _lock_event guards listener calls, and
 * _lock_processing with _processing coordinates thread start with Stop, which ends the worker
 * before UnInitDecoder releases the codec.
 */
package com.media.mediasdk.codec;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;

import com.media.mediasdk.codec.info.BOOLInfo;
import com.media.mediasdk.codec.info.EGLNativeObjectInfo;
import com.media.mediasdk.codec.info.ErrorInfo;
import com.media.mediasdk.codec.info.INTInfo;
import com.media.mediasdk.codec.info.VideoInfo;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class VideoDecoder_H extends VideoDecoderUI {

    private static final String TAG = "VideoDecoder_H";

    /**
     * Negative codes are failures: Input returns DEC_BUFFER_TOO_SMALL when the codec's input
     * buffer cannot hold the data, and GetFullFrame returns it when output would overflow
     * _picture.
     */
    public static final int DEC_BUFFER_TOO_SMALL = -2;
    public static final int DEC_RUNTIME_ERROR = -1;

    /**
     * Non-negative codes let decoding go on: DEC_TRY_AGAIN_LATER means the codec had no buffer
     * ready, and DEC_OUTPUT_UPDATE means its output format or buffer array changed.
     */
    public static final int DEC_BUFFER_OK = 0;
    public static final int DEC_TRY_AGAIN_LATER = 1;
    public static final int DEC_OUTPUT_UPDATE = 2;

    /**
     * Passes codecType and videoCodecWorker through to the superclass constructor and creates the
     * VideoInfo that InitDecoder fills.
     */
    public static VideoDecoder_H CreateVideoDecoder_H(int codecType, int videoCodecWorker) {
        return new VideoDecoder_H(codecType, videoCodecWorker);
    }

    /**
     * Stops the decoder and returns null for the caller to store over its reference; setting the
     * parameter to null changes only the local copy, and a null argument throws
     * NullPointerException from Stop.
     */
    public static VideoDecoder_H DestoryVideoDecoder_H(VideoDecoder_H decoder) {
        decoder.Stop();
        decoder = null;
        return decoder;
    }

    private MediaCodec _videoDecoder = null;
    private VideoInfo _info;
    /**
     * Mode 1 makes Start's thread run Worker to pull output; in mode 0 that thread ends at once
     * and output is not drained by this class.
     */
    private int _inputMode = 1;


    /**
     * True from the moment Start's thread runs until Worker returns (mode 1) or Stop clears it
     * (mode 0); read and written only under _lock_processing.
     */
    private boolean _processing = false;
    /**
     * True only between a successful InitDecoder and UnInitDecoder; Input, flush and GetFullFrame
     * leave the codec alone when it is false.
     */
    private AtomicBoolean _bRun_Dec = new AtomicBoolean(false);
    /**
     * Set by Stop and cleared by Start before the thread launches; Worker checks it once per poll.
     */
    private AtomicBoolean _isStop = new AtomicBoolean(false);
    private final Object _lock_processing = new Object();
    /**
     * Serialises codec calls between the caller's thread (Input, flush) and the worker
     * (GetFullFrame).
     */
    private Lock _lock_dec = new ReentrantLock();

    /**
     * Zero makes dequeueInputBuffer and dequeueOutputBuffer return at once, so the worker polls
     * rather than blocks and a full codec gives try-again to the caller.
     */
    private long TIMEOUT_USEC = 0;


    /**
     * Allocated with width*height*4 bytes once the codec starts; every decoded frame overwrites it
     * and the same array is handed to the listener each time.
     */
    private byte[] _picture;
    private int _pictureLen;

    public VideoDecoder_H() {
        super();
    }

    public VideoDecoder_H(int codecType, int videoCodecWorker) {
        super(2, codecType, videoCodecWorker);
        _info = new VideoInfo();
    }

    /**
     * UnInitDecoder does nothing once _bRun_Dec is false, so after a normal Stop this releases
     * nothing.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        UnInitDecoder();
    }

    @Override
    protected int SetParam(int colorSpace, int nPicWidth, int nPicHeight, int nDecWidth, int nDecHeight,
                           int nFrameRate, int nBitrate, int complexity, byte[] csd0, byte[] csd1, byte[] csd2) {
        int ret = -1;
        return 0;
    }

    /**
     * Returns 0 only when the codec was created, configured and started; any earlier failure
     * leaves ret at -1 so the finally block releases whatever was created.
     */
    private int InitDecoder() {
        int ret = -1;
        _lock_dec.lock();
        try {
            // Releases a codec left from an earlier Start so a restart does not leak it.
            if (null != _videoDecoder) {
                _videoDecoder.stop();
                _videoDecoder.release();
                _videoDecoder = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Cleared even if stop or release threw, so a fresh codec is always created below.
            _videoDecoder = null;
        }
        _lock_dec.unlock();
        _info.ReSet();
        _picture = null;
        _pictureLen = 0;
        if (null == _videoDecoder) {
            try {
                boolean create_dec = false;
                boolean ready_dec = false;
                MediaFormat format = null;
                String mime = null;
                int currentapiVersion = Build.VERSION.SDK_INT;
                if (currentapiVersion >= 21) {
                    mime = MediaFormat.MIMETYPE_VIDEO_AVC;
                } else {
                    mime = MediaFormat.MIMETYPE_VIDEO_AVC;
                }
                format = MediaFormat.createVideoFormat(mime, _nDecWidth, _nDecHeight);
                if (null != format) {
                    if (null != _csd0) {
                        format.setByteBuffer("csd-0", ByteBuffer.wrap(_csd0));
                    }
                    if (null != _csd1) {
                        format.setByteBuffer("csd-1", ByteBuffer.wrap(_csd1));
                    }
                    if (null != _csd2) {
                        format.setByteBuffer("csd-2", ByteBuffer.wrap(_csd2));
                    }
                    // Four bytes per pixel; at 1280x720 this is 1280*720*4 = 3,686,400 bytes, the
                    // same size later given to _picture.
                    format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, _nDecWidth * _nDecHeight * 4);
                    _info.nWidth = _nDecWidth;
                    _info.nHeight = _nDecHeight;
                    _info.nColorSpace = 0;
                    _info.nFrameRate = _nFrameRate;

                    _lock_dec.lock();
                    try {
                        _videoDecoder = MediaCodec.createDecoderByType(mime);
                        if (null != _videoDecoder) {
                            // With a surface the codec renders decoded frames onto it; with a null
                            // surface output stays in its byte buffers.
                            _videoDecoder.configure(format, _surface, null, 0);
                            create_dec = true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    _lock_dec.unlock();
                }
                // The Open event is sent whether or not creation succeeded, carrying _info and 0
                // on success or -1 on failure.
                try {
                    int ret_status;
                    if (create_dec) {
                        ret_status = 0;
                    } else {
                        ret_status = -1;
                    }
                    _lock_event.lock();
                    if (null != _listener) {
                        _listener.OnDecoderStatus(1, _Decode_Open, _info, ret_status);
                    }
                    _lock_event.unlock();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (create_dec) {
                    _lock_dec.lock();
                    try {
                        if (null != _videoDecoder) {
                            _videoDecoder.start();
                            ready_dec = true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    _lock_dec.unlock();
                }
                // Starting the worker depends on ready_dec, so a codec that configured but failed
                // to start is released by the finally block.
                if (ready_dec) {
                    _pictureLen = _nDecWidth * _nDecHeight * 4;
                    _picture = new byte[_pictureLen];
                    EGLNativeObjectInfo nativeInfo = null;
                    // In mode 1 the Start event carries the surface wrapped in
                    // EGLNativeObjectInfo; in mode 0 it carries null.
                    if (1 == _inputMode) {
                        nativeInfo = new EGLNativeObjectInfo();
                        nativeInfo.type = EGLNativeObjectInfo._ObjectType_Surface;
                        nativeInfo.object = _surface;
                    }
                    _lock_event.lock();
                    if (null != _listener) {
                        _listener.OnDecoderStatus(1, _Decode_Start, nativeInfo, 0);
                    }
                    _lock_event.unlock();
                    // Set last so Input and GetFullFrame never see a codec that is not yet
                    // started.
                    _bRun_Dec.set(true);
                    ret = 0;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (0 != ret) {
                    _lock_dec.lock();
                    try {
                        if (null != _videoDecoder) {
                            _videoDecoder.stop();
                            _videoDecoder.release();
                            _videoDecoder = null;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        _videoDecoder = null;
                    }
                    _lock_dec.unlock();
                }
            }
        }
        return ret;
    }

    /**
     * Acts only while _bRun_Dec is set and clears it first, so Input and GetFullFrame, which check
     * it under _lock_dec, stop using the codec; returns 0 when it ran and -1 when the decoder was
     * already down.
     */
    private int UnInitDecoder() {
        int ret = -1;
        if (_bRun_Dec.get()) {
            _bRun_Dec.set(false);
            _lock_dec.lock();
            try {
                if (null != _videoDecoder) {
                    _videoDecoder.flush();
                    _videoDecoder.stop();
                    _videoDecoder.release();
                    _videoDecoder = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                _videoDecoder = null;
            }
            _lock_dec.unlock();

            try {
                _lock_event.lock();
                if (null != _listener) {
                    // Stop and Close are sent in that order after the codec is released.
                    _listener.OnDecoderStatus(1, _Decode_Stop, null, 0);
                    _listener.OnDecoderStatus(1, _Decode_Close, null, 0);
                }
                _lock_event.unlock();
                ret = 0;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * Returns null when no codec exists, otherwise the codec's current output format.
     */
    @Override
    public MediaFormat GetDecMediaFormat() {
        MediaFormat format = null;
        _lock_dec.lock();
        if (null != _videoDecoder) {
            format = _videoDecoder.getOutputFormat();
        }
        _lock_dec.unlock();
        return format;
    }

    /**
     * Start a Video Decoder Object.
     *
     * @param inputMode :
     *                  1: setup  thread, "Decode" do not need to input data.
     *                  0: do not setup Decode thread, "Decode" need to input data.
     * @return : 0 on success or -1 on failure.
     */
    @Override
    public int Start(int inputMode) {
        int ret = -1;
        // Any other value keeps the mode from the previous Start.
        if (1 == inputMode || 0 == inputMode) {
            _inputMode = inputMode;
        }
        // Holding _lock_processing while starting the thread stops its notifyAll from firing before wait
        // releases the monitor, so the wake-up cannot be missed.
        synchronized (_lock_processing) {
            // A second Start while _processing is true returns -1 without touching the codec.
            if ((!_processing) && (0 == InitDecoder())) {
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        // Setting _processing and notifying releases Start's wait below; this
                        // block can only run once Start's wait has given up the monitor.
                        synchronized (_lock_processing) {
                            _processing = true;
                            _lock_processing.notifyAll();
                        }
                        if (1 == _inputMode) {
                            Worker();
                            // Reached when Worker returns on Stop, end of stream or an error; the
                            // notify releases a Stop waiting in mode 1.
                            synchronized (_lock_processing) {
                                _processing = false;
                                _lock_processing.notifyAll();
                            }
                        }
                    }
                };
                // Cleared before the thread exists so a flag left by an earlier Stop does not end
                // the new Worker at once.
                _isStop.set(false);
                new Thread(runnable).start();
                try {
                    _lock_processing.wait();
                    // The thread sets _processing before notifying, so this is normally true;
                    // otherwise the codec is released and -1 returned.
                    if (_processing) {
                        ret = 0;
                    } else {
                        UnInitDecoder();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return ret;
    }

    /**
     * Stop this Video Decoder Object, wait thread until terminate.
     *
     * @return : 0 on success or -1 on failure.
     */
    @Override
    public int Stop() {
        int ret = -1;
        // Set before taking _lock_processing so that Worker's loop ends and its final notifyAll can release
        // the wait below.
        _isStop.set(true);
        synchronized (_lock_processing) {
            // Returns -1 when no decode session is marked as active and no codec runs.
            if (_processing) {
                try {
                    // In mode 1 wait gives up the monitor so the worker can take it for its final
                    // notifyAll once it sees _isStop.
                    if (1 == _inputMode) {
                        _lock_processing.wait();
                    } else if (0 == _inputMode) {
                        _processing = false;
                    }
                    // Runs only after the worker has left its loop in mode 1; the result of
                    // UnInitDecoder is ignored and success depends on _processing alone.
                    UnInitDecoder();
                    assert !_processing;
                    if (!_processing) {
                        ret = 0;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // The worker has ended on its own (end of stream or an error): the codec still runs.
                ret = UnInitDecoder();
            }
        }
        return ret;
    }

    /**
     * Takes a free input buffer without waiting, copies data[0..len) into it and queues it; null,
     * empty or overlong data, a missing or stopped codec, and exceptions all leave
     * DEC_RUNTIME_ERROR.
     */
    private ErrorInfo Input(byte[] data, int len, long pts, long dts, int frameType, int nFrameID) {
        ErrorInfo ret = new ErrorInfo(DEC_RUNTIME_ERROR);
        _lock_dec.lock();
        try {
            if ((null != _videoDecoder) && _bRun_Dec.get()) {
                if (null != data && len > 0 && len <= data.length) {
                    // Returns at once when no input buffer is free, so _lock_dec is never held while
                    // waiting for the worker to drain output.
                    int inputBuffer_index = _videoDecoder.dequeueInputBuffer(TIMEOUT_USEC);
                    if (inputBuffer_index >= 0) {
                        ByteBuffer[] inputBuffers = _videoDecoder.getInputBuffers();
                        ByteBuffer inputBuffer = inputBuffers[inputBuffer_index];
                        int validlen = 0;
                        // A buffer too small for the data is still queued with size 0 so its index
                        // goes back to the codec, and the data is dropped.
                        if (inputBuffer != null && inputBuffer.capacity() >= len) {
                            validlen = len;
                            inputBuffer.clear();
                            inputBuffer.put(data, 0, len);
                        }
                        // The timestamp is dts scaled by 1000: dts 33 becomes 33000 µs, and
                        // GetFullFrame divides by 1000 to give 33 ms back.
                        _videoDecoder.queueInputBuffer(inputBuffer_index, 0, validlen, dts * 1000, 0);
                        if (validlen > 0) {
                            ret.code = DEC_BUFFER_OK;
                        } else {
                            ret.code = DEC_BUFFER_TOO_SMALL;
                        }
                    } else if (inputBuffer_index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                        ret.code = DEC_TRY_AGAIN_LATER;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        _lock_dec.unlock();
        return ret;
    }

    /**
     * Returns 0 when queued, 1 when the caller should retry later and -1 for every other result,
     * including DEC_BUFFER_TOO_SMALL.
     */
    public int Decode(byte[] data, int len, long pts, long dts, int frameType, int nFrameID) {
        int ret = -1;
        ErrorInfo ret_input = Input(data, len, pts, dts, frameType, nFrameID);
        if (null != ret_input) {
            if (ret_input.code == DEC_BUFFER_OK) {
                ret = 0;
            } else if (ret_input.code == DEC_TRY_AGAIN_LATER) {
                ret = 1;
            }
        }
        return ret;
    }

    /**
     * Discards queued input and pending output; does nothing unless the codec is running.
     */
    public void flush() {
        _lock_dec.lock();
        if ((null != _videoDecoder) && _bRun_Dec.get()) {
            _videoDecoder.flush();
        }
        _lock_dec.unlock();
    }

    /*
     *  判断数据帧是否解码结束
     * */

    private ErrorInfo GetFullFrame(byte[] data, int data_len, INTInfo validLen, INTInfo timestamp_ms,
                                   BOOLInfo isKeyFrame, BOOLInfo endFrame) {
        // Polls the codec once per pass under _lock_dec, appending output buffers into data until
        // one arrives without PARTIAL_FRAME; out values are reset first so an early return reports
        // zero and false.
        ErrorInfo ret_enc = new ErrorInfo(DEC_BUFFER_OK);
        if (null != validLen) {
            validLen.value = 0;
        }
        if (null != timestamp_ms) {
            timestamp_ms.value = 0;
        }
        if (null != isKeyFrame) {
            isKeyFrame.value = false;
        }
        if (null != endFrame) {
            endFrame.value = false;
        }
        // An unusable buffer returns DEC_BUFFER_OK with validLen 0, so GetCompleteFrame counts it
        // as success and passes nothing on.
        if (null == data || data_len <= 0 || data.length < data_len) {
            return ret_enc;
        }
        MediaCodec.BufferInfo bufferInfo;
        ByteBuffer[] outputBuffers;
        MediaFormat format_output;
        int status;
        boolean isFull = false;
        int pos = 0;
        while (false == isFull) {
            boolean isBreak = false;
            _lock_dec.lock();
            try {
                if (false == isBreak && null == _videoDecoder) {
                    ret_enc.code = DEC_RUNTIME_ERROR;
                    isBreak = true;
                }
                // After UnInitDecoder the loop ends with the current code, DEC_BUFFER_OK on the
                // first pass, so the worker keeps polling until _isStop is set.
                if (false == isBreak && false == _bRun_Dec.get()) {
                    isBreak = true;
                }
                if (false == isBreak) {
                    bufferInfo = new MediaCodec.BufferInfo();
                    // Fetched before each dequeue so the returned index refers to the current
                    // buffer array.
                    outputBuffers = _videoDecoder.getOutputBuffers();
                    status = _videoDecoder.dequeueOutputBuffer(bufferInfo, TIMEOUT_USEC);
                    // Every negative status ends the call; after a format or buffer change the
                    // next call fetches the new buffers.
                    if (status < 0) {
                        if (MediaCodec.INFO_TRY_AGAIN_LATER == status) {
                            ret_enc.code = DEC_TRY_AGAIN_LATER;
                        } else if (MediaCodec.INFO_OUTPUT_FORMAT_CHANGED == status) {
                            format_output = _videoDecoder.getOutputFormat();
                            ret_enc.code = DEC_OUTPUT_UPDATE;
                        } else if (MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED == status) {
                            outputBuffers = _videoDecoder.getOutputBuffers();
                            ret_enc.code = DEC_OUTPUT_UPDATE;
                        }
                        isBreak = true;
                    } else if (status >= 0) {
                        // Preset to an error and replaced with DEC_BUFFER_OK below only when a
                        // whole frame has been gathered.
                        ret_enc.code = DEC_RUNTIME_ERROR;
                        int index = status;
                        ByteBuffer dec_data = outputBuffers[index];
                        // Checks that the buffer fits after the bytes already copied; with
                        // _pictureLen 640*480*4 = 1,228,800, a buffer reaching beyond that total
                        // is not copied.
                        if (pos + bufferInfo.size <= data_len) {
                            dec_data.position(bufferInfo.offset);
                            dec_data.limit(bufferInfo.offset + bufferInfo.size);
                            dec_data.get(data, pos, bufferInfo.size);
                            pos += bufferInfo.size;
                        } else {
                            // The buffer is still released further down even though nothing was
                            // copied from it.
                            ret_enc.code = DEC_BUFFER_TOO_SMALL;
                            isBreak = true;
                        }
                        // a frame is complete unless the buffer holds only part of it
                        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_PARTIAL_FRAME) == 0) {
                            isFull = true;
                        }
                        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == MediaCodec.BUFFER_FLAG_CODEC_CONFIG) {
                        }
                        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_SYNC_FRAME) == MediaCodec.BUFFER_FLAG_SYNC_FRAME) {
                            if (null != isKeyFrame) {
                                isKeyFrame.value = true;
                            }
                        }
                        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
                            if (null != endFrame) {
                                endFrame.value = true;
                            }
                        }
                        // Microseconds become milliseconds, e.g. 33366 µs gives 33 ms; a negative
                        // time is also treated as the end frame.
                        long time_ms = bufferInfo.presentationTimeUs / 1000;
                        if (time_ms < 0) {
                            if (null != endFrame) {
                                endFrame.value = true;
                            }
                        }
                        if (null != timestamp_ms) {
                            // Narrowed to int, which holds up to 2,147,483,647 ms, about 24.8
                            // days.
                            timestamp_ms.value = (int) time_ms;
                        }
                        // Renders the buffer to the surface when one is set; otherwise just
                        // returns it to the codec.
                        _videoDecoder.releaseOutputBuffer(index, null != _surface);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                ret_enc.code = DEC_RUNTIME_ERROR;
            }
            // Released between passes so Input on the caller's thread can queue data while output
            // is awaited.
            _lock_dec.unlock();
            if (isBreak) {
                break;
            }
        }
        // A completed frame reports DEC_BUFFER_OK with pos, the total bytes copied, as its length.
        if (isFull) {
            if (null != validLen) {
                validLen.value = pos;
            }
            ret_enc.code = DEC_BUFFER_OK;
        }
        return ret_enc;
    }

    /**
     * Try-again and format or buffer changes count as success, so the worker keeps polling. A
     * frame is handed to the listener only when bytes were copied, with its time in ms, and
     * colorSpace and frameID passed as 0.
     */
    private int GetCompleteFrame(BOOLInfo endFrame, ErrorInfo errorInfo) {
        int ret = -1;
        INTInfo validLen = new INTInfo(0);
        INTInfo timestamp_ms = new INTInfo(0);
        BOOLInfo isKeyFrame = new BOOLInfo(false);
        if (null != endFrame) {
            endFrame.value = false;
        }
        // Decodes into _picture, whose size InitDecoder set to width*height*4.
        ErrorInfo ret_frame = GetFullFrame(_picture, _pictureLen, validLen, timestamp_ms, isKeyFrame, endFrame);
        if (DEC_BUFFER_OK == ret_frame.code || DEC_TRY_AGAIN_LATER == ret_frame.code || DEC_OUTPUT_UPDATE == ret_frame.code) {
            ret = 0;
            int pictureID = 0;
            int colorSpace = 0;
            int frameID = 0;
            long pts = 0L;
            long dts = 0L;
            if (validLen.value > 0) {
                _lock_event.lock();
                if (null != _listener) {
                    _listener.DecodeCallback_Frame(_codecType, _videoCodecWorker, _picture, validLen.value,
                            colorSpace, timestamp_ms.value, frameID);
                }
                _lock_event.unlock();
            }
        } else if (DEC_RUNTIME_ERROR == ret_frame.code || DEC_BUFFER_TOO_SMALL == ret_frame.code) {
            ret = -1;
        }
        // The caller receives the raw code from GetFullFrame, not the mapped result.
        if (null != errorInfo) {
            errorInfo.code = ret_frame.code;
        }
        return ret;
    }

    /**
     * Loops until Stop sets _isStop, an end frame is seen or GetCompleteFrame fails, then returns
     * the last result.
     */
    private int Worker() {
        int ret = -1;
        while (!_isStop.get()) {
            BOOLInfo endFrame = new BOOLInfo(false);
            ErrorInfo errorInfo = new ErrorInfo();
            ret = GetCompleteFrame(endFrame, errorInfo);
            // Ending here without Stop lets the thread clear _processing, so a later Stop takes
            // its else branch and only releases the codec.
            if (endFrame.value) {
                break;
            }
            if (0 != ret) {
                break;
            }
            try {
                // Asks for a 2000 ns pause between polls; the real length depends on the
                // platform's sleep granularity.
                Thread.sleep(0, 2000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ret;
    }
}
