/*
 * Copies one media file into a new file, keeping the enabled AAC audio and H.264 video tracks and
 * only the frames whose timestamps fall inside the start/end window. `Process` checks the paths,
 * sets up a `MediaMuxerWrapper` on the output and then a `MediaExtractorWarpper` on the input, and
 * the extractor's listener drives the rest of the work through the private `On*` handlers. Frame
 * callbacks first register a track from header data (a `MediaFormat`, an `AudioSpecificConfig` or
 * SPS/PPS) and then feed frames. The track-parse-end handler starts the muxer once the needed
 * headers are in, and the extractor's status callback calls `AddAllData`. The muxer's result
 * reaches the listener on a new thread; the extractor, muxer, head flags and cached SPS/PPS are
 * instance state that each `Process` call resets.
 */
package com.media.mediasdk.core.RDEdit;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.media.mediasdk.codec.CodecConst;
import com.media.mediasdk.codec.common.AudioSpecificConfig;
import com.media.mediasdk.codec.common.MediaObject;
import com.media.mediasdk.codec.common.VideoSize;
import com.media.mediasdk.codec.info.AudioFrameInfo;
import com.media.mediasdk.codec.info.AudioInfo;
import com.media.mediasdk.codec.info.FormatInfo;
import com.media.mediasdk.codec.info.INTInfo;
import com.media.mediasdk.codec.info.VideoFrameInfo;
import com.media.mediasdk.common.log.AVLog;
import com.media.mediasdk.core.media.store.MediaExtractorWarpper;
import com.media.mediasdk.core.media.store.MediaMuxerWrapper;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

/*Media File Editor model*/
class MediaFileEditorImpl extends MediaFileEditor 
{
	private static final String TAG = "MediaFileEdit";
	
	/**
	 * Created in each `Process` call and dropped by `Cancel`, `finalize` or the next `Process`;
	 * its listener is the only source of calls to the extractor handlers below.
	 */
	private MediaExtractorWarpper  		_extractor			= null;
	private MediaMuxerWrapper  			_muxer				= null;
	/**
	 * Cleared at the start of each run and set when the file checks throw, when audio header or
	 * data handling returns non-zero, or when the muxer fails to start.
	 */
	private AtomicBoolean  				_isRunningTimeError = new AtomicBoolean(false);
	
	/**
	 * Cached SPS (csd0) and PPS (csd1), copied out of the callback buffers because they arrive in
	 * separate callbacks; the video track is built from them only once both are held.
	 */
	private byte[]  					_video_csd0 = null;
	private byte[]  					_video_csd1 = null;
	private byte[]  					_video_csd2 = null;
	
	/**
	 * Starts with no extractor, muxer or listener; the processor version is fixed to
	 * `_Processor_Ver_2`.
	 */
	public MediaFileEditorImpl() 
	{
		super(_Processor_Ver_2);
		
		_extractor = null;
		_muxer = null;
		_listener = null;
	}

	/**
	 * Cancels any extractor or muxer still held when the object is collected.
	 */
	@Override
	protected void finalize() throws Throwable 
	{
		super.finalize();
		
		if(null != _extractor)
		{
			_extractor.Cancel();
			_extractor = null;
		}
		
		if(null != _muxer)
		{
			_muxer.Cancel();
			_muxer = null;
		}
	}
	
	

