/*
 * Drives an Android Camera preview and a MediaRecorder to record video into an MP4 file, with
 * sound when the microphone source can be set, or audio only. The setters store the surface,
 * output path, rotation, sizes and callback. StartPreview opens the camera, picks preview and
 * video sizes and fills the CamcorderProfile that prepareRecord later edits, so StartPreview must
 * run before StartRecord. StartRecord hands the unlocked camera to a fresh MediaRecorder and
 * starts it. StopRecord stops and releases that recorder, checks the file's MP4 atoms and reports
 * the result on a new thread, while Close releases the recorder and then the camera.
 */
package com.media.mediasdk.core.record.SimpleRDRecorder;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Build;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.media.mediasdk.codec.FileUtil;
import com.media.mediasdk.codec.MP4HeadInfo;
import com.media.mediasdk.common.TimeUtil;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

/**
 * Reached from outside this package only through SimpleRDRecorder.CreateInstance, since the class
 * is package-private.
 */
class SimpleRDRecorderImpl extends SimpleRDRecorder
{
	private SurfaceTexture.OnFrameAvailableListener frameListener = new SurfaceTexture.OnFrameAvailableListener() {
		
		@Override
		public void onFrameAvailable(SurfaceTexture surfaceTexture) {
			surfaceTexture.updateTexImage();
		}
	};
	private Camera _camera;
	private int _orientation = 90;
	/**
	 * Holds a facing constant (CAMERA_FACING_BACK is 0, CAMERA_FACING_FRONT is 1) and is also
	 * passed as the camera index to Camera.open and Camera.getCameraInfo.
	 */
	private int _cameraPosition = 0;
	private MediaRecorder _mediaRecorder = null;
	/**
	 * Created in StartPreview and then edited by prepareRecord, so recording needs a prior
	 * preview.
	 */
	private CamcorderProfile _profile;
	private static final String TAG = "SimpleRDRecorder";
	/**
	 * Accepted as a SurfaceHolder or a SurfaceTexture; any other object gives the camera no
	 * preview target.
	 */
	private Object _surface = null;
	private int _recorderType;
	private boolean _isRecording;
	private int _nPreviewWidth;
	private int _nPreviewHeight;
	private String _outputFilePath = null;
	private int _rotation = 0;
	private int _nVideoWidth;
	private int _nVideoHeight;
	/**
	 * Applied both to the preview parameters and to the recording profile.
	 */
	private int _nVideoFrameRate = 15;
	private IRecordCallback _recordCallback;
	/**
	 * Reset when recording starts and read when StopRecord reports the duration in milliseconds.
	 */
	private TimeUtil _timeUtil = new TimeUtil();
		
	@Override  
    protected void finalize() throws Throwable {     
		super.finalize();  
    }
	public SimpleRDRecorderImpl()
	{
		super(_Recorder_Ver_1);	
	}	
	@Override
	public int GetRecordVer()
	{
		// Reports version 1, the same value this constructor passes up, while the abstract base's
		// public constructor uses version 2.
		return _Recorder_Ver_1;
	};
	@Override
	public void setRecorderType(int type)
	{
		_recorderType = type;		
	}
	@Override
	public void SetSurface(Object surface)
	{
		_surface = surface;
	}
	@Override
	public void SetOutputPath(String path) 
	{		
		_outputFilePath = path;
	}
	@Override
	public void SetResultCallback(IRecordCallback callback) 
	{
		_recordCallback = callback;	
	}	
	@Override
	public void SetPreviewSize(int width, int height)
	{
		_nPreviewWidth = width;
		_nPreviewHeight = height;
		
		// Video dimensions follow the preview only while unset; StartPreview later overwrites both
		// pairs with a size the camera supports.
		if (_nVideoWidth == 0 || _nVideoHeight == 0) {
			_nVideoWidth = _nPreviewWidth;
			_nVideoHeight = _nPreviewHeight;
		}
	}
	@Override
	public void SetRotation(int rotation)
	{
		_rotation = rotation;
	}
	@Override
	public boolean Open() 
	{		
		// Does no setup; the camera is opened by StartPreview.
		return true;
	}
	@Override
	public void Close() 
	{				
	
		// The recorder is released before the camera it was given; a recording in progress ends.
		releaseMediaRecorder();
		_isRecording = false;
		// StopPreview releases the camera, so a later recording needs StartPreview again.
		StopPreview();
	}
	
