/*
 * Checks whether an MP4 input can be watermarked, then runs a pipeline that reads it, draws a
 * bitmap over its frames, re-encodes it to an output file and can also show the frames on a
 * preview surface. Process links the parts: a file texture provider feeds a VideoSurfaceProcessor,
 * which has the SurfaceEncoder (and, in preview mode, a SurfaceShower) as observers. The provider
 * and the encoder are both given the same IStore. Provider callbacks open the encoder with the
 * input's metadata. The store's completion callback starts a thread that waits until both the
 * file-closed and surface-closed flags are set before notifying the listener. _lock guards the
 * pipeline fields and _bInit, and Cancel tears everything down.
 */
package com.media.mediasdk.core.watermark.RDWaterMark;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Build;

import com.media.mediasdk.codec.FileUtil;
import com.media.mediasdk.codec.MP4HeadInfo;
import com.media.mediasdk.codec.common.MediaObject;
import com.media.mediasdk.codec.common.VideoSize;
import com.media.mediasdk.codec.info.FileInfo;
import com.media.mediasdk.codec.info.MetaInfo;
import com.media.mediasdk.codec.info.VideoInfo;
import com.media.mediasdk.common.AVException;
import com.media.mediasdk.common.Rect;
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

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
class WaterMark_VideoImpl extends WaterMark_Video {

	/**
	 * Only the processor version is passed up; no pipeline exists until Process runs.
	 */
	public WaterMark_VideoImpl() {
		super(WaterMark_Video._Processor_Ver_2);
		_bInit = false;
	}
	
	/**
	 * Releases any pipeline parts still held if the object is collected without a Cancel.
	 */
	protected void finalize() throws Throwable {
		super.finalize();
		
		Cancel();
	}
	
