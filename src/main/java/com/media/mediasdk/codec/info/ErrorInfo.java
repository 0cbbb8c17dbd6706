/*
 * Carries an integer error code as a MediaObject; the no-argument constructor and ReSet both leave
 * the code at 0.
 */
package com.media.mediasdk.codec.info;

import com.media.mediasdk.codec.common.MediaObject;

/**
 * 错误信息
 */
public class ErrorInfo extends MediaObject
{
	/**
	 * 错误码
	 */
	public int code;
	//perface method-------------------------------------
	public ErrorInfo()
	{
		this(0);
	}
	public ErrorInfo(int code)
	{
		super(_MediaObject_Type_ErrorInfo);
		this.code = code;
	}
	/**
	 * 重置
	 */
	@Override public void ReSet()
	{
		code = 0;
	}
}
