/*
 * Lifecycle notifications for creation, destruction and size changes of a surface view.
 */
package com.media.mediasdk.codec.common;

public interface SurfaceViewUI_Callback {
	public void    SurfaceViewUI_Create();
	
	public void    SurfaceViewUI_Destory();
	
	public void    SurfaceViewUI_Changed(int width, int height);
	
}
