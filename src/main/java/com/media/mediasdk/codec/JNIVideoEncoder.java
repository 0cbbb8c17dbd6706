/*
 * Wraps a native video encoder. The static factory assigns each instance the smallest free id from
 * a shared, locked list, and destroy releases native state and frees the id. Parameters, bitrate,
 * profile and frame encoding go straight to native methods, while Start, Stop and GetInputSurface
 * do nothing here. Encoded frames and errors come back through two private callbacks that forward
 * them to the listener held by the base class, under its event lock.
 */
package com.media.mediasdk.codec;

import android.view.Surface;

import com.media.mediasdk.common.SimpleFile;
import com.media.mediasdk.common.log.AVLog;
import com.media.mediasdk.jniEnv.SDKLoad;

import java.util.ArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class JNIVideoEncoder extends VideoEncoderUI{
	private static final String TAG = "JNIVideoEncoder"; 
	private static ArrayList<Integer> _IDList = new ArrayList<Integer>();
	private static Lock _lock = new ReentrantLock(); //流程锁定
	private int _id;
	
	static {
		SDKLoad.Load();
	}
	 
	public static JNIVideoEncoder CreateJNI_VideoEncoder(int codecType, int videoCodecWorker) {
		_lock.lock();
		int id = 0;
		int size = _IDList.size(); //list的长度应该很小。
		// Smallest unused id; for example, with {0, 2} taken the loop returns 1.
		while(_IDList.contains(id)){
			id++;
		}
		
		_IDList.add(id);
		_lock.unlock();
		
		return new JNIVideoEncoder(id, codecType, videoCodecWorker);
	}
	
	public static JNIVideoEncoder DestoryJNI_VideoEncoder(JNIVideoEncoder encoder){
		JNIVideoEncoder ret = null; 
		_lock.lock();
		
		int id = encoder._id;
		encoder.UnInit();
		encoder = null;
		ret = encoder;
		// The cast selects remove(Object), so the id value and not an index is removed; the method
		// always returns null.
		_IDList.remove((Integer)id);
		_lock.unlock();
		return ret;
	}
	
	private JNIVideoEncoder(int id, int codecType, int videoCodecWorker) {
		super(CodecConst._FunType_VideoEnc, codecType, videoCodecWorker);
		_id = id;
		Init(codecType, videoCodecWorker);
		
		_file = new SimpleFile();
		if (_file != null) {
			_file.close();
		}
	}
	
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		UnInit();
		if (_file != null) {
			_file.close();
		}
	}

	private native int Init(int codecType, int videoCodecWorker);
	private native int UnInit();
	private native int SetJNIEventListener();
	
	@Override
	public int SetEventListener(VideoEncoderEventListener listener) {
		int ret = -1;
		// The base class stores the listener, and its result is then replaced by the native
		// registration result.
		ret = super.SetEventListener(listener);

		_lock_event.lock();
		ret = SetJNIEventListener();
		_lock_event.unlock();

		return ret;
	}

	@Override
	public native void SetTestPath(String testPath);

	@Override
	public Surface GetInputSurface() {
		return null;
	}

	@Override
	public native int SetParam(int nWidth, int nHeight, int nFrameRate,
			int nBitrate, int nComplexity, int nIFrameInterval, int nProfile,
			int nLevel);

	@Override
	public int Start(int inputMode) {
		return 0;
	}

	@Override
	public int Stop() {
		return 0;
	}

	@Override
	public native void SetProfile(int profile);

	@Override
	public native void SetBitrate(int bitrate);

	@Override
	public native int Encode(byte[] data, int len, long pts, long dts, int frameType, int nFrameID);
	
	private int _currentFrameType;
	private long _pts;
	private long _dts;
	private int _currentPictureID;
	private byte[] _currentFrame;
	/**
	 * Forwards one encoded frame to the listener under _lock_event so the listener cannot be
	 * swapped mid-call. Returns 0 if the frame was delivered and -1 when no listener is set, and
	 * logs each frame at error level.
	 */
	private int EncodeCallback(int codecType, int videoCodecWorker, int pictureID, byte[] frame, int len, int frameType, int frameID, long pts, long dts) {
		int ret = -1;
		
		_lock_event.lock();
		if (_listener != null) {
			_listener.EncodeCallback_Frame(codecType, videoCodecWorker, pictureID, frame, len, frameType, frameID, pts, dts);
			ret = 0;
		} 
		_lock_event.unlock();
		String msg = " frame[" + frameType + "]len=" + len;
		AVLog.Error(TAG, "EncodeCallback " + msg);
		return ret;
	}

	/**
	 * Same forwarding pattern for errors; the log line reuses the EncodeCallback label.
	 */
	private int ErrorCallback(int codecType, int videoCodecWorker, int pictureID, int error) {
		int ret = -1;
		
		_lock_event.lock();
		if (_listener != null) {
			_listener.ErrorCallback(codecType, videoCodecWorker, pictureID, error);
			ret = 0;
		} 
		_lock_event.unlock();
		String msg = " PictureID[" + pictureID + "]";
		AVLog.Error(TAG, "EncodeCallback " + msg);
		return ret;
	}

	private SimpleFile _file;

}
