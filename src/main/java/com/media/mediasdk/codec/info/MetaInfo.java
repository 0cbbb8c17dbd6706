/*
 * Collects file-level media metadata: overall size, duration, bitrate, which tracks exist, codec
 * names, and nested VideoInfo and AudioInfo objects.
 */
package com.media.mediasdk.codec.info;

import com.media.mediasdk.codec.common.MediaObject;

/**
 * 媒体元信息
 */
public class MetaInfo extends MediaObject
{
	/**
	 * 宽度
	 */
	public int nWidth;
	/**
	 * 高度
	 */
	public int nHeight;
	/**
	 * 时长（毫秒）
	 */
	public int nDuration_ms;
	/**
	 * 比特率
	 */
	public float nBitrate;
	/**
	 * 是否有音频
	 */
	public boolean exist_audio;
	/**
	 * 是否有视频
	 */
	public boolean exist_video;
	/**
	 * 视频信息
	 */
	public VideoInfo video;
	/**
	 * 音频信息
	 */
	public AudioInfo audio;
	
	/**
	 * 声音类型
	 */
	public String audioCodec;
	/**
	 * 视频类型
	 */
	public String videoCodec;
	
	//perface method------------------------------------------------------------------
	public MetaInfo()
	{
		super(_MediaObject_Type_MetaInfo);
		
		// The nested objects are created once here, so ReSet can clear them in place and callers
		// can fill in their fields straight away.
		video = new VideoInfo();
		audio = new AudioInfo();
	}
	/**
	 * 重置
	 */
	@Override public void ReSet()
	{
		nWidth = 0;
		nHeight = 0;
		nDuration_ms = 0;
		// nBitrate is a float here, while the bitrates in VideoInfo and AudioInfo are ints.
		nBitrate = 0;
		exist_audio = false;
		exist_video = false;
		audioCodec = null;
		videoCodec = null;
		video.ReSet();
		audio.ReSet();
	}
}
