/*
 * Abstract base that passes `_Processor_Ver_2`, or a given version, to `IMediaFileMixer`, and
 * whose static factory returns a new `MediaFileMixerImpl`.
 */
package com.media.mediasdk.core.RDEdit;

import com.media.mediasdk.UI.IMediaFileMixer;

public abstract class MediaFileMixer extends IMediaFileMixer
{
	public static MediaFileMixer CreateInstance()
	{
		return new MediaFileMixerImpl();
	}
	
	public MediaFileMixer()
	{
		super(_Processor_Ver_2);
	}
	
	protected MediaFileMixer(int ver)
	{
		super(ver);
	}
	
	@Override
	protected void finalize() throws Throwable 
	{
		super.finalize();
	}

}
