/*
 * Plain package-visible fields for one video frame and its byte data.
 */
package com.media.mediasdk.codec;

public class VideoFrame {
    int nWidth;
    int nHeight;
    int frameType;

    long pts;
    long dts;
    int frameID;
    int len;
    byte[] data;
}
