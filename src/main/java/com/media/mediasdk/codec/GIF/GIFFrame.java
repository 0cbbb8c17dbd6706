/*
 * Holds one bitmap and its delay, linkable into a singly linked frame chain.
 */
package com.media.mediasdk.codec.GIF;

import android.graphics.Bitmap;

public class GIFFrame {
    public GIFFrame(Bitmap im, int del) {
        image = im;
        delay = del;
    }

    public Bitmap image;
    public int delay;
    public GIFFrame nextFrame = null;
}
