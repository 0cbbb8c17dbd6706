/*
 * Wraps an Android MediaCodec AVC encoder. Start configures and starts the codec for byte or
 * surface input, Encode feeds and drains it, and Stop ends the stream, drains what remains and
 * releases the codec. Every codec call is made under _lock_enc, which is reentrant, so Encode may
 * call Start, and Start may call Stop, while holding it. Output splits codec config into one frame
 * per parameter set and matches other frames back to the caller's pictureID by presentation time.
 */
package com.media.mediasdk.codec;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Bundle;

import com.media.mediasdk.codec.common.ColorSpaceSwap;
import com.media.mediasdk.common.log.AVLog;
import com.media.mediasdk.core.media.CodecUtil;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * MediaCodec ("video/avc") sibling of JNIVideoEncoder. In byte mode Encode feeds a picture and
 * drains the codec; in surface mode pictures come through GetInputSurface and Encode only drains.
 * Encoded frames go to the listener: SPS and PPS from the codec config, then IDR and P frames.
 */
public class VideoEncoder_H extends VideoEncoderUI {
    private static final String TAG = "VideoEncoder_H";
    /**
     * 10 ms: the wait for an input buffer, and for output while Stop drains.
     */
    private static final long TIMEOUT_USEC = 10000;

    private MediaCodec _encoder;
    private MediaFormat _format;
    private int _encMode = _Mode_BYTE;
    private int _nProfile;
    /**
     * Counts every frame handed to the listener, parameter sets included; reset by Start.
     */
    private int _frameID;
    // pictureID of each queued picture, by presentation time in microseconds
    private HashMap<Long, Integer> _pictureIDs = new HashMap<>();
    private Lock _lock_enc = new ReentrantLock();

    public VideoEncoder_H(int codecType, int videoCodecWorker) {
        super(CodecConst._FunType_VideoEnc, codecType, videoCodecWorker);
    }

    @Override
    protected int SetParam(int colorSpace, int nWidth, int nHeight, int nEncWidth, int nEncHeight,
                           int nFrameRate, int nBitrate, int complexity) {
        // Only checks the values: returns 0 when the encode size, frame rate and bitrate are all
        // positive, -1 otherwise.
        int ret = -1;
        if (nEncWidth > 0 && nEncHeight > 0 && nFrameRate > 0 && nBitrate > 0) {
            ret = 0;
        }
        return ret;
    }

    @Override
    public void SetProfile(int nProfile) {
        // a MediaCodecInfo.CodecProfileLevel AVC profile, taken at the next Start
        _nProfile = nProfile;
    }

