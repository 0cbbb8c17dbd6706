/*
 * Wraps one EGL display, context and surface so that a frame's texture can be drawn onto an
 * encoder's input surface or a window. Init builds these in order and leaves the context current,
 * and on any failure it tears down whatever was made. Draw reuses one lazily made filter and tells
 * it about a size only when the size differs from the last call. Release destroys the surface and
 * context and resets every field, so Init can run again on the same object.
 */
package com.media.mediasdk.core.media;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES20;

import com.media.mediasdk.UI.ITextureFilterWrap;

/**
 * An EGL14 context with one surface: a window (Surface, SurfaceTexture or SurfaceHolder) or, for
 * none, a 1x1 pbuffer. Made and drawn on the GL thread; Release may come from any thread.
 */
class GLWindow {
    /**
     * Attribute that asks EGL for a config whose surfaces a video encoder's input surface can
     * take; Init passes it with the value 1.
     */
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    private EGLDisplay _display = EGL14.EGL_NO_DISPLAY;
    private EGLContext _context = EGL14.EGL_NO_CONTEXT;
    private EGLSurface _surface = EGL14.EGL_NO_SURFACE;
    private ITextureFilterWrap _filter;
    private int _nWidth;
    private int _nHeight;

    boolean Init(EGLContext share, Object window) {
        boolean ret = false;
        do {
            _display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            int[] version = new int[2];
            // eglInitialize writes the major and minor version into slots 0 and 1 of the same
            // array.
            if (EGL14.EGL_NO_DISPLAY == _display || !EGL14.eglInitialize(_display, version, 0, version, 1)) {
                break;
            }
            int[] attribs = {EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
                    EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL_RECORDABLE_ANDROID, 1, EGL14.EGL_NONE};
            EGLConfig[] configs = new EGLConfig[1];
            int[] count = new int[1];
            // Only the first matching config is asked for, and a count of zero means none matched,
            // so Init fails.
            if (!EGL14.eglChooseConfig(_display, attribs, 0, configs, 0, 1, count, 0) || count[0] <= 0) {
                break;
            }
            // Sharing with another context lets this one sample that context's textures, which is
            // how SurfaceEncoder draws the processor's frame texture by passing frame.context.
            _context = EGL14.eglCreateContext(_display, configs[0], null == share ? EGL14.EGL_NO_CONTEXT : share,
                    new int[] {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
            if (null == window) {
                // With no window, a 1x1 pbuffer gives the context a surface to be current on.
                _surface = EGL14.eglCreatePbufferSurface(_display, configs[0],
                        new int[] {EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE}, 0);
            } else {
                _surface = EGL14.eglCreateWindowSurface(_display, configs[0], window, new int[] {EGL14.EGL_NONE}, 0);
            }
            if (EGL14.EGL_NO_CONTEXT == _context || EGL14.EGL_NO_SURFACE == _surface) {
                break;
            }
            ret = MakeCurrent();
        } while (false);
        // Any break leaves partly created objects behind; Release destroys the ones that exist and
        // resets the fields.
        if (!ret) {
            Release();
        }
        return ret;
    }

    EGLContext GetContext() {
        return _context;
    }

    boolean MakeCurrent() {
        return EGL14.eglMakeCurrent(_display, _surface, _surface, _context);
    }

    /**
     * Draws a frame's texture over the whole window and shows it, stamped with ptsNs when that is
     * not negative.
     */
    boolean Draw(TextureFrame frame, int nWidth, int nHeight, long ptsNs) {
        boolean ret = false;
        if (MakeCurrent()) {
            if (null == _filter) {
                _filter = ITextureFilterWrap.CreateInstance(ITextureFilterWrap._FilterType_Lazy);
                _filter.Create();
            }
            // _nWidth and _nHeight start at 0, so the first Draw with a real size always calls
            // SizeChanged.
            if (_nWidth != nWidth || _nHeight != nHeight) {
                _nWidth = nWidth;
                _nHeight = nHeight;
                _filter.SizeChanged(nWidth, nHeight);
            }
            GLES20.glViewport(0, 0, nWidth, nHeight);
            _filter.Draw(frame.textureId);
            // On a recordable surface this becomes the frame's presentation time for the encoder;
            // a negative ptsNs skips the stamping.
            if (ptsNs >= 0) {
                EGLExt.eglPresentationTimeANDROID(_display, _surface, ptsNs);
            }
            ret = EGL14.eglSwapBuffers(_display, _surface);
        }
        return ret;
    }

    /**
     * The filter's GL objects go with the context's share group.
     */
    void Release() {
        if (EGL14.EGL_NO_DISPLAY != _display) {
            // Unbinds first when this thread has the context current, so the context is not left
            // current while it is destroyed.
            if (_context.equals(EGL14.eglGetCurrentContext())) {
                EGL14.eglMakeCurrent(_display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            }
            if (EGL14.EGL_NO_SURFACE != _surface) {
                EGL14.eglDestroySurface(_display, _surface);
            }
            if (EGL14.EGL_NO_CONTEXT != _context) {
                EGL14.eglDestroyContext(_display, _context);
            }
        }
        // The fields are reset even when no display was obtained, so a second Release does
        // nothing.
        _display = EGL14.EGL_NO_DISPLAY;
        _context = EGL14.EGL_NO_CONTEXT;
        _surface = EGL14.EGL_NO_SURFACE;
        _filter = null;
    }
}
