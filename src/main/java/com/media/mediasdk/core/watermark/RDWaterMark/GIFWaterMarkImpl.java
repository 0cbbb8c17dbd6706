/*
 * Re-encodes a GIF frame by frame, with each frame changed by the listener. Process clears any
 * earlier run and then starts a GIFDecoder on the input path. Each decoded frame goes from the
 * decoder callback to ReEncode, which on frame 0 creates and starts the native encoder, passes the
 * frame through OnWaterMarkCallback, scales it to the preview size and adds its pixels. An end
 * signal finishes the encoder. Success comes from the encoder callback and failure from the
 * decoder callback, both through OnComplete, and Cancel or finalize release the encoder and
 * decoder.
 */
package com.media.mediasdk.core.watermark.RDWaterMark;

import android.graphics.Bitmap;

import com.media.mediasdk.codec.GIF.GIFDecoder;
import com.media.mediasdk.codec.GIF.GIFEncoder;
import com.media.mediasdk.codec.GIF.GIFFrame;
import com.media.mediasdk.codec.GIF.JNIGIFEncoder;
import com.media.mediasdk.common.log.AVLog;

class GIFWaterMarkImpl extends GIFWaterMark {

    public static final String TAG = "GIFWaterMark";
    private JNIGIFEncoder _encoder;
    private GIFDecoder _decoder;

    public GIFWaterMarkImpl() {
        super();
        _fileType = _FileType_GIF;
    }

    @Override
    protected void finalize () throws Throwable{
        super.finalize();
        if (_encoder != null) {
            _encoder.Cancel();
            _encoder = JNIGIFEncoder.DestoryJNI_GIFEncoder(_encoder);
            _encoder = null;
        }

        if (_decoder != null) {
            _decoder.free();
            _decoder = null;
        }

    }

