/*
 * Abstract base for the video watermark processor, with a CreateInstance factory that returns
 * WaterMark_VideoImpl. The public constructor selects processor version _Processor_Ver_2, and the
 * protected one lets a subclass pass its own version.
 */
package com.media.mediasdk.core.watermark.RDWaterMark;

import android.annotation.TargetApi;
import android.os.Build;

import com.media.mediasdk.UI.IWaterProcessor;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
/**
 * 文件水印处理接口
 */
public abstract class WaterMark_Video extends IWaterProcessor{
    public static WaterMark_Video CreateInstance() {
        return new WaterMark_VideoImpl();
    }
    public WaterMark_Video () {
        super(_Processor_Ver_2);
    }
    protected WaterMark_Video (int nVer) {
        super(nVer);
    }
    @Override
    protected void finalize () throws Throwable{
        super.finalize();
    }



}
