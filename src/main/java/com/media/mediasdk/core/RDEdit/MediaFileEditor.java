/*
 * Abstract base that passes `_Processor_Ver_2`, or a given version, up to `IMediaFileEditor`, and
 * whose static factory returns a new `MediaFileEditorImpl`.
 */
package com.media.mediasdk.core.RDEdit;

import com.media.mediasdk.UI.IMediaFileEditor;

public abstract class MediaFileEditor extends IMediaFileEditor 
{
    public static IMediaFileEditor CreateInstance()
    {
    	return new MediaFileEditorImpl();
    }
    
	public MediaFileEditor()
	{
		super(IMediaFileEditor._Processor_Ver_2);
	}
	protected MediaFileEditor(int ver)
	{
		super(ver);
	}

	@Override
	protected void finalize() throws Throwable 
	{
		super.finalize();
	}
	
	

}
