/*
 * Records camera video and sound into one MP4 through a pipeline fixed at construction. A camera
 * texture provider feeds a VideoSurfaceProcessor, which passes frames to two observers: a
 * SurfaceShower for on-screen preview and a SurfaceEncoder. The encoder and a SoundRecorder both
 * write into one IStore muxer. Open starts frame processing, StartPreview shows frames,
 * StartRecord starts both encoders, and StopRecord closes the writers and then the muxer. The
 * muxer's listener sends its result to OnStoreResult_Callback, which checks the file and reports
 * to the caller on a new thread.
 */
package com.media.mediasdk.core.record.RDRecorder;

import com.media.mediasdk.UI.IRecorder;
import com.media.mediasdk.codec.FileUtil;
import com.media.mediasdk.codec.MP4HeadInfo;
import com.media.mediasdk.common.AVException;
import com.media.mediasdk.common.Size;
import com.media.mediasdk.common.TimeUtil;
import com.media.mediasdk.core.OpenGL.TextureFilterWrap;
import com.media.mediasdk.core.media.ITextureProvider;
import com.media.mediasdk.core.media.ITextureProvider_Camera;
import com.media.mediasdk.core.media.SoundRecorder;
import com.media.mediasdk.core.media.SurfaceEncoder;
import com.media.mediasdk.core.media.SurfaceShower;
import com.media.mediasdk.core.media.VideoSurfaceProcessor;
import com.media.mediasdk.core.media.store.IStore;

class CameraRecorderImpl extends CameraRecorder {

    private IStore _muxer;

    private ITextureProvider _provider;

    private VideoSurfaceProcessor mTextureProcessor;

    private SurfaceShower mShower;

    private SurfaceEncoder mSurfaceEncoder;

    private SoundRecorder mSoundRecord;

    private IRecorder.IRecordCallback _recordCallback;


    /**
     * video output file path
     */
    private String _tempMP4FilePath;

    /**
     * Reset in StartRecord; its reading is what the record callback receives as the time value.
     */
    private TimeUtil _timeUtil;

