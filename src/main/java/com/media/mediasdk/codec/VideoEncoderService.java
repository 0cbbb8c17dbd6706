/*
 * Runs an H.264 video encoder behind a background thread that drains a bounded picture queue.
 * Callers create the service, set parameters through the wrapped VideoEncoderUI, call Start, feed
 * frames with AddPicture and end with Stop. RunThread polls every 5 ms and moves a state value
 * through 0 (idle), 1 (start requested), 2 (encoding) and 3 (stopping). Three locks split the
 * work: a static one for the encoder shared by all instances, one for the state and stop flag, and
 * one for the queue and its counters.
 */
package com.media.mediasdk.codec;

import com.media.mediasdk.common.AVThread;
import com.media.mediasdk.common.SimpleFile;
import com.media.mediasdk.common.TimeUtil;
import com.media.mediasdk.common.log.AVLog;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class VideoEncoderService implements AVThread.Thread_UI{

	private final static String TAG = "VideoEncoderService";

	/**
	 * Static, so encoder creation, setup and teardown are serialized across every service
	 * instance, not just this one.
	 */
	private static Lock _lock = new ReentrantLock();
	public static VideoEncoderService CreateVideoEncoderService(int funType,int codecType,int videoCodecWorker) {
		return new VideoEncoderService(funType,codecType,videoCodecWorker);
	}
	/**
	 * Always returns null, so callers can write `svc = DestoryVideoEncoderService(svc)` to drop
	 * their reference after UnInit.
	 */
	public static VideoEncoderService DestoryVideoEncoderService(VideoEncoderService mCodec) {
		if(mCodec!=null){
			mCodec.UnInit();
			mCodec=null;
		}
		return mCodec;
	}

	private VideoEncoderService(int funType,int codecType,int videoCodecWorker) {
		_videoPictures = new LinkedList<>();
		_thread = new AVThread(this, TAG);
		Init(funType,codecType,videoCodecWorker);
	}
	protected void finalize() throws Throwable {
		super.finalize();
		UnInit();
	}

	private AVThread _thread;
	private VideoEncoderUI _encoder;
	/**
	 * Queue capacity in frames; SetParam replaces this default with ten seconds' worth of frames.
	 */
	private int _FrameBufferMax = 20;
	private boolean _bRun;
	// 线程状态
	private int _state = 0;
	private Lock _lock_state = new ReentrantLock();
	// 是否立即停止编码
	private boolean _immediately;
	//缓冲数据
	private List<VideoPicture> _videoPictures;
	private Lock _lock_buffer = new ReentrantLock();
	//日志记录
	private int _lostPictureCount;
	private int _encodeErrorCount;

	//初始化
	public int Init(int funType,int codecType,int videoCodecWorker) {
		int ret=-1;
		_lock.lock();
		if(_encoder==null && CodecConst._FunType_VideoEnc==funType){
			_encoder = VideoEncoderUI.CreateVideoEncoder(funType,codecType,videoCodecWorker);
		}
		if(_encoder!=null){
			String path =SimpleFile.GetFilePath("AAA/sss.yuv");
			_encoder.SetTestPath(path);
			ret=0;
		}
		_lock.unlock();

		_lock_state.lock();
		_state = 0;
		_immediately = false;
		_lock_state.unlock();
		//初始化缓冲
		_lock_buffer.lock();
		_videoPictures.clear();
		_lock_buffer.unlock();
		//日志记录
		_lostPictureCount = 0;
		_encodeErrorCount = 0;
		//开启线程
		if(!_bRun){
			_bRun = true;
			_thread.Start();
		}
		return ret;
	}

	//反初始化
	public int UnInit() {
		//关闭线程
		_bRun = false;
		_thread.Stop();
		//反初始化
		int ret=-1;
		_lock.lock();
		if(_encoder!=null && CodecConst._FunType_VideoEnc==_encoder._funType){
			_encoder=VideoEncoderUI.DestoryVideoEncoder(_encoder);
		}
		if(_encoder==null){
			ret=0;
		}
		_lock.unlock();
		//复位
		_lock_state.lock();
		_state=0; 
		_lock_state.unlock();
		//清理缓冲
		_lock_buffer.lock();
		_videoPictures.clear();
		_lock_buffer.unlock();
		return ret;
	}
	//设置事件回调函数
	public int SetEventListener(VideoEncoderEventListener listener){
		_lock.lock();
		int ret=-1;
		if(_encoder!=null){
			ret=_encoder.SetEventListener(listener); 
		}
		_lock.unlock();
		return ret;
	}
	//设置编码参数
	public int SetParam(int colorSpace, int nWidth, int nHeight,
			int nFrameRate, int nBitrate, int complexity) {
		return SetParam(colorSpace, nWidth, nHeight, nWidth, nHeight, nFrameRate, nBitrate, complexity);
	}
	//设置编码参数
	public int SetParam(int colorSpace, int nPicWidth, int nPicHeight, int nEncWidth, int nEncHeight,
			int nFrameRate, int nBitrate, int complexity) {
		int ret = -1;
		//缓存时间(秒)
		_FrameBufferMax = nFrameRate * 10;
		//设置参数
		_lock.lock();
		if(_encoder!=null){
			ret=_encoder.SetEncParam(colorSpace, nPicWidth, nPicHeight, nEncWidth, nEncHeight,
					nFrameRate, nBitrate, complexity);
		}
		_lock.unlock();
		return ret;
	}
	public int SetProfile(int nProfile){
		int ret=-1;
		_lock.lock();
		if(_encoder!=null){
			_encoder.SetProfile(nProfile);
			ret=0;
		}
		_lock.unlock();
		return ret;
	}
	public int SetBitrate(int nBitrate){
		int ret=-1;
		_lock.lock();
		if(_encoder!=null){
			_encoder.SetBitrate(nBitrate);
			ret=0;
		}
		_lock.unlock();
		return ret;
	}
	//编码开始
	public void Start() {
		// A restart is allowed from idle or while still draining after Stop. Any pictures left in
		// the queue are encoded again once the thread reaches state 2.
		_lock_state.lock();
		if(0 == _state||3 == _state){
			_state = 1;
			_immediately=false; 
		}
		_lock_state.unlock();
	}
	//编码停止
	public void Stop(boolean immediately){
		_lock_state.lock();
		// Only a running or starting service can be stopped. If immediately is false, the thread
		// keeps encoding until the queue is empty.
		if(1==_state||2==_state){
			_state = 3;
			_immediately=immediately;
		}
		_lock_state.unlock();
	}
	//单次编码
	public int Encode(byte[] picture_data,int picture_len, int pictureID,long pts,long dts, int expectEncType){
		int ret=-1;
		if(_encoder!=null){
			ret=_encoder.Encode(picture_data,picture_len, pts,dts, expectEncType,pictureID);
		}
		return ret;
	}
	//添加编码图片
	public void AddPicture(int colorSpace,byte[] data, int len,int nWidth,int nHeight,long pts,long dts,int pictureID){
		AddPicture(colorSpace, data, len, nWidth, nHeight, pts, dts, pictureID, CodecConst._VideoFrameType_Auto);
	}
	//添加编码图片
	public void AddPicture(int colorSpace,byte[] data, int len,int nWidth,int nHeight,long pts,long dts,int pictureID, int expectEncType){
		VideoPicture picture=new VideoPicture();
		picture.colorSpace=colorSpace;
		picture.data = data;
		picture.len = len;
		picture.nWidth = nWidth;
		picture.nHeight = nHeight;
		picture.pts = pts;
		picture.dts = dts;
		picture.pictureID=pictureID;
		picture.expectEncType=expectEncType;
		//
		int state=0;
		_lock_state.lock();
		state = _state;
		_lock_state.unlock();
		//
		int lostPictureCount=0;
		int bufferFrameSize=0;
		// Pictures are queued only while state is 1 or 2; otherwise they are discarded without
		// being counted. When the queue is full, the oldest picture is dropped and counted as
		// lost.
		if(1==state||2==state){
			_lock_buffer.lock();
			if(_videoPictures.size() >= _FrameBufferMax){
				_videoPictures.remove(0);
				_lostPictureCount++;
			}
			_videoPictures.add(picture);
			lostPictureCount=_lostPictureCount;
			bufferFrameSize=_videoPictures.size();
			_lock_buffer.unlock();
		}
		//打印日志
		AVLog.Error(TAG, "AddPictureID="+pictureID +" BufferFrameSize="+bufferFrameSize +" LostPictureCount="+lostPictureCount);
	}

	public void Msg_Start(long threadID, String threadName) {
	}

	public void Msg_Stop(long threadID, String threadName) {
	}

	public void RunThread(long threadID, String threadName) {
		//
		int sleep_time_ms=5;
		//编码缓冲数据
		int frameSize = 0;
		//日志记录
		int lostPictureCount = 0;
		int encodeErrorCount = 0;
		int nPictureID=0;
		long encode_time_ms =0;
		int encode_ret =-1;
		//
		VideoPicture picture = null;
		TimeUtil timeUtil = new TimeUtil();
		while (_bRun) {
			nPictureID=-1;
			encode_time_ms =0;
			encode_ret =-1;
			//获取线程状态
			int state=0;
			_lock_state.lock();
			state = _state;
			_lock_state.unlock();
			//
			boolean doFrame =false;
			// The pass that sees 1 only switches to 2, so encoding starts on the next pass, about
			// 5 ms later.
			if(1 == state){		// 线程启动
				_lock_state.lock();
				_state=2;
				_lock_state.unlock();
			}else if(2 == state){	// 线程启动
				doFrame =true;
			}else
			if(3 == state){		// 线程停止
				if(_immediately){
					doFrame =false;
				}else{
					doFrame =true;
				}
			} 
			//执行编码
			if (doFrame) {// 线程运行
				// Each pass takes at most one picture, so throughput is capped near one frame per
				// sleep interval plus encode time.
				if (picture == null) {
					//从缓冲区中获取编码数据
					_lock_buffer.lock();
					//编码缓冲数据
					frameSize = _videoPictures.size();
					//日志记录
					lostPictureCount = _lostPictureCount;
					encodeErrorCount = _encodeErrorCount;
					//编码缓冲数据
					if (!_videoPictures.isEmpty()) {
						picture = _videoPictures.remove(0);
					}
					_lock_buffer.unlock();
				}
				//执行编码
				if (picture != null) { 
					nPictureID = picture.pictureID;
					timeUtil.Reset();
					//编码
					if(_encoder!=null){
						encode_ret = _encoder.Encode(picture.data, picture.len,
								picture.pts, picture.dts, picture.expectEncType,picture.pictureID);
					}
					encode_time_ms = timeUtil.GetCurrentTime_MS();
					//错误记录
					if (0 != encode_ret){
						_encodeErrorCount++;
					}
					//释放图片空间 
					picture = null;
				} else {
					AVLog.Error(TAG, "no frame!");
				} 
			} else {
				AVLog.Error(TAG, "no frame!");
			}
			//判断线程状态, 如果停止运行
			if(1 != state && 2 != state
					&& 3 == state){
				boolean bStop = _immediately;
				//非立即停止时, 等待缓冲编码完成
				if(!bStop){
					_lock_buffer.lock();
					bStop = _videoPictures.isEmpty();
					_lock_buffer.unlock();
				}
				if (bStop){
					//停止状态
					_lock_state.lock();
					_state = 0;
					_lock_state.unlock();
				}
			}

			// 日志打印
			PrintfLog(nPictureID, encode_time_ms, encode_ret, frameSize, 
					lostPictureCount, encodeErrorCount);
			//
			try {
				Thread.sleep(sleep_time_ms);
			} catch (InterruptedException e) {
				AVLog.Error(TAG, "Stop, threads died");
			} 
		}
		//线程强制停止
		if(0!=_state){
			_lock_state.lock();
			_state = 0;
			_lock_state.unlock();
		}
	}

	private void PrintfLog(int nPictureID, long encode_time_ms, 
			int encode_ret, int bufferFrameSize,int lostPictureCount,int encodeErrorCount) {
		String msg="";
		// nPictureID stays -1 when nothing was encoded this pass, so the per-frame part of the
		// message is omitted.
		if(nPictureID>=0){
			msg = "EncPictureID="+nPictureID +" encode_time_ms="+ encode_time_ms
					+" ret="+(0==encode_ret?"true":"false");
		}
		msg +=" BufferFrameSize="+bufferFrameSize +" LostPictureCount="+lostPictureCount
				+" EncodeErrorCount="+encodeErrorCount; 
		AVLog.Error(TAG, "VideoEncThread "+ msg);
	}

}
