/*
 * Describes a video stream as a whole: frame size, colour space code, frame rate, keyframe
 * interval, duration in milliseconds and bitrate.
 */
package com.media.mediasdk.codec.info;

import com.media.mediasdk.codec.common.MediaObject;

/**
 * 视频信息
 */
public class VideoInfo extends MediaObject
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
     * 颜色空间
     */
    public int nColorSpace;
    /**
     * 视频帧速度
     */
    public int nFrameRate;
    /**
     * I帧间隔
     */
    public int nIFrameInterval;
    /**
     * 时长（毫秒）
     */
    public int nDuration_ms;
    /**
     * 比特率
     */
    public int nBitrate;

    //perface method-----------------------------------------
    public VideoInfo()
    {
        super(_MediaObject_Type_VideoInfo);
    }
    /**
     * 重置
     */
    @Override public void ReSet()
    {
        // Zeroes every field, giving the same values as a freshly built object.
        nWidth = 0;
        nHeight = 0;
        nColorSpace = 0;
        nFrameRate = 0;
        nIFrameInterval = 0;
        nDuration_ms = 0;
        nBitrate = 0;
    }
}