	/**
	 * The `while(true)` loop runs once and exists only so each failed step can break to the single
	 * return. The method returns -1 when neither audio nor video is enabled, or when the file
	 * checks or the format probe fail; otherwise it returns the non-zero muxer `Init` result or
	 * the extractor `Process` result. After it returns, all further work happens in the listener
	 * callbacks.
	 */
	@Override
	public int Process(String filePath_in, String filePath_out) 
	{
		if( (true != _support_audio) && (true != _support_video) )
			return -1;
		
		
		int         ret = -1;
		
		while(true)
		{
			// Clears state from an earlier run so that its error flag and SPS/PPS cannot leak into
			// this file.
			_isRunningTimeError.set(false);
			_video_csd0 = null;
			_video_csd1 = null;
			_video_csd2 = null;
			
			// An extractor or muxer left over from an earlier call is cancelled before new ones
			// are made, so calling `Process` again starts over.
			if(null != _extractor)
			{
				_extractor.Cancel();
				_extractor = null;
			}
			
			if(null != _muxer)
			{
				_muxer.Cancel();
				_muxer = null;
			}
			
			// The head flags gate every data write; they stay false until this run's header
			// callbacks add tracks.
			_ready_audioHead = false;
			_ready_videoHead = false;
			
			//file path
			if(null != filePath_in)
				_filePath_in = filePath_in;
			
			// A null argument keeps the path stored earlier, so passing null reuses the previous
			// input or output.
			if(null != filePath_out)
				_filePath_out = filePath_out;
			
			if( (null != _filePath_out) && (0 == _filePath_out.length()) )
			{
			}
			
			//step 1: file
			boolean ready_file = false;
			File   file_in = null;
			File   file_out = null;			
			
			try 
			{
				// The output is only created once the input exists and can be read;
				// `createNewFile` leaves an existing file in place, and only write access decides
				// `ready_file`.
				file_in = new File(_filePath_in);
				if( (true == file_in.exists()) 
					&& (true == file_in.canRead()) )
				{
					file_out = new File(_filePath_out);
					file_out.createNewFile();
					
					if(true == file_out.canWrite())
						ready_file = true;
				}
				
				file_in = null;
				file_out = null;
			} 
			catch (Exception e) 
			{
				// Any exception here, such as `new File` throwing on a null stored path, leaves
				// `ready_file` false, so the loop exits with -1.
				e.printStackTrace();
				
				_isRunningTimeError.set(true);
				
				file_in = null;
				file_out = null;
			} 
			
			if(false == ready_file)
				break;
			
			//Step 2: support format
			VideoSize size = new VideoSize();
			INTInfo duration_ms = new INTInfo(0);
			// `size` and `duration_ms` are passed as holders and are not read again in this
			// method; a failed probe returns -1.
			if(false == MediaExtractorWarpper.Support(_filePath_in, size, duration_ms))
			{
				break;
			}
			
			// Step 3: media muxer init
			_muxer = new MediaMuxerWrapper();
            // Muxer completion reports go through `OnMuxerCallback`, which hands them to the
            // editor listener.
            _muxer.SetMuxerListener(new MediaMuxerWrapper.MediaMuxerListener() 
            {
                @Override
                public void MuxerCallback(int status, String output)
                {
                	OnMuxerCallback(status, output);
                }
            });
            // A non-zero `Init` result is returned unchanged after the muxer is released.
            ret = _muxer.Init(_filePath_out);
            if(0 != ret)
            {
            	_muxer.Cancel();
            	_muxer = null;
            	break;
            }
			
			// Step 4: media extractor init
			_extractor = new MediaExtractorWarpper();
			_extractor.SupportOutputFile(false, false);
			_extractor.SetOutFormatMode(1);
			// Each listener method forwards to a private handler; the two parse-end handlers are
			// also given the output path.
			_extractor.SetExtractorListener(new MediaExtractorWarpper.MediaExtractorListener() 
			{
				@Override
				public void ExtractorCallback(int mediaType, int codecType,int codecWorker,
						int frameType, byte[] data, int len,
						long timestamp_ms, int rawID, MediaObject object) 
				{
					OnExtractorCallback(mediaType, codecType, codecWorker, frameType, data, len, timestamp_ms, rawID, object);
				}

				@Override
				public void ExtractorCallback_TrackParseEnd(int status, int codec_audio,
						int codec_video) 
				{
					OnExtractorCallback_TrackParseEnd(_filePath_out, status, codec_audio, codec_video);
				}

				@Override
				public void ExtractorCallback_DataParseEnd(int mediaType, int status) 
				{
					OnExtractorCallback_DataParseEnd(_filePath_out, mediaType, status);
				}

				@Override
				public void ExtractorCallback(int status, String output_audio,
						String output_video) 
				{
					OnExtractorCallback(status, output_audio, output_video);
				}
		
			});
			// The extractor's result becomes the method's result. On failure only the muxer is
			// released here; the extractor stays referenced until `Cancel` or the next `Process`.
			ret = _extractor.Process(_filePath_in);

			//check error to clear resources 
            if(0 != ret)
            {
            	_muxer.Cancel();
            	_muxer = null;
            	break;
            }
            
            break;
		}
		
		return ret;
	}

