/*
 * Sets up an EGL display, config, surface and OpenGL ES 2.0 context through the javax.microedition
 * EGL10/EGL11 interface and binds them to the calling thread. Config, SetSurfaceType and
 * SetShareContext only store fields. Init reads those fields to build the attribute list, pick a
 * config, create a window, pixmap or pbuffer surface and a context that shares with the stored
 * share context, then makes them current. MakeCurrent re-binds the same objects and SwapBuffers
 * posts the surface. UnInit unbinds, destroys and terminates, then clears the fields so Init can
 * run again.
 */
package com.media.mediasdk.OpenGL.Common;

import android.annotation.TargetApi;
import android.opengl.EGL14;
import android.opengl.GLUtils;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL11;

/**
 * EGL操作封装 <br>
 * 使用流程 : EGLUtil.SetSurfaceType --> EGLUtil.Init --> EGLUtil.MakeCurrent -->
 * rendering,draw --> EGLUtil.SwapBuffers
 */
@TargetApi(17)
public class EGLUtil {
	/**
	 * Passed as EGL_CONTEXT_CLIENT_VERSION in CreateContext, so every context made here is an
	 * OpenGL ES 2.0 context.
	 */
	public final static int EGL_Version = 2;

	/**
	 * The surface constants reuse the EGL surface-type bits, so _surfaceType goes straight into
	 * the EGL_SURFACE_TYPE attribute and also picks the branch in CreateSurface.
	 */
	public final static int Surface_PBuffer = EGL14.EGL_PBUFFER_BIT;
	public final static int Surface_Pixmap = EGL14.EGL_PIXMAP_BIT;
	public final static int Surface_Window = EGL14.EGL_WINDOW_BIT;

	/**
	 * EGL_OPENGL_ES2_BIT, matching the ES 2.0 context that CreateContext requests.
	 */
	public final static int EGL_RenderType_ES_BIT = EGL14.EGL_OPENGL_ES2_BIT;
	
	/**
	 * Set by Init and cleared by UnInit; MakeCurrent does nothing while they are null, but
	 * SwapBuffers uses them directly, so it needs a successful Init first.
	 */
	private EGL11 _egl = null;
	private GL11 _gl = null;
	private EGLDisplay _eglDisplay = null;
	private EGLSurface _eglSurface = null;
	private EGLContext _eglContext = null;
	
	/**
	 * Set through SetSurfaceType before Init; a window or pixmap surface takes its native object
	 * from _surface_native_obj.
	 */
	private int _surfaceType = Surface_Window;
	private Object _surface_native_obj = null;
	/**
	 * EGL_NO_CONTEXT means the new context shares no GL objects with another context.
	 */
	private EGLContext _shareContext = EGL11.EGL_NO_CONTEXT;

	/**
	 * By default the config asks for 8 bits per RGBA channel and no depth buffer; Config overrides
	 * all six values.
	 */
	private int _red = 8;
	private int _green = 8;
	private int _blue = 8;
	private int _alpha = 8;
	private int _depth = 0;
	private int _renderType = EGL_RenderType_ES_BIT;
	/**
	 * Recorded by Init; the pbuffer size itself comes from the Init arguments.
	 */
	private int _nWidth = 0;
	private int _nHeight = 0;

	public EGLUtil() {
	}
	
	/**
	 * <br>
	 * *.Config -> *.SetSurfaceType -> *.SetShareContext -> *.Init 
	 */
	
	/**
	 * 设置配置参数
	 */
	public void Config(int red, int green, int blue, int alpha, int depth, int renderType) {
		_red = red;
		_green = green;
		_blue = blue;
		_alpha = alpha;
		_depth = depth;
		_renderType = renderType;
	}
	
	/**
	 * For Surface_Window native_obj = Surface<br>
	 * For Surface_Pixmap native_obj = NativePixmapType handle<br>
	 * For Surface_PBuffer native_obj = null
	 * 
	 * @param type
	 *            - Surface_Window, Surface_Pixmap, Surface_PBuffer
	 * @param native_obj
	 *            Surface
	 */
	public void SetSurfaceType(int type, Object... native_obj) {
		_surfaceType = type;
		// Only the first extra argument is kept; a call with no extra argument keeps the
		// previously stored native object.
		if (native_obj != null && native_obj.length > 0) {
			_surface_native_obj = native_obj[0];
		}
	}

