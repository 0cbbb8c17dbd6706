/*
 * Wraps an Android MediaFormat in a MediaObject; the format may be null, which is both the default
 * and the state after ReSet.
 */
package com.media.mediasdk.codec.info;

import android.media.MediaFormat;

import com.media.mediasdk.codec.common.MediaObject;

/**
 * 音视频数据信息
 */
public class FormatInfo extends MediaObject
{
	/**
	 * 媒体格式
	 */
	public MediaFormat format;
	//perface method-------------------------------------
	public FormatInfo()
	{
		this(null);
	}
	public FormatInfo(MediaFormat format)
	{
		super(_MediaObject_Type_FormatInfo);
		this.format = format;
	}
	/**
	 * 重置
	 */
	@Override public void ReSet()
	{
		format = null;
	}
}