	@Override
	public void Cancel() 
	{
		// Extractor first, then muxer; either one may already be null and is then skipped.
		if(null != _extractor)
		{
			_extractor.Cancel();
			
			_extractor = null;
		}
		
		if(null != _muxer)
		{
			_muxer.Cancel();
			
			_muxer = null;
		}
	}
	
	//============================================
	//event process
	private void OnExtractorCallback(int mediaType, int codecType,int codecWorker,
			             int frameType, byte[] data, int len,
			             long timestamp_ms, int rawID, MediaObject object)
	{
		//test log
		String str_type = "";
		// Logs each callback, then for AAC audio or H.264 video either registers a track from
		// header data or writes a frame to the muxer.
		if(CodecConst._MediaType_Audio == mediaType)
			str_type = "audio";
		else if (CodecConst._MediaType_Video == mediaType)
			str_type = "video";
		
		String tail = Long.toString(timestamp_ms) + "ms";
		
		// Logging happens before any filtering, so callbacks dropped below are still logged.
		AVLog.Debug_ByteArray(TAG, str_type, data, tail);
		
		// Callbacks that arrive after `Cancel` has nulled the muxer are ignored.
		if(null == _muxer)
			return;
		
		MediaObject info = null;
		MediaFormat format = null;
		byte[]  	csd0 = null;
		byte[]  	csd1 = null;
		byte[]  	csd2 = null;
		
		// `ret` starts at -1, so a header callback that adds no track leaves its head flag unset.
		boolean  	isFormat = false;
		int        	ret = -1;
		
		if(CodecConst._MediaType_Audio == mediaType)//audio
		{
			
			// Audio is dropped unless audio is enabled and the codec is AAC.
			if( (true != _support_audio) 
			    || ( CodecConst._CodecType_AAC != codecType ) )
				return;
			
			switch (frameType) 
			{
				case CodecConst._AudioFrameType_AAC_Specific://header
					info = object;
					// A `FormatInfo` object carries a ready `MediaFormat`; the track is added
					// straight from it.
					if(object != null &&
						MediaObject._MediaObject_Type_FormatInfo == object.GetType())//format info
					{
						isFormat = true;
						FormatInfo formatInfo = (FormatInfo)object;
						format = formatInfo.format;
						if(null != format)
						    ret = _muxer.AddTrack(mediaType, codecType, format);
					}
					
					if(!isFormat)
					{
						// Without a `FormatInfo`, the header bytes in `data` serve as csd0; a
						// track is added only when the object is an `AudioInfo`, and with a null
						// object `ret` stays -1.
						csd0 = data;
						if( object != null &&
							MediaObject._MediaObject_Type_AudioInfo == object.GetType())
						{
							// When `data` is null or shorter than 2 bytes, a 2-byte AAC-LC
							// `AudioSpecificConfig` is built from the `AudioInfo` sample rate and
							// channel count instead.
							if(null == csd0 || len < 2)
							{
								csd0 = new byte[2];
								AudioInfo audioInfo = (AudioInfo)object;
								AudioSpecificConfig ascobj = new AudioSpecificConfig(MediaCodecInfo.CodecProfileLevel.AACObjectLC, audioInfo.nSampleRate, audioInfo.nChannels);
								ascobj.GetSpecificConfig(csd0);
			            	}
		                    ret = _muxer.AddTrack(mediaType, codecType, codecWorker, info, csd0, csd1, csd2);
						}
	                }
					
	                // Raw frames are written only after this flag is set, so frames that come
	                // before a successful header are skipped.
	                if(0 == ret )
	                	_ready_audioHead = true;
							
					break;
				case CodecConst._AudioFrameType_AAC_Raw://frame data
					if(object != null )
					{
						// The cast requires raw-frame callbacks to carry an `AudioFrameInfo`; its
						// `endFrame` is passed on to the muxer.
						AudioFrameInfo audioFrameInfo = (AudioFrameInfo)object;
						if( data != null && data.length > 0)
						{
							boolean isKeyFrame = false;
							
							if( true == _ready_audioHead )
							{
								// Frames are kept inside [`_timestamp_ms_start`,
								// `_timestamp_ms_end`], and an end of 0 or less means no upper
								// bound. E.g. with start 1000 and end 5000, 999 ms is skipped
								// while 1000 and 5000 are written. Skipped frames and frames
								// before the header set `ret` to 0, so they do not raise the error
								// flag.
								if( (timestamp_ms >= _timestamp_ms_start)
								     &&
								    ( (_timestamp_ms_end <= 0 ) || (timestamp_ms <= _timestamp_ms_end) ) )	
								{
									// The timestamp is cast to int milliseconds, so values above
									// `Integer.MAX_VALUE` (about 24.8 days) wrap.
									ret = _muxer.AddData(mediaType, data, len, isKeyFrame, audioFrameInfo.endFrame, (int)timestamp_ms);
								}
								else
									ret = 0;
							}
							else
								ret = 0;
									
						}
					}
					break;
				default:
					break;
			}
			
			//check error
			if(0 != ret)
				_isRunningTimeError.set(true);
		}
		else if (CodecConst._MediaType_Video == mediaType)//video
		{
			// Video is dropped unless video is enabled and the codec is H.264.
			if( (true != _support_video) ||
			    ( CodecConst._CodecType_H264 != codecType ) )
				return;
			
			// The callback's object is passed to `AddTrack` as info when the track is built from
			// SPS/PPS.
			info = object;
			
			switch (frameType) 
			{
				case CodecConst._VideoFrameType_IDR:
				case CodecConst._VideoFrameType_I:
				case CodecConst._VideoFrameType_P:
				case CodecConst._VideoFrameType_B:
					if(object != null )
					{
						VideoFrameInfo videoFramInfo = (VideoFrameInfo)object;
						if(data != null && data.length > 0)
						{
							boolean isKeyFrame = false;
							if(CodecConst._VideoFrameType_IDR == frameType || CodecConst._VideoFrameType_I == frameType)
								isKeyFrame = true;
							
							if( true == _ready_videoHead )
							{
								// The same time window and header gate apply as for audio.
								if( (timestamp_ms >= _timestamp_ms_start)
								     &&
								    ( (_timestamp_ms_end <= 0 ) || (timestamp_ms <= _timestamp_ms_end) ) )	
								{
								    ret = _muxer.AddData(mediaType, data, len, isKeyFrame, videoFramInfo.endFrame, (int)timestamp_ms);
								}
								else
									ret = 0;
							}
							else
								ret = 0;
						}
					}
					break;
				case CodecConst._VideoFrameType_SPS://sps
		        case CodecConst._VideoFrameType_PPS://pps
		        	
		        	// Only an SPS callback carrying `FormatInfo` adds the track from a
		        	// `MediaFormat`; a PPS callback always takes the byte-cache path.
		        	if(object != null &&
		        	   CodecConst._VideoFrameType_SPS == frameType &&
		        	   MediaObject._MediaObject_Type_FormatInfo == object.GetType())//format info
		        	{
		    			isFormat = true;
		        		FormatInfo formatInfo = (FormatInfo)object;
		        		format = formatInfo.format;
		        		if(null != format)
		        		    ret = _muxer.AddTrack(mediaType, codecType, format);
		        	}
		        	
		        	if(!isFormat)
		        	{
		        		if(CodecConst._VideoFrameType_SPS == frameType)//sps
		        		{
		        			// Copied into a fresh array of `len` bytes, so the cache does not
		        			// depend on the callback buffer after the call returns.
		        			_video_csd0 = new byte[len];
		        		    System.arraycopy(data, 0, _video_csd0, 0, len);
		        		}
		        		else if(CodecConst._VideoFrameType_PPS == frameType)//pps
		        		{
		        			_video_csd1 = new byte[len];
		        		    System.arraycopy(data, 0, _video_csd1, 0, len);
		        		}
		        		
		        		// Whichever of SPS or PPS arrives second triggers `AddTrack`; a later
		        		// repeat of either calls `AddTrack` again with the cached pair.
		        		if( ( null != _video_csd0 ) && (null != _video_csd1) )
		        		{
		        		    csd0 = _video_csd0;
		        		    csd1 = _video_csd1;
		        	        ret = _muxer.AddTrack(mediaType, codecType, codecWorker, info, csd0, csd1, csd2);
		        		}
		        	}
		        	
		            // With only SPS seen so far, `ret` stays -1 and video frames keep being
		            // skipped until PPS arrives.
		            if(0 == ret )
		                _ready_videoHead = true;
		            break;
				default:
					break;
		    }
			
			if(0 != ret)
				_isRunningTimeError.set(false);
		}
	}
	
