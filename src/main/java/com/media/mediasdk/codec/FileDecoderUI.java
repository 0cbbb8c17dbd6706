/*
 * Base for file decoders. Static factories create and destroy the native-backed implementation,
 * while each instance holds the input path, the file type and a listener guarded by a lock.
 * Callers set the path and listener, then call Start and Stop.
 */
package com.media.mediasdk.codec;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public abstract class FileDecoderUI{

    /**
     * Only MP4Decode yields a decoder; any other type returns null.
     */
    public static FileDecoderUI CreateVideoDecoder(int fileCodecType){
        FileDecoderUI FileDecoder = null;
        if (CodecConst._FileType_MP4Decode == fileCodecType){
            FileDecoder = JNIFileDecoder.CreateJNI_FileDecoder(fileCodecType);
        }
        return FileDecoder;
    }

    /**
     * Returns null after destroying an MP4 decoder and returns the argument unchanged otherwise,
     * so callers should keep the returned value.
     */
    public static FileDecoderUI DestoryVideoDecoder(FileDecoderUI FileDecoder){
        FileDecoderUI ret = FileDecoder;
        if (FileDecoder != null){
            if (CodecConst._FileType_MP4Decode == FileDecoder._fileType){
                ret = JNIFileDecoder.DestoryJNI_FileDecoder((JNIFileDecoder) FileDecoder);
            }
        }
        return ret;
    }


    protected FileDecoderEventListener _event;
    protected String _filePath;
    protected int _fileType;
    protected Lock _lock_event;

    public FileDecoderUI(int fileCodecType){
        _lock_event = new ReentrantLock();

        _fileType = fileCodecType;
        _filePath = null;
        _event = null;
    }

    @Override
    protected void finalize() throws Throwable
    {
        super.finalize();
        _event = null;
    }

    /**
     * Always returns 0. The lock keeps this swap from overlapping the callbacks that read _event.
     */
    public int SetEventListener(FileDecoderEventListener event){
        int ret = -1;
        _lock_event.lock();
        _event = event;
        ret = 0;
        _lock_event.unlock();

        return ret;
    }

    public void SetInFilePath(String filePath){
        _filePath = filePath;
    }

    public abstract int Start();
    public abstract int Stop();
}
