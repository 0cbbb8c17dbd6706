/*
 * Drives a device camera into a caller's SurfaceTexture and lets a render thread wait for frames.
 * Open stores the surface and calls OpenCamera, which configures the camera, starts preview and
 * marks the provider open. Switch reopens with the other facing, Close releases everything, and
 * both Open and Close report their result to the listener. The frame listener and frame() share
 * _FrameSemaphore: each new frame leaves one permit, and frame() blocks until a permit is there.
 * Close and failed opens also post a permit, so a waiter is not left blocked. SetPreviewParam has
 * to come before Open to take effect.
 */
package com.media.mediasdk.core.media;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import com.media.mediasdk.codec.common.VideoSize;
import com.media.mediasdk.common.log.AVLog;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Camera provider built on android.hardware.Camera; all camera state changes happen under
 * _lock_camera.
 */
class Provider_Camera extends ITextureProvider_Camera {
    public static String TAG = "CameraProvider";
    private Camera _camera;
    /**
     * Requested preview size and rate, used at every open; SetPreviewParam changes them only while
     * closed.
     */
    private int _nWidth = 0;
    private int _nHeight = 0;
    private int _nFrameRate = 0;
    /**
     * Facing of the camera that actually opened, updated only after a successful open; it also
     * chooses the fallback when a switch fails.
     */
    private int _cameraID = Camera.CameraInfo.CAMERA_FACING_FRONT;
    private SurfaceTexture _surface = null;
    /**
     * Null until the first open; each plain open replaces it, while a switch keeps it so frame()
     * waiters carry over across the swap.
     */
    private Semaphore _FrameSemaphore;
    /**
     * Set together with _isCameraOpen by a plain open and cleared by Close; a switch changes
     * neither.
     */
    private boolean _bInit = false;
    private AtomicBoolean _isCameraOpen = new AtomicBoolean(false);
    private final Object _lock_camera = new Object();
    Provider_Camera() {
        super();
        _bInit = false;
        _isCameraOpen.set(false);
    }

    protected @Override void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * Picks a supported preview size: the requested one if listed, else the first listed size with
     * an identical aspect ratio that is at least as wide or as tall, else the size whose area is
     * closest. For an 800x600 request, a list of 1280x720, 640x480, 1024x768 yields 1024x768,
     * since 640x480 has the ratio but is smaller on both sides. A list of 1280x720, 640x360 has no
     * 4:3 entry and yields 640x360, whose area differs by 249600 against 441600.
     */
    private Camera.Size getAdaptSize(Camera.Parameters param, Camera.Size size) {
        List<Camera.Size> sizes = param.getSupportedPreviewSizes();
        if (sizes.contains(size)) return size;
        float t = size.width / (float)size.height;
        Camera.Size s = sizes.get(0);
        for (int i=0;i<sizes.size();i++) {
            s = sizes.get(i);
            float q = s.width / (float)s.height;
            // Exact float equality, so only ratios that divide to the same float match.
            if (q == t) {
                if (s.width >= size.width || s.height >= size.height) {
                    return s;
                }
            }
        }
        s = sizes.get(0);
        int min = Math.abs(size.width * size.height - s.width * s.height);
        int idx = 0;
        // Ties keep the earlier entry, because only a strictly smaller difference moves idx.
        for (int i=1;i<sizes.size();i++) {
            s = sizes.get(i);
            int min2 = Math.abs(size.width * size.height - s.width * s.height);
            if (min2 < min) {
                min = min2;
                idx = i;
            }
        }

        return sizes.get(idx);
    }

    /**
     * Ignored while a camera is open; the values apply at the next Open.
     */
    @Override
    public void SetPreviewParam(int nWidth, int nHeight, int nFrameRate, boolean front)
    {
        synchronized (_lock_camera) {
            if (!_bInit && !_isCameraOpen.get()) {
                _nWidth = nWidth;
                _nHeight = nHeight;
                _nFrameRate = nFrameRate;
                _cameraID = front? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
            }
        }
    }

