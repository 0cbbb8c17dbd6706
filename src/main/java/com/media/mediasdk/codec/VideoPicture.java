/*
 * Plain package-visible fields for one picture, its color space and bytes.
 */
package com.media.mediasdk.codec;

public class VideoPicture {
    int nWidth;
    int nHeight;
    long pts;
    long dts;
    int pictureID;
    int colorSpace;
    int len;
    byte[] data;
    int expectEncType;
}