	@Override
	public void StartPreview()
	{		
		// A camera already open, for example from SwitchCamera, is reused; otherwise one is opened
		// here.
		if (_camera == null) {				
			// Any facing value other than front or back falls back to index 0, the back camera
			// constant.
			if (_cameraPosition != Camera.CameraInfo.CAMERA_FACING_FRONT
					&& _cameraPosition != Camera.CameraInfo.CAMERA_FACING_BACK) {
				_cameraPosition = 0;
			}
					
			// An open failure is swallowed, leaving _camera null so the rest of the method is
			// skipped.
			try {
				_camera = Camera.open(_cameraPosition);
			} catch (Exception e) {		
			}
		}
		
		if (_camera != null) {					
			int degrees = 0;
			// Maps the Surface rotation constant to degrees; an unknown value counts as 0.
			if (Surface.ROTATION_0 == _rotation) {
				degrees = 0;
			} else if (Surface.ROTATION_90 == _rotation) {
				degrees = 90;
			} else if (Surface.ROTATION_180 == _rotation) {
				degrees = 180;
			} else if (Surface.ROTATION_270 == _rotation) {
				degrees = 270;
			}

			int orientation = 0;	
			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(_cameraPosition, info);			
			if (_cameraPosition == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				// Example: a front sensor at 270 with a 90-degree display gives (270+90)%360 = 0,
				// then (360-0)%360 = 0.
				orientation = (info.orientation + degrees) % 360;
				orientation = (360 - orientation) % 360;  // compensate the mirror
			} else { // back-facing
				// Example: a back sensor at 90 with display rotation 0 gives (90-0+360)%360 = 90;
				// adding 360 keeps the result non-negative.
				orientation = (info.orientation - degrees + 360) % 360;
			}					
			_camera.setDisplayOrientation(orientation);
			
			try {
				SurfaceHolder holder;			
				
				int nWidth = _nPreviewWidth;
				int nHeight = _nPreviewHeight;
				// Camera sizes are listed in landscape order, so a portrait request such as
				// 720x1280 is matched as 1280x720.
				if (_nPreviewWidth < _nPreviewHeight) {						
					nWidth = _nPreviewHeight;
					nHeight = _nPreviewWidth;																
				}				
				
				// Both checks run, but only one can match the stored object.
				if (_surface instanceof SurfaceHolder) {
					holder = (SurfaceHolder) _surface;		            
		            _camera.setPreviewDisplay(holder);		            
		        }  
		            
				if (_surface instanceof SurfaceTexture) {
					SurfaceTexture texture = (SurfaceTexture) _surface;
					_camera.setPreviewTexture(texture);
				}
				
				Camera.Parameters parameters = _camera.getParameters();
				List<Camera.Size> mSupportedPreviewSizes = parameters
						.getSupportedPreviewSizes();
				List<Camera.Size> mSupportedVideoSizes = parameters
						.getSupportedVideoSizes();
				// Null when the camera has no separate video sizes: the preview sizes apply then.
				if (mSupportedVideoSizes == null) {
					mSupportedVideoSizes = mSupportedPreviewSizes;
				}
				Camera.Size optimalSize_preview = null;
				double ASPECT_TOLERANCE = 0.1;
				double targetRatio_preview = (double) nWidth / nHeight;
				double targetRatio_video = (double) nWidth / nHeight;
				int targetHeight_preview = nHeight;
				int targetHeight_video = nHeight;
				// Starting at 0 with a <= test, the first pass accepts only a size whose height
				// equals the target and whose ratio is within 0.1, and stops at the first one.
				double minDiff = 0;
				
				// Try to find an size match aspect ratio and size           
		        for (Camera.Size size : mSupportedPreviewSizes) {    	        	
		    		double ratio = (double) size.width / size.height;
		    		if (Math.abs(ratio - targetRatio_preview) > ASPECT_TOLERANCE)
		        		continue;        		
		            if (Math.abs(size.height - targetHeight_preview) <= minDiff) {
		            	optimalSize_preview = size;
		            	minDiff = Math.abs(size.height - targetHeight_preview);
		            	break;
		            }
		        }
		        
		        // Cannot find the one match the aspect ratio, ignore the requirement        
		        if (optimalSize_preview == null) {
		        	// Takes the listed size whose height is closest to the target.
		        	minDiff = Double.MAX_VALUE;     
		            // The strict < keeps the earliest of equally close heights.
		            for (Camera.Size size : mSupportedPreviewSizes) {
		                if (Math.abs(size.height - targetHeight_preview) < minDiff) {
		                	optimalSize_preview = size;
		                    minDiff = Math.abs(size.height - targetHeight_preview);
		                }
		            }
		        }
		        
		        // Fall back to the largest size below the target height
		        if(optimalSize_preview == null){ 
		        	minDiff = 0; 		        	
		            // Keeps the tallest size whose height is below the target.
		            for (Camera.Size size : mSupportedPreviewSizes) { 
		            	if(size.height < targetHeight_preview){ 
		            		if(optimalSize_preview != null){ 
		            			if (optimalSize_preview.height < size.height) { 
		            				optimalSize_preview = size; 
		            			} 
		            		} 
		            		else{ 
		            			optimalSize_preview = size;
		            		} 
		            	} 
		            } 
		        }         	        
		        
		        double minDiff_video = 0;
		        // The video search aims at the chosen preview size's ratio and height, so the
		        // recording matches the preview.
		        if(optimalSize_preview != null){         	
		        	targetRatio_video = (double) optimalSize_preview.width / optimalSize_preview.height;
		        	targetHeight_video = optimalSize_preview.height;     
		        }
		        
		        Camera.Size optimalSize_video = null;
		        // Same three passes as for the preview: exact height within the ratio tolerance,
		        // then nearest height, then the tallest size below the target.
		        for (Camera.Size size : mSupportedVideoSizes) {    	        	
		    		double ratio = (double) size.width / size.height;
		    		if (Math.abs(ratio - targetRatio_video) > ASPECT_TOLERANCE)
		        		continue;        		
		            if (Math.abs(size.height - targetHeight_video) <= minDiff_video) {
		            	optimalSize_video = size;
		            	minDiff_video = Math.abs(size.height - targetHeight_video);
		            	break;
		            }
		        }
		        
		        // Cannot find the one match the aspect ratio, ignore the requirement        
		        if (optimalSize_video == null) {
		        	minDiff_video = Double.MAX_VALUE;     
		            for (Camera.Size size : mSupportedVideoSizes) {
		                if (Math.abs(size.height - targetHeight_video) < minDiff_video) {
		                	optimalSize_video = size;
		                    minDiff_video = Math.abs(size.height - targetHeight_video);
		                }
		            }
		        }
		        
		        if(optimalSize_video == null){ 
		        	minDiff_video = 0; 		        	
		            for (Camera.Size size : mSupportedVideoSizes) { 
		            	if(size.height < targetHeight_video){ 
		            		if(optimalSize_video != null){ 
		            			if (optimalSize_video.height < size.height) { 
		            				optimalSize_video = size; 
		            			} 
		            		} 
		            		else{ 
		            			optimalSize_video = size;
		            		} 
		            	} 
		            } 
		        }         
		        		    	
		        int nPreviewWidth = nWidth;
		        int nPreviewHeight = nHeight;
		        if(optimalSize_preview != null)  {
		        	nPreviewWidth = optimalSize_preview.width;
		        	nPreviewHeight = optimalSize_preview.height;
		        }
		        
		        // Camera preview size is always set with width >= height
		        if (optimalSize_preview.width >= optimalSize_preview.height) {
		        	nPreviewWidth = optimalSize_preview.width;
		        	nPreviewHeight = optimalSize_preview.height;        			        	
				} else {
					nPreviewWidth = optimalSize_preview.height;
		        	nPreviewHeight = optimalSize_preview.width;					
				}
				parameters.setPreviewSize(nPreviewWidth,nPreviewHeight);	
				
				
				// The stored fields keep the opposite, portrait order with width <= height, so a
				// 1280x720 preview is stored as 720x1280 and the video size copies it.
				if (nPreviewWidth > nPreviewHeight) {	
					_nPreviewWidth = nPreviewHeight;
					_nPreviewHeight = nPreviewWidth; 
				} else {
					_nPreviewWidth = nPreviewWidth;
					_nPreviewHeight = nPreviewHeight; 
				}			
				
				_nVideoWidth = _nPreviewWidth;
				_nVideoHeight = _nPreviewHeight;
		
		        // The profile frame keeps landscape order, and its bitrate here is 1.8 times the
		        // pixel count, e.g. 1280x720 gives 1,658,880 bps.
		        _profile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);		        
		        _profile.videoFrameWidth = nPreviewWidth;
		        _profile.videoFrameHeight = nPreviewHeight;
		        
		        float bitrate = 1.8f * nPreviewHeight * nPreviewWidth;
		        _profile.videoBitRate = (int)bitrate;		    		        
		        
				List<String> focusModes = parameters.getSupportedFocusModes();
				if(focusModes != null){
					Iterator<String> itr = focusModes.iterator();
					while(itr.hasNext()){
						itr.next();
					}
				}	
				
				parameters.setPreviewFrameRate(_nVideoFrameRate);

	    		if(_cameraPosition == Camera.CameraInfo.CAMERA_FACING_FRONT) {						
	    			
	    		} else {    				
    			}
	    		
	    		if (parameters.isZoomSupported()) {
	    			parameters.setZoom(1);
	    		}     
	    		
	    		List<String> mSupportedFocusModes = parameters.getSupportedFocusModes();  
	            if (mSupportedFocusModes != null) {           	
	            	// Auto focusing stuff
	                if (mSupportedFocusModes != null && mSupportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
	                	parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
	                }
	                
	                if (mSupportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {	                	
	                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
	                }	               
	            }			
	            
	            List<String> mSupportedWhiteBalance = parameters.getSupportedWhiteBalance();
	            if (mSupportedWhiteBalance != null) { 
	            	if (mSupportedWhiteBalance.contains(Camera.Parameters.WHITE_BALANCE_AUTO)) {	            		
	            		parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
	            	}
	            }
		        
				// All parameter changes are applied in one call before the preview starts;
				// setParameters throws a RuntimeException on a rejected value, and this catch does
				// not handle it.
				_camera.setParameters(parameters);								
				_camera.startPreview();
		        	            		       
			} catch (IOException e) {							
				e.printStackTrace();
			}
		}	
	}

