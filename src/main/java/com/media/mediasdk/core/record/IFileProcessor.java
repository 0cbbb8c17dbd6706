/*
 * Abstract contract for a file processor, plus a factory that picks the implementation by platform
 * level. CreateProcessorInstance() chooses version 1 on API levels up to KITKAT_WATCH and version
 * 2 above it. The int overload then maps any unknown version to 1 and builds a FileProcessor only
 * for version 2, so callers get null on older devices and must check for it. Implementations are
 * driven by Init, the setters, Open, the optional preview calls, then Close and UnInit.
 */
package com.media.mediasdk.core.record;

import android.os.Build;

import com.media.mediasdk.UI.IProcessor;
import com.media.mediasdk.codec.common.VideoSize;
import com.media.mediasdk.codec.info.INTInfo;
import com.media.mediasdk.core.record.RDRecorder.FileProcessor;

public abstract class IFileProcessor extends IProcessor {

    public static int _Processor_Ver_1 = 0x1;

    public static int _Processor_Ver_2 = 0x2;

    //默认使用
    public static int _Processor_Ver_Default = _Processor_Ver_2;

    public static IFileProcessor CreateProcessorInstance() {
        int ver = _Processor_Ver_Default;
        // For example, on API 19 this picks version 1, and the overload then returns null.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH) {
            ver = _Processor_Ver_1;
        } else {
            ver = _Processor_Ver_2;
        }

        return CreateProcessorInstance(ver);
    }

    public static IFileProcessor CreateProcessorInstance(int ver) {
        // A value such as 3 falls back to version 1 and so also yields null.
        if (_Processor_Ver_1 != ver && _Processor_Ver_2 != ver) {
            ver = _Processor_Ver_1;
        }

        // version 1 has no implementation, so null is returned for it
        IFileProcessor object = null;
        if (_Processor_Ver_1 == ver) {
        } else if (_Processor_Ver_2 == ver) {
            object = new FileProcessor();
        }

        return object;
    }

    /**
     * The version argument is not kept, so each subclass reports its own version through
     * GetProcessorVer.
     */
    protected IFileProcessor() {
        this(_Processor_Ver_Default);
    }

    protected IFileProcessor(int ver) {
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * FileProcessor fills width and height from its encoder's output size and makes this call on a
     * new thread, not the caller's.
     */
    public interface IProcessorCallback {
        void ProcessorCallback(boolean ret, String path, int width, int height, long timeMs);
    }

    public abstract int GetProcessorVer();

    public abstract void setProcessorType(int provider_type);

    public abstract boolean Init(boolean bPreviewEnable);

    public abstract void UnInit();

    public abstract void SetSurface(Object surface);

    /**
     * Fills size with the display dimensions when the file is a supported H.264 MP4, and
     * duration with its video track's length in milliseconds.
     */
    public abstract boolean Support(String mediaPath, VideoSize size, INTInfo duration);

    public abstract void SetInputPath(String path);

    public abstract void SetOutputPath(String path);

    public abstract int GetDuration_MS();

    public abstract void SetStartTimeStamp(int start);

    public abstract void SetEndTimeStamp(int end);

    public abstract void SetResultCallback(IProcessorCallback callback);

    public abstract void SetPreviewSize(int width, int height);

    public abstract void SetRotation(int rotation);

    //生命周期一
    public abstract boolean Open();

    public abstract void Close();

    //Open后可调用下面接口
    public abstract void StartPreview();

    public abstract void StopPreview();

    //内置方法
    public abstract boolean isRecording();

    public abstract boolean IsSupportPreview();

    public final static int MEDIA_AUDIO = 0;
    public final static int MEDIA_VIDEO = 1;
}
