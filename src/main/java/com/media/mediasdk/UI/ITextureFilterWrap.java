/*
 * Base for an OpenGL texture filter. The static methods forward to TextureFilterWrap to map a
 * FilterType to an int, set a Context, switch filters, and create or destroy instances. The
 * abstract methods cover a filter's life, from Create through SizeChanged and Draw or
 * DrawToTexture to Destroy. The setters can replace vertex and texture coordinates, buffers and
 * matrices. The int type given at construction is kept in _type and read back by GetType.
 */
package com.media.mediasdk.UI;

import android.content.Context;

import com.media.mediasdk.OpenGL.ITextureFilter;
import com.media.mediasdk.OpenGL.filterHelper.FilterType;
import com.media.mediasdk.core.OpenGL.TextureFilterWrap;

import java.nio.FloatBuffer;

public abstract class ITextureFilterWrap {

    /**
     * Each type constant takes its initial value from the matching ITextureFilter constant when
     * the class loads.
     */
    public static int _FilterType_Unknown = ITextureFilter._FilterType_Unknown;

    public static int _FilterType_Base = ITextureFilter._FilterType_Base;
    public static int _FilterType_BaseFunc = ITextureFilter._FilterType_BaseFunc;
    public static int _FilterType_Beautify = ITextureFilter._FilterType_Beautify;
    public static int _FilterType_BlackMagic = ITextureFilter._FilterType_BlackMagic;
    public static int _FilterType_Candy = ITextureFilter._FilterType_Candy;
    public static int _FilterType_FairtyTable = ITextureFilter._FilterType_FairtyTable;
    public static int _FilterType_Faltung3x3 = ITextureFilter._FilterType_Faltung3x3;   //浮雕,边缘检测
    public static int _FilterType_FluoreScense = ITextureFilter._FilterType_FluoreScense;   //荧光
    public static int _FilterType_Gray = ITextureFilter._FilterType_Gray;
    public static int _FilterType_Group = ITextureFilter._FilterType_Group;
    public static int _FilterType_Lazy = ITextureFilter._FilterType_Lazy;
    public static int _FilterType_OES = ITextureFilter._FilterType_OES;
    public static int _FilterType_Proxy = ITextureFilter._FilterType_Proxy;
    public static int _FilterType_Roll = ITextureFilter._FilterType_Roll;
    public static int _FilterType_Sketch = ITextureFilter._FilterType_Sketch;
    public static int _FilterType_StickFigure = ITextureFilter._FilterType_StickFigure;
    public static int _FilterType_Warm = ITextureFilter._FilterType_Warm;
    public static int _FilterType_WaterColor = ITextureFilter._FilterType_WaterColor;
    public static int _FilterType_WaterMark = ITextureFilter._FilterType_WaterMark;
    public static int _FilterType_YUVOutput = ITextureFilter._FilterType_YUVOutput;
    public static int _FilterType_Export = ITextureFilter._FilterType_Export;

    /**
     * Returns whatever int code TextureFilterWrap.Get_TextureFilterType gives for the FilterType.
     */
    public static int GetTextureFilterType(FilterType filterType){
        return TextureFilterWrap.Get_TextureFilterType(filterType);
    }

    public static void SetFilterContext(Context context){
        TextureFilterWrap.Set_FilterContext(context);
    }

    public static void ChangeFilter(FilterType filterType){
        TextureFilterWrap.Change_Filter(filterType);
    }

    /**
     * Defaults isCreateFilter to true; TextureFilterWrap.Create_Instance decides what that flag
     * does.
     */
    public static ITextureFilterWrap CreateInstance(int type){
        return CreateInstance(type,true);
    }

    public static ITextureFilterWrap CreateInstance(int type, boolean isCreateFilter){
        ITextureFilterWrap _instance = null;

        do {

            _instance = TextureFilterWrap.Create_Instance(type, isCreateFilter);

        }while (false);

        return _instance;
    }

    /**
     * A null filter returns null at once. A TextureFilterWrap is passed to Destory_Instance, while
     * any other subclass has Destroy called on it directly. The result is always null, so
     * assigning it back clears the caller's reference.
     */
    public static ITextureFilterWrap DestoryInstance(ITextureFilterWrap filter){
        ITextureFilterWrap _instance = filter;

        do {
            if(null == _instance){
                break;
            }

            if(_instance instanceof TextureFilterWrap){
                _instance = TextureFilterWrap.Destory_Instance((TextureFilterWrap)_instance);
            }else{
                _instance.Destroy();
            }

            _instance = null;
        }while (false);

        return _instance;
    }

    protected int _type = _FilterType_Unknown;

    /**
     * Starts with _FilterType_Unknown until a type is given through the other constructor.
     */
    protected ITextureFilterWrap(){
        this(_FilterType_Unknown);
    }

    public ITextureFilterWrap(int type){
        _type = type;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    public int GetType(){
        return _type;
    }

    public abstract boolean Create();

    public abstract boolean Destroy();

    public abstract void SizeChanged(int width, int height);

    public abstract boolean Draw(int texture);

    public abstract int DrawToTexture(int texture);

    public abstract float[] GetVertexMatrix();

    public abstract float[] GetTextureMatrix();

    public abstract void SetVertexCo(float[] vertexCo);

    public abstract void SetTextureCo(float[] textureCo);

    public abstract void SetVertexBuffer(FloatBuffer vertex);

    public abstract void SetTextureBuffer(FloatBuffer texture);

    public abstract void SetVertexMatrix(float[] mtx);

    public abstract void SetTextureMatrix(float[] mtx);

    public abstract void RunOnGLThread(Runnable runable);

    public abstract ITextureFilter GetTextureFilter();
}
