/*
 * Base for a texture processor that holds an optional ITextureFilterWrap in _filter.
 * CreateInstance hands that filter to TextureProcessorWrap. The subclass handles Init, ChangeSize,
 * Process and UnInit, plus a watermark bitmap and its position.
 */
package com.media.mediasdk.UI;

import android.graphics.Bitmap;

import com.media.mediasdk.common.Rect;
import com.media.mediasdk.core.OpenGL.TextureProcessorWrap;

public abstract class ITextureProcessorWrap extends IProcessor {

    public static ITextureProcessorWrap CreateInstance(){
        return  CreateInstance(null);
    }

    public static ITextureProcessorWrap CreateInstance(ITextureFilterWrap filter){
        ITextureProcessorWrap _instance = null;

        do {

            _instance = TextureProcessorWrap.Create_Instance(filter);

        }while (false);

        return _instance;
    }

    /**
     * A null processor is skipped. A TextureProcessorWrap goes through Destory_Instance, and other
     * subclasses get UnInit. The result is always null.
     */
    public static ITextureProcessorWrap DestoryInstance(ITextureProcessorWrap processor){
        ITextureProcessorWrap _instance = processor;

        do {
            if(null == _instance){
                break;
            }

            if(_instance instanceof TextureProcessorWrap){
                _instance = TextureProcessorWrap.Destory_Instance((TextureProcessorWrap)_instance);
            }else{
                _instance.UnInit();
            }


        }while (false);

        _instance = null;

        return _instance;
    }

    protected ITextureFilterWrap _filter = null;

    public ITextureProcessorWrap(){
        this(null);
    }

    public ITextureProcessorWrap(ITextureFilterWrap filter){
        this._filter = filter;
    }

    public abstract void SetWaterMark(Bitmap bitmap);

    public abstract void SetWaterMarkPosition(Rect rcWaterMark);

    /**
     * Only replaces the reference; the previous filter is not destroyed here.
     */
    public void SetFilter(ITextureFilterWrap textureFilterWrap){
        this._filter = textureFilterWrap;
    }

    public abstract boolean SetOESMatrixTransformationFlag(int v);

    public abstract boolean Init();

    public abstract boolean UnInit();

    public abstract boolean ChangeSize(int width, int height);

    public abstract boolean Process(int textureId);

    public abstract float[] GetTextureMatrix();

    public ITextureFilterWrap GetTextureFilterWrap(){
        return _filter;
    }
}
