/*
 * Wraps a single boolean in a MediaObject so it can travel where that type is expected; it starts
 * as false unless a value is given.
 */
package com.media.mediasdk.codec.info;

import com.media.mediasdk.codec.common.MediaObject;

/**
 * bool数值 
 */
public class BOOLInfo extends MediaObject
{
	/**
	 * 数值
	 */
	public boolean value;
	//perface method-------------------------------------
	public BOOLInfo()
	{
		this(false);
	}
	public BOOLInfo(boolean value)
	{
		super(_MediaObject_Type_BOOLInfo);
		this.value = value;
	}
	/**
	 * 重置
	 */
	@Override public void ReSet()
	{
		value = false;
	}
}
