/*
 * Holds the video parameters of one frame on top of the flag bits in FrameInfo. ReSet clears them
 * and Copy duplicates them.
 */
package com.media.mediasdk.codec.info;

/**
 * 视频帧信息
 */
public class VideoFrameInfo extends FrameInfo
{
	/**
	 * 视频宽度
	 */
	public int nWidth;
	/**
	 * 视频高度
	 */
	public int nHeight;
	/**
	 * 视频帧类型
	 */
	public int nFrameType;
	/**
	 * 视频帧速度
	 */
	public int nFrameRate;
	/**
	 * I帧间隔
	 */
	public int nIFrameInterval;
	/**
	 * 比特率
	 */
	public int nBitrate;
	/**
	 * 是否最后帧了
	 */
	public boolean endFrame;
	//perface method------------------------------------------------------------------
	public VideoFrameInfo()
	{
		super(_MediaObject_Type_VideoFrameInfo);
	}
	/**
	 * 重置
	 */
	@Override public void ReSet()
	{
		// Clears the inherited flags as well, so a reused object starts with no key-frame or
		// end-of-stream bit.
		super.ReSet();
		nWidth = 0;
		nHeight = 0;
		nFrameType = 0;
		nFrameRate = 0;
		nIFrameInterval = 0;
		nBitrate = 0;
		endFrame = false;
	}

	@Override public FrameInfo Copy()
	{
		// The copy is a new object with each field copied by value, including _type and flags, so
		// it can be kept after the source is reset or reused.
		VideoFrameInfo videoFrameInfo = new VideoFrameInfo();
		videoFrameInfo._type = this._type;
		videoFrameInfo.flags = this.flags;

		videoFrameInfo.nWidth = this.nWidth;
		videoFrameInfo.nHeight = this.nHeight;
		videoFrameInfo.nFrameType = this.nFrameType;
		videoFrameInfo.nFrameRate = this.nFrameRate;
		videoFrameInfo.nIFrameInterval = this.nIFrameInterval;
		videoFrameInfo.nBitrate = this.nBitrate;
		videoFrameInfo.endFrame = this.endFrame;

		return videoFrameInfo;
	}
}
