/*
 * Base for file encoders. A static factory builds the native-backed MP4 encoder, and a matching
 * destroy call releases it. Subclasses implement the listener and path setup, the parameter setup,
 * Start and Stop, and the per-frame audio and video encode calls. The short parameter overloads
 * fill in default codec and complexity values.
 */
package com.media.mediasdk.codec;

public abstract class FileEncoderUI{

    /**
     * Only MP4Encode yields an encoder; other types return null.
     */
    public static FileEncoderUI CreateVideoEncoder(int fileCodecType){
        FileEncoderUI FileEncoder = null;
        if (CodecConst._FileType_MP4Encode == fileCodecType){
            FileEncoder = JNIFileEncoder.CreateJNI_FileEncoder(fileCodecType);
        }
        return FileEncoder;
    }

    /**
     * For an MP4 encoder this returns whatever the destroy call returns; otherwise it returns the
     * argument unchanged, so keep the returned value.
     */
    public static FileEncoderUI DestoryVideoEncoder(FileEncoderUI FileEncoder){
        FileEncoderUI ret = FileEncoder;
        if (FileEncoder != null){
            if (CodecConst._FileType_MP4Encode == FileEncoder._fileType){
                ret = JNIFileEncoder.DestoryJNI_FileEncoder((JNIFileEncoder) FileEncoder);
            }
        }
        return ret;
    }

    protected int _fileType;

    public FileEncoderUI(int fileCodecType){
        _fileType = fileCodecType;
    }

    public abstract int SetEventListener(FileEncoderEventListener event);

    public abstract void SetSaveFilePath(String filePath);

    /**
     * Forwards with normal complexity, so subclasses only implement the five-argument form.
     */
    public void SetParam_Audio(int nSampleRate, int nChannels, int nBitsPerSample){
        SetParam_Audio(nSampleRate, nChannels, nBitsPerSample,
                CodecConst._CodecType_AAC, CodecConst._AudioCodecComplexity_Normal);
    }
    public abstract void SetParam_Audio(int nSampleRate, int nChannels, int nBitsPerSample, int audioCodecWorker, int audioCodecComplexity);

    public void SetParam_Video(int nWidth, int nHeight, int nFrameRate){
        SetParam_Video(nWidth, nHeight, nFrameRate,
                CodecConst._CodecType_H264, CodecConst._VideoCodecComplexity_Normal);
    }
    public abstract void SetParam_Video(int nWidth, int nHeight, int nFrameRate, int videoCodecWorker, int videoCodecComplexity);

    public abstract int Start();
    public abstract int Stop();

    public abstract int EncodeAudio( byte[] data, int size, long pts, int frameType, int streamIndex);
    public abstract int EncodeVideo( byte[] data, int size, long pts, long dts, int frameType, int streamIndex);

}