	/**
	 * Runs when the extractor finishes parsing tracks; a non-zero status leaves the muxer
	 * unstarted. E.g. with both media enabled and codec_audio 0, the start depends on
	 * `_ready_videoHead` alone.
	 */
	private void OnExtractorCallback_TrackParseEnd(String filePath, 
			int status,
			int codec_audio,
			int codec_video)
	{
		if(0 != status)
			return;
		
		// The muxer starts only when every enabled track that the file holds (codec not 0) has
		// its header added.
		boolean ready = (_support_audio || _support_video);
		if(ready)
		{
			//step 1: check readly muxer for audio
			if(_support_audio && 0 != codec_audio)
				ready = _ready_audioHead;
			
			//step 2: check readly muxer for video
			if(ready)
			{
				if(_support_video && 0 != codec_video)
				    ready = _ready_videoHead;
			}
			
			//start muxer
			if(ready && (_muxer != null) )
			{
				// A failed start only raises the error flag; nothing is released here.
				int ret = _muxer.Process();
				if(0 != ret)
				{
					_isRunningTimeError.set(true);
					return;
				}
			}
		}
	}
	
	/**
	 * Nothing happens when one track's data ends.
	 */
	private void OnExtractorCallback_DataParseEnd(String filePath, 
			int mediaType,
			int status)
	{
	}
	
	/**
	 * Calls `AddAllData` whatever the status value, as long as a muxer is present.
	 */
	private void OnExtractorCallback(int status,
			            String output_audio,
			            String output_video)
	{
		if(null == _muxer)
			return;
		
		//ready data to start muxer 
		
		_muxer.AddAllData();
	}
	
	/**
	 * Hands the muxer result to the editor listener on a newly started thread, so the listener
	 * never runs on the thread that called back; `_filePath_in` is read when that thread runs.
	 * Nothing is sent when no listener is set.
	 */
	private void OnMuxerCallback(int status, final String output) 
	{
		if(null != this._listener)
		{
			Runnable action = new Runnable()
			{
				 @Override
				 public void run() 
				 {
					 _listener.EditCallback(status ,_filePath_in, output);
				 }
			  };
			
	          new Thread(action).start();
	      }
	}
}