    @Override
    public void SetBitrate(int nBitrate) {
        _nBitrate = nBitrate;
        // A running codec takes the new rate at once through setParameters; otherwise the rate is
        // used at the next Start.
        _lock_enc.lock();
        if (null != _encoder) {
            Bundle params = new Bundle();
            params.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, nBitrate);
            _encoder.setParameters(params);
        }
        _lock_enc.unlock();
    }

    @Override
    public MediaFormat GetEncMediaFormat() {
        return _format;
    }

    @Override
    public int Start(int encMode) {
        int ret = -1;
        // Any running codec is ended and released first, so Start can be called again to change
        // mode or settings.
        Stop();
        _lock_enc.lock();
        try {
            _encMode = encMode;
            MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, _nEncWidth, _nEncHeight);
            // Byte mode defaults to planar YUV. NV12 and NV21 input select semi-planar, and Encode
            // swaps NV21 to NV12.
            int colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
            if (_Mode_Surface == encMode) {
                colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface;
            } else if (CodecConst._VideoCspType_NV12 == _nColorSpace || CodecConst._VideoCspType_NV21 == _nColorSpace) {
                colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
            }
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
            format.setInteger(MediaFormat.KEY_BIT_RATE, _nBitrate);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, _nFrameRate);
            // The key-frame interval is turned into seconds by integer division: 50 at 25 fps
            // gives 2.
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, _nIFrame_Interval / Math.max(_nFrameRate, 1));
            if (_nProfile > 0) {
                format.setInteger(MediaFormat.KEY_PROFILE, _nProfile);
            }
            _encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            _encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            if (_Mode_Surface == encMode) {
                // In surface mode, the input surface must be created after configure and before
                // start.
                _surface = _encoder.createInputSurface();
            }
            _encoder.start();
            _frameID = 0;
            _pictureIDs.clear();
            ret = 0;
        } catch (Exception e) {
            AVLog.Error(TAG, "Start " + e);
            // A failed start releases a partly built codec and leaves _encoder null. The open
            // status is reported either way, with ret.
            if (null != _encoder) {
                _encoder.release();
            }
            _encoder = null;
        }
        _lock_enc.unlock();
        Status(_Encode_Open, ret);
        return ret;
    }

    @Override
    public int Stop() {
        int ret = -1;
        _lock_enc.lock();
        if (null != _encoder) {
            try {
                // end the stream and hand on what the codec still holds, for a bounded time
                if (_Mode_Surface == _encMode) {
                    // Surface input is ended through the codec; byte input is ended by queueing an
                    // empty buffer flagged end-of-stream.
                    _encoder.signalEndOfInputStream();
                } else {
                    int index = _encoder.dequeueInputBuffer(TIMEOUT_USEC);
                    if (index >= 0) {
                        _encoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    }
                }
                // Runs up to 20 drain rounds, each ending when nothing is ready within 10 ms, and
                // stops early once the end of stream comes out.
                for (int i = 0; i < 20 && !Drain(TIMEOUT_USEC); i++) {
                }
                _encoder.stop();
                ret = 0;
            } catch (Exception e) {
                AVLog.Error(TAG, "Stop " + e);
            }
            // The codec is released even if ending the stream threw; the close status is reported
            // only when stop succeeded.
            _encoder.release();
            _encoder = null;
            _surface = null;
        }
        _lock_enc.unlock();
        if (0 == ret) {
            Status(_Encode_Close, ret);
        }
        return ret;
    }

    @Override
    public int Encode(byte[] data, int len, long pts, long dts, int expectEncType, int pictureID) {
        int ret = -1;
        _lock_enc.lock();
        do {
            // a caller that never called Start (VideoEncoderService) gets a byte-mode codec here
            if (null == _encoder && 0 != Start(_Mode_BYTE)) {
                break;
            }
            try {
                if (_Mode_BYTE == _encMode) {
                    if (null == data || len <= 0 || len > data.length) {
                        break;
                    }
                    byte[] picture = data;
                    // The picture is converted into a new array, so the caller's buffer is left
                    // unchanged.
                    if (CodecConst._VideoCspType_NV21 == _nColorSpace) {
                        picture = new byte[len];
                        ColorSpaceSwap.NV21_to_NV12(data, picture, _nPicWidth, _nPicHeight);
                    } else if (CodecConst._VideoCspType_YV12 == _nColorSpace) {
                        picture = new byte[len];
                        ColorSpaceSwap.YV12_to_I420(data, picture, _nPicWidth, _nPicHeight);
                    }
                    int index = _encoder.dequeueInputBuffer(TIMEOUT_USEC);
                    // With no input buffer within 10 ms, the picture is dropped and -1 returned,
                    // without draining.
                    if (index < 0) {
                        break;
                    }
                    ByteBuffer input = CodecUtil.getInputBuffer(_encoder, index);
                    input.clear();
                    input.put(picture, 0, len);
                    // pts is in ms and the codec takes µs, so 40 becomes 40000; that is the key
                    // Output uses to find pictureID.
                    _pictureIDs.put(pts * 1000, pictureID);
                    _encoder.queueInputBuffer(index, 0, len, pts * 1000, 0);
                }
                // Non-blocking: only output that is already ready is handed on. In surface mode,
                // this is all Encode does.
                Drain(0);
                ret = 0;
            } catch (Exception e) {
                AVLog.Error(TAG, "Encode " + e);
            }
        } while (false);
        _lock_enc.unlock();
        return ret;
    }

    /**
     * Hands every ready output buffer to the listener; true once the end of stream came out.
     */
    private boolean Drain(long timeoutUs) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int index;
        // Loops until the codec has nothing ready; other negative indexes, such as a
        // buffers-changed notice, just go round again.
        while ((index = _encoder.dequeueOutputBuffer(info, timeoutUs)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
            if (MediaCodec.INFO_OUTPUT_FORMAT_CHANGED == index) {
                _format = _encoder.getOutputFormat();
            } else if (index >= 0) {
                ByteBuffer output = CodecUtil.getOutputBuffer(_encoder, index);
                byte[] frame = new byte[info.size];
                // The bytes are copied out before the buffer is released, because the codec reuses
                // it after release.
                output.position(info.offset);
                output.get(frame, 0, info.size);
                _encoder.releaseOutputBuffer(index, false);
                Output(frame, info);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    private void Output(byte[] frame, MediaCodec.BufferInfo info) {
        // Converts back to milliseconds; the same value is passed as both pts and dts.
        long pts = info.presentationTimeUs / 1000;
        if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
            // SPS and PPS come together, each behind a 4-byte start code: one frame each
            int start = 0;
            // Each 00 00 00 01 after position 0 ends the previous unit. For example, with 00 00 00
            // 01 67 … 00 00 00 01 68 …, the first piece has type 0x67 & 0x1f = 7 and goes out as
            // SPS, and the second as PPS.
            for (int i = 1; i <= frame.length; i++) {
                if (i == frame.length || (i + 3 < frame.length && 0 == frame[i] && 0 == frame[i + 1]
                        && 0 == frame[i + 2] && 1 == frame[i + 3])) {
                    int nalType = start + 4 < i ? frame[start + 4] & 0x1f : 0;
                    Callback(-1, Arrays.copyOfRange(frame, start, i),
                            7 == nalType ? CodecConst._VideoFrameType_SPS : CodecConst._VideoFrameType_PPS, pts);
                    start = i;
                }
            }
        } else if (frame.length > 0) {
            // A frame whose time Encode didn't queue, as in surface mode, goes out with pictureID
            // -1.
            Integer pictureID = _pictureIDs.remove(info.presentationTimeUs);
            Callback(null == pictureID ? -1 : pictureID, frame, (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0
                    ? CodecConst._VideoFrameType_IDR : CodecConst._VideoFrameType_P, pts);
        }
    }

    private void Callback(int pictureID, byte[] frame, int frameType, long pts) {
        _lock_event.lock();
        if (null != _listener) {
            _listener.EncodeCallback_Frame(_codecType, _videoCodecWorker, pictureID, frame, frame.length,
                    frameType, _frameID, pts, pts);
        }
        _lock_event.unlock();
        // Incremented after the listener call, so each frame carries the count of the frames
        // before it.
        _frameID++;
    }

    private void Status(int status, int ret) {
        _lock_event.lock();
        if (null != _listener) {
            _listener.OnEncoderStatus(_codecType, status, null, ret);
        }
        _lock_event.unlock();
    }
}
