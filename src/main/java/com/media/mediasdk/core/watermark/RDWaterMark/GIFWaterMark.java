/*
 * Abstract GIF watermark processor whose CreateInstance factory returns a GIFWaterMarkImpl.
 */
package com.media.mediasdk.core.watermark.RDWaterMark;

import com.media.mediasdk.UI.IImageWaterProcessor;

public abstract class GIFWaterMark extends IImageWaterProcessor{
    @Override
    protected void finalize () throws Throwable{
        super.finalize();
    }
    public static GIFWaterMark CreateInstance() {
        return new GIFWaterMarkImpl();
    }
}
