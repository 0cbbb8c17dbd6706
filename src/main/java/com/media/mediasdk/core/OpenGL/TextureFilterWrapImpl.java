/*
 * Wraps one ITextureFilter held in _filter and forwards each call to it. When no filter exists,
 * every method does nothing and returns false, -1 or null. The filter is built in the constructor
 * from the type passed to the superclass, unless createFilter is false. Create rebuilds the
 * filter's resources, Draw or DrawToTexture renders, and Destroy releases them while keeping the
 * object for a later Create. TextureProcessorWrapImpl reads the filter through GetTextureFilter.
 */
package com.media.mediasdk.core.OpenGL;

import com.media.mediasdk.OpenGL.ITextureFilter;
import com.media.mediasdk.UI.ITextureFilterWrap;

import java.nio.FloatBuffer;

/**
 * {@link ITextureFilterWrap}
 *
 */
class TextureFilterWrapImpl extends TextureFilterWrap {

	/**
	 * Null when constructed with createFilter false; nothing in this class sets it later.
	 */
	private ITextureFilter _filter = null;

	/* *
	 * ITextureFilterWrap type = ITextureFilterWrap._FilterType_Unknown;
	 * createFilter = true.
	 */
	protected TextureFilterWrapImpl() {
		this(ITextureFilterWrap._FilterType_Unknown);
	}

	/* *
	 * createFilter = true.
	 */
	public TextureFilterWrapImpl(int type) {
		this(type, true);
	}

	/* *
	 * @param type         create filter type.
	 * @param createFilter whether to create the underlying filter now.
	 */
	public TextureFilterWrapImpl(int type, boolean createFilter) {
		super(type);
		if (createFilter) {
			// Reads _type, which the superclass constructor sets from type.
			_filter = ITextureFilter.CreateInstance(_type);
		}
	}

	@Override
	protected void finalize() throws Throwable {
		// On garbage collection, releases the filter's resources and hands it to DestoryInstance.
		// Finalizer timing is up to the collector, so an explicit Destroy is the dependable way to
		// release.
		super.finalize();
		if (_filter != null) {
			_filter.Destroy();
			_filter = ITextureFilter.DestoryInstance(_filter);
			_filter = null;
		}
	}

	@Override
	public int GetType() {
		return _type;
	}

	@Override
	public boolean Create() {
		boolean ret = false;
		if (_filter != null) {
			// Tears down any existing state before rebuilding, so Create also serves as a reset.
			// The return value comes only from the fresh Create.
			_filter.Destroy();
		}
		if (_filter != null) {
			ret = _filter.Create();
		}
		return ret;
	}

	@Override
	public boolean Destroy() {
		boolean ret = false;
		if (_filter != null) {
			ret = _filter.Destroy();
		}
		return ret;
	}

	@Override
	public void SizeChanged(int nWidth, int nHeight) {
		if (_filter != null) {
			_filter.SizeChanged(nWidth, nHeight);
		}
	}

	@Override
	public boolean Draw(int nTextureID) {
		boolean ret = false;
		if (_filter != null) {
			ret = _filter.Draw(nTextureID);
		}
		return ret;
	}

	@Override
	public int DrawToTexture(int nTextureID) {
		// -1 means there is no filter; otherwise this is the filter's output texture id.
		int ret = -1;
		if (_filter != null) {
			ret = _filter.DrawToTexture(nTextureID);
		}
		return ret;
	}

	@Override
	public float[] GetVertexMatrix() {
		float[] ret = null;
		if (_filter != null) {
			ret = _filter.GetVertexMatrix();
		}
		return ret;
	}

	@Override
	public float[] GetTextureMatrix() {
		float[] ret = null;
		if (_filter != null) {
			ret = _filter.GetTextureMatrix();
		}
		return ret;
	}

	@Override
	public void SetVertexCo(float[] vertexCo) {
		if (_filter != null) {
			_filter.SetVertexCo(vertexCo);
		}
	}

	@Override
	public void SetTextureCo(float[] textureCo) {
		if (_filter != null) {
			_filter.SetTextureCo(textureCo);
		}
	}

	@Override
	public void SetVertexBuffer(FloatBuffer vertexBuffer) {
		if (_filter != null) {
			_filter.SetVertexBuffer(vertexBuffer);
		}
	}

	@Override
	public void SetTextureBuffer(FloatBuffer textureBuffer) {
		if (_filter != null) {
			_filter.SetTextureBuffer(textureBuffer);
		}
	}

	@Override
	public void SetVertexMatrix(float[] matrix) {
		if (_filter != null) {
			_filter.SetVertexMatrix(matrix);
		}
	}

	@Override
	public void SetTextureMatrix(float[] matrix) {
		if (_filter != null) {
			_filter.SetTextureMatrix(matrix);
		}
	}

	@Override
	public void RunOnGLThread(Runnable runnable) {
		if (_filter != null) {
			_filter.RunOnGLThread(runnable);
		}
	}

	@Override
	public ITextureFilter GetTextureFilter() {
		return _filter;
	}

}
