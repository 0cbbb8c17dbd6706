/*
 * Describes an audio stream as a whole (sample rate, sample bits, channels, duration in
 * milliseconds and bitrate), unlike the per-frame values in AudioFrameInfo.
 */
package com.media.mediasdk.codec.info;

import com.media.mediasdk.codec.common.MediaObject;

/**
 * 音频信息
 */
public class AudioInfo extends MediaObject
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
     * 时长（毫秒）
     */
    public int nDuration_ms;
    /**
     * 比特率
     */
    public int nBitrate;
    //perface method-----------------------------------------
    public AudioInfo()
    {
    	super(_MediaObject_Type_AudioInfo);
    }
    /**
     * 重置
     */
    @Override public void ReSet()
    {
		// Sets every field back to zero, the same values a newly built object starts with.
		nSampleRate = 0;
		nBitsPerSample = 0;
		nChannels = 0;
		nDuration_ms = 0;
		nBitrate = 0;
    }
}
