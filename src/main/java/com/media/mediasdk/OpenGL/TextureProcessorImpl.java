/*
 * Two-stage texture processor: an internal OES filter, built from the OES shader scripts, draws
 * the incoming texture, and an optional second filter can post-process its output. Init,
 * ChangeSize and UnInit apply to both stages. Process chains the two stages when the second filter
 * is present.
 */
package com.media.mediasdk.OpenGL;

import com.media.mediasdk.OpenGL.processor.ShaderScript;

class TextureProcessorImpl extends TextureProcessor {
    public static final int _TYPE_MOVE = 0;
    public static final int _TYPE_CAMERA = 1;

    public TextureProcessorImpl() {
        this(null);
    }

    public TextureProcessorImpl(ITextureFilter filter) {
        super(filter);
        String shader_vert = ShaderScript.GetShaderScript(ShaderScript._ShaderScriptType_OES_Vert);
        String shader_frag = ShaderScript.GetShaderScript(ShaderScript._ShaderScriptType_OES_Frag);
        _filter_oes =
                TextureFilter.Create_Instance(
                        ITextureFilter._FilterType_OES, shader_vert, shader_frag);

        // The field initializer for _OESMatrixTransformationFlag has already run before this line,
        // so the default _TYPE_MOVE (0) sets the initial vertex coordinates.
        SetOESMatrixTransformationFlag(_OESMatrixTransformationFlag);
    }

    private TextureFilter _filter_oes;
    private int _OESMatrixTransformationFlag = _TYPE_MOVE;

    @Override
    public boolean SetOESMatrixTransformationFlag(int flag) {
        // Both arrays hold the same four corners of the -1..1 quad as x,y pairs, in different
        // orders. Any flag other than 0 or 1 returns false and keeps the previous coordinates.
        boolean ret = false;
        float[] fVertexCo = null;
        if (flag == _TYPE_MOVE) {
            fVertexCo = new float[] {-1.0F, 1.0F, -1.0F, -1.0F, 1.0F, 1.0F, 1.0F, -1.0F};
        } else if (flag == _TYPE_CAMERA) {
            fVertexCo = new float[] {-1.0F, -1.0F, 1.0F, -1.0F, -1.0F, 1.0F, 1.0F, 1.0F};
        }
        if (fVertexCo != null) {
            _OESMatrixTransformationFlag = flag;
            _filter_oes.SetVertexCo(fVertexCo);
            ret = true;
        } // end if
        return ret;
    }

    @Override
    public boolean Init() {
        // Returns true only when a second filter exists; the OES filter is created either way.
        boolean ret = false;
        _filter_oes.Create();
        if (_filter != null) {
            _filter.Create();
            ret = true;
        } // end if
        return ret;
    }

    @Override
    public boolean UnInit() {
        boolean ret = false;
        if (_filter != null) {
            _filter.Destroy();
        } // end if
        _filter_oes.Destroy();
        ret = true;
        return ret;
    }

    @Override
    public boolean ChangeSize(int nWidth, int nHeight) {
        boolean ret = false;
        _filter_oes.SizeChanged(nWidth, nHeight);
        if (_filter != null) {
            _filter.SizeChanged(nWidth, nHeight);
            ret = true;
        } // end if
        return ret;
    }

    @Override
    public boolean Process(int nTextureID) {
        boolean ret = false;

        if (_filter != null) {
            // The OES stage renders into an intermediate texture whose id becomes the second
            // filter's input; without a second filter, the OES stage draws directly.
            _filter.Draw(_filter_oes.DrawToTexture(nTextureID));
        } else {
            _filter_oes.Draw(nTextureID);
        }
        ret = true;
        return ret;
    }

    @Override
    public float[] GetTextureMatrix() {
        return _filter_oes.GetTextureMatrix();
    }
}
