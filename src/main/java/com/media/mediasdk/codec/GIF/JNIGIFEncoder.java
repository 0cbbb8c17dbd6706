/*
 * Java handle for one native GIF encoder instance, identified by an id drawn from a static pool.
 * Creation takes the lowest free id under a shared lock, runs native Init and clamps the
 * parameters to their accepted ranges; destruction calls UnInit and gives the id back. A listener
 * set through SetEventListener is registered natively, and OnJNICallback posts each reported file
 * path to the main thread. The quality, color and delay fields are package-visible so GIFEncoder
 * can pass them on to SetParam.
 */
package com.media.mediasdk.codec.GIF;

import android.os.Handler;
import android.os.Looper;

import com.media.mediasdk.jniEnv.SDKLoad;

import java.util.ArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class JNIGIFEncoder {
    private static final String TAG = "JNIGIFEncoder";

    static {
        SDKLoad.Load();
    }

    public static JNIGIFEncoder CreateJNI_GIFEncoder(int nWidth, int nHeight) {
        return CreateJNI_GIFEncoder(nWidth, nHeight, GIFEncoder._Default_Quality, GIFEncoder._Default_Color, GIFEncoder._Default_Delay_MS);
    }

    public static JNIGIFEncoder CreateJNI_GIFEncoder(int nWidth, int nHeight, int nQuality, int nColor, int nDelay_ms) {
        // The lock makes the search and the add one step, so two threads cannot get the same id;
        // with ids {0, 1, 3} in use the next one is 2.
        _lock.lock();
        // pick the lowest id not in use
        int id = 0;
        while (_IDList.contains(id))
            id++;

        _IDList.add(id);
        _lock.unlock();
        return new JNIGIFEncoder(id, nWidth, nHeight, nQuality, nColor, nDelay_ms);
    }

    /**
     * Uninitializes the native side, frees the id for reuse and returns null for the caller to
     * store.
     */
    public static JNIGIFEncoder DestoryJNI_GIFEncoder(JNIGIFEncoder encoder) {
        _lock.lock();
        int id = encoder._id;
        encoder.UnInit();
        encoder = null;
        // The Integer cast selects remove(Object), so the id value is removed instead of the
        // element at that position.
        _IDList.remove((Integer)id);
        _lock.unlock();
        return encoder;
    }

    /**
     * Native Init runs before the fields are assigned; invalid values fall back to the GIFEncoder
     * defaults, e.g. nColor 300 becomes 256 and nDelay_ms 0 becomes 500.
     */
    private JNIGIFEncoder(int id, int nWidth, int nHeight, int nQuality, int nColor, int nDelay_ms) {
        _id = id;
        _event = null;
        Init();
        _nWidth = nWidth;
        _nHeight = nHeight;
        _nQuality = nQuality;
        _nColor = nColor;
        _nDelay_ms = nDelay_ms;
        if (_nWidth <= 0)
            _nWidth = GIFEncoder._Default_Width;

        if (_nHeight <= 0)
            _nHeight = GIFEncoder._Default_Height;

        if (_nQuality <= 0 || _nQuality > 100)
            _nQuality = GIFEncoder._Default_Quality;

        if (_nColor < 2 || _nColor > 256)
            _nColor = GIFEncoder._Default_Color;

        if (_nDelay_ms <= 0)
            _nDelay_ms = GIFEncoder._Default_Delay_MS;

        _event = null;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        UnInit();
        _event = null;
    }

    public int SetOutputPath(String filePath) {
        int ret = -1;
        _outputFilePath = filePath;
        ret = SetFilePath(_outputFilePath);
        return ret;
    }

    public int SetEventListener(GIFEncoder.GIFEncoderListener event) {
        int ret = -1;
        _lock_event.lock();
        _event = event;
        ret = SetJNIEventListener();
        _lock_event.unlock();
        return ret;
    }

    /**
     * Checks for a listener under the event lock and posts delivery to the main looper, so the
     * listener always runs on the main thread; obj is not used.
     */
    private void OnJNICallback(int obj, String filePath) {
        _lock_event.lock();
        final String jni_filePath = filePath;
        if (_event != null) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // The listener may have been replaced or removed since the post.
                    _lock_event.lock();
                    GIFEncoder.GIFEncoderListener event = _event;
                    _lock_event.unlock();
                    if (event != null && jni_filePath != null && jni_filePath.length() > 0)
                        event.OnEncodeCallback(jni_filePath);
                }
            };

            Handler handler = new Handler(Looper.getMainLooper());
            if (handler != null)
                handler.post(runnable);
        }
        _lock_event.unlock();
    }

    private native int Init();
    private native int UnInit();
    private native int SetJNIEventListener();
    private native int SetFilePath(String filePath);

    public native int SetParam(int nWidth, int nHeight, int nQuality, int nColor, int nDelay_ms);
    public native int AddPicture(int[] data, int len, int colorSpace, int nWidth, int nHeight, int expectEncType, int index);
    public native int AllReady(boolean done);
    public native int Process();
    public native int Cancel();

    /**
     * Ids of live encoders, shared by all instances and guarded by _lock.
     */
    private static ArrayList<Integer> _IDList = new ArrayList<Integer>();
    private static Lock _lock = new ReentrantLock();
    private int _id;
    private GIFEncoder.GIFEncoderListener _event;
    /**
     * Guards _event between SetEventListener, the callback and the runnable it posts.
     */
    private Lock _lock_event = new ReentrantLock();

    private int _nWidth;
    private int _nHeight;
    int _nQuality;
    int _nColor;
    int _nDelay_ms;
    private String _outputFilePath;
}
