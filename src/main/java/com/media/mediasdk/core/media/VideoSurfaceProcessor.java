/*
 * start spawns one GL thread running Run and waits up to five seconds on a latch. In that time the
 * thread sets up EGL, the OES texture, the provider and the processor wrap, and start then reads
 * the success flag the thread set. Run then loops: the provider's frame() blocks until a frame
 * arrives, the OES image is latched and processed into the frame buffer's texture, and the result
 * goes to the observers with its time. The loop ends on the last frame, or when stop clears
 * _running and closes the provider to wake it. Either way Run deletes every GL object on its own
 * thread, and the renderer and watermark are read only as Run starts.
 */
package com.media.mediasdk.core.media;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;

import com.media.mediasdk.OpenGL.Common.FrameBuffer;
import com.media.mediasdk.OpenGL.Common.TextureUtil;
import com.media.mediasdk.UI.ITextureFilterWrap;
import com.media.mediasdk.UI.ITextureProcessorWrap;
import com.media.mediasdk.codec.common.MediaObject;
import com.media.mediasdk.codec.common.VideoSize;
import com.media.mediasdk.common.Rect;
import com.media.mediasdk.common.log.AVLog;
import com.media.mediasdk.core.Observable;
import com.media.mediasdk.core.OpenGL.TextureFilterWrap;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Runs a GL thread that opens the texture provider on an OES texture, draws each of its frames
 * through the renderer or the watermark into a 2D texture, and hands that to the observers.
 * Status 0 is reported once running, 1 when the provider's stream ends or on stop; the provider
 * is closed then.
 */
public class VideoSurfaceProcessor extends Observable<TextureFrame> {
    private static final String TAG = "VideoSurfaceProcessor";

    public interface VideoSurfaceProcessorListener {
        boolean OnVideoSurfaceFilter(int filterType, int status, MediaObject mediaObject, int subCode);

        boolean OnVideoProcessorStatus(int status, MediaObject mediaObject, int subCode);
    }

    private ITextureProvider _provider;
    private TextureFilterWrap _renderer;
    private Bitmap _waterMark;
    private Rect _waterMarkRect;
    private VideoSurfaceProcessorListener _listener;
    private ITextureFilterWrap _filter;
    private Thread _thread;
    /**
     * Volatile because stop writes it on the caller's thread while the GL loop reads it.
     */
    private volatile boolean _running = false;

    public void setTextureProvider(ITextureProvider provider) {
        _provider = provider;
    }

    public void setRenderer(TextureFilterWrap renderer) {
        _renderer = renderer;
    }

    /**
     * Takes effect at the next start; a null bitmap means no watermark, a null rectangle the
     * bitmap's own size at the origin.
     */
    public void SetWaterMark(Bitmap bitmap, Rect rect) {
        _waterMark = bitmap;
        _waterMarkRect = rect;
    }

    public void SetVideoSurfaceProcessorListener(VideoSurfaceProcessorListener listener) {
        _listener = listener;
    }

