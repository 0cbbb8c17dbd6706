/*
 * Plain mutable holder for video width, height and frame rate.
 */
package com.media.mediasdk.codec.common;

public class VideoInfo {
	public int     nWidth;
	public int     nHeight;
	public int     nFrameRate;
}
