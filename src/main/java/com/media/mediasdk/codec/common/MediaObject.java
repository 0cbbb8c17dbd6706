/*
 * Abstract base for media objects that carry an integer type code, fixed at construction and read
 * with GetType. Subclasses supply ReSet, and the constants below are the type codes they pass in.
 */
package com.media.mediasdk.codec.common;

public abstract class MediaObject {
	
    public static final int _MediaObject_Type_Unknown = 0x00;
    public static final int _MediaObject_Type_AudioInfo  = 0x01;
    public static final int _MediaObject_Type_VideoInfo  = 0x02;
    public static final int _MediaObject_Type_MetaInfo  = 0x03;
    public static final int _MediaObject_Type_FileInfo	= 0x04;    
    	
    public static final int _MediaObject_Type_FrameInfo	= 0x05;
    public static final int _MediaObject_Type_AudioFrameInfo	= 0x06;    
    public static final int _MediaObject_Type_VideoFrameInfo	= 0x07;
    
    public static final int _MediaObject_Type_BOOLInfo  = 0x08;
    public static final int _MediaObject_Type_INTInfo	= 0x09;  
    public static final int _MediaObject_Type_FormatInfo = 0x0A;    
    
    public static final int _MediaObject_Type_EGLNativeObject = 0x0B;
    
    public static final int _MediaObject_Type_ErrorInfo	= 0x0C;    
    
	
    protected int _type;	
	
	/**
	 * Private, so every subclass has to pass a type code to the public constructor.
	 */
	private MediaObject(){}
	
	public MediaObject(int type){
		_type = type;		
	}
	
	public int GetType(){
		return _type;
	}
	
	public abstract void ReSet();
}
