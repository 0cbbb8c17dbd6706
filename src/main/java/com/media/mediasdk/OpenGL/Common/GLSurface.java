/*
 * Holds a surface type code, an optional Android Surface and a viewport rectangle for drawing. It
 * creates no EGL surface itself, and _eglSurface starts as EGL_NO_SURFACE. The width and height
 * given to each constructor only set the viewport.
 */
package com.media.mediasdk.OpenGL.Common;

import android.annotation.TargetApi;
import android.opengl.EGL14;
import android.opengl.EGLSurface;
import android.view.Surface;

@TargetApi(17)
public class GLSurface 
{
	/**
	 * These codes are plain 0 to 2, unlike the EGL bit values used by EGLUtil's surface constants.
	 */
	public static final int TYPE_WINDOW_SURFACE = 0;
	public static final int TYPE_PBUFFER_SURFACE = 1;
	public static final int TYPE_PIXMAP_SURFACE = 2;
	
	public static class ViewPort {
		public int x;
		public int y;
		public int width;
		public int height;
	}
    protected final int _type;
    protected Object _surface;
    protected EGLSurface _eglSurface = EGL14.EGL_NO_SURFACE;
    protected ViewPort _viewPort = new ViewPort();
    
    /**
     * Makes a pbuffer-type surface with a null Surface and a viewport at origin 0,0.
     */
    public GLSurface(int nWidth, int nHeight) {
    	this(TYPE_PBUFFER_SURFACE, null, 0, 0, nWidth, nHeight);
    }
    
    public GLSurface(Surface surface, int nWidth, int nHeight) {
    	this(surface, 0, 0, nWidth, nHeight);
    }

    public GLSurface(Surface surface, int x, int y, int nWidth, int nHeight) {
    	this(TYPE_WINDOW_SURFACE, surface, x, y, nWidth, nHeight);
    }
    
    /**
     * Every other constructor funnels into this one.
     */
    public GLSurface(int type, Surface surface, int x, int y, int nWidth, int nHeight) {
        this._type = type;
        this._surface = surface;
        setViewport(x, y, nWidth, nHeight);
    }

    public void setViewport(int x, int y, int nWidth, int nHeight) {
        _viewPort.x = x;
        _viewPort.y = y;
        _viewPort.width = nWidth;
        _viewPort.height = nHeight;
    }
    
    /**
     * Stores the given object itself, so later changes the caller makes to it show up here;
     * getViewPort likewise returns the live object.
     */
    public void setViewport(ViewPort viewPort) {
        _viewPort = viewPort;
    }
    
    public ViewPort getViewPort() {
    	return this._viewPort;
    }
}