	@Override
	public boolean Support(String path, VideoSize size) {
		boolean ret = false;
		MediaMetadataRetriever retriever = null;
		MediaExtractor extractor = null;
		try {

			File file = null;
			boolean exist = false;
			boolean canRead = false;
			if(path != null) {
				String extName = SimpleFile.getExtensionName(path);
				if(extName != null && extName.equalsIgnoreCase("mp4")) {
					file = new File(path);
					if(file != null) {
						exist = file.exists();
						canRead = file.canRead();
						
						file = null;
					}
				}
			}
			
			// A missing extension, file or read permission returns here before any retriever or
			// extractor exists, so the finally block finds both null.
			if(exist == false || canRead == false)
				return ret;
			
			retriever = new MediaMetadataRetriever();
			retriever.setDataSource(path);
			// Fails (and is caught below) when the file carries no duration
			Long.valueOf( retriever.extractMetadata( MediaMetadataRetriever.METADATA_KEY_DURATION ) );
			
			boolean exist_audio_aac = false;
			boolean exist_video_H264 = false;
			extractor = new MediaExtractor();
			extractor.setDataSource(path);
			int trackCount = extractor.getTrackCount();
			for(int i = 0; i < trackCount; i++) {
				MediaFormat format = extractor.getTrackFormat(i);
				String mime = format.getString(MediaFormat.KEY_MIME);
				
				if(mime.startsWith("audio")) {
					if(mime.equalsIgnoreCase(MediaFormat.MIMETYPE_AUDIO_AAC)) {
						exist_audio_aac = true;
					}
				}
				else if(mime.startsWith("video")) {
					String mime_AVC = null;
				    final int currentapiVersion = android.os.Build.VERSION.SDK_INT;
					// The AVC constant is read only on Lollipop and later; earlier versions
					// compare against the same literal.
					if (currentapiVersion >= android.os.Build.VERSION_CODES.LOLLIPOP)
					{
						mime_AVC = MediaFormat.MIMETYPE_VIDEO_AVC;
					} else {
						mime_AVC = "video/avc";
					}
					
					if(mime.equalsIgnoreCase(mime_AVC)) {
						// The do/while(false) lets a break skip marking the track as usable on bad
						// dimensions or missing keys without leaving the track loop.
						do {
							try {
								
								int rotation = 0;
								// Rotation is read only on Android M and later; otherwise it stays
								// 0 and width and height keep their stored order.
								if (format.containsKey(MediaFormat.KEY_ROTATION) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
								{
									rotation = format.getInteger(MediaFormat.KEY_ROTATION);
								}
								
								int nWidth = 0;
								int nHeight = 0;
								// Example: a 1920x1080 track with rotation 90 or 270 reports 1080
								// wide and 1920 high, the displayed size; rotation 180 keeps
								// 1920x1080.
								if(rotation % 180 != 0) {
									nWidth = format.getInteger(MediaFormat.KEY_HEIGHT);
									nHeight = format.getInteger(MediaFormat.KEY_WIDTH);
								}
								else {
									nWidth = format.getInteger(MediaFormat.KEY_WIDTH);
									nHeight = format.getInteger(MediaFormat.KEY_HEIGHT);
								}
								
								if(size != null) {
									size.nWidth = nWidth;
									size.nHeight = nHeight;
								}

								if(nWidth <= 0 || nHeight <= 0) {
									break;
								}
									
							} catch (Exception e) {
								break;
							}
							
							exist_video_H264 = true;
							
						} while(false);
					}
				}
			}
			
			if(exist_audio_aac == true && exist_video_H264) {
				ret = true;
			}
			
		} catch (Exception e) {
		} finally {
			try {
				if(retriever != null)
					retriever.release();
			} catch (Exception e) {
			}
			if(extractor != null)
				extractor.release();
		}
		
		return ret;
	}

	@Override
	public void SetWaterMark(Bitmap bitmap, int x, int y, int nWidth , int nHeight ) {
		// The bitmap and rect reach the texture processor only in Process, so they must be set
		// before Process to apply to that run.
		_waterMark = bitmap;
		
		_waterMark_rect = new Rect();
		
		_waterMark_rect.x = x;
    	_waterMark_rect.y = y;
    	_waterMark_rect.nWidth = nWidth;
    	_waterMark_rect.nHeight = nHeight;
	}
	
	/**
	 * Pipeline parts built by Process and released and nulled by Cancel, both under _lock.
	 */
	private VideoSurfaceProcessor _textureProcessor;
	private ITextureProvider _provider;
	private IStore _muxer;
	private SurfaceEncoder _surfaceEncoder;
	private SurfaceShower _shower;
	
	/**
	 * Set only after Process fully succeeds; StartPreview and StopPreview act only while it is
	 * true.
	 */
	private boolean _bInit = false;
	private Lock _lock = new ReentrantLock();
	
	private Bitmap _waterMark;
	private Rect _waterMark_rect;
	
	/**
	 * Reset when setup ends; its GetCurrentTime_MS value is passed to the listener with the
	 * result.
	 */
	private TimeUtil _timeUtil = new TimeUtil();
	/**
	 * Input dimensions taken from metadata when the provider opens, zeroed at each Process and
	 * reported to the listener.
	 */
	private int _temp_nWidth;
	private int _temp_nHeight;
	@Override
	public boolean Process(int nWidth, int nHeight) {
		
		boolean ret = false;
		
		// An interrupt makes a pending notify thread from an earlier run return from its wait
		// without reporting.
		if(_notifyThread != null)
			_notifyThread.interrupt();
		
		_temp_nWidth	= 0;
		_temp_nHeight	= 0;
		Cancel();
		// Cancel sets both flags to true, so they are cleared after it; otherwise the new run's
		// notify thread would not wait for its own close events.
		_mp4Close.set(false);
		_surfaceClose.set(false);
		
		_lock.lock();
		    	
    	do
    	{
    		// The one store is shared by the provider and encoder, and its status callback carries
    		// the final result.
    		_muxer = IStore.CreateStoreInstance();
        	_muxer.SetStoreListener(new IStore.IStoreListener() {
    			public void OnStoreStatusCallback(boolean ret, String outputFilePath) {
    				OnStoreResult_Callback(ret, outputFilePath);
    			}
    		});
        	
        	_provider = ITextureProvider.CreateProviderInstance(ITextureProvider._ProviderType_File);
        	if(_provider != null) { 
        		
        		ITextureProvider_File provider_file = (ITextureProvider_File)_provider;
        		provider_file.SetStore(_muxer);
        		
        		_provider.SetProviderCallback(new ITextureProvider.ProviderListener() {
    				@Override
    				public boolean OnProviderStatus(int provider_type, int provider_status, MediaObject mediaObject, int subCode) {
    					return OnProviderStatusCallback(provider_type, provider_status, mediaObject, subCode);
    				}
    			});
        	}
        	
        	_surfaceEncoder = new SurfaceEncoder();
        	if(_surfaceEncoder != null) {
        		_surfaceEncoder.setStore(_muxer);
        		_surfaceEncoder.SetEncoderListener(new SurfaceEncoder.EncoderListener() {
    				@Override
    				public boolean OnEncoderStatus(int encoderType, int encoderStatus, MediaObject mediaObject, int subCode) {
    					return OnEncoderStatusCallback(encoderType, encoderStatus, mediaObject, subCode);
    				}
    			});  
        	}   	

    		_textureProcessor = new VideoSurfaceProcessor();
    		if(_textureProcessor != null) {
    			_textureProcessor.setTextureProvider(_provider);
    			_textureProcessor.AddObserver(_surfaceEncoder);
    		}
        	
        	if(_isPreview) {
        		_shower = new SurfaceShower();
            	// Default preview size, replaced further down when both preview dimensions are
            	// positive.
            	_shower.setOutputSize(720, 1280);
            	
            	if(_textureProcessor != null)
            		_textureProcessor.AddObserver(_shower);
        	}
    		
    		if(_textureProcessor != null) {
    			_textureProcessor.SetVideoSurfaceProcessorListener(new VideoSurfaceProcessor.VideoSurfaceProcessorListener() {
                	public boolean OnVideoSurfaceFilter(int filterType, int status, MediaObject mediaObject, int subCode)
                	{
                		return true;
                	}
                	
                	public boolean OnVideoProcessorStatus(int status, MediaObject mediaObject, int subCode)
                	{
                		return OnVideoProcessorStatusCallback(status, mediaObject, subCode);
                	}
                	
                });
    		}
        	
        	// From here each stage clears ret and sets it only on success; a break leaves the
        	// do/while(false) and skips the remaining setup.
        	ret = true;
        	
        	if(ret != true)
        		break;
        	
        	ret = false;
        	if(_provider != null) {
        		
        		ITextureProvider_File provider_file = (ITextureProvider_File)_provider;
        		
				if(_filePath_in != null) {
					provider_file.SetInputPath(_filePath_in);
					ret = true;
				}
				
        	}
        	
        	if(ret != true)
        		break;
        	
        	ret = false;
        	if(_muxer != null) {
        		if(_filePath_out != null) {
        			_muxer.SetOutputPath(_filePath_out);
        			ret = true;
        		}
        	}
        	
        	if(ret != true)
        		break;
        	
        	if(_isPreview != true) {
            	
        	}
        	else {
        		ret = false;
            	if(_shower != null) {
                	if(_surface != null) {
                		_shower.setSurface(_surface);
                		ret = true;
                	}
                }

            	if(ret != true)
            		break;
            	
            	ret = false;
            	// If either preview dimension is not positive the shower keeps 720x1280, and setup
            	// still continues.
            	if(_nWidth_Preview > 0 
					&& _nHeight_Preview > 0 ) {
            		
            		_shower.setOutputSize(_nWidth_Preview, _nHeight_Preview);
            	}
            		
                ret = true; 
        	}

        	if(ret != true)
        		break;

        	// The bitmap and rect from SetWaterMark are passed as they stand, null if it was never
        	// called.
        	if(_textureProcessor != null) {
        		_textureProcessor.SetWaterMark(_waterMark, _waterMark_rect);
        	}

        	if(ret == true) {
        		
        		if(_textureProcessor != null) {
        			if(_textureProcessor.start() != true) {
        				ret = false;
                		break;
        			}
        		}
        	}

        	if(ret != true)
        		break;
        	
        	ret = true;
    	} while (false);

		// The timer restarts once setup ends, so the reported time counts from here.
		_timeUtil.Reset();
		// Released before the branch because Cancel takes the lock itself; success re-locks only
		// to set _bInit.
		_lock.unlock();
		if(ret) {
			_lock.lock();
			_bInit = true;
			_lock.unlock();
		}
		else {
			Cancel();
		}
    	
		return ret;
	}

	@Override
	public void Cancel() {
		
		_lock.lock();
		
		if(_textureProcessor != null) {
			_textureProcessor.stop();
			_textureProcessor = null;
		}
		
		if(_provider != null) {
			_provider.Close();
			_provider = null;
		}
		
		if(_surfaceEncoder != null) {
			_surfaceEncoder.close();
			_surfaceEncoder = null;
		}
		
		if(_muxer != null) {
			try {
				_muxer.Close();
			} catch (AVException e) {
				e.printStackTrace();
			}
			_muxer = null;
		}
		
		if(_shower != null) {
			_shower.close();
			_shower = null;
		}
		
		_bInit = false;
		
		_lock.unlock();
		
		if(_surfaceClose.get() != true) {
			_surfaceClose.set(true);
		}
		
		if(_mp4Close.get() != true) {
			_mp4Close.set(true);
		}
	}

	@Override
	public void StartPreview() {
		
		_lock.lock();
		if(_isPreview == true
				&& _bInit == true) {
			if(_shower != null) {
				_shower.open();
			}
		}
		_lock.unlock();
	}

	@Override
	public void StopPreview() {
		_lock.lock();
		if(_bInit == true) {
			if(_shower != null)
				_shower.close();
		}
		_lock.unlock();
	}
	
	/**
	 * Created by the store callback to deliver the result; interrupted by the next Process.
	 */
	private Thread _notifyThread;
	/**
	 * Set when the store reports completion; the notify thread also needs _surfaceClose, which is
	 * set when the processor reports status 1.
	 */
	private AtomicBoolean _mp4Close = new AtomicBoolean(false);
	private AtomicBoolean _surfaceClose = new AtomicBoolean(false);
	private boolean ret_time_final = false;
	
    /**
     * On open, copies the input's size, frame rate, key-frame interval and bitrate into the
     * encoder config and records the size before opening the encoder. Without metadata the encoder
     * opens with no new config. On close, the shared store is closed. The method returns true for
     * every status.
     */
    public boolean OnProviderStatusCallback(int provider_type, int provider_status, MediaObject mediaObject, int subCode)
    {
    	MetaInfo metaInfo = null;
    	FileInfo fileInfo = null;
    	
    	if(mediaObject != null) {
    		if(mediaObject.GetType() == MediaObject._MediaObject_Type_MetaInfo) {
    			metaInfo = (MetaInfo)mediaObject;
    		}
    		else if(mediaObject.GetType() == MediaObject._MediaObject_Type_FileInfo) {
    			fileInfo = (FileInfo)mediaObject;
    		}
    	}
    	
    	//File provider
        if(ITextureProvider._ProviderType_File == provider_type) {
        	if(ITextureProvider._Provider_Open == provider_status) {
        		if(_surfaceEncoder != null) {
        		
        			//Input meta
        			if(metaInfo != null) {
        				MediaConfig config = new MediaConfig();
            			config.mVideo.width 	= metaInfo.video.nWidth;
            			config.mVideo.height 	= metaInfo.video.nHeight;
            			config.mVideo.frameRate = metaInfo.video.nFrameRate;
            			config.mVideo.iframe 	= metaInfo.video.nIFrameInterval;
            			config.mVideo.bitrate 	= metaInfo.video.nBitrate;
            			
            			_surfaceEncoder.setConfig(config);
            			
            			_temp_nWidth	= metaInfo.video.nWidth;
                		_temp_nHeight	= metaInfo.video.nHeight;
        			}
        			
        			_surfaceEncoder.open();
        		}
        	}
        	else if(ITextureProvider._Provider_Close == provider_status) {
        		if(_muxer != null) {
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
     * Reads any VideoInfo, but no encoder status changes pipeline state; every call returns true.
     */
    public boolean OnEncoderStatusCallback(int encoder_type, int encoder_status, MediaObject mediaObject, int subCode)
    {
    	VideoInfo videoInfo = null;
    	
    	if(mediaObject != null) {
    		if(mediaObject.GetType() == MediaObject._MediaObject_Type_VideoInfo) {
    			videoInfo = (VideoInfo)mediaObject;
    		}
    	}
    	
    	//Video encoder
        if(1 == encoder_type) {
        	if(0 == encoder_status) {
        		
        	}
        	else if(1 == encoder_status) {
        		
        		if(_surfaceEncoder != null) {
        			
            	}
        	}
        }
        
        return true;
    }
    
    /**
     * Acts only when a listener is set and the store reports success, so a failed store produces
     * no listener call. Success is downgraded to false when the output lacks either the moov or
     * the mdat atom.
     */
    public void OnStoreResult_Callback(boolean ret, String path) {
    	if(_listener != null) {
    		
    		boolean ret_time = ret;
    		if(ret_time != false) {
    			
    			MP4HeadInfo info = new MP4HeadInfo();
    			FileUtil.MP4FileAtomReady(path, info);
            	if(!info.exist_moov || !info.exist_mdat) {
            		ret_time = false;
            	}
            	
            	if(ret_time && _timeUtil.GetCurrentTime_MS() < 1000) {
            	}
    			
    			// The size is copied now because the next Process zeroes the fields it comes from.
    			Size size = new Size(_temp_nWidth, _temp_nHeight);
    			final boolean ret_time_final = ret_time;
        		// Marks the file side closed; the surface side is set by
        		// OnVideoProcessorStatusCallback or by Cancel.
        		_mp4Close.set(true);
        		
        		// Report the result only once both the file and the surface are closed
        		Runnable runnable = new Runnable() {
        			public void run() {
        				
        				// Polls every 100 ms; an interrupt (a new Process) ends the wait unreported.
        				while(true) {
        					try {
        						if (_mp4Close.get() && _surfaceClose.get())
            						break;
        					
        						Thread.sleep(100);
        					}
        					catch(Exception e) {
        						return;
        					}
        				}

        				// Elapsed time is read only after both closes, so it covers the whole run
        				// up to reporting.
        				_listener.OnWaterProcessCallback(ret_time_final, path, size.getWidth(), size.getHeight(), _timeUtil.GetCurrentTime_MS());

        			}

        		};
        		_notifyThread = new Thread(runnable);
        		_notifyThread.start();
    		}
		}
    }
 
    /**
     * Status 1 marks the surface side closed; other statuses are ignored.
     */
    public boolean OnVideoProcessorStatusCallback(int status, MediaObject mediaObject, int subCode)
    {
        if(1 == status) {
        	_surfaceClose.set(true);
        }
        return true;
    }
}
