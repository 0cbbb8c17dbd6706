/*
 * Draws each frame it observes into a window over the caller's surface, at the output size, but
 * only between open and close. One lock guards the surface, the size, the open flag and the
 * window, so the setters can run on any thread while onCall runs on the processor's GL thread. The
 * window is built on the first frame after a change, in that frame's EGL context. It is dropped
 * whenever the surface changes or the shower closes, and the next frame builds a new one.
 */
package com.media.mediasdk.core.media;

import com.media.mediasdk.core.IObserver;

/**
 * Shows the processor's frames in a window (Surface, SurfaceTexture or SurfaceHolder) while open.
 */
public class SurfaceShower implements IObserver<TextureFrame> {
    private final Object _lock = new Object();
    private Object _surface;
    private int _nWidth;
    private int _nHeight;
    private boolean _open = false;
    private GLWindow _window;

    public void setOutputSize(int nWidth, int nHeight) {
        synchronized (_lock) {
            _nWidth = nWidth;
            _nHeight = nHeight;
        }
    }

    public void setSurface(Object surface) {
        synchronized (_lock) {
            _surface = surface;
            ReleaseWindow();
        }
    }

    public void open() {
        synchronized (_lock) {
            _open = true;
        }
    }

    public void close() {
        synchronized (_lock) {
            _open = false;
            ReleaseWindow();
        }
    }

    private void ReleaseWindow() {
        if (null != _window) {
            _window.Release();
            _window = null;
        }
    }

    @Override
    public void onCall(TextureFrame frame) {
        synchronized (_lock) {
            if (_open && null != _surface) {
                if (null == _window) {
                    _window = new GLWindow();
                    // When Init fails, no window is kept, so every later frame tries to build one
                    // again.
                    if (!_window.Init(frame.context, _surface)) {
                        _window = null;
                    }
                }
                if (null != _window) {
                    _window.Draw(frame, _nWidth, _nHeight, -1);
                }
            }
        }
    }
}
