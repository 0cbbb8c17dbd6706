/*
 * Base for video watermarking. CreateProcessorInstance chooses an implementation by API level. The
 * caller stores input and output paths, a surface, a preview size, a rotation and a watermark
 * bitmap, then calls Process, or StartPreview and StopPreview. The setters only write protected
 * fields that the subclass reads, so they must come first. Results arrive through
 * IWaterProcessorCallback with a success flag, a file name, the size and a time.
 */
package com.media.mediasdk.UI;

import android.graphics.Bitmap;
import android.os.Build;

import com.media.mediasdk.codec.common.VideoSize;
import com.media.mediasdk.core.watermark.RDWaterMark.WaterMark_Video;

public abstract class IWaterProcessor extends IProcessor {

    /*****define******/
    public static int _Processor_Ver_1 = 1;
    public static int _Processor_Ver_2 = 2;
    public static int _Processor_Ver_Default = _Processor_Ver_2;

    public static final int MEDIA_AUDIO = 0;
    public static final int MEDIA_VIDEO = 1;

    /******************/
    public interface IWaterProcessorCallback {
        void OnWaterProcessCallback(boolean bSuc, String fileName, int width,int height,long recordTime);
    }

    /**
     * KITKAT_WATCH (API 20) or below selects version 1; newer devices select version 2.
     */
    public static IWaterProcessor CreateProcessorInstance() {
        int ver = _Processor_Ver_Default;

        do{
            int currentapiVersion = Build.VERSION.SDK_INT;

            if (currentapiVersion <= Build.VERSION_CODES.KITKAT_WATCH) {
                ver = _Processor_Ver_1;
            } else {
                ver = _Processor_Ver_2;
            }
        }while (false);


        return CreateProcessorInstance(ver);
    }

    /**
     * Unknown versions are mapped to 1. Only version 2 yields a WaterMark_Video; every other value
     * returns null.
     */
    public static IWaterProcessor CreateProcessorInstance(int ver) {
        IWaterProcessor _instance = null;

        do {
            if(_Processor_Ver_1 != ver &&
                    _Processor_Ver_2 != ver){
                ver = _Processor_Ver_1;
            }

            if(_Processor_Ver_1 != ver &&
                    _Processor_Ver_2 == ver){
                _instance = WaterMark_Video.CreateInstance();
            }

        }while (false);

        return _instance;
    }

    protected IWaterProcessorCallback _listener = null;

    protected String _filePath_in = null;
    protected String _filePath_out = null;

    protected int _nWidth_Preview = 0;
    protected int _nHeight_Preview = 0;

    /**
     * Held as Object, so the subclass decides which surface types it accepts.
     */
    protected Object _surface = null;
    protected int _rotation = 0;

    /**
     * Written by SupportPreview and read by IsSupportPreview; it stays false unless changed.
     */
    protected boolean _isPreview = false;

    protected int _processor_ver = _Processor_Ver_Default;
    /**
     * Neither constructor sets this, so it is 0 until setProcessorType is called.
     */
    protected int _processor_type;

    protected IWaterProcessor(){
        this(_Processor_Ver_Default);
    }

    protected IWaterProcessor(int ver){
        this._processor_ver = ver;
        this._rotation = 0;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    public int GetProcessorVer(){
        return _processor_ver;
    }

    public void setProcessorType(int type){
        this._processor_type = type;
    }

    public abstract boolean Support(String path, VideoSize videoSize);

    public void SupportPreview(boolean preview){
        this._isPreview = preview;
    }

    public boolean IsSupportPreview(){
        return this._isPreview;
    }

    public void SetWaterMarkListener(IWaterProcessorCallback listener){
        this._listener = listener;
    }

    public void SetFilePath_In(String filePath){
        this._filePath_in = filePath;
    }

    public void SetFilePath_Out(String filePath){
        this._filePath_out = filePath;
    }

    public void SetSurface(Object surface){
        this._surface = surface;
    }

    public void SetPreviewSize(int nWidth, int nHeight){
        this._nWidth_Preview = nWidth;
        this._nHeight_Preview = nHeight;
    }

    /**
     * Takes the watermark bitmap with x, y, z placement values and an alpha, all interpreted by
     * the subclass.
     */
    public abstract void SetWaterMark(Bitmap bitmap, int x, int y, int z, int alpha);

    public void SetRotation(int rotation){
        this._rotation = rotation;
    }

    public abstract boolean Process(int nWidth, int nHeight);

    /**
     * Passes 0 for both sizes; the subclass's Process(int, int) decides what zero means.
     */
    public boolean Process(){
        return Process(0,0);
    }

    public abstract void Cancel();

    public abstract void StartPreview();

    public abstract void StopPreview();
}