	@Override
	public void StopPreview()
	{
		// release also ends a running preview; nulling _camera makes the next StartPreview open a
		// new camera.
		if (_camera != null)
		{
			_camera.release();
			_camera = null;
			Log.d("Recorder", "release Camera");
		}		
	}	
	@Override
	public void SwitchCamera()
	{		
		int cameraCount = 0;
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		cameraCount = Camera.getNumberOfCameras();
		
		// Toggles between back and front; any other value becomes front.
		if (_cameraPosition == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			_cameraPosition = Camera.CameraInfo.CAMERA_FACING_BACK;
		} else if(_cameraPosition == Camera.CameraInfo.CAMERA_FACING_BACK){
			_cameraPosition = Camera.CameraInfo.CAMERA_FACING_FRONT;
		} else {
			_cameraPosition = Camera.CameraInfo.CAMERA_FACING_FRONT;
		}
		
		// Searches camera indices for the first one with the new facing and reopens the camera at
		// that index.
		for (int i = 0; i < cameraCount; i++) {
			Camera.getCameraInfo(i, cameraInfo);
			if (cameraInfo.facing == _cameraPosition) {
				try
				{
					// Any failure here, including a null _camera, is swallowed and the search
					// moves to the next index; if no index matches, _cameraPosition changes but
					// the open camera stays.
					_camera.stopPreview();
					_camera.release();
					_camera = null;
					_camera = Camera.open(i);
					// StartPreview keeps this non-null camera and applies orientation, sizes and
					// parameters to it.
					StartPreview();
					break;				
				}
				catch(Exception e){					
				}
			}
		}
	}	
	@Override
	public  void TurnLightOn()
	{
		if (_camera == null) {
            return;
        }

        Camera.Parameters parameters = _camera.getParameters();
        if (parameters == null) {
            return;
        }

        List<String> flashModes = parameters.getSupportedFlashModes();
        if (flashModes == null) {
            return;
        }

        String flashMode = parameters.getFlashMode();
        // Parameters change only when torch is not already on and the device lists torch mode;
        // otherwise the method returns without effect.
        if (!Camera.Parameters.FLASH_MODE_TORCH.equals(flashMode)) {
            // Turn on the flash
            if (flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                _camera.setParameters(parameters);
            }
        }
	}
	@Override
	public  void TurnLightOff()
	{
		if (_camera == null) {
            return;
        }
        Camera.Parameters parameters = _camera.getParameters();
        if (parameters == null) {
            return;
        }

        List<String> flashModes = parameters.getSupportedFlashModes();
        // Check if camera flash exists
        if (flashModes == null) {
            return;
        }

        String flashMode = parameters.getFlashMode();
        // Mirrors TurnLightOn: nothing happens without flash modes or when the mode is already
        // off.
        if (!Camera.Parameters.FLASH_MODE_OFF.equals(flashMode)) {
            // Turn off the flash
            if (flashModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                _camera.setParameters(parameters);                
            }
        }
	}
	

