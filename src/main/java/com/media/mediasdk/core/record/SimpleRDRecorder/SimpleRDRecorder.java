/*
 * Abstract recorder base whose factory returns the camera and MediaRecorder implementation; the
 * public constructor passes _Recorder_Ver_2 and the protected one any version.
 */
package com.media.mediasdk.core.record.SimpleRDRecorder;

import com.media.mediasdk.UI.IRecorder;

public abstract class SimpleRDRecorder extends IRecorder
{	
	public static SimpleRDRecorder CreateInstance()
	{
		return new SimpleRDRecorderImpl();		
	}
	public SimpleRDRecorder()
	{
		super(_Recorder_Ver_2);	
	}
	protected SimpleRDRecorder(int Ver)
	{
		super(Ver);
	};
	@Override  
    protected void finalize() throws Throwable {     
		super.finalize();  
    }	
}
