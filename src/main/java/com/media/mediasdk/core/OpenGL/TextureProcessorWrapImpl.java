/*
 * Builds and drives an ITextureProcessor over one texture filter. Init picks the filter: either
 * the one inside the wrapper given to the constructor, or a fresh one of the wrapper's type. It
 * configures a watermark when that type calls for one, then initializes or reinitializes the
 * processor. ChangeSize, Process and GetTextureMatrix forward to the processor and return false or
 * null before the first Init. The watermark bitmap and position are applied only inside Init, so
 * they must be set before it is called.
 */
package com.media.mediasdk.core.OpenGL;

import android.graphics.Bitmap;

import com.media.mediasdk.OpenGL.ITextureFilter;
import com.media.mediasdk.OpenGL.ITextureProcessor;
import com.media.mediasdk.OpenGL.gl.WaterMarkFilter;
import com.media.mediasdk.UI.ITextureFilterWrap;
import com.media.mediasdk.common.Rect;

import java.util.concurrent.atomic.AtomicBoolean;

class TextureProcessorWrapImpl extends TextureProcessorWrap {

	private ITextureProcessor _processor;
	/**
	 * Filter the processor draws with; it is either borrowed from the wrapper or created here by
	 * type.
	 */
	private ITextureFilter _filter_texture;

	private Bitmap _waterMark_Bitmap = null;
	private Rect _waterMark_Position = null;

	private AtomicBoolean _isEndProcess = new AtomicBoolean(false);

	public TextureProcessorWrapImpl() {
		this(null);
	}

	public TextureProcessorWrapImpl(ITextureFilterWrap filter) {
		super(filter);
	}

	@Override
	public void SetWaterMark(Bitmap waterMark_Bitmap) {
		_waterMark_Bitmap = waterMark_Bitmap;
	}

	@Override
	public void SetWaterMarkPosition(Rect waterMark_Position) {
		_waterMark_Position = waterMark_Position;
	}

	@Override
	public boolean SetOESMatrixTransformationFlag(int flag) {
		boolean ret = false;
		if (null != _processor) {
			ret = _processor.SetOESMatrixTransformationFlag(flag);
		}
		return ret;
	}

	@Override
	public boolean Init() {
		boolean ret = false;
		int filter_type = ITextureFilterWrap._FilterType_Unknown;
		boolean needCreate = true;

		// Reuse path: when the wrapper already owns a filter, any filter left from an earlier Init
		// is destroyed and replaced by it, and no new filter is built.
		if (null != _filter) {
			filter_type = _filter.GetType();
			if (null != _filter) {
				ITextureFilter filter = _filter.GetTextureFilter();
				if (null != filter) {
					if (null != _filter_texture) {
						_filter_texture.Destroy();
						_filter_texture = null;
					}
					_filter_texture = filter;
					needCreate = false;
				}
			}
		}

		// Create path: a leftover filter of a different type is dropped, while one of the same
		// type is kept, so repeated Init calls do not rebuild it. With no wrapper, filter_type
		// stays unknown.
		if (needCreate && null != _filter_texture && filter_type != _filter_texture.GetType()) {
			_filter_texture.Destroy();
			_filter_texture = null;
		}
		if (null == _filter_texture) {
			_filter_texture = ITextureFilter.CreateInstance(filter_type);
		}

		// watermark.
		if (null != _filter_texture && ITextureFilterWrap._FilterType_WaterMark == filter_type) {
			// The instanceof check keeps the cast from running on a filter of another class. The
			// position rect must already be set, because its fields are read directly.
			if (_filter_texture instanceof WaterMarkFilter) {
				WaterMarkFilter watermark = (WaterMarkFilter)_filter_texture;
				watermark.setMark(_waterMark_Bitmap);
				watermark.setMarkPosition(_waterMark_Position.x, _waterMark_Position.y,
						_waterMark_Position.nWidth, _waterMark_Position.nHeight);
			}
		}

		// An existing processor is uninitialized and reused rather than replaced, so Init can be
		// called again after the size or filter changes.
		if (null != _processor) {
			_processor.UnInit();
		} else {
			_processor = ITextureProcessor.CreateInstance();
		}
		if (null != _processor) {
			_processor.SetFilter(_filter_texture);
			ret = _processor.Init();
		}

		return ret;
	}
	
	@Override
	public boolean UnInit() {
		boolean ret = false;
		if (null != _processor) {
			ret = _processor.UnInit();
		}
		return ret;
	}
	
	@Override
	public boolean ChangeSize(int nWidth, int nHeight) {
		boolean ret = false;
		if (null != _processor) {
			ret = _processor.ChangeSize(nWidth, nHeight);
		}
		return ret;
	}
	
	@Override
	public boolean Process(int nTextureID) {
		boolean ret = false;
		if (null != _processor) {
			ret = _processor.Process(nTextureID);
		}
		return ret;
	}
	
	@Override
	public float[] GetTextureMatrix() {
		float [] ret = null;
		if (null != _processor) {
			ret = _processor.GetTextureMatrix();
		}
		return ret;
	}
	
}