	/**
	 * 设置共享context
	 */
	public void SetShareContext(EGLContext shareContext) {
		// Maps null to EGL_NO_CONTEXT so that CreateContext always gets a share argument EGL
		// accepts.
		_shareContext = (shareContext == null) ? EGL11.EGL_NO_CONTEXT : shareContext;
	}

	/**
	 * 通过设置属性来设置EGLConfig
	 */
	private int[] GetAttributes() {
		// Key/value pairs ended by EGL_NONE, with stencil fixed at 0; with the defaults this asks
		// for a window-capable ES2 config with RGBA 8/8/8/8 and depth 0.
		return new int[] {
				EGL14.EGL_SURFACE_TYPE,
				_surfaceType,
				EGL14.EGL_RENDERABLE_TYPE,
				_renderType,
				EGL14.EGL_RED_SIZE, _red,
				EGL14.EGL_GREEN_SIZE, _green, 
				EGL14.EGL_BLUE_SIZE, _blue,
				EGL14.EGL_ALPHA_SIZE, _alpha,
				EGL14.EGL_DEPTH_SIZE, _depth,
				EGL14.EGL_STENCIL_SIZE, 0,
				EGL14.EGL_NONE 
		};
	}

	private EGLConfig ChooseEglConfig() {
		return ChooseEglConfig(null);
	}

	/**
	 * Asks EGL for at most one matching config; it throws on an EGL error and returns null when
	 * nothing matches. A caller-supplied attrib_list replaces GetAttributes entirely.
	 */
	private EGLConfig ChooseEglConfig(int[] attrib_list) {
		int[] num_config = new int[1];
		EGLConfig[] configs = new EGLConfig[1];
		int config_size = 1;

		int[] attributes = attrib_list != null ? attrib_list : GetAttributes();
		if (!_egl.eglChooseConfig(_eglDisplay, attributes, configs, config_size, num_config)) {
			throw new IllegalArgumentException("Failed to choose config:" + GLUtils.getEGLErrorString(_egl.eglGetError()));
		}

		return num_config[0] > 0 ? configs[0] : null;
	}

	/**
	 * Picks the creation call by _surfaceType; an unknown type leaves null, which Init then
	 * reports as an error. attr is non-null only for a sized pbuffer.
	 */
	private EGLSurface CreateSurface(EGLConfig eglConfig, int[] attr) {
		EGLSurface eglSurface = null;
		if (Surface_Window == _surfaceType) {
			eglSurface = _egl.eglCreateWindowSurface(_eglDisplay, eglConfig, _surface_native_obj, attr);
		} else if (Surface_Pixmap == _surfaceType) {
			eglSurface = _egl.eglCreatePixmapSurface(_eglDisplay, eglConfig, _surface_native_obj, attr);
		} else if (Surface_PBuffer == _surfaceType) {
			eglSurface = _egl.eglCreatePbufferSurface(_eglDisplay, eglConfig, attr);
		}
		return eglSurface;
	}

	/**
	 * The client version attribute makes this an ES 2.0 context, matching the EGL_OPENGL_ES2_BIT
	 * renderable type requested by GetAttributes.
	 */
	private EGLContext CreateContext(EGL11 egl, EGLDisplay eglDisplay, EGLConfig eglConfig) {
		int[] attrib_list = new int[] { EGL14.EGL_CONTEXT_CLIENT_VERSION, EGL_Version, EGL14.EGL_NONE };

		return egl.eglCreateContext(eglDisplay, eglConfig, _shareContext, attrib_list);
	}

	public boolean Init(int nWidth, int nHeight) {
		return Init(nWidth, nHeight, null);
	}