	/**
	 * Clamps the request to getMaxZoom, e.g. 50 with a maximum of 30 sets 30; a maximum of 0
	 * leaves the zoom untouched.
	 */
	private void setZoom(int zoomValue) {
		if(_camera != null) {
			Camera.Parameters parameters = _camera.getParameters();
			if(parameters.isZoomSupported()) {
				int maxZoom = parameters.getMaxZoom();
				if(maxZoom == 0) {
					return;
				}
				if(zoomValue > maxZoom) {
					zoomValue = maxZoom;
				}
				parameters.setZoom(zoomValue);
				_camera.setParameters(parameters);
			}
		}
	}	
	
	/**
	 * Builds, configures and starts a MediaRecorder, returning true once started and false after
	 * releasing the recorder on any caught failure; needs _profile and, for video, _camera from
	 * StartPreview.
	 */
	private boolean prepareRecord()
	{
		boolean ret = false;
		boolean audioReady = false;
		boolean videoReady = false;
		boolean outputReady = false;
		try
		{
	        _mediaRecorder = new MediaRecorder();
	        
	        if (_recorderType == MEDIA_VIDEO)
	        {
	        	// The camera must be unlocked before MediaRecorder can take it; StartRecord locks
	        	// it again after stopping.
	        	_camera.unlock();  	        	        
	        	_mediaRecorder.setCamera(_camera);        	        	        	        

	        	MediaRecorder.getAudioSourceMax();
	        	try
	        	{
	        		// Each source is tried on its own, so a failed microphone still lets video
	        		// record without sound.
	        		_mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
	        		audioReady = true;
	        	}
	        	catch (IllegalStateException e)
	        	{
	        		
	        	}
	        	catch (Exception e)
	        	{
	        		
	        	}
	        	
	        	try
	        	{
	        		_mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
	        		videoReady = true;
	        	}
	        	catch (IllegalStateException e)
	        	{
	        		
	        	}
	        	catch (Exception e)
	        	{
	        		
	        	}
  
	        	// Audio fields are filled only when the microphone source was set and are zeroed
	        	// otherwise.
	        	if (audioReady)
	        	{
	        		_profile.audioSampleRate = 44100;      
	        		_profile.audioChannels = 2;
	        		_profile.audioBitRate = 16; 
	        		_profile.audioCodec = MediaRecorder.AudioEncoder.AAC;
	        		_profile.audioBitRate = 64000;
	        	}
	        	else
	        	{
	        		_profile.audioSampleRate = 0;      
	        		_profile.audioChannels = 0;
	        		_profile.audioBitRate = 0; 
	        		_profile.audioCodec = 0;
	        		_profile.audioBitRate = 0;
	        	}
							
	        	// Video settings are fixed: H.264 in an MPEG-4 container at the configured frame
	        	// rate.
	        	_profile.videoCodec = MediaRecorder.VideoEncoder.H264;	        	

	        	// Replaces the StartPreview bitrate with 2 times the pixel count: 1280x720 gives
	        	// 1,843,200 bps.
	        	_profile.videoBitRate = 2 * _profile.videoFrameWidth * _profile.videoFrameHeight;

	        	_profile.videoFrameRate = _nVideoFrameRate;	        	
	        	_profile.fileFormat = MediaRecorder.OutputFormat.MPEG_4;
	        	
	        	try
	        	{
	        		// setProfile applies the output format, encoders, frame size and rates in one
	        		// call; any failure from it is swallowed.
	        		_mediaRecorder.setProfile(_profile);
	        	}
	        	catch (IllegalStateException e)
	        	{
	        		
	        	}
	        	catch (Exception e)
	        	{
	        		
	        	}
	        	
	            // Only a SurfaceHolder target is passed to the recorder as its preview display.
	            if (_surface instanceof SurfaceHolder) {
	                SurfaceHolder holder = (SurfaceHolder) _surface;	             
	                _mediaRecorder.setPreviewDisplay(holder.getSurface());
	            }  
	            
				if (_surface instanceof SurfaceTexture) {
				}	          
	             				
				int degrees = 0;
				if (Surface.ROTATION_0 == _rotation) {
					degrees = 0;
				} else if (Surface.ROTATION_90 == _rotation) {
					degrees = 90;
				} else if (Surface.ROTATION_180 == _rotation) {
					degrees = 180;
				} else if (Surface.ROTATION_270 == _rotation) {
					degrees = 270;
				}

				int orientation = 0;		
				Camera.CameraInfo info = new Camera.CameraInfo();
				Camera.getCameraInfo(_cameraPosition, info);
				
				int currentapiVersion = Build.VERSION.SDK_INT;
				if (currentapiVersion >= Build.VERSION_CODES.KITKAT) {		
					
					if (_cameraPosition == Camera.CameraInfo.CAMERA_FACING_FRONT) {
						orientation = (info.orientation + degrees) % 360;
						orientation = (360 - orientation) % 360;  // compensate the mirror
					} else { // back-facing
						orientation = (info.orientation - degrees + 360) % 360;
					}					
					orientation = info.orientation;
				} else {
					
					if (_cameraPosition == Camera.CameraInfo.CAMERA_FACING_FRONT) {
						orientation = (info.orientation + degrees) % 360;
						orientation = (360 - orientation) % 360;  // compensate the mirror
					} else { // back-facing
						orientation = (info.orientation - degrees + 360) % 360;
					}					
					orientation = info.orientation;			
				}			
			
				// The hint given is info.orientation, the sensor mounting angle, which both API
				// branches assign last.
				_mediaRecorder.setOrientationHint(orientation);			
	        }
	        else if (_recorderType == MEDIA_AUDIO)
	        {
	        	// Unlike the video branch, a microphone failure here reaches the outer handler,
	        	// which releases the recorder and returns false.
	        	_mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
	        	audioReady = true;
	        	
	        	_profile.audioSampleRate = 44100;      
        		_profile.audioChannels = 2;
        		_profile.audioBitRate = 16; 
        		_profile.audioCodec = MediaRecorder.AudioEncoder.AAC;
        		_profile.audioBitRate = 64000;
        		_profile.fileFormat = MediaRecorder.OutputFormat.MPEG_4;
        		
	        	// Without a video source setProfile's video settings are illegal: the output
	        	// format comes first, then the audio encoder and its settings.
	        	_mediaRecorder.setOutputFormat(_profile.fileFormat);
	        	_mediaRecorder.setAudioEncoder(_profile.audioCodec);
	        	_mediaRecorder.setAudioEncodingBitRate(_profile.audioBitRate);
	        	_mediaRecorder.setAudioChannels(_profile.audioChannels);
	        	_mediaRecorder.setAudioSamplingRate(_profile.audioSampleRate);
	        }
   
		    // A failure to set the output file is swallowed here; anything thrown earlier in this
		    // block reaches the outer catch.
		    File outputFile = new File(_outputFilePath);        			    	
		    try
		    {
		    	_mediaRecorder.setOutputFile(outputFile.getPath());
		    	outputReady = true;
		    }
		    catch (IllegalStateException e)
		    {			    	
		    }
		    catch (Exception e)
		    {
		    	
		    }
		    outputFile = null;
		}
		catch (Exception ex)
		{				
			ex.printStackTrace();
			Log.d("MediaRecorder", "Exception prepareRecord: ");
			
			releaseMediaRecorder();	
			
			return false;
		}
		
		try
		{
	        // prepare and start run only when a source was set, yet the timer and the recording
	        // flag below are set in either case.
	        if (audioReady || videoReady) {
	        	_mediaRecorder.prepare();
	        	_mediaRecorder.start();
	        }	        	        	       
	        // The duration that StopRecord later reports is measured from here.
	        _timeUtil.Reset();
	        _isRecording = true;
	        ret = true;
	        
	        Log.d("Recorder", "Start Record");
		}
	    catch (IllegalStateException e) 
	    {
	        Log.d("MediaRecorder", "IllegalStateException preparing MediaRecorder: " + e.getMessage());
	        releaseMediaRecorder();
	        return false;
	    }
	    catch (IOException e) 
	    {
	        Log.d("MediaRecorder", "IOException preparing MediaRecorder: " + e.getMessage());
	        releaseMediaRecorder();
	        return false;
	    }
		catch (RuntimeException r)
		{
			Log.d("Recorder", r.toString());			
			
			releaseMediaRecorder();	
			
			Log.d("Recorder", "RuntimeException: start() is called immediately after stop()");
			return false;
		}
	    return ret;
	}	
	/**
	 * reset before release clears the configuration; nulling the field makes further calls do
	 * nothing.
	 */
	private void releaseMediaRecorder() 
	{
		if (_mediaRecorder != null) {
			_mediaRecorder.reset(); // clear recorder configuration
			_mediaRecorder.release(); // release the recorder object
			_mediaRecorder = null;
			Log.d("Recorder", "release Recorder");
		}	
	}
	
