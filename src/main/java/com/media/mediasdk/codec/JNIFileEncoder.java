/*
 * Wraps a native file writer that takes already encoded audio and video frames. A static factory
 * gives each instance the smallest free numeric id from a shared list, and the destroy call frees
 * native state and returns the id to the list. Setters only cache the output path and stream
 * parameters in fields. Start pushes them to native code in one pass, and the encode calls are
 * accepted only between a successful Start and the next Stop.
 */
package com.media.mediasdk.codec;

import com.media.mediasdk.jniEnv.SDKLoad;

import java.util.ArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class JNIFileEncoder extends FileEncoderUI{
	private static final String TAG = "JNIFileEncoder"; 
	
	/**
	 * Ids currently handed out, guarded by _lock so concurrent create and destroy calls see a
	 * consistent list.
	 */
	private static ArrayList<Integer> _IDList = new ArrayList<Integer>();
	private int _id;
	private static Lock _lock = new ReentrantLock(); //流程锁定
	public static JNIFileEncoder CreateJNI_FileEncoder(int fileType){
		
		_lock.lock();
		int id = 0;
		int size = _IDList.size(); //list的长度应该很小。
		// Picks the smallest non-negative id not in use; with ids {0, 1, 3} taken, the loop stops
		// at 2.
		while(_IDList.contains(id)){
			id++;
		}
		
		_IDList.add(id);
		_lock.unlock();
		return new JNIFileEncoder(id, fileType);
	}
	
	public static JNIFileEncoder DestoryJNI_FileEncoder(JNIFileEncoder coder){
		JNIFileEncoder ret = null;
		_lock.lock();
		
		int id = coder._id;
		coder.UnInit();
		coder = null;
		// ret is always null, so callers can write coder = DestoryJNI_FileEncoder(coder).
		ret = coder;
		// The cast selects remove(Object); with a plain int the call would remove by index, so id
		// 2 would drop the third entry instead.
		_IDList.remove((Integer)id);
		_lock.unlock();
		return ret;
	}
	
	static{
		SDKLoad.Load();
	}
	
	private JNIFileEncoder(int id, int fileType){
		super(fileType);
		_id = id;
		_event = null;
		// Native Init runs before the path and started flag are set, and its result is not
		// checked.
		Init(fileType);
		_filePath = null;
		_bInit = false;
	}
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		UnInit();
		_event = null;
	}
	
	private Lock _lock_event = new ReentrantLock();
	private FileEncoderEventListener _event;
	private String _filePath;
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
	private FileUtil _fileUtil;
	private byte[] _sps = null;
	private byte[] _pps = null;
	private int _spsLen = 0;
	private int _ppsLen = 0;
	private boolean _bInit;
	
	@Override
	public int SetEventListener(FileEncoderEventListener event) {
		int ret = -1;
		// Storing the listener and registering with native code happen under one lock, so two
		// concurrent calls cannot leave native registration out of step with _event.
		_lock_event.lock();
		_event = event;
		ret = SetJNIEventListener();
		_lock_event.unlock();
		
		return ret;
	}

	@Override
	public void SetSaveFilePath(String filePath) {
		_filePath = filePath;
	}

	@Override
	public void SetParam_Audio(int nSampleRate, int nChannels,
			int nBitsPerSample, int codec, int codecComplexity) {
		_nSampleRate = nSampleRate;
		_nChannels = nChannels;
		_nBitsPerSample = nBitsPerSample;
		_audioCodec = codec;
		_audioCodecComplexity = codecComplexity;
	}

	@Override
	public void SetParam_Video(int nWidth, int nHeight, int nFrameRate,
			int codec, int codecComplexity) {
		_nWidth = nWidth;
		_nHeight = nHeight;
		_nFrameRate = nFrameRate;
		_videoCodec = codec;
		_videoCodecComplexity = codecComplexity;
	}
	
	@Override
	public int Start() {
		int ret = -1;
		
		// Only an encoder that is not started is configured; a second Start without Stop returns
		// -1 and changes nothing.
		if(_bInit == false)
		{
			// Each native step runs only if the previous one returned 0, so the first non-zero
			// code is returned and _bInit stays false.
			ret = SetFilePath(_filePath);
			if(0 == ret)
			{
				ret = SetAudioParam(_nSampleRate, _nChannels, _nBitsPerSample, _audioCodec, _audioCodecComplexity);
			}
			
			if(0 == ret)
			{
				ret = SetVideoParam(_nWidth, _nHeight, _nFrameRate, _videoCodec, _videoCodecComplexity, _sps, _spsLen, _pps, _ppsLen);
			}
			
			if(0 == ret)
			{
				ret = JNIStart();
			}

			if(0 == ret)
			{
				_bInit = true;
			}
		}
		
		return ret;		
	}

	@Override
	public int Stop() 
	{
		int ret = -1;
		
		// The native stop result is ignored; clearing _bInit makes later encode calls return -1
		// and lets the next Start push the cached settings again.
		JNIStop();
		_bInit = false;
		
		ret = 0;
		return ret;
	}
	
	@Override
	public int EncodeAudio(byte[] data, int len, long pts, int frameType, int nFrameID) 
	{
		int ret = -1;
		
		if(_bInit == true)
		{
			ret = JNIEncodeAudio(data, len, pts, frameType, nFrameID);
		}
		return ret;
	}
	
	@Override
	public int EncodeVideo(byte[] data, int len, long pts, long dts, int frameType, int nFrameID) 
	{
		int ret = -1;
		
		if(_bInit == true)
		{
			ret = JNIEncodeVideo(data, len, pts, dts, frameType, nFrameID);
		}
		return ret;
	}
	
	private native int Init(int fileType);
	private native int UnInit();
	private native int SetJNIEventListener();
	
	private native int SetFilePath(String filePath);
	private native int SetAudioParam(int nSampleRate, int nChannels, int nBitsPerSample, int codec, int codecComplexity);
	private native int SetVideoParam(int nWidth, int nHeight, int nFrameRate, int codec, int codecComplexity, byte[] sps, int spsLen, byte[] pps, int ppsLen);
	private native int JNIStart();
	private native int JNIStop();
	private native int JNIEncodeAudio(byte[] data, int len, long pts, int frameType, int nFrameID);
	private native int JNIEncodeVideo(byte[] data, int len, long pts, long dts, int frameType, int nFrameID);
}
