/*
 * Abstract base whose static factory builds TextureProcessorWrapImpl. It can optionally wrap an
 * ITextureFilterWrap, whose filter the processor then uses.
 */
package com.media.mediasdk.core.OpenGL;

import com.media.mediasdk.UI.ITextureFilterWrap;
import com.media.mediasdk.UI.ITextureProcessorWrap;

public abstract class TextureProcessorWrap extends ITextureProcessorWrap {

	public static TextureProcessorWrap Create_Instance() {
		return new TextureProcessorWrapImpl(null);
	}

	public static TextureProcessorWrap Create_Instance(ITextureFilterWrap filter) {
		return new TextureProcessorWrapImpl(filter);
	}

	public static TextureProcessorWrap Destory_Instance(TextureProcessorWrap instance) {
		// Expects a non-null instance. Calls UnInit and returns null, so callers can clear their
		// reference in one assignment.
		instance.UnInit();
		instance = null;
		return instance;
	}

	// Constructor.
	public TextureProcessorWrap() {
		this(null);
	}

	public TextureProcessorWrap(ITextureFilterWrap filter) {
		super(filter);
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}

}
