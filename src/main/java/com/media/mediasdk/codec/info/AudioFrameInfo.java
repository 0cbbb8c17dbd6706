/*
 * Holds the audio parameters of one frame on top of the flag bits in FrameInfo. ReSet zeroes them
 * and Copy makes an independent duplicate.
 */
package com.media.mediasdk.codec.info;

/**
 * 音频帧信息
 */
public class AudioFrameInfo extends FrameInfo
{
	/**
	 * 采样率
	 */
	public int nSampleRate;
	/**
	 * 采样位数
	 */
	public int nBitsPerSample;
	/**
	 * 频道数量
	 */
	public int nChannels;
	/**
	 * 帧类型
	 */
	public int nFrameType;
	/**
	 * 比特率
	 */
	public int nBitrate;
	/**
	 * 是否最后帧了
	 */
	public boolean endFrame;
	//perface method------------------------------------------------------------------
	/**
	 * 初始化
	 */
	public AudioFrameInfo()
	{
		super(_MediaObject_Type_AudioFrameInfo);
	}
	/**
	 * 重置
	 */
	@Override public void ReSet()
	{
		// Clears the inherited flags first, so a reset frame carries no key, config or
		// end-of-stream bit.
		super.ReSet();
		nSampleRate = 0;
		nBitsPerSample = 0;
		nChannels = 0;
		nFrameType = 0;
		nBitrate = 0;
		endFrame = false;
	}
	@Override public FrameInfo Copy()
	{
		// Copy builds a fresh object and copies each field by value, including _type and flags, so
		// later edits to either object leave the other unchanged.
		AudioFrameInfo audioFrameInfo = new AudioFrameInfo();
		audioFrameInfo._type = this._type;
		audioFrameInfo.flags = this.flags;

		audioFrameInfo.nSampleRate = this.nSampleRate;
		audioFrameInfo.nBitsPerSample = this.nBitsPerSample;
		audioFrameInfo.nChannels = this.nChannels;
		audioFrameInfo.nFrameType = this.nFrameType;
		audioFrameInfo.nBitrate = this.nBitrate;
		audioFrameInfo.endFrame = this.endFrame;

		return audioFrameInfo;
	}
}