    /**
     * The listener runs on a new thread, so the report never blocks the decoder or encoder thread
     * that triggered it; any non-zero status is passed with a null path.
     */
    private void OnComplete(final int status, final String path) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (_listener != null) {
                    if (0 == status) {
                        _listener.OnWaterMarkComplete(status, path);
                    } else {
                        _listener.OnWaterMarkComplete(status, null);
                    }
                }
            }
        };
        Thread thread = new Thread(runnable);
        thread.start();
    }
    @Override
    public boolean Process(int nWidth, int nHeight) {
        boolean bRet = false;
        _nWidth_Preview = nWidth;
        _nHeight_Preview = nHeight;

        // A repeated Process first shuts down the previous run's encoder and decoder before
        // decoding again.
        if (_encoder != null) {
            _encoder.Cancel();
            _encoder = JNIGIFEncoder.DestoryJNI_GIFEncoder(_encoder);
        }

        if (_decoder != null) {
            _decoder.free();
            _decoder = null;
        }


        // 以下逻辑：
        // step.1 判断输入、输出路径是否已设置
        if (_filePath_in != null && _filePath_out != null) {

            // step.2 解码文件
            if (_decoder == null) {
                GIFDecoder.GIFDecoderListener event = new GIFDecoder.GIFDecoderListener() {
                    @Override
                    public void OnDecodeCallback(boolean bDecodeOK, int nFrameIndex) {
                        boolean bOK = false;
                        if (bDecodeOK) {
                            // Index -1 marks the end of decoding; the frame count becomes the last
                            // ReEncode's pictureID, which only has to be non-negative.
                            if (nFrameIndex == -1) {
                                // that's over
                                int nCount = 0;
                                if (_decoder != null) {
                                    nCount = _decoder.getFrameCount();
                                }
                                bOK = ReEncode(null, nCount, true);

                            } else {
                                // The callback's index is decremented before use, so callback
                                // index 1 reads frame 0, which ReEncode treats as the first frame
                                // and uses to create the encoder; an index of 0 would become -1
                                // and be refused.
                                nFrameIndex--;
                                // 遍历每一帧
                                GIFFrame frame = _decoder.getFrame(nFrameIndex);

                                bOK = ReEncode(frame, nFrameIndex, false);
                            }
                        }

                        // A failed frame or a failed final step ends the run (Cancel, so nothing
                        // further is heard) and reports status -1 once. Success is reported only
                        // from the encoder's callback.
                        if (!bOK) {
                            Cancel();
                            OnComplete(-1, null);
                        }
                    }
                };

                _decoder = new GIFDecoder(_filePath_in, event);
            }

            if (_decoder != null) {
                // Results arrive through the listener, so true here only means decoding was
                // started, not that the GIF was written.
                _decoder.start();
                bRet = true;
            }
        }

        return bRet;
    }

    /**
     * Handles one decoded frame or, with last set, the end of input, and returns false on any
     * failure so the decoder callback cancels the run. A negative pictureID, or a null frame when
     * last is false, is refused before anything else happens.
     */
    private boolean ReEncode(GIFFrame frame, int pictureID, boolean last) {
        boolean bRet = false;
        boolean bInvalidParamPassIn = false;
        if (pictureID < 0) {
            bInvalidParamPassIn = true;
        } else if (!last && frame == null) {
            bInvalidParamPassIn = true;
        }

        if (!bInvalidParamPassIn) {
            AVLog.Debug("GIFWaterMark", "PictureID=" + pictureID + " last=" + (last ? 1 : 0));
            if (!last) {
                Bitmap bitmap = null;
                if (frame != null) {
                    bitmap = frame.image;
                }

                if (bitmap != null) {
                    // The encoder is created and started only on frame 0; a later frame that finds
                    // no encoder returns false.
                    if (pictureID == 0) {
                        // 更新 _nWidth_Preview, _nHeight_Preview
                        if (_nWidth_Preview == 0 || _nHeight_Preview == 0) {
                            _nWidth_Preview = bitmap.getWidth();
                            _nHeight_Preview = bitmap.getHeight();
                        }
                        _encoder = JNIGIFEncoder.CreateJNI_GIFEncoder(_nWidth_Preview, _nHeight_Preview);
                        if (_encoder != null) {
                            _encoder.SetOutputPath(_filePath_out);

                            GIFEncoder.GIFEncoderListener event = new GIFEncoder.GIFEncoderListener() {
                                @Override
                                public void OnEncodeCallback(String filePath) {
                                    OnComplete(0, filePath);
                                }
                            };

                            _encoder.SetEventListener(event);
                            _encoder.SetParam(_nWidth_Preview, _nHeight_Preview, GIFEncoder._Default_Quality, GIFEncoder._Default_Color, GIFEncoder._Default_Delay_MS);
                            // AllReady(false) is sent here at start-up, and AllReady(true) is sent
                            // only from the end-of-input branch after the last frame.
                            _encoder.AllReady(false);
                            _encoder.Process();
                        }
                    }

                    if (_listener != null) {
                        try {
                            // If the listener throws, the frame fails.
                            bitmap = _listener.OnWaterMarkCallback(bitmap);
                        } catch (Exception e) {
                            bitmap = null;
                        }
                    }

                    if (bitmap != null) {
                        if (_encoder != null) {
                            // A frame of any other size is scaled to exactly the preview size, and
                            // the aspect ratio is not kept.
                            if (_nWidth_Preview != bitmap.getWidth() || _nHeight_Preview != bitmap.getHeight()) {
                                // 压缩图片
                                bitmap = Bitmap.createScaledBitmap(bitmap, _nWidth_Preview, _nHeight_Preview, true);
                            }

                            if (bitmap != null) {
                                // Pixels are read row by row with the preview width as stride, so
                                // a 320x240 preview needs 76,800 ints. The bitmap is recycled
                                // right after, so a bitmap the listener returns must not be used
                                // again.
                                int[] colors = new int[_nWidth_Preview * _nHeight_Preview];
                                bitmap.getPixels(colors, 0, _nWidth_Preview, 0, 0, _nWidth_Preview, _nHeight_Preview);
                                bitmap.recycle();
                                int nCommand = _encoder.AddPicture(colors, colors.length, 3, _nWidth_Preview, _nHeight_Preview, 50, pictureID);
                                bRet = 0 == nCommand;
                            }
                        }
                    }
                }
            } else {
                if (_encoder != null) {
                    // This succeeds only when AllReady(true) returns 0; the success report with
                    // the output path comes later from OnEncodeCallback.
                    int nCommand = _encoder.AllReady(true);
                    bRet = 0 == nCommand;
                }
            }
        }
        return bRet;
    }

    @Override
    public void Cancel() {
        // Releases the native encoder and the decoder and clears both fields, so the next Process
        // starts from nothing.
        if (_encoder != null) {
            _encoder.Cancel();
            _encoder = JNIGIFEncoder.DestoryJNI_GIFEncoder(_encoder);
            _encoder = null;
        }

        if (_decoder != null) {
            _decoder.free();
            _decoder = null;
        }
    }
}