	/**
	 * 初始化EGL<br>
	 * Surface_PBuffer，一般用于离屏rendering<br>
	 * Surface_Pixmap，一般用于离屏rendering<br>
	 * Surface_Window，一般用于在线rendering
	 */
	public boolean Init(int nWidth, int nHeight, int[] attrib_list) {
		// Returns true only when the surface exists and the context was made current. Errors from
		// surface creation or eglMakeCurrent are printed and turned into false, while a failure
		// inside ChooseEglConfig throws out of Init.
		boolean bRet = false;
		_nWidth = nWidth;
		_nHeight = nHeight;
		
	    //get egl java layer interface
	    _egl = (EGL11)EGLContext.getEGL();
	    
	    //get default display device
	    _eglDisplay = _egl.eglGetDisplay(EGL11.EGL_DEFAULT_DISPLAY);
	    
	    //get current version of opengl es
		int[] version = new int[2];
		// eglInitialize must come before eglChooseConfig; version receives the EGL major and minor
		// numbers.
		_egl.eglInitialize(_eglDisplay, version);
		
	    //choose config
		EGLConfig eglConfig = ChooseEglConfig(attrib_list);
		
		int[] pbufferAttribs = null;
		// The pbuffer size comes from the Init arguments only when both are positive; for example,
		// Init(1280, 720) gives EGL_WIDTH 1280 and EGL_HEIGHT 720, while Init(0, 0) passes null.
		if(Surface_PBuffer == _surfaceType && nWidth > 0 && nHeight > 0){
		    pbufferAttribs = new int[]
		    {
		        EGL10.EGL_WIDTH, nWidth,
		        EGL10.EGL_HEIGHT, nHeight,
		        EGL10.EGL_NONE
		    };
		}
		_eglSurface = CreateSurface(eglConfig, pbufferAttribs);
	    
		// The context is created before the surface check, so it exists even when the surface
		// failed; UnInit destroys it either way.
		_eglContext = CreateContext(_egl, _eglDisplay, eglConfig);
		
		try {
            if (_eglSurface == null || _eglSurface == EGL10.EGL_NO_SURFACE) {
            	throw new RuntimeException("GL error:" + GLUtils.getEGLErrorString(_egl.eglGetError()));
            }
            
            // The same surface serves as both the draw target and the read target.
            if (!_egl.eglMakeCurrent(_eglDisplay, _eglSurface, _eglSurface, _eglContext)) {
                throw new RuntimeException("GL Make current Error" + GLUtils.getEGLErrorString(_egl.eglGetError()));
            }
	          
	        // Only reached after a successful make-current, so _gl stays null whenever Init
	        // returns false.
	        _gl = (GL11)_eglContext.getGL();
	        bRet = true;
		} catch (Exception e) {
            e.printStackTrace();
        }
		
		return bRet;
	}

	public void UnInit() {
		// Unbinding first releases the surface and context from this thread before they are
		// destroyed; the share context is neither destroyed nor cleared.
		if (_egl != null && _eglDisplay != null) {
			_egl.eglMakeCurrent(_eglDisplay, EGL11.EGL_NO_SURFACE, EGL11.EGL_NO_SURFACE, EGL11.EGL_NO_CONTEXT);
			if (_eglSurface != null) {
				_egl.eglDestroySurface(_eglDisplay, _eglSurface);
			}
			if (_eglContext != null) {
				_egl.eglDestroyContext(_eglDisplay, _eglContext);
			}
			_egl.eglTerminate(_eglDisplay);
		}
		
		// Clearing the fields makes later MakeCurrent calls do nothing. The native object is
		// dropped too, so SetSurfaceType must be called again before another window or pixmap
		// Init.
		_egl = null;
		_gl = null;
		_eglDisplay = null;
		_eglSurface = null;
		_eglContext = null;
		_surface_native_obj = null;
	}

	/**
	 * 切换成当前的context，调用后，可以开始OpenGL操作
	 */
	public void MakeCurrent() {
		// Does nothing until Init has produced a valid display, surface and context; only a
		// failing eglMakeCurrent throws.
		if (_egl != null 
				&& _eglDisplay != null && _eglDisplay != EGL10.EGL_NO_DISPLAY
				&& _eglSurface != null && _eglSurface != EGL10.EGL_NO_SURFACE
				&& _eglContext != null && _eglContext != EGL10.EGL_NO_CONTEXT) 
		{
			if (!_egl.eglMakeCurrent(_eglDisplay, _eglSurface, _eglSurface, _eglContext)) {
				throw new RuntimeException("GL Make current Error" + GLUtils.getEGLErrorString(_egl.eglGetError()));
			}
		}
	}

	/**
	 * 将FrameBuffer中保存的图像数据输出到Surface
	 */
	public void SwapBuffers() {
		// For a window surface this posts the rendered frame to the Surface.
		_egl.eglSwapBuffers(_eglDisplay, _eglSurface);
	}
}
