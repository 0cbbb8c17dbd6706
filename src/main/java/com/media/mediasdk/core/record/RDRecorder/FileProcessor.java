/*
 * Re-encodes a video file through the same texture pipeline the camera recorder uses. Init builds
 * a file texture provider and a SurfaceEncoder that share one IStore muxer, and a
 * VideoSurfaceProcessor that feeds the encoder and, if asked, a SurfaceShower preview. Most
 * setters do nothing until Init has run. Open starts processing. The provider then reports through
 * OnProviderStatus: on open the encoder is configured from the source's metadata and opened, and
 * on close the muxer is closed. The muxer's listener calls OnStoreResult_Callback, which checks
 * the MP4 and reports on a new thread. Close and UnInit stop the pipeline and drop it.
 */
package com.media.mediasdk.core.record.RDRecorder;

import android.annotation.TargetApi;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Build;

import com.media.mediasdk.codec.FileUtil;
import com.media.mediasdk.codec.MP4HeadInfo;
import com.media.mediasdk.codec.common.MediaObject;
import com.media.mediasdk.codec.common.VideoSize;
import com.media.mediasdk.codec.info.FileInfo;
import com.media.mediasdk.codec.info.INTInfo;
import com.media.mediasdk.codec.info.MetaInfo;
import com.media.mediasdk.common.AVException;
import com.media.mediasdk.common.SimpleFile;
import com.media.mediasdk.common.Size;
import com.media.mediasdk.common.TimeUtil;
import com.media.mediasdk.core.media.ITextureProvider;
import com.media.mediasdk.core.media.ITextureProvider_File;
import com.media.mediasdk.core.media.MediaConfig;
import com.media.mediasdk.core.media.SurfaceEncoder;
import com.media.mediasdk.core.media.SurfaceShower;
import com.media.mediasdk.core.media.VideoSurfaceProcessor;
import com.media.mediasdk.core.media.store.IStore;
import com.media.mediasdk.core.record.IFileProcessor;

import java.io.File;

