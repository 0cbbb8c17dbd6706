/*
 * Wraps a single int in a MediaObject; the no-argument constructor and ReSet both set it to 0.
 */
package com.media.mediasdk.codec.info;

import com.media.mediasdk.codec.common.MediaObject;

/**
 * int数值
 */
public class INTInfo extends MediaObject
{
	/**
	 * 数值
	 */
	public int value;
	//perface method-------------------------------------
	public INTInfo()
	{
		this(0);
	}
	public INTInfo(int value)
	{
		super(_MediaObject_Type_INTInfo);
		this.value = value;
	}
	/**
	 * 重置
	 */
	@Override public void ReSet()
	{
		value = 0;
	}
}