    public CameraRecorderImpl() {
        super(_Recorder_Ver_2);

        _timeUtil = new TimeUtil();

        // One muxer is shared by the video encoder and the sound recorder, and the listener below
        // routes its result back to this object.
        _muxer = IStore.CreateStoreInstance();

        _muxer.SetStoreListener(new IStore.IStoreListener() {
            @Override
            public void OnStoreStatusCallback(boolean ret, String outputFilePath) {
                OnStoreResult_Callback(ret, outputFilePath);
            }
        });

        mShower = new SurfaceShower();
        mShower.setOutputSize(720, 1280);

        mSurfaceEncoder = new SurfaceEncoder();
        mSurfaceEncoder.setStore(_muxer);
        // Preview and encoder both start at 720x1280; SetPreviewSize later changes only the
        // preview, not the encoded size.
        mSurfaceEncoder.setOutputSize(720, 1280);

        mSoundRecord = new SoundRecorder(_muxer);

        mTextureProcessor = new VideoSurfaceProcessor();

        // provider type 0: camera
        _provider = ITextureProvider.CreateProviderInstance(ITextureProvider._ProviderType_Camera);
        // If no camera provider can be created, its parameters are skipped, and SwitchCamera and
        // the light calls do nothing.
        if (_provider != null) {
            _provider.SetPreviewParam(720, 1280, 20, false);
        }

        //init texture provider
        mTextureProcessor.setTextureProvider(_provider);

        //添加观察窗口
        mTextureProcessor.AddObserver(mShower);
        mTextureProcessor.AddObserver(mSurfaceEncoder);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * Nothing is reported when no callback is set or the store reports failure. On success the
     * file counts as good only if both the moov and mdat atoms are present; otherwise the callback
     * gets false.
     */
    public void OnStoreResult_Callback(boolean ret, String path) {
        if (_recordCallback != null) {
            boolean ret_time = ret;
            if (ret_time) {
                MP4HeadInfo info = new MP4HeadInfo();
                FileUtil.MP4FileAtomReady(path, info);
                if (!info.exist_moov || !info.exist_mdat) {
                    ret_time = false;
                }

                if (ret_time) {
                    long time_ms = _timeUtil.GetCurrentTime_MS();
                    if (time_ms < 1000) {
                    }
                }

                // The size is read from the encoder when the result arrives, so it is the encoded
                // size, not the preview size.
                final Size size = mSurfaceEncoder.GetOutputSize();
                final boolean ret_time_final = ret_time;

                // The callback runs on its own new thread, so the receiver must hand any UI work
                // to the main thread itself.
                Runnable runable = new Runnable() {
                    @Override
                    public void run() {
                        // The time is read when this thread runs, not when the store result
                        // arrived.
                        _recordCallback.RecordCallback(ret_time_final, path, size.getWidth(), size.getHeight(), _timeUtil.GetCurrentTime_MS());
                    }
                };
                new Thread(runable).start();
            }
        }
    }

    @Override
    public int GetRecordVer() {
        return _Recorder_Ver_2;
    }

    @Override
    public void setRecorderType(int store_type) {

    }

    public void setRenderer(TextureFilterWrap renderer)
    {
        mTextureProcessor.setRenderer(renderer);

    }

    @Override
    public void SetSurface(Object surface) {
        mShower.setSurface(surface);
    }

    /**
     * The path is kept here and also given to the shared muxer, which writes the recording to it.
     */
    @Override
    public void SetOutputPath(String mediaPath) {
        _tempMP4FilePath = mediaPath;
        _muxer.SetOutputPath(mediaPath);
    }


    @Override
    public void SetResultCallback(IRecorder.IRecordCallback callback) {
        _recordCallback = callback;
    }

    @Override
    public void SetPreviewSize(int width, int height) {
        mShower.setOutputSize(width, height);
    }

    @Override
    public void SetRotation(int rotation) {

    }


    @Override
    public boolean Open() {
        return mTextureProcessor.start();
    }

    /**
     * A failure stopping the processor is only printed, so StopRecord still runs and the writers
     * and muxer are closed.
     */
    @Override
    public void Close() {
        try {
            mTextureProcessor.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
        StopRecord();
    }

    @Override
    public void StartPreview() {
        mShower.open();
    }

    @Override
    public void StopPreview() {
        mShower.close();
    }


    @Override
    public void SwitchCamera() {
        // The camera controls act only when the provider is the camera kind; for any other
        // provider, or none, the call does nothing.
        if (_provider != null && _provider instanceof ITextureProvider_Camera) {
            ITextureProvider_Camera camera = (ITextureProvider_Camera) _provider;
            camera.Switch();
        }
    }

    @Override
    public void TurnLightOn() {
        if (_provider != null && _provider instanceof ITextureProvider_Camera) {
            ITextureProvider_Camera camera = (ITextureProvider_Camera) _provider;
            camera.TurnLightOn();
        }
    }

    @Override
    public void TurnLightOff() {
        if (_provider != null && _provider instanceof ITextureProvider_Camera) {
            ITextureProvider_Camera camera = (ITextureProvider_Camera) _provider;
            camera.TurnLightOff();
        }
    }

    /**
     * Both encoders are opened before sound capture starts. The timer is reset last, so the
     * reported time counts from the start of recording.
     */
    @Override
    public void StartRecord() {
        mSoundRecord.openAudioEncoder();
        mSurfaceEncoder.open();
        mSoundRecord.start();
        _timeUtil.Reset();
    }

    /**
     * Each close has its own try, so one failure does not keep the rest from closing. The muxer
     * closes last, after both writers that feed it.
     */
    @Override
    public void StopRecord() {
        try {
            mSoundRecord.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            mSurfaceEncoder.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            _muxer.Close();
        } catch (AVException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isRecording() {
        return false;
    }

}
