/*
 * Base class for H.264 video encoders, with a factory that picks the concrete class from the
 * function, codec and worker codes. SetEncParam records the settings, derives the I-frame interval
 * and then hands them to the subclass's SetParam. The class holds an event listener guarded by
 * _lock_event, which subclasses can read under the same lock. Subclasses supply the profile,
 * bitrate, start, stop and encode operations.
 */
package com.media.mediasdk.codec;

import android.media.MediaFormat;
import android.view.Surface;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public abstract class VideoEncoderUI {
	//编码类型
	public final static int _EncodeType_CPU = 0;
	public final static int _EncodeType_GPU = 1;
	//构造方式
	public static VideoEncoderUI CreateVideoEncoder(int funType,int codecType,int videoCodecWorker) {
		VideoEncoderUI encoder =null;
		if(CodecConst._FunType_VideoEnc==funType
				&& CodecConst._CodecType_H264==codecType){
			if(CodecConst._VideoCodecWorker_H264_S==videoCodecWorker){
				encoder = JNIVideoEncoder.CreateJNI_VideoEncoder(codecType,videoCodecWorker);
			}else
			if(CodecConst._VideoCodecWorker_H264_H==videoCodecWorker){
				encoder = new VideoEncoder_H(codecType,videoCodecWorker);
			} 
		}
		return encoder;
	}
	/**
	 * The _S worker delegates to JNIVideoEncoder and returns its result, while the _H worker just
	 * returns null. Any other combination returns the input unchanged, which makes
	 * VideoEncoderService.UnInit report -1.
	 */
	public static VideoEncoderUI DestoryVideoEncoder(VideoEncoderUI encoder) {
		VideoEncoderUI retEncoder =encoder;
		if(null != encoder 
				&& CodecConst._FunType_VideoEnc==encoder._funType
				&& CodecConst._CodecType_H264==encoder._codecType){
			if(CodecConst._VideoCodecWorker_H264_S==encoder._videoCodecWorker){
				retEncoder =JNIVideoEncoder.DestoryJNI_VideoEncoder((JNIVideoEncoder) encoder);
			}else
			if(CodecConst._VideoCodecWorker_H264_H==encoder._videoCodecWorker){
				encoder =null;
				retEncoder =null;
			}
		}
		return retEncoder;
	}
	//编码状态
	public final static int _Mode_BYTE = 0;
	public final static int _Mode_Surface = 1;
	public final static int _Encode_Open = 0;
	public final static int _Encode_Close = 1;
	public final static int _Encode_Start = 2;
	public final static int _Encode_Stop = 3;
	//构造方式
	protected int _funType;
	protected int _codecType;
	protected int _videoCodecWorker;
	//编码参数
	protected int _nColorSpace;
	protected int _nPicWidth;
	protected int _nPicHeight;
	protected int _nEncWidth;
	protected int _nEncHeight;
	protected int _nFrameRate;
	protected int _nBitrate;
	protected int _nComplexity;
	protected int _nIFrame_Interval;
	//输入Surface
	protected Surface _surface ;
	//事件回调
	protected VideoEncoderEventListener _listener;
	protected Lock _lock_event = new ReentrantLock();
	VideoEncoderUI(){
	}
	public VideoEncoderUI(int funType,int codecType,int videoCodecWorker) {
		_funType=funType;
		_codecType=codecType;
		_videoCodecWorker=videoCodecWorker;
	}
	protected void finalize() throws Throwable{
		super.finalize();
		_lock_event.lock();
		_listener = null;
		_lock_event.unlock();
	}
	//测试接口, 设置测试文件路径
	public void SetTestPath(String path) {
		;
	}
	//设置编码事件
	public int SetEventListener(VideoEncoderEventListener listener){
		int ret=-1;
		_lock_event.lock();
		_listener=listener; 
		_lock_event.unlock();
		ret =0;
		return ret;
	}
	//获取Surface
	public Surface GetInputSurface() {
		return _surface;
	}
	//获取编码输出格式
	public MediaFormat GetEncMediaFormat() {
		return null;
	}
	//设置编码参数
	public int SetEncParam(int nColorSpace, int nWidth, int nHeight,
			int nFrameRate, int nBitrate, int nComplexity) {
		// Uses the same size for input pictures and encoded output.
		return SetEncParam(nColorSpace, nWidth, nHeight, nWidth, nHeight, nFrameRate, nBitrate, nComplexity);
	}
	//设置编码参数
	public int SetEncParam(int nColorSpace, int nPicWidth, int nPicHeight, int nEncWidth, int nEncHeight,
			int nFrameRate, int nBitrate, int nComplexity) {
		//
		_nColorSpace =nColorSpace;
		_nPicWidth =nPicWidth ;
		_nPicHeight =nPicHeight;
		_nEncWidth =nEncWidth ;
		_nEncHeight =nEncHeight;
		_nFrameRate =nFrameRate;
		_nBitrate =nBitrate;
		_nComplexity =nComplexity;
		//IFrame的间隔（帧数）
		_nIFrame_Interval =_nFrameRate *2;
		return SetParam(_nColorSpace, _nPicWidth, _nPicHeight, _nEncWidth, _nEncHeight,
				_nFrameRate, _nBitrate, _nComplexity);
	}
	/**
	 * Receives the values already stored in the fields; its return value is what SetEncParam
	 * returns.
	 */
	protected abstract int SetParam(int colorSpace, int nWidth, int nHeight, int nEncWidth, int nEncHeight,
			int nFrameRate, int nBitrate, int complexity);
	/**
	 * 设置编码档次
	 */
	public abstract void SetProfile(int nProfile);
	/**
	 * 设置码率
	 * @param nBitrate
	 */
	public abstract void SetBitrate(int nBitrate);
	/**
	 * 开启编码器
	 * @param encMode
	 */
	public abstract int Start(int encMode);
	//编码停止
	public abstract int Stop();
	//编码处理函数
	public abstract int Encode(byte[] data,int len, long pts,long dts, int expectEncType,int pictureID);
}
