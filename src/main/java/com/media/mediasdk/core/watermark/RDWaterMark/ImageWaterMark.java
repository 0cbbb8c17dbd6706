/*
 * Abstract still-image watermark processor whose CreateInstance factory returns an
 * ImageWaterMarkImpl.
 */
package com.media.mediasdk.core.watermark.RDWaterMark;

import com.media.mediasdk.UI.IImageWaterProcessor;

public abstract class ImageWaterMark extends IImageWaterProcessor{
    @Override
    protected void finalize () throws Throwable{
        super.finalize();
    }
    public static ImageWaterMark CreateInstance() {
        return new ImageWaterMarkImpl();
    }
}