/**
 * The factory creates this class only on platforms above KITKAT_WATCH.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class FileProcessor extends IFileProcessor implements ITextureProvider.ProviderListener {

    private VideoSurfaceProcessor _textureProcessor;

    private ITextureProvider _provider;

    private SurfaceShower _shower;

    private SurfaceEncoder _surfaceEncoder;

    private IStore _muxer;

    private TimeUtil _timeUtil;

    /**
     * Set by Init and cleared by UnInit; while it is false the path, surface, size and preview
     * calls do nothing.
     */
    private boolean _bInit = false;

    /**
     * True from Open until Close; UnInit calls Close first only while this is set.
     */
    private boolean _bStart = false;

    private IProcessorCallback _processorCallback;

    public FileProcessor() {
        super(_Processor_Ver_2);

        _timeUtil = new TimeUtil();
        _bInit = false;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    @Override
    public int GetProcessorVer() {
        return _Processor_Ver_2;
    }

    @Override
    public void setProcessorType(int provider_type) {

    }

    @Override
    public boolean Init(boolean bPreviewEnable) {
        boolean ret = false;
        // A second Init without UnInit returns false and keeps the existing pipeline.
        if (!_bInit) {
            _bStart = false;

            // A new muxer is made for each Init; the provider and the encoder both write into it.
            _muxer = IStore.CreateStoreInstance();
            _muxer.SetStoreListener(new IStore.IStoreListener() {
                @Override
                public void OnStoreStatusCallback(boolean ret, String outputFilePath) {
                    OnStoreResult_Callback(ret, outputFilePath);
                }
            });

            // provider type 1: file
            _provider = ITextureProvider.CreateProviderInstance(ITextureProvider._ProviderType_File);
            // The provider may be null. The encoder and processor are still built, but the
            // file-specific setters below then skip their work.
            if (_provider != null) {
                ITextureProvider_File provider_file = (ITextureProvider_File) _provider;
                provider_file.SetStore(_muxer);
            }

            if (_provider != null) {
                // Registered so the provider's open and close events reach OnProviderStatus, which
                // opens the encoder and closes the muxer.
                _provider.SetProviderCallback(this);
            }

            //init surface encoder
            _surfaceEncoder = new SurfaceEncoder();
            _surfaceEncoder.setStore(_muxer);

            //init texture processor
            _textureProcessor = new VideoSurfaceProcessor();
            _textureProcessor.setTextureProvider(_provider);
            // The encoder is always an observer; the preview is added only when preview is
            // enabled, so SetSurface and the preview calls do nothing without it.
            _textureProcessor.AddObserver(_surfaceEncoder);

            if (bPreviewEnable) {
                _shower = new SurfaceShower();
                _shower.setOutputSize(720, 1280);

                _textureProcessor.AddObserver(_shower);
            }

            _bInit = true;
            ret = true;
        }
        return ret;
    }

    @Override
    public void UnInit() {
        // Stops a running pipeline before the references are dropped; a later Init builds
        // everything afresh.
        if (_bStart) {
            Close();
        }

        _textureProcessor = null;

        _provider = null;

        _surfaceEncoder = null;

        _muxer = null;

        _shower = null;

        _bInit = false;
    }

    @Override
    public boolean Support(String mediaPath, VideoSize size, INTInfo duration) {
        // Any exception on the way, such as from a missing duration or an unreadable source, makes
        // the result false.
        boolean ret = false;
        try {
            boolean exist = false;
            boolean canRead = false;
            // Only paths whose extension is mp4, in any case, are examined; a null path or any
            // other extension returns false.
            if (mediaPath != null) {
                String extName = SimpleFile.getExtensionName(mediaPath);
                if (extName != null && extName.equalsIgnoreCase("mp4")) {
                    File file = new File(mediaPath);
                    if (file != null) {
                        exist = file.exists();
                        canRead = file.canRead();
                        file = null;
                    }
                }
            }

            if (exist) {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource(mediaPath);
                // Long.valueOf throws on a missing duration entry, and the outer catch then
                // returns false.
                long duration_metaData = Long.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)).longValue();
                retriever.release();

                MediaExtractor extractor = new MediaExtractor();
                extractor.setDataSource(mediaPath);
                int trackCount = extractor.getTrackCount();
                boolean exist_audio = false;
                boolean exist_video_H264 = false;
                // Audio tracks are only noted; the result depends on the video tracks alone.
                for (int i = 0; i < trackCount; ++i) {
                    MediaFormat format = extractor.getTrackFormat(i);
                    String mime = format.getString(MediaFormat.KEY_MIME);
                    if (mime.startsWith("audio")) {
                        exist_audio = true;
                    } else if (mime.startsWith("video")) {
                        String mime_AVC = null;
                        // The named constant exists only from LOLLIPOP on, so older levels use the
                        // same "video/avc" string directly.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            mime_AVC = MediaFormat.MIMETYPE_VIDEO_AVC;
                        } else {
                            mime_AVC = "video/avc";
                        }

                        if (mime.equalsIgnoreCase(mime_AVC)) {
                            try {
                                // The track duration is in microseconds and is divided down to
                                // milliseconds, for example 12,345,678 us gives 12345 ms; without
                                // the key it stays 0.
                                int duration_ms = 0;
                                if (format.containsKey("durationUs")) {
                                    duration_ms = (int) (format.getLong("durationUs") / 1000);
                                }
                                if (duration != null) {
                                    duration.value = duration_ms;
                                }
                            } catch (Exception e) {
                            }

                            try {
                                int rotation_degrees = 0;
                                if (format.containsKey("rotation-degrees")) {
                                    rotation_degrees = format.getInteger("rotation-degrees");
                                }

                                if (format.containsKey("width") && format.containsKey("height")) {
                                    int nWidth = 0;
                                    int nHeight = 0;
                                    // A quarter-turn rotation swaps the axes: a 1920x1080 track
                                    // with rotation 90 reports width 1080 and height 1920, while 0
                                    // or 180 keeps 1920x1080.
                                    if (rotation_degrees % 180 != 0) {
                                        nWidth = format.getInteger("height");
                                        nHeight = format.getInteger("width");
                                    } else {
                                        nWidth = format.getInteger("width");
                                        nHeight = format.getInteger("height");
                                    }

                                    // Size is written even when a dimension is 0; with several AVC
                                    // tracks, the last one read decides size and duration.
                                    if (size != null) {
                                        size.nWidth = nWidth;
                                        size.nHeight = nHeight;
                                    }

                                    // Only a positive width and height mark the file as supported,
                                    // and once set this stays true for later tracks.
                                    if (nWidth > 0 && nHeight > 0) {
                                        exist_video_H264 = true;
                                    }
                                }
                            } catch (Exception e) {
                            }
                        }
                    }
                }
                extractor.release();

                // The result depends only on a usable H.264 video track; audio is not required.
                ret = exist_video_H264;
            }
        } catch (Exception e) {
        }
        return ret;
    }

    @Override
    public void SetInputPath(String filePath) {
        // The input path is ignored before Init or when there is no provider.
        if (_bInit && _provider != null) {
            ITextureProvider_File provider_file = (ITextureProvider_File) _provider;
            provider_file.SetInputPath(filePath);
        }
    }

    @Override
    public void SetOutputPath(String filePath) {
        if (_bInit && _muxer != null) {
            _muxer.SetOutputPath(filePath);
        }
    }

    @Override
    public void SetSurface(Object surface) {
        if (_bInit && _shower != null) {
            _shower.setSurface(surface);
        }
    }

    @Override
    public int GetDuration_MS() {
        // Returns 0 before Init; otherwise the provider's duration is narrowed to int.
        long duration_ms = 0;
        if (_bInit && _provider != null) {
            ITextureProvider_File provider_file = (ITextureProvider_File) _provider;
            duration_ms = provider_file.GetMediaDuration();
        }
        return (int) duration_ms;
    }

    @Override
    public void SetStartTimeStamp(int start) {
        if (_provider != null) {
        }
    }

    @Override
    public void SetEndTimeStamp(int end) {
    }

    @Override
    public void SetPreviewSize(int width, int height) {
        if (_bInit && _shower != null) {
            _shower.setOutputSize(width, height);
        }
    }

    @Override
    public void SetResultCallback(IProcessorCallback callback) {
        _processorCallback = callback;
    }

    @Override
    public void SetRotation(int rotation) {
    }

    @Override
    public boolean Open() {
        boolean ret = false;
        // _bStart is set whatever start returns, so a second Open returns false until Close has
        // run.
        if (_bInit && !_bStart) {
            ret = _textureProcessor.start();
            // Resetting here makes the time passed to the result callback count from Open.
            _timeUtil.Reset();

            _bStart = true;
        }
        return ret;
    }

    @Override
    public void Close() {
        // Teardown runs in the order processor, provider, encoder, muxer. The preview is closed
        // after Init even if Open never ran.
        if (_bInit) {
            if (_bStart) {
                if (_textureProcessor != null) {
                    _textureProcessor.stop();
                }

                if (_provider != null) {
                    _provider.Close();
                }

                if (_surfaceEncoder != null) {
                    _surfaceEncoder.close();
                }

                if (_muxer != null) {
                    try {
                        _muxer.Close();
                    } catch (AVException e) {
                        e.printStackTrace();
                    }
                }

                _bStart = false;
            }

            if (_shower != null) {
                _shower.close();
            }
        }
    }

    @Override
    public void StartPreview() {
        if (_bInit && _shower != null) {
            _shower.open();
        }
    }

    @Override
    public void StopPreview() {
        if (_bInit && _shower != null) {
            _shower.close();
        }
    }

    @Override
    public boolean isRecording() {
        return false;
    }

    @Override
    public boolean IsSupportPreview() {
        boolean ret = false;
        if (_bInit) {
            ret = (_shower != null);
        }
        return ret;
    }

    @Override
    public boolean OnProviderStatus(int provider_type, int provider_status, MediaObject object, int error) {
        MetaInfo metaInfo = null;
        FileInfo fileInfo = null;
        if (object != null) {
            // type 3: media meta info, type 4: file info
            if (object.GetType() == MediaObject._MediaObject_Type_MetaInfo) {
                metaInfo = (MetaInfo) object;
            } else if (object.GetType() == MediaObject._MediaObject_Type_FileInfo) {
                fileInfo = (FileInfo) object;
            }
        }

        // provider type 1: file; status 0: started, status 1: completed
        if (ITextureProvider._ProviderType_File == provider_type) {
            if (ITextureProvider._Provider_Open == provider_status) {
                if (_surfaceEncoder != null) {
                    if (metaInfo != null) {
                        MediaConfig config = new MediaConfig();

                        config.mVideo.width = metaInfo.video.nWidth;
                        config.mVideo.height = metaInfo.video.nHeight;
                        config.mVideo.frameRate = metaInfo.video.nFrameRate;
                        config.mVideo.iframe = metaInfo.video.nIFrameInterval;
                        config.mVideo.bitrate = metaInfo.video.nBitrate;

                        _surfaceEncoder.setConfig(config);
                    }
                    _surfaceEncoder.open();
                }
            } else if (ITextureProvider._Provider_Close == provider_status) {
                // Closing the muxer here is what triggers the store result when the source is used
                // up, without waiting for Close.
                if (_muxer != null) {
                    try {
                        _muxer.Close();
                    } catch (AVException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return true;
    }

    /**
     * No report is made without a callback or when the store reports failure. A file missing its
     * moov or mdat atom is reported as false.
     */
    public void OnStoreResult_Callback(boolean ret, String path) {
        if (_processorCallback != null) {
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

                // The reported size is the encoder's output size, which the open event may have
                // set from the source's metadata.
                final Size size = _surfaceEncoder.GetOutputSize();
                final boolean ret_time_final = ret_time;

                // The callback and its time reading run on a new thread, so the receiver must move
                // any UI work to the main thread itself.
                Runnable runable = new Runnable() {
                    @Override
                    public void run() {
                        _processorCallback.ProcessorCallback(ret_time_final, path, size.getWidth(), size.getHeight(), _timeUtil.GetCurrentTime_MS());
                    }
                };
                new Thread(runable).start();
            }
        }
    }

}
