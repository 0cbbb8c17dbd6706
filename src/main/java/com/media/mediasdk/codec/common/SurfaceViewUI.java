/*
 * Contract for a view backed by an Android SurfaceView. It is set up with a type and three extra
 * integers, draws frames or hands out a SurfaceTexture, and reports lifecycle events to a
 * registered callback.
 */
package com.media.mediasdk.codec.common;

import android.graphics.SurfaceTexture;
import android.view.SurfaceView;

public interface SurfaceViewUI {

	public int  GetType();
	
	public void Init(int nType,int nExtend0,int nExtend1,int nExtend2);
	
	public int  GetTextureID();
	
	public SurfaceTexture GetSurfaceTexture();
	
	public void SetSurfaceViewUI_Callback(SurfaceViewUI_Callback callback);
	
	public void DrawSurface(byte[] data, int format,int width,int height, int textureID);
	
	public boolean SupportOutputSurfaceTexture();
	
	public SurfaceTexture DrawSurface();
	
	public SurfaceView   GetSurfaceView();
	
	
}
