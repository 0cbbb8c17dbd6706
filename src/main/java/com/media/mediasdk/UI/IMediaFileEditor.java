/*
 * Base for an editor that turns one input media file into an output file. CreateProcessorInstance
 * picks an implementation from the device API level. The caller then sets the listener, paths,
 * time range and audio/video flags, and a Process overload runs the subclass's Process(input,
 * output). The setters only store protected fields, so they take effect only if called before
 * Process. Support and GetMetaInfo are static probes that need no instance.
 */
package com.media.mediasdk.UI;

import android.os.Build;

import com.media.mediasdk.codec.FileUtil;
import com.media.mediasdk.codec.common.VideoSize;
import com.media.mediasdk.codec.info.INTInfo;
import com.media.mediasdk.codec.info.MetaInfo;
import com.media.mediasdk.core.RDEdit.MediaFileEditor;
import com.media.mediasdk.core.media.store.MediaExtractorWarpper;

public abstract class IMediaFileEditor extends IProcessor {

    /*****define******/
    public static int _Processor_Ver_1 = 1;
    public static int _Processor_Ver_2 = 2;
    public static int _Processor_Ver_Default = _Processor_Ver_2;

    public static final int MEDIA_AUDIO = 0;
    public static final int MEDIA_VIDEO = 1;

    /******************/
    public interface MediaFileEditListener {
        void EditCallback(int nState, String path, String pathOut);
    }

    /**
     * Devices at KITKAT_WATCH (API 20) or below get version 1; newer devices get version 2.
     */
    public static IMediaFileEditor CreateProcessorInstance() {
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
     * Values other than 1 and 2 are first mapped to version 1. Only version 2 builds a
     * MediaFileEditor, so every other value returns null.
     */
    public static IMediaFileEditor CreateProcessorInstance(int ver) {
        IMediaFileEditor _instance = null;

        do {
            if(_Processor_Ver_1 != ver &&
                    _Processor_Ver_2 != ver){
                ver = _Processor_Ver_1;
            }

            if(_Processor_Ver_1 != ver &&
               _Processor_Ver_2 == ver){
                _instance = MediaFileEditor.CreateInstance();
            }

        }while (false);

        return _instance;
    }

    /**
     * The result, and anything written into videoSize and outDuration_ms, come straight from
     * MediaExtractorWarpper.Support.
     */
    public static boolean Support(String path, VideoSize videoSize, INTInfo outDuration_ms){
        boolean ret = false;

        do{

            ret = MediaExtractorWarpper.Support(path, videoSize, outDuration_ms);
        }while (false);

        return  ret;
    }

    /**
     * Returns the new MetaInfo only when FileUtil.Get_MetaInfo reports success; otherwise returns
     * null.
     */
    public static MetaInfo GetMetaInfo(String filePath){
        MetaInfo ret = null;

        do {

            MetaInfo metaInfo = new MetaInfo();

            if(FileUtil.Get_MetaInfo(filePath, metaInfo)){
                ret = metaInfo;
                break;
            }

        }while (false);

        return  ret;
    }

    protected MediaFileEditListener _listener = null;

    protected String _filePath_in = null;
    protected String _filePath_out = null;
    protected String _filePath_temp = null;

    /**
     * The range given to SetStartTimeStamp, in milliseconds; both ends default to 0.
     */
    protected int _timestamp_ms_start = 0;
    protected int _timestamp_ms_end = 0;

    /**
     * Both media types start enabled and are set to true again in the constructor;
     * SupportMediaType can turn either one off.
     */
    protected boolean _support_audio = true;
    protected boolean _support_video = true;

    protected boolean _ready_audioHead = false;
    protected boolean _ready_videoHead = false;

    protected int _processor_ver = _Processor_Ver_Default;
    protected int _processor_type = 0;

    protected IMediaFileEditor(){
        this(_Processor_Ver_Default);
    }

    protected IMediaFileEditor(int ver){
        this._processor_ver = ver;
        this._support_audio = true;
        this._support_video = true;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    public void setProcessorType(int type){
        this._processor_type = type;
    }
    public int GetProcessorVer(){
        return _processor_ver;
    }

    public void SetEditListener(MediaFileEditListener listener){
        this._listener = listener;
    }

    public void SetInputFilePath(String input){
        this._filePath_in = input;
    }

    public void SetOutputFilePath(String output){
        this._filePath_out = output;
    }

    public void SetTempPath(String temp){ this._filePath_temp = temp; }

    public String GetTempPath(){ return _filePath_temp; }

    /**
     * Stores both ends of the range in milliseconds, without checking that start is before end.
     */
    public void SetStartTimeStamp(int timestamp_ms_start, int timestamp_ms_end){

        this._timestamp_ms_start = timestamp_ms_start;
        this._timestamp_ms_end = timestamp_ms_end;

    }

    public void SupportMediaType(boolean support_audio, boolean support_video){

        this._support_audio = support_audio;
        this._support_video = support_video;

    }

    public abstract void Cancel();

    /**
     * Uses the given input with the output stored by SetOutputFilePath, whereas Process() uses
     * both stored paths.
     */
    public int Process(String input){
        return  Process(input, _filePath_out);
    }

    public int Process(){
        return Process(_filePath_in, _filePath_out);
    }

    public abstract int Process(String input, String output);
}
