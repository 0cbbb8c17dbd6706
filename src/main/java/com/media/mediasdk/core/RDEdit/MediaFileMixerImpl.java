/*
 * Combines two media files into one output: AAC audio comes from the first extractor and H.264
 * video from the second, and both go through one `MediaMuxerWrapper`. `Process` checks the three
 * paths and sets up the muxer, then creates one `MediaExtractorWarpper` per input. Each
 * extractor's listener drops the other media type and forwards to shared private handlers. Header
 * callbacks add tracks and set head flags; the synchronized track-parse-end handler starts the
 * muxer once both flags are set, and an atomic counter makes `AddAllData` run after the second
 * extractor reports its end. No time window is applied, and the result goes to the mixer listener
 * on a new thread.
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
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

class MediaFileMixerImpl extends MediaFileMixer 
{
	private static final String TAG = "MediaFileEdit";
	
	/**
	 * This extractor's listener passes on only audio frame callbacks, while `_extractor2`'s passes
	 * on only video, so each media type reaches the shared handler from a single extractor.
	 */
	private MediaExtractorWarpper  		_extractor1			= null;
	private MediaExtractorWarpper  		_extractor2			= null;//deal with video
	private MediaMuxerWrapper  			_muxer				= null;
	private AtomicBoolean  				_isRunningTimeError = new AtomicBoolean(false);
	/**
	 * Reset to 0 in each `Process` call. `incrementAndGet` gives each end callback its own count,
	 * so only the callback that makes it 2 triggers `AddAllData`.
	 */
	private AtomicInteger  				_extractorEnd = new AtomicInteger(0);//extractors ended
	
	/**
	 * Cached SPS (csd0) and PPS (csd1) from the video extractor; the video track is added once
	 * both are held.
	 */
	private byte[]  					_video_csd0 = null;
	private byte[]  					_video_csd1 = null;
	private byte[]  					_video_csd2 = null;
	
	/**
	 * Starts with no extractors, muxer or listener, at `_Processor_Ver_2`.
	 */
	public MediaFileMixerImpl() 
	{
		super(_Processor_Ver_2);
		
		_extractor1 = null;
		_extractor2 = null;
		_muxer = null;
		_listener = null;
	}

	/**
	 * Cancels both extractors and the muxer if they are still held at collection.
	 */
	@Override
	protected void finalize() throws Throwable 
	{
		super.finalize();
		
		if(null != _extractor1)
		{
			_extractor1.Cancel();
			_extractor1 = null;
		}
		
		if(null != _extractor2)
		{
			_extractor2.Cancel();
			_extractor2 = null;
		}
		
		if(null != _muxer)
		{
			_muxer.Cancel();
			_muxer = null;
		}
	}
	
	

	/**
	 * Any of the three mix types is accepted and handled the same way; any other type returns -1
	 * at once. The method also returns -1 for failed file checks or a failed probe, and otherwise
	 * the muxer `Init` result or the last extractor `Process` result. The single-pass loop lets
	 * each step break to one return.
	 */
	@Override
	public int Process(String filePath_in1, String filePath_in2, String filePath_out) 
	{
		if( 
			(MIX_AUDIO != _processor_type)
			&&
			(MIX_VIDEO != _processor_type)
			&&
			(MIX_COMBINE != _processor_type)
		  )
			return -1;
		
		
		int         ret = -1;
		
		while(true)
		{
			// Clears the previous run's error flag and SPS/PPS cache.
			_isRunningTimeError.set(false);
			_video_csd0 = null;
			_video_csd1 = null;
			_video_csd2 = null;
			
			if(null != _extractor1)
			{
				_extractor1.Cancel();
				_extractor1 = null;
			}
			
			if(null != _extractor2)
			{
				_extractor2.Cancel();
				_extractor2 = null;
			}
			
			if(null != _muxer)
			{
				_muxer.Cancel();
				_muxer = null;
			}
			
			_ready_audioHead = false;
			_ready_videoHead = false;
			// The counter must restart at 0; left at 2 from a previous run, it would never equal 2
			// again and `AddAllData` would not run.
			_extractorEnd.set(0);
			
			//file path
			if(null != filePath_in1)
				_filePath_in1 = filePath_in1;
			
			// A null argument keeps the path stored earlier.
			if(null != filePath_in2)
				_filePath_in2 = filePath_in2;
			
			if(null != filePath_out)
				_filePath_out = filePath_out;
			
			if( (null != _filePath_out) && (0 == _filePath_out.length()) )
			{
			}
			
			//step 1: file
			boolean ready_file = false;
			File   file_in1 = null;
			File   file_in2 = null;
			File   file_out = null;			
			
			try 
			{
				// Both inputs must exist and be readable before the output is created and checked
				// for writing. A null stored path makes `new File` throw and lands in the catch,
				// which leaves `ready_file` false.
				file_in1 = new File(_filePath_in1);
				file_in2 = new File(_filePath_in2);
				if(     (true == file_in1.exists()) 
					&&  (true == file_in1.canRead()) 
					&&  (true == file_in2.exists()) 
					&&  (true == file_in2.canRead())
				   )
				{
					file_out = new File(_filePath_out);
					file_out.createNewFile();
					
					if(true == file_out.canWrite())
						ready_file = true;
				}
				
				file_in1 = null;
				file_in2 = null;
				file_out = null;
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
				
				_isRunningTimeError.set(true);
				
				file_in1 = null;
				file_in2 = null;
				file_out = null;
			} 
			
			if(false == ready_file)
				break;
			
			//Step 2: support format
			VideoSize size = new VideoSize();
			INTInfo duration_ms = new INTInfo(0);
			// The run stops only when both inputs fail the probe. E.g. if input 1 is unsupported
			// and input 2 is supported, setup still goes on.
			if(false == MediaExtractorWarpper.Support(_filePath_in1, size, duration_ms))
			{
				if(false == MediaExtractorWarpper.Support(_filePath_in2, size, duration_ms))
				    break;
			}
			
			// Step 3: media muxer init
			_muxer = new MediaMuxerWrapper();
            _muxer.SetMuxerListener(new MediaMuxerWrapper.MediaMuxerListener() 
            {
                @Override
                public void MuxerCallback(int status, String output)
                {
                	OnMuxerCallback(status, output);
                }
            });
            // A non-zero `Init` result is returned after the muxer is released.
            ret = _muxer.Init(_filePath_out);
            if(0 != ret)
            {
            	_muxer.Cancel();
            	_muxer = null;
            	break;
            }
			
			// Step 4.1: media extractor init/audio
			_extractor1 = new MediaExtractorWarpper();
			_extractor1.SupportOutputFile(false, false);
			_extractor1.SetOutFormatMode(1);
			_extractor1.SetExtractorListener(new MediaExtractorWarpper.MediaExtractorListener() 
			{
				@Override
				public void ExtractorCallback(int mediaType, int codecType,int codecWorker,
						int frameType, byte[] data, int len,
						long timestamp_ms, int rawID, MediaObject object) 
				{
					// Video callbacks from the first extractor are dropped here, before the shared
					// handler.
					if(CodecConst._MediaType_Audio == mediaType)//audio
					    OnExtractorCallback(mediaType, codecType, codecWorker, frameType, data, len, timestamp_ms, rawID, object);
				}

				@Override
				public void ExtractorCallback_TrackParseEnd(int status, int codec_audio,
						int codec_video) 
				{
					// Both extractors report track-parse-end into the same synchronized handler.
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
			// The first extractor reads input 1 and the second input 2; the second is created only
			// when the first returned 0.
			ret = _extractor1.Process(_filePath_in1, _filePath_in2, _filePath_out);

            // The video extractor is created only when the first extractor's `Process` returned 0;
            // otherwise that non-zero result is returned.
            if(0 == ret)
            {
				// Step 4.2: media extractor init/Video
				_extractor2 = new MediaExtractorWarpper();
				_extractor2.SupportOutputFile(false, false);
				_extractor2.SetOutFormatMode(1);
				_extractor2.SetExtractorListener(new MediaExtractorWarpper.MediaExtractorListener() 
				{
					@Override
					public void ExtractorCallback(int mediaType, int codecType,int codecWorker,
						int frameType, byte[] data, int len,
						long timestamp_ms, int rawID, MediaObject object) 
					{
						// Audio callbacks from the second extractor are dropped, so audio comes
						// only through the first.
						if(CodecConst._MediaType_Video == mediaType)//video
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
				
				// From here `ret` holds the second extractor's result.
				ret = _extractor2.Process(_filePath_in2);
            }
            
            
            //check error to clear resources 
            if(0 != ret)
            {
            	// On failure the first extractor and the muxer are released; a created
            	// `_extractor2` stays referenced until `Cancel` or the next `Process`.
            	_extractor1.Cancel();
            	_extractor1 = null;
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
		// Releases both extractors, then the muxer; null members are skipped.
		if(null != _extractor1)
		{
			_extractor1.Cancel();
			
			_extractor1 = null;
		}
		
		if(null != _extractor2)
		{
			_extractor2.Cancel();
			
			_extractor2 = null;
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
		// Logs each callback, then adds tracks from headers or writes frames. Because of the
		// listener filters, audio arrives only from the first extractor and video only from the
		// second.
		if(CodecConst._MediaType_Audio == mediaType)
			str_type = "audio";
		else if (CodecConst._MediaType_Video == mediaType)
			str_type = "video";
		
		String tail = Long.toString(timestamp_ms) + "ms";
		
		AVLog.Debug_ByteArray(TAG, str_type, data, tail);
		
		// Callbacks after `Cancel` are ignored.
		if(null == _muxer)
			return;
		
		MediaObject info = null;
		MediaFormat format = null;
		byte[]  	csd0 = null;
		byte[]  	csd1 = null;
		byte[]  	csd2 = null;
		
		boolean  	isFormat = false;
		// `ret` starts at -1, so a header callback that adds no track leaves its head flag unset.
		int        	ret = -1;
		
		if(CodecConst._MediaType_Audio == mediaType)//audio
		{
			// There is no `_support_audio` check here; only the codec has to be AAC.
			if(    (CodecConst._CodecType_AAC != codecType) )
				return;
			
			switch (frameType) 
			{
				case CodecConst._AudioFrameType_AAC_Specific://header
					info = object;
					// A `FormatInfo` header adds the track from its `MediaFormat`; otherwise an
					// `AudioInfo` header adds it from csd0.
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
						csd0 = data;
						if( object != null &&
							MediaObject._MediaObject_Type_AudioInfo == object.GetType())
						{
							// When the header bytes are null or shorter than 2, a 2-byte AAC-LC
							// `AudioSpecificConfig` is built from the sample rate and channel
							// count.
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
					
	                // Once this flag is set, every later raw audio frame is written.
	                if(0 == ret )
	                	_ready_audioHead = true;
							
					break;
				case CodecConst._AudioFrameType_AAC_Raw://frame data
					if(object != null )
					{
						// The cast requires raw-frame callbacks to carry an `AudioFrameInfo`.
						AudioFrameInfo audioFrameInfo = (AudioFrameInfo)object;
						if( data != null && data.length > 0)
						{
							// Audio frames are never key frames. Frames before the header count as
							// `ret` 0 and are skipped; after it, every frame is written with no
							// time window.
							boolean isKeyFrame = false;
							
							//to avoid wrong "ret"
							if( false == _ready_audioHead )
								ret = 0;
							else
								ret = _muxer.AddData(mediaType, data, len, isKeyFrame, audioFrameInfo.endFrame, (int)timestamp_ms);
									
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
			// There is no `_support_video` check here; only the codec has to be H.264.
			if(    ( CodecConst._CodecType_H264 != codecType ))
				return;
			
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
							
							//to avoid wrong "ret"
							if( false == _ready_videoHead )
							    ret = 0;
							else
							    ret = _muxer.AddData(mediaType, data, len, isKeyFrame, videoFramInfo.endFrame, (int)timestamp_ms);
						}
					}
					break;
				case CodecConst._VideoFrameType_SPS://sps
		        case CodecConst._VideoFrameType_PPS://pps
		        	// Only an SPS callback carrying `FormatInfo` adds the track from a
		        	// `MediaFormat`; otherwise SPS and PPS go into the cache.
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
		        			// Copied into a fresh array, so the cache does not depend on the
		        			// callback buffer.
		        			_video_csd0 = new byte[len];
		        		    System.arraycopy(data, 0, _video_csd0, 0, len);
		        		}
		        		else if(CodecConst._VideoFrameType_PPS == frameType)//pps
		        		{
		        			_video_csd1 = new byte[len];
		        		    System.arraycopy(data, 0, _video_csd1, 0, len);
		        		}
		        		
		        		// Whichever of SPS or PPS comes second adds the track; a later repeat adds
		        		// it again from the cached pair.
		        		if( ( null != _video_csd0 ) && (null != _video_csd1) )
		        		{
		        		    csd0 = _video_csd0;
		        		    csd1 = _video_csd1;
		        	        ret = _muxer.AddTrack(mediaType, codecType, codecWorker, info, csd0, csd1, csd2);
		        		}
		        	}
		        	
		            // With only one of SPS or PPS seen, `ret` is still -1 and video frames keep
		            // being skipped.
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
	 * Starts the muxer once both the audio and the video header are in. Each extractor sets its
	 * head flag before it gets here; synchronized makes the later of the two see both flags.
	 */
	private synchronized void OnExtractorCallback_TrackParseEnd(String filePath, 
			int status,
			int codec_audio,
			int codec_video)
	{
		// E.g. if the audio header is in but the video header is not, that call returns without
		// starting the muxer, and a later call that finds both flags set starts it.
		if(0 != status)
			return;
		
		// `codec_audio` and `codec_video` are not consulted, so an input that lacks the needed
		// track leaves its flag false and the muxer unstarted.
		if(_ready_audioHead && _ready_videoHead && (_muxer != null) )
		{
			if(0 != _muxer.Process())
				_isRunningTimeError.set(true);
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
	 * Both extractors share this handler; the muxer gets AddAllData once both have ended.
	 */
	private void OnExtractorCallback(int status,
			            String output_audio,
			            String output_video)
	{
		// A call after `Cancel` returns before it is counted.
		if(null == _muxer)
			return;
		
		//ready data to start muxer 
		if(2 == _extractorEnd.incrementAndGet())
			_muxer.AddAllData();
	}
	
	/**
	 * Sends the result with both input paths as a two-item list on a newly started thread; the
	 * paths are read when that thread runs, and nothing is sent without a listener.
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
					 _listener.MixCallback(status, Arrays.asList(_filePath_in1, _filePath_in2), output);
				 }
			  };
			
	          new Thread(action).start();
	      }
	}
	
	public static void  AudioSynthesizer(String base, String speech)
	{
		
	}
	
	public static void  VideoSynthesizer(String base, String speech)
	{
		
	}
}
