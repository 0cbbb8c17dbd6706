/*
 * Holds a pixel width and height fixed at construction; SurfaceEncoder hands one out to report its
 * output size.
 */
package com.media.mediasdk.common;

/**
 * An immutable width and height in pixels.
 */
public class Size {
    private final int _nWidth;
    private final int _nHeight;

    public Size(int nWidth, int nHeight) {
        _nWidth = nWidth;
        _nHeight = nHeight;
    }

    public int getWidth() {
        return _nWidth;
    }

    public int getHeight() {
        return _nHeight;
    }
}
