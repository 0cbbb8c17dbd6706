package com.media.mediasdk.common;

/**
 * 定义安卓rect
 */
public class Rect
{
	/**
	 * x
	 */
	public int x;
	/**
	 * y
	 */
	public int y;
	/**
	 * 宽度
	 */
	public int nWidth;
	/**
	 * 高度
	 */
	public int nHeight;
};