	@Override
	public void StartRecord()
	{		
		// A running recording is stopped and its recorder released before a new one starts; lock
		// takes back the camera that prepareRecord unlocked.
		if (_isRecording)
		{
			try
			{
				// The preview display is detached before stop; a stop that fails, such as one
				// right after start, is logged and ignored.
				_mediaRecorder.setPreviewDisplay(null);
	            _mediaRecorder.stop();				
			}
			catch (RuntimeException r)
			{
				Log.d(TAG, "RuntimeException: stop() is called immediately after start()");					
			}		        			  
			
			releaseMediaRecorder();				
			_camera.lock();	
			_isRecording = false;
		}
		
		// Any existing file at the output path is deleted so the new recording starts from an
		// empty file.
		if (_outputFilePath != null) {
			File f = new File(_outputFilePath);
			if (f != null && f.exists()) {
				f.delete();
			}
		}
		
		// prepareRecord's result is not returned, so callers learn of success through isRecording.
		if(!_isRecording) {				
			prepareRecord();
		}				
	}
	@Override
	public void StopRecord()
	{	
		Log.d("Recorder", "stopRecordUnSave");

		if (_isRecording) {											
			// The flag is cleared before stopping, so isRecording reads false even if stop throws,
			// and finally releases the recorder in every case.
			_isRecording = false;
			
			try {	
				_mediaRecorder.setPreviewDisplay(null);
				_mediaRecorder.stop();	
			} catch(RuntimeException r) {					
				Log.d("Recorder", "RuntimeException: stop() is called immediately after start()");
			} finally {
				releaseMediaRecorder();
			}

			// Success means the file has both moov and mdat atoms, as reported into info by
			// FileUtil.MP4FileAtomReady.
			if (_recordCallback != null) {
				boolean ret = false;
				MP4HeadInfo info = new MP4HeadInfo();
				FileUtil.MP4FileAtomReady(_outputFilePath, info);
				if (info.exist_moov && info.exist_mdat) {
					ret = true;
				}
				
				if (ret && _timeUtil.GetCurrentTime_MS() < 1000) {
				}
	
				// The callback runs on a new thread, not the caller's, and reads the elapsed time
				// when that thread runs; the sizes passed are the portrait-ordered preview fields.
				final boolean ret_time_final = ret;
			    Runnable runable = new Runnable() {         	       
	         	   public void run() {
	         	     _recordCallback.RecordCallback(ret_time_final, _outputFilePath, _nPreviewWidth, _nPreviewHeight, _timeUtil.GetCurrentTime_MS());
	         	   }
	        	};
	        	new Thread(runable).start();				
			}
		}
	}
		

	@Override
	public boolean isRecording() {
		// Reflects only the flag set by prepareRecord and cleared by StopRecord, Close or a
		// restart in StartRecord.
		return _isRecording;
	}	
}