    /**
     * Shared by Open (bSwitch false) and Switch (bSwitch true); it fills size and returns a
     * MediaConst code. Any camera already held is released first, so at most one Camera is held at
     * a time.
     */
    private int OpenCamera(boolean bSwitch, boolean front, VideoSize size) {
        int ret = MediaConst._MediaErrorCode_Fail;
        synchronized (_lock_camera) {
            // A plain open wakes any frame() still blocked on the previous semaphore before
            // replacing it; draining and then releasing leaves exactly one permit.
            if (!bSwitch) {
                try {
                    if (null != _FrameSemaphore) {
                        _FrameSemaphore.drainPermits();
                        _FrameSemaphore.release();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                _FrameSemaphore = new Semaphore(0);
            }

            try {
                if (null != _camera) {
                    _camera.stopPreview();
                    _camera.release();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                _camera = null;
            }

            int cameraID = front ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;

            try {
                // A switch opens nothing once Close has run, since only a plain open lets Close
                // release the camera.
                if (null != _surface && (!bSwitch || _bInit)) {
                    try {
                        _camera = Camera.open(cameraID);
                    } catch (Exception e) {
                        e.printStackTrace();
                        _camera = null;
                    }

                    // On a switch, if the requested facing failed to open, the facing in _cameraID
                    // is tried so preview can continue on the previous camera.
                    if (null == _camera && bSwitch) {
                        cameraID = _cameraID;
                        try {
                            _camera = Camera.open(cameraID);
                        } catch (Exception e) {
                            e.printStackTrace();
                            _camera = null;
                        }
                    }
                }

                if (null != _camera) {
                    Camera.Parameters params = _camera.getParameters();
                    params.setPreviewFrameRate(_nFrameRate);
                    Camera.Size expectSize = _camera.new Size(_nWidth, _nHeight);
                    Camera.Size tmpSize = getAdaptSize(params, expectSize);
                    params.setPreviewSize(tmpSize.width, tmpSize.height);
                    if(params.isZoomSupported()) {
                        params.setZoom(1);
                    }

                    List<String> focus_modes = params.getSupportedFocusModes();
                    if(focus_modes != null) {
                        // When both focus modes are supported, the later call wins and leaves
                        // continuous video focus.
                        if(focus_modes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                            params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                        }
                        if(focus_modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                        }
                    }

                    List<String> whiteBalance_modes = params.getSupportedWhiteBalance();
                    if(whiteBalance_modes!=null) {
                        if (whiteBalance_modes.contains(Camera.Parameters.WHITE_BALANCE_AUTO)) {
                            params.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
                        }
                    }

                    // Parameters are applied before the preview texture and frame listener are
                    // attached, and preview starts last.
                    _camera.setParameters(params);
                    _camera.setPreviewTexture(_surface);
                    _surface.setOnFrameAvailableListener(_cameraFrameListener);
                    _camera.startPreview();

                    // The size is reported with width and height swapped: a 1280x720 preview gives
                    // nWidth 720 and nHeight 1280.
                    if (null != size) {
                        size.nWidth = tmpSize.height;
                        size.nHeight = tmpSize.width;
                    }

                    AVLog.INFO(TAG, "Camera Opened");
                    ret = MediaConst._MediaErrorCode_OK;
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // A switch never touches the open flags, whatever its result.
                if (!bSwitch) {
                    _bInit = (MediaConst._MediaErrorCode_OK == ret);
                    _isCameraOpen.set(_bInit);
                }

                if (MediaConst._MediaErrorCode_OK != ret) {
                    try {
                        // On a failed plain open, a permit is posted so a frame() waiter returns
                        // instead of blocking.
                        if (!bSwitch && null != _FrameSemaphore) {
                            _FrameSemaphore.drainPermits();
                            _FrameSemaphore.release();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        if (null != _camera) {
                            _camera.stopPreview();
                            _camera.release();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        _camera = null;
                    }
                }
            }

            // Recording the facing only on success keeps IsFrontCamera and the switch fallback
            // tied to a camera that opened.
            if (MediaConst._MediaErrorCode_OK == ret) {
                _cameraID = cameraID;
            }
        }
        return ret;
    }

    /**
     * Returns Fail and does nothing unless a plain open succeeded. Otherwise it clears the open
     * flag, posts a permit to free a waiting frame(), releases the camera and returns OK.
     */
    private int CloseCamera() {
        int ret = MediaConst._MediaErrorCode_Fail;
        synchronized (_lock_camera) {
            if (_bInit) {
                _isCameraOpen.set(false);

                try {
                    _FrameSemaphore.drainPermits();
                    _FrameSemaphore.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    if (null != _camera) {
                        _camera.stopPreview();
                        _camera.release();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    _camera = null;
                }

                _bInit = false;
                ret = MediaConst._MediaErrorCode_OK;
            }
        }
        return ret;
    }

    /**
     * The surface is stored only while nothing is open. A second Open while open skips OpenCamera,
     * reports Fail to the listener and returns null. The lock is dropped before OpenCamera, which
     * takes it again itself.
     */
    @Override
    public VideoSize Open(SurfaceTexture surface, boolean front) {
        int ret = MediaConst._MediaErrorCode_Fail;
        VideoSize size = null;
        synchronized (_lock_camera) {
            if (!_bInit && !_isCameraOpen.get()) {
                _surface = surface;
                ret = MediaConst._MediaErrorCode_OK;
            }
        }

        if (MediaConst._MediaErrorCode_OK == ret) {
            size = new VideoSize();
            ret = OpenCamera(false, front, size);
        }

        // The listener hears about every Open attempt, success or not, with the MediaConst code as
        // nError.
        _lock_event.lock();
        if (null != _listener) {
            _listener.OnProviderStatus(_ProviderType_Camera, _Provider_Open, null, ret);
        }
        _lock_event.unlock();

        return (MediaConst._MediaErrorCode_OK == ret) ? size : null;
    }


    @Override
    public void Close() {
        int ret = CloseCamera();
        _lock_event.lock();
        if (null != _listener) {
            _listener.OnProviderStatus(_ProviderType_Camera, _Provider_Close, null, ret);
        }
        _lock_event.unlock();
    }

    @Override
    public VideoSize Switch() {
        int ret = MediaConst._MediaErrorCode_Fail;
        boolean front = true;
        synchronized (_lock_camera) {
            if (_bInit && _isCameraOpen.get()) {
                if (Camera.CameraInfo.CAMERA_FACING_FRONT == _cameraID) {
                    front = true;
                } else if (Camera.CameraInfo.CAMERA_FACING_BACK == _cameraID) {
                    front = false;
                }
                ret = MediaConst._MediaErrorCode_OK;
            }
        }

        VideoSize size = new VideoSize();
        if (MediaConst._MediaErrorCode_OK == ret) {
            ret = OpenCamera(true, !front, size);
        }

        // Also runs when the camera was not open, with front left at true; OpenCamera then opens
        // nothing.
        if (MediaConst._MediaErrorCode_OK != ret) {
            ret = OpenCamera(true, front, size);
        }

        return (MediaConst._MediaErrorCode_OK == ret) ? size : null;
    }

    @Override
    public boolean frame() {
        try {
            _FrameSemaphore.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public long GetTimeStamp() {
        // No capture time is tracked, so this is a fixed -1.
        return -1;
    }

    @Override
    public boolean IsLandscape() {
        // Fixed at true, independent of the swapped size that Open returns.
        return true;
    }

    @Override
    public boolean IsFrontCamera() {
        return Camera.CameraInfo.CAMERA_FACING_FRONT == _cameraID;
    }

    /**
     * Acts only while a camera is open. It reads the current parameters and writes them back only
     * when the wanted flash mode differs from the current one, so repeated calls leave the camera
     * unchanged.
     */
    private void SwitchLightState(boolean open) {
        synchronized (_lock_camera) {
            if (_bInit && _isCameraOpen.get() && _camera != null) {
                Camera.Parameters parameters = _camera.getParameters();
                List<String> flashModes = null;
                if (null != parameters) {
                    flashModes = parameters.getSupportedFlashModes();
                }

                if (null != flashModes) {
                    String flashMode = parameters.getFlashMode();
                    String state_dest = open ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;

                    if (!state_dest.equals(flashMode)) {
                    /* 判断是否支持该闪光模式 */
                        if (flashModes.contains(state_dest)) {
                            parameters.setFlashMode(state_dest);
                            _camera.setParameters(parameters);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void TurnLightOn() {
        SwitchLightState(true);
    }

    @Override
    public void TurnLightOff() {
        SwitchLightState(false);
    }

    /**
     * Draining and then releasing caps the semaphore at one permit, so frames that arrive while
     * the consumer is busy collapse: three frames before a frame() call let it return once, not
     * three times.
     */
    private SurfaceTexture.OnFrameAvailableListener _cameraFrameListener = new SurfaceTexture.OnFrameAvailableListener() {
        @Override
        public void onFrameAvailable(SurfaceTexture surfaceTexture) {
            AVLog.Debug(TAG, "onFrameAvailable");
            if (null != _FrameSemaphore) {
                _FrameSemaphore.drainPermits();
                _FrameSemaphore.release();
            }
        }
    };
}
