/*
 * Base for a mixer that combines two input files into one output. CreateProcessorInstance picks an
 * implementation by API level. The caller sets a mix type, a listener, two input paths and an
 * output path. Each Process overload fills any missing path from the stored fields before calling
 * the subclass's Process(input1, input2, output). MixCallback receives the inputs as a list
 * together with the output path.
 */
package com.media.mediasdk.UI;

import android.os.Build;

import com.media.mediasdk.codec.FileUtil;
import com.media.mediasdk.codec.common.VideoSize;
import com.media.mediasdk.codec.info.INTInfo;
import com.media.mediasdk.codec.info.MetaInfo;
import com.media.mediasdk.core.RDEdit.MediaFileMixer;
import com.media.mediasdk.core.media.store.MediaExtractorWarpper;

import java.util.List;

public abstract class IMediaFileMixer extends IProcessor {

    /*****define******/
    public static int _Processor_Ver_1 = 1;
    public static int _Processor_Ver_2 = 2;
    public static int _Processor_Ver_Default = _Processor_Ver_2;

    public interface MediaFileMixListener {
        void MixCallback(int nState, List<String> paths,  String pathOut);
    }

    /**
     * Mix kinds accepted by setProcessorType. MIX_UNKNOWN is only the starting value; it cannot be
     * set again later.
     */
    public static final int MIX_UNKNOWN = 0;
    public static final int MIX_AUDIO = 1;
    public static final int MIX_VIDEO = 2;
    public static final int MIX_COMBINE = 3;


    /**
     * KITKAT_WATCH (API 20) or below selects version 1; anything newer selects version 2.
     */
    public static IMediaFileMixer CreateProcessorInstance() {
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
     * Unknown versions are mapped to 1. Only version 2 creates a MediaFileMixer; otherwise the
     * result is null.
     */
    public static IMediaFileMixer CreateProcessorInstance(int ver) {
        IMediaFileMixer _instance = null;

        do {
            if(_Processor_Ver_1 != ver &&
                    _Processor_Ver_2 != ver){
                ver = _Processor_Ver_1;
            }

            if(_Processor_Ver_1 != ver &&
                    _Processor_Ver_2 == ver){
                _instance = MediaFileMixer.CreateInstance();
            }

        }while (false);

        return _instance;
    }

    public static boolean Support(String path, VideoSize videoSize, INTInfo outDuration_ms){
        boolean ret = false;

        do{

            ret = MediaExtractorWarpper.Support(path, videoSize, outDuration_ms);
        }while (false);

        return  ret;
    }

    /**
     * Returns null unless FileUtil.Get_MetaInfo succeeds in filling the new MetaInfo.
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

    protected MediaFileMixListener _listener = null;

    protected String _filePath_in1 = null;
    protected String _filePath_in2 = null;

    protected String _filePath_out = null;
    protected String _filePath_temp = null;

    protected boolean _ready_audioHead = false;
    protected boolean _ready_videoHead = false;

    protected int _processor_ver = _Processor_Ver_Default;
    protected int _processor_type = MIX_UNKNOWN;

    protected IMediaFileMixer(){
        this(_Processor_Ver_Default);
    }

    protected IMediaFileMixer(int ver){
        this._processor_ver = ver;
        this._processor_type = MIX_UNKNOWN;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * Only MIX_AUDIO, MIX_VIDEO or MIX_COMBINE are stored. Any other value, for example 0 or 4,
     * leaves the current type unchanged.
     */
    public void setProcessorType(int type){
        do{
            if( MIX_AUDIO == type ||
                MIX_VIDEO == type ||
                MIX_COMBINE == type){
                this._processor_type = type;
            }

        }while (false);
    }

    public int GetProcessorVer(){
        return _processor_ver;
    }

    public void SetMixListener(MediaFileMixListener listener){
        this._listener = listener;
    }

    public void SetInputFilePath(String input1, String input2){
        this._filePath_in1 = input1;
        this._filePath_in2 = input2;
    }

    public void SetOutputFilePath(String output){
        this._filePath_out = output;
    }

    public void SetTempPath(String temp){ this._filePath_temp = temp; }

    public String GetTempPath(){ return _filePath_temp; }

    public abstract void Cancel();

    /**
     * Here the single-string overload takes the output path, unlike IMediaFileEditor, where it
     * takes the input. Both inputs come from SetInputFilePath.
     */
    public int Process(String output){
        return  Process(_filePath_in1, _filePath_in2, output);
    }

    /**
     * Chains to Process(input1, input2), which adds the stored output, so all three stored paths
     * are used.
     */
    public int Process(){
        return Process(_filePath_in1, _filePath_in2);
    }

    public int Process(String input1, String input2){
        return Process(input1, input2, _filePath_out);
    }

    public abstract int Process(String input1, String input2, String output);
}
