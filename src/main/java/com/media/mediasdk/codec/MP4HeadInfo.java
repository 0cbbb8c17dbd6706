package com.media.mediasdk.codec;

/**
 * Where the moov and mdat boxes sit in an MP4 file.
 */
public class MP4HeadInfo {
	public boolean exist_moov;  // 媒体文件中是否存在 moov
	public boolean exist_mdat;  // 媒体文件中是否存在 mdat
	public boolean is_moov_before_mdat; // 媒体文件中，moov 是否在 mdat 之前。
}
