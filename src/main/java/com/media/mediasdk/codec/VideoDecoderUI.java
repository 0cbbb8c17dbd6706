/*
 * Base class for video decoders. A static factory picks a concrete decoder from function type,
 * codec and worker, and subclasses implement Start, Stop and SetParam. SetDecParam caches
 * dimensions, rate settings and copies of the codec-specific data arrays in protected fields
 * before handing them to SetParam. The listener field is guarded by _lock_event, which
 * SetEventListener and finalize both take.
 */
package com.media.mediasdk.codec;

import android.media.MediaFormat;
import android.view.Surface;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 解码界面类
 */
public abstract class VideoDecoderUI {

	public static final int _DecodeType_CPU = 0;				// CPU 解码	
	public static final int _DecodeType_GPU = 1;				// GPU 解码
	
	public static final int _Mode_BYTE = 0;					// 回调解码后的数据    
	public static final int _Mode_Surface = 1;				// 渲染解码后的数据到Surface
		
	public static final int _Decode_Open = 0;
	public static final int _Decode_Close = 1;
	public static final int _Decode_Start = 2;
	public static final int _Decode_Stop = 3;
	
	public static VideoDecoderUI CreateVideoDecoder(int funType, int codecType, int videoCodecWorker){ 
		VideoDecoderUI decoder = null;
		// Only funType 2 with _CodecType_H264 and the _VideoCodecWorker_H264_H worker yields a
		// decoder; every other combination, including the _S worker, returns null.
		if(2 == funType)
		{
			if(CodecConst._CodecType_H264 == codecType)
			{
				if(CodecConst._VideoCodecWorker_H264_S == videoCodecWorker)
				{
					// no decoder is created for this worker
				}
				else if(CodecConst._VideoCodecWorker_H264_H == videoCodecWorker)
				{
					decoder = new VideoDecoder_H(codecType, videoCodecWorker);
				}
			}
		}
		return decoder;
	} 
	
	public static VideoDecoderUI DestoryVideoDecoder(VideoDecoderUI decoder){
		// Returns null only for the same combination the factory builds; any other decoder, or
		// null, comes back unchanged.
		VideoDecoderUI ret = decoder; 
		if(decoder != null)
		{
			if(2 == decoder._funType)
			{
				if(CodecConst._CodecType_H264 == decoder._codecType)
				{
					if(CodecConst._VideoCodecWorker_H264_S == decoder._videoCodecWorker)
					{
						// no decoder is created for this worker
					}
					else if(CodecConst._VideoCodecWorker_H264_H == decoder._videoCodecWorker)
					{
						decoder = null;
						ret = decoder;
					}
				}
			}
		}
		return ret;
	}	
	
	protected int _funType;				// 功能类型
	protected int _codecType;			// 编解码器类型
	protected int _videoCodecWorker;	// 视频编解码器工作方式
	
	protected int _nColorSpace;	// 解码后视频数据的色彩空间
	protected int _nPicWidth;	// 图像宽度
	protected int _nPicHeight;		// 图像高度
	protected int _nDecWidth;	// 解码宽度
	protected int _nDecHeight;		// 解码高度
	protected int _nFrameRate;		// 视频帧率
	protected int _nBitrate;		// 视频码率
	protected int _nComplexity;		// 编码复杂度
	protected int _nIFrame_Interval;	// 关键帧间隔
	
	protected byte[] _csd0;		// sps
	protected byte[] _csd1;		// pps
	protected byte[] _csd2;		// cvcc
	protected Surface _surface;
	
	protected VideoDecoderEventListener _listener;		// 解码回调
	protected Lock _lock_event = new ReentrantLock(); 
	
	VideoDecoderUI(){
	
	}
	
	public VideoDecoderUI(int funType, int codecType, int videoCodecWorker){
		_funType = funType;
		_codecType = codecType;
		_videoCodecWorker = videoCodecWorker;
	}
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		// Taking the lock means any current holder of _lock_event finishes before the listener is
		// cleared.
		_lock_event.lock();
		_listener = null;
		_lock_event.unlock();
	}
	public void SetTestPath(String fileName){}
	// 设置解码事件监听
	public int SetEventListener(VideoDecoderEventListener listener){
		int ret = -1;
		
		_lock_event.lock();
		_listener = listener;
		_lock_event.unlock();
		ret = 0;
		
		return ret;
	}
	
	public void SetOutputSurface(Surface surface){
		_surface = surface;
	}
	/**
	 * The base version reports no format and returns null unless a subclass overrides it.
	 */
	public MediaFormat GetDecMediaFormat(){
		return null;
	}
	public int SetDecParam(int nColorSpace, int nWidth, int nHeight, int nFrameRate, int nBitrate, int nComplexity, byte[] csd0, byte[] csd1, byte[] csd2)
	{
		// Uses the picture size as the decode size; for example, 1280x720 passes 1280, 720, 1280,
		// 720.
		return SetDecParam(nColorSpace, nWidth, nHeight, nWidth, nHeight, nFrameRate, nBitrate, nComplexity, csd0, csd1, csd2);
	}
	
	public int SetDecParam(int nColorSpace, int nPicWidth, int nPicHeight, int nDecWidth, int nDecHeight, int nFrameRate, int nBitrate, int nComplexity, byte[] csd0, byte[] csd1, byte[] csd2)
	{
		_nColorSpace = nColorSpace;
		_nPicWidth = nPicWidth;
		_nPicHeight = nPicHeight;
		_nDecWidth = nDecWidth;
		_nDecHeight = nDecHeight;
		_nFrameRate = nFrameRate;
		_nBitrate = nBitrate;
		_nComplexity = nComplexity;
		// The key-frame interval is fixed at two seconds of frames; for example, 25 fps gives 50.
		_nIFrame_Interval = _nFrameRate * 2;
		
		// Each csd array is copied, so later changes by the caller do not reach the decoder; null
		// or empty input sets the field to null.
		if(csd0 != null && csd0.length > 0)
		{
			_csd0 = new byte[csd0.length];
			System.arraycopy(csd0, 0, _csd0, 0, csd0.length);
		}
		else
		{
			_csd0 = null;
		}
		
		if(csd1 != null && csd1.length > 0)
		{
			_csd1 = new byte[csd1.length];
			System.arraycopy(csd1, 0, _csd1, 0, csd1.length);
		}
		else
		{
			_csd1 = null;
		}
		
		if(csd2 != null && csd2.length > 0)
		{
			_csd2 = new byte[csd2.length];
			System.arraycopy(csd2, 0, _csd2, 0, csd2.length);
		}
		else
		{
			_csd2 = null;
		}	
		
		// Subclasses receive the stored copies, not the caller's arrays.
		return SetParam(_nColorSpace, _nPicWidth, _nPicHeight, _nDecWidth, _nDecHeight, _nFrameRate, _nBitrate, _nComplexity, _csd0, _csd1, _csd2);
	}
	abstract public int Start(int mode);
	abstract public int Stop();
	
	abstract protected int SetParam(int nColorSpace, int nPicWidth, int nPicHeight, int nDecWidth, int nDecHeight, int nFrameRate, int nBitrate, int nComplexity, byte[] csd0, byte[] csd1, byte[] csd2);
}
