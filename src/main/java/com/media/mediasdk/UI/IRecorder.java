/*
 * Base for a camera recorder. CreateRecordInstance chooses an implementation by API level. All
 * behaviour, from surface and output setup through preview, camera switching, light and recording,
 * is left to abstract methods. Results come back through IRecordCallback with a success flag, a
 * file name, the width and height, and the record time.
 */
package com.media.mediasdk.UI;

import android.os.Build;

import com.media.mediasdk.core.record.RDRecorder.CameraRecorder;
import com.media.mediasdk.core.record.SimpleRDRecorder.SimpleRDRecorder;

public abstract class IRecorder extends IProcessor {
    /*****define******/
    public static int _Recorder_Ver_1 = 1;
    public static int _Recorder_Ver_2 = 2;
    public static int _Recorder_Ver_Default = _Recorder_Ver_2;

    public static final int MEDIA_AUDIO = 0;
    public static final int MEDIA_VIDEO = 1;

    public interface IRecordCallback {
        void RecordCallback(boolean bSuc,String fileName, int width,int height,long recordTime);
    }

    /**
     * KITKAT_WATCH (API 20) or below uses version 1; newer devices use version 2.
     */
    public static IRecorder CreateRecordInstance() {
        int ver = _Recorder_Ver_Default;

        do{
            int currentapiVersion = Build.VERSION.SDK_INT;

            if (currentapiVersion <= Build.VERSION_CODES.KITKAT_WATCH) {
                ver = _Recorder_Ver_1;
            } else {
                ver = _Recorder_Ver_2;
            }
        }while (false);


        return CreateRecordInstance(ver);
    }

    /**
     * Version 1 builds a SimpleRDRecorder and version 2 builds a CameraRecorder. Any other value
     * is treated as version 1, so it also gets a SimpleRDRecorder.
     */
    public static IRecorder CreateRecordInstance(int ver) {
        IRecorder _instance = null;

        do {
            if( _Recorder_Ver_1 != ver &&
                    _Recorder_Ver_2 != ver){
                ver = _Recorder_Ver_1;
            }

            if(_Recorder_Ver_1 == ver){
                _instance = SimpleRDRecorder.CreateInstance();
            }
            else if(_Recorder_Ver_2 == ver){
                _instance = CameraRecorder.CreateInstance();
            }

        }while (false);

        return _instance;
    }


    protected IRecorder(){
        this(_Recorder_Ver_Default);
    }

    protected IRecorder(int ver){

    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }


    public abstract void setRecorderType(int type);

    public abstract int GetRecordVer();

    public abstract void SetSurface(Object surface);

    public abstract void SetOutputPath(String path);

    public abstract void SetResultCallback(IRecordCallback callback);

    public abstract void SetPreviewSize(int nWidth, int nHeight);

    public abstract void SetRotation(int rotation);

    public abstract boolean Open();

    public abstract void Close();

    public abstract void StartPreview();

    public abstract void StopPreview();

    public abstract void SwitchCamera();

    public abstract void TurnLightOn();

    public abstract void TurnLightOff();

    public abstract void StartRecord();

    public abstract void StopRecord();

    public abstract boolean isRecording();
}
