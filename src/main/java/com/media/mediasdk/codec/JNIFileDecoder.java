/*
 * Native-backed MP4 file decoder. The factory gives each instance the smallest free id from a
 * shared list, and the constructor initialises native state for that id and file type. Destroying
 * a decoder un-initialises it and frees its id. Start hands the stored path to native code and
 * starts decoding once, and Stop ends it. Three private callback methods, which no Java code here
 * calls, forward status, frames and errors to the listener under the event lock.
 */
package com.media.mediasdk.codec;

import com.media.mediasdk.codec.common.MediaObject;
import com.media.mediasdk.jniEnv.SDKLoad;

import java.util.ArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class JNIFileDecoder extends FileDecoderUI {

    static {
        // Loads the native library before any native method of this class runs.
        SDKLoad.Load();
    }

    //////////////////////EventListener////////////////////////
    private native int SetJNIEventListener();
    private static final String TAG = "JNIFileDecoder";
    //////////////////////外部使用实例////////////////////////
    private static ArrayList<Integer> _IDList = new ArrayList<>();
    /**
     * This lock guards the shared id list in both create and destroy.
     */
    private static Lock _lock = new ReentrantLock();
    public static JNIFileDecoder CreateJNI_FileDecoder(int fileType){
        int id = 0;

        _lock.lock();
        int nSize = _IDList.size();
        // take the smallest id not yet in use
        for(;;){
            // Searches upward from 0, so with ids {0, 1, 3} taken the loop stops at 2.
            if (_IDList.contains(id)){
                id++;
            }else {
                break;
            }
        }
        _IDList.add(id);
        _lock.unlock();

        return new JNIFileDecoder(id, fileType);
    }

    /**
     * Always returns null. The freed id is reused by the next create if it is then the smallest
     * free one.
     */
    public static JNIFileDecoder DestoryJNI_FileDecoder(JNIFileDecoder decoder){
        _lock.lock();
        int id = decoder._id;
        decoder.UnInit();
        decoder = null;
        _IDList.remove(Integer.valueOf(id));
        _lock.unlock();

        return decoder;
    }

    //////////////////////Define私有成员////////////////////////
    private int _id;
    private boolean _bInit;

    private FileUtil _fileUtil;
    private int _nSampleRate;
    private int _nChannels;
    private int _nBitsPerSample;
    private int _audioCodec;
    private int _audioCodecComplexity;
    private int _nWidth;
    private int _nHeight;
    private int _nFrameRate;
    private int _videoCodec;
    private int _videoCodecComplexity;

    private byte[] _sps = null;
    private byte[] _pps = null;
    private int _spsLen = 0;
    private int _ppsLen = 0;


    private JNIFileDecoder(int id, int fileType){
        super(fileType);
        _id = id;
        _bInit = false;
        // Native state is set up here, before any path or listener is set.
        Init(fileType);
    }

    @Override
    protected void finalize() throws Throwable
    {
        super.finalize();
    }

    @Override
    public int SetEventListener(FileDecoderEventListener event) {
        // Native registration happens only when the Java-side store succeeded, and its result
        // becomes the return value.
        int ret = super.SetEventListener(event);
        if (0 == ret) {
            ret = SetJNIEventListener();
        }
        return ret;
    }

    @Override
    public int Start(){

        int ret = -1;

        // A second Start without a Stop returns -1. The flag is set only when both the path call
        // and the native start returned 0.
        if (!_bInit){
            ret = SetFilePath(_filePath);
            if (0 == ret) {
                ret = JNIStart();
            }
            if (0 == ret) {
                _bInit = true;
            }
        }

        return ret;
    }

    @Override
    public int Stop(){
        int ret = -1;

        // Always returns 0 and clears the flag, so Start may run again afterwards.
        JNIStop();
        _bInit = false;
        ret = 0;

        return ret;
    }

    //////////////////////native////////////////////////
    private native int Init(int fileCodecType);
    private native int UnInit();
    private native int SetFilePath(String filePath);

    private native int JNIStart();
    private native int JNIStop();

    //////////////////////回调 JAVA层回调////////////////////////
    private boolean OnDecoderStatus(int fileCodec_type, int decoder_status, MediaObject object, int error){
        boolean ret = false;

        _lock_event.lock();
        if (_event != null){
            ret = _event.OnDecoderStatus(fileCodec_type, decoder_status, object, error);
        }
        _lock_event.unlock();

        return ret;
    }

    private int DecodeCallback_Frame(int codecType, int codecWorker, int frameType, byte[] buffer, int size, int colorSpace, long pts, long dts, int streamIndex){
        int ret = -1;
        _lock_event.lock();
        if (_event != null){
            ret = _event.DecodeCallback_Frame(codecType, codecWorker, frameType, buffer, size, colorSpace, pts, dts, streamIndex);
        }
        _lock_event.unlock();

        return ret;
    }

    private int ErrorCallback(int FunType, int MediaType, int CodecType, int CodecWorker, int error){
        int ret = -1;
        _lock_event.lock();
        if (_event != null){
            ret = _event.ErrorCallback(FunType, MediaType, CodecType, CodecWorker, error);
        }
        _lock_event.unlock();

        return ret;
    }
}
