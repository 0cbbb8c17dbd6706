/*
 * Numbered ids for shader sources, plus static helpers that delegate to ShaderScriptImpl. That
 * class caches text fetched from native code and resolves filter texture assets.
 */
package com.media.mediasdk.OpenGL.processor;

import com.media.mediasdk.OpenGL.filterHelper.FilterType;

import java.util.HashMap;
import java.util.Map;

/**
 * 该类定义着色器脚本结构
 */
public class ShaderScript
{
    /**
     * These ids are the keys passed to the native lookup and to the script cache. They are mutable
     * static ints, not constants, so they cannot serve as switch case labels.
     */
    public static int _ShaderScriptType_Unknown = 0;

    public static int _ShaderScriptType_Base_Vert = 1;
    public static int _ShaderScriptType_Base_Frag = 2;
    public static int _ShaderScriptType_OES_Vert = 3;
    public static int _ShaderScriptType_OES_Frag = 4;
    public static int _ShaderScriptType_Sketch_Frag = 5;
    public static int _ShaderScriptType_Warm_Frag = 6;
    public static int _ShaderScriptType_Buautify_Vert = 7;
    public static int _ShaderScriptType_Beautify_Frag = 8;
    public static int _ShaderScriptType_Color_Gray_Frag = 9;
    public static int _ShaderScriptType_Convert_eo_yuv420p_Frag = 10;
    public static int _ShaderScriptType_Convert_export_yuv_Frag = 11;
    public static int _ShaderScriptType_Convert_export_yuv420p_Frag = 12;
    public static int _ShaderScriptType_Convert_export_yuv420sp_Frag = 13;
    public static int _ShaderScriptType_Effect_Fluorescence_Frag = 14;
    public static int _ShaderScriptType_Effect_water_color_step1_Frag = 15;
    public static int _ShaderScriptType_Effect_water_color_Frag = 16;
    public static int _ShaderScriptType_Func_Candy_Frag = 17;
    public static int _ShaderScriptType_Func_faltung3x3_Frag = 18;
    public static int _ShaderScriptType_Func_gauss_Frag = 19;
    public static int _ShaderScriptType_Func_sobel_Frag = 20;
    public static int _ShaderScriptType_Func_sobel2_Frag = 21;
    public static int _ShaderScriptType_FairtyTable_Frag = 22;
    public static int _ShaderScriptType_YUVOutputFilter_Head = 23;
    public static int _ShaderScriptType_YUVOutputFilter_EXPORT_TYPE_I420 = 24;
    public static int _ShaderScriptType_YUVOutputFilter_EXPORT_TYPE_YV12 = 25;
    public static int _ShaderScriptType_YUVOutputFilter_EXPORT_TYPE_NV12 = 26;
    public static int _ShaderScriptType_YUVOutputFilter_EXPORT_TYPE_NV21 = 27;

    /**
     * GetShaderScript uses ShaderScriptImpl's separate map of the same name, not this one.
     */
    public static Map<Integer, String> _shaderScripts = new HashMap<Integer, String>();

    /**
     * Returns null when neither the cache nor native code has the script.
     */
    public static String GetShaderScript(int shaderType)
    {
        return ShaderScriptImpl.GetShaderScript(shaderType);
    }

    /**
     * The filterType argument is passed through, but the choice is made from FilterParams.type.
     */
    public static String GetTextureFilterRes(FilterType filterType, int index)
    {
        return ShaderScriptImpl.GetTextureFilterRes(filterType, index);
    }

    /**
     * Returns TextureUtil.NO_TEXTURE when no asset path applies.
     */
    public static int LoadFilterTexture(FilterType filterType, int index)
    {
        return ShaderScriptImpl.LoadFilterTexture(filterType, index);
    }
}
