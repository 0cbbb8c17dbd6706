/*
 * Manages one offscreen OpenGL ES 2.0 framebuffer whose color target is a texture, with an
 * optional 16-bit depth renderbuffer, so a frame drawn into it can be sampled later. All GL names
 * live in one four-slot array: framebuffer, texture, renderbuffer, and the framebuffer binding
 * seen before binding. BindFrameBuffer(width, height) re-creates the objects when the size changes
 * and otherwise rebinds them; UnBindFrameBuffer restores the saved binding. Every call needs a
 * current GL context on the thread.
 */
package com.media.mediasdk.OpenGL.Common;

import android.opengl.GLES20;

public class FrameBuffer {
	/**
	 * Slot 2 stays 0 when no renderbuffer is made, and DestroyFrameBuffer relies on that; null
	 * means nothing is allocated.
	 */
	private int[] _mFrameTemp = null;//Frame id,texture id,render buffer id, last frame id
	/**
	 * Size of the current objects; a different requested size triggers destroy and re-create.
	 */
	private int _nLastWidth = 0;
	private int _nLastHeight = 0;

	public FrameBuffer() {
	}
	
	/**
	 * 使用FrameBuffer可以直接渲染GPU离屏图像，比如：渲染的视频可以作为另一个视频的材质<br>
	 * 提醒：通常情况下，需要在屏幕渲染一遍，然后在FrameBuffer下渲染一遍
	 */
	public int BindFrameBuffer(int nWidth, int nHeight) {
		return BindFrameBuffer(nWidth, nHeight, false);
	}

	public int BindFrameBuffer(int nWidth, int nHeight, boolean bRenderBufferEnable) {
		// After 1280x720, for example, a call with 640x360 deletes the old objects and creates new
		// ones at 640x360; the same size just rebinds.
		if(_nLastWidth != nWidth || _nLastHeight != nHeight){
			DestroyFrameBuffer();
			_nLastWidth = nWidth;
			_nLastHeight = nHeight;
		}
		
		if(_mFrameTemp == null) {
			return CreateFrameBuffer(bRenderBufferEnable, nWidth, nHeight, 
				GLES20.GL_TEXTURE_2D, GLES20.GL_RGBA, GLES20.GL_LINEAR, GLES20.GL_LINEAR, GLES20.GL_CLAMP_TO_EDGE, GLES20.GL_CLAMP_TO_EDGE);
		} else {
			return BindFrameBuffer();
		}
	}
	
	public int CreateFrameBuffer(boolean bRenderBufferEnable, int nWidth, int nHeight, 
			int texType, int texFormat, int minFilter, int magFliter, int wrapS, int wrapT) 
	{
		_mFrameTemp = new int[4];
		
		// Slot 0 receives the framebuffer name and slot 1 the texture name.
		GLES20.glGenFramebuffers(1, _mFrameTemp, 0); 
		//new texture as color bufffer
		GLES20.glGenTextures(1, _mFrameTemp, 1); 
		GLES20.glBindTexture(texType, _mFrameTemp[1]);
		// Null data allocates storage without uploading pixels; texFormat is used as both the
		// internal format and the pixel format.
		GLES20.glTexImage2D(texType, 0, texFormat, nWidth, nHeight, 0, texFormat, GLES20.GL_UNSIGNED_BYTE, null);
		GLES20.glTexParameteri(texType,GLES20.GL_TEXTURE_MIN_FILTER, minFilter);      
		GLES20.glTexParameteri(texType,GLES20.GL_TEXTURE_MAG_FILTER, magFliter);  
		GLES20.glTexParameteri(texType,GLES20.GL_TEXTURE_WRAP_S, wrapS);          
	    GLES20.glTexParameteri(texType,GLES20.GL_TEXTURE_WRAP_T, wrapT);
	    
		//save last frame id
		GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, _mFrameTemp, 3); 
	    
	    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, _mFrameTemp[0]);
	    GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER,GLES20.GL_COLOR_ATTACHMENT0, texType, _mFrameTemp[1], 0);

		//new render buffer
		if(bRenderBufferEnable) {
			GLES20.glGenRenderbuffers(1, _mFrameTemp, 2);   
			GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, _mFrameTemp[2]);
			GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER,GLES20.GL_DEPTH_COMPONENT16, nWidth, nHeight);  
			GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT,GLES20.GL_RENDERBUFFER,_mFrameTemp[2]);
		}
		
		// Returns the GL error code, GL_NO_ERROR (0) on success; the new framebuffer is left
		// bound.
		return GLES20.glGetError();
	}

	public int BindFrameBuffer() {
		if(_mFrameTemp == null){
			// -1 means nothing has been created yet.
			return -1;
		}
		
		// Refreshes slot 3 with whatever is bound now, so unbinding returns there.
		GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, _mFrameTemp, 3);
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, _mFrameTemp[0]);
		
		return GLES20.glGetError();
	}
	
	public void UnBindFrameBuffer() {
		//正确用法是先glGetIntegerv GL_FRAMEBUFFER_BINDING，之后立即再恢复
		if(_mFrameTemp != null) {
			assert(_mFrameTemp[0] == _mFrameTemp[3]);
			GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, _mFrameTemp[3]);
		}
	}
	
	/**
	 * Gives the color texture to sample after drawing into the framebuffer, or
	 * TextureUtil.NO_TEXTURE before creation.
	 */
	public int GetCacheTextureId() {
		return _mFrameTemp != null ? _mFrameTemp[1] : TextureUtil.NO_TEXTURE;
	}

	/**
	 * Deletes the GL names and nulls the array, so the next sized BindFrameBuffer creates fresh
	 * objects.
	 */
	public void DestroyFrameBuffer() {
		if(_mFrameTemp != null){
			GLES20.glDeleteFramebuffers(1, _mFrameTemp, 0);
			GLES20.glDeleteTextures(1, _mFrameTemp, 1); 
			if(_mFrameTemp[2] > 0){
				GLES20.glDeleteRenderbuffers(1, _mFrameTemp, 2);
			}
			_mFrameTemp = null;
		}
	}
}
