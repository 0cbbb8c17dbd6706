/*
 * Abstract base with static helpers. Filter-type lookup, filter switching and context setting are
 * passed straight to ITextureFilter. Instances are always created as TextureFilterWrapImpl.
 */
package com.media.mediasdk.core.OpenGL;

import android.content.Context;

import com.media.mediasdk.OpenGL.ITextureFilter;
import com.media.mediasdk.OpenGL.filterHelper.FilterType;
import com.media.mediasdk.UI.ITextureFilterWrap;

public abstract class TextureFilterWrap extends ITextureFilterWrap {
	public static int Get_TextureFilterType(FilterType type) {
		return ITextureFilter.GetTextureFilterType(type);
	}	

	public static void Change_Filter(FilterType type) {
		ITextureFilter.ChangeFilter(type);
	}
	public static void Set_FilterContext(Context context) {
		ITextureFilter.SetFilterContext(context);
	}

	// Method Create & Destory.
	public static TextureFilterWrap Create_Instance(int type) {
		// Defaults createFilter to true, so the underlying filter is built at once.
		return TextureFilterWrap.Create_Instance(type, true);
	}

	public static TextureFilterWrap Create_Instance(int type, boolean createFilter) {
		return new TextureFilterWrapImpl(type, createFilter);
	}

	/**
	 * Calls Destroy on a non-null instance and always returns null, so callers can write x =
	 * Destory_Instance(x) to drop their reference.
	 */
	public static TextureFilterWrap Destory_Instance(TextureFilterWrap instance) {
		if (null != instance) {
			instance.Destroy();
		}
		instance = null;
		return instance;
	}
	
	// Constructor.
	public TextureFilterWrap() {
		// The no-argument constructor uses the unknown filter type.
		this(ITextureFilterWrap._FilterType_Unknown);
	}

	public TextureFilterWrap(int type) {
		super(type);
	}
	
	@Override
	protected void finalize() throws Throwable {		
		super.finalize();
	}

}