    /**
     * Waits (bounded) until the GL thread has opened the provider; false when that failed.
     */
    public boolean start() {
        boolean ret = false;
        do {
            // A second start while a thread exists, or a start with no provider, returns false and
            // changes nothing.
            if (null != _thread || null == _provider) {
                break;
            }
            final CountDownLatch opened = new CountDownLatch(1);
            // A one-element array lets the anonymous Runnable write the result; countDown happens
            // before await returns, so the caller sees the write.
            final boolean[] ok = new boolean[1];
            // Set before the thread starts, so the loop's first check already sees true.
            _running = true;
            _thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    Run(opened, ok);
                }
            }, TAG);
            _thread.start();
            try {
                // On a timeout or an interrupt ok[0] may still be false, and start then reports
                // failure and stops the thread.
                opened.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            ret = ok[0];
            if (!ret) {
                // stop also clears _thread, so a later start can try again.
                stop();
            }
        } while (false);
        return ret;
    }

    public void stop() {
        // _thread is read once, so the join and the reset act on the same thread.
        Thread thread = _thread;
        if (null != thread) {
            _running = false;
            // Wakes a provider that waits for a frame.
            _provider.Close();
            try {
                // The join is bounded: if Run has not ended after three seconds, _thread is still
                // cleared and stop returns.
                thread.join(3000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            _thread = null;
        }
    }

    private void Run(CountDownLatch opened, boolean[] ok) {
        GLWindow egl = new GLWindow();
        SurfaceTexture surfaceTexture = null;
        ITextureProcessorWrap processor = null;
        FrameBuffer frameBuffer = new FrameBuffer();
        // Kept as an array so glDeleteTextures can take it during cleanup; it stays NO_TEXTURE
        // when EGL setup fails before the texture is made.
        int[] oes = {TextureUtil.NO_TEXTURE};
        try {
            do {
                // Each break below skips the frame loop, leaves ok[0] false and falls through to
                // the cleanup after the catch.
                if (!egl.Init(null, null)) {
                    break;
                }
                oes[0] = TextureUtil.CreateTextureID(true);
                surfaceTexture = new SurfaceTexture(oes[0]);
                // The provider renders into this SurfaceTexture and returns the frame size; a
                // null, zero or negative size stops setup.
                VideoSize size = _provider.Open(surfaceTexture);
                if (null == size || size.nWidth <= 0 || size.nHeight <= 0) {
                    break;
                }
                _filter = _renderer;
                // With a bitmap set, a new watermark filter replaces the renderer, so the renderer
                // is then not used.
                if (null != _waterMark) {
                    _filter = ITextureFilterWrap.CreateInstance(ITextureFilterWrap._FilterType_WaterMark);
                }
                processor = ITextureProcessorWrap.CreateInstance(_filter);
                processor.SetWaterMark(_waterMark);
                Rect rect = _waterMarkRect;
                // Example: an 8x4 bitmap with no rectangle gives a rectangle of width 8 and height
                // 4, with x and y as new Rect() leaves them.
                if (null == rect && null != _waterMark) {
                    rect = new Rect();
                    rect.nWidth = _waterMark.getWidth();
                    rect.nHeight = _waterMark.getHeight();
                }
                processor.SetWaterMarkPosition(rect);
                // Init's result only sets the status sent to the listener (0 ready, 1 not); a
                // filter that fails to init does not stop the processor.
                boolean filterReady = processor.Init();
                processor.SetOESMatrixTransformationFlag(_provider.IsLandscape() ? 1 : 0);
                processor.ChangeSize(size.nWidth, size.nHeight);
                if (null != _listener) {
                    _listener.OnVideoSurfaceFilter(null == _filter ? ITextureFilterWrap._FilterType_Unknown : _filter.GetType(),
                            filterReady ? 0 : 1, null, 0);
                }

                // ok is set before countDown, so start reads true.
                ok[0] = true;
                opened.countDown();
                if (null != _listener) {
                    _listener.OnVideoProcessorStatus(0, null, 0);
                }
                while (_running) {
                    // frame() returns whether this is the last frame; stop closing the provider is
                    // what wakes it while it waits.
                    boolean end = _provider.frame();
                    // Checked again so that a wake-up caused by stop does not draw a frame.
                    if (!_running) {
                        break;
                    }
                    egl.MakeCurrent();
                    surfaceTexture.updateTexImage();
                    // The processor's own matrix array is filled in place with this frame's
                    // transform, so Process uses the current transform.
                    float[] matrix = processor.GetTextureMatrix();
                    if (null != matrix) {
                        surfaceTexture.getTransformMatrix(matrix);
                    }
                    // Binding at the provider's size each frame keeps the same texture while the
                    // size does not change.
                    frameBuffer.BindFrameBuffer(size.nWidth, size.nHeight);
                    GLES20.glViewport(0, 0, size.nWidth, size.nHeight);
                    processor.Process(oes[0]);
                    frameBuffer.UnBindFrameBuffer();
                    long timeStamp = _provider.GetTimeStamp();
                    // -1 means the provider has no time of its own; the SurfaceTexture's
                    // timestamp, in nanoseconds, is used instead.
                    if (-1 == timeStamp) {
                        timeStamp = surfaceTexture.getTimestamp();
                    }
                    // Observers run on this thread and get the frame buffer's texture, which the
                    // next frame draws over.
                    Notify(new TextureFrame(egl.GetContext(), frameBuffer.GetCacheTextureId(), timeStamp, end));
                    if (end) {
                        break;
                    }
                }
            } while (false);
        } catch (Exception e) {
            AVLog.Error(TAG, "GL thread: " + e);
        }
        // Releases start at once when setup failed, so it does not wait out the timeout.
        opened.countDown();
        // Status 1 is sent only after status 0 was sent.
        if (ok[0] && null != _listener) {
            _listener.OnVideoProcessorStatus(1, null, 0);
        }
        _provider.Close();
        // The GL objects belong to this thread's context, so it is made current before they are
        // deleted.
        egl.MakeCurrent();
        ITextureProcessorWrap.DestoryInstance(processor);
        frameBuffer.DestroyFrameBuffer();
        GLES20.glDeleteTextures(1, oes, 0);
        if (null != surfaceTexture) {
            surfaceTexture.release();
        }
        egl.Release();
    }
}
