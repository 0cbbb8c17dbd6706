/*
 * Serves shader text from a HashMap cache and falls back to JNIShaderScript on a miss. It also
 * maps the global FilterParams state to texture asset paths and loads them. Both texture methods
 * depend on FilterParams.context being set first.
 */
package com.media.mediasdk.OpenGL.processor;

import com.media.mediasdk.OpenGL.Common.TextureUtil;
import com.media.mediasdk.OpenGL.filterHelper.FilterType;

import java.util.HashMap;
import java.util.Map;

/**
 * 该类是着色器脚本结构的具体实现
 */
class ShaderScriptImpl extends ShaderScript
{
    /**
     * Only non-null scripts are stored, so a failed fetch is retried on the next call.
     */
    public static Map<Integer, String> _shaderScripts = new HashMap<Integer, String>();

    public ShaderScriptImpl()
    {
    }

    public static String GetShaderScript(int shaderType)
    {
        String shaderScript = null;

        if (_shaderScripts.containsKey(shaderType))
            shaderScript = _shaderScripts.get(shaderType);

        if (shaderScript == null)
        {
            shaderScript = JNIShaderScript.GetShaderScript(shaderType);
            if (shaderScript != null)
                _shaderScripts.put(shaderType, shaderScript);
        }
        return shaderScript;
    }

    public static String GetTextureFilterRes(FilterType filterType, int index)
    {
        String filepath = null;

        // Needs both a Context and a type other than NONE. For example, GRAY with index 1 gives
        // "filter/bluevintage_mask1.jpg", index 2 gives null, and WARM or SKETCH give null.
        if (FilterParams.context != null && FilterType.NONE != FilterParams.type)
        {
            if (FilterType.FAIRTYABLE == FilterParams.type)
                filepath = "filter/fairy_tale.png";
            else if (FilterType.WARM == FilterParams.type || FilterType.SKETCH == FilterParams.type)
            {
            } else if (FilterType.GRAY == FilterParams.type)
            {
                if (index == 0)
                    filepath = "filter/warm_layer1.jpg";
                else if (index == 1)
                    filepath = "filter/bluevintage_mask1.jpg";
            }
        }

        return filepath;
    }

    public static int LoadFilterTexture(FilterType filterType, int index)
    {
        int textureId = TextureUtil.NO_TEXTURE;

        String filepath = GetTextureFilterRes(filterType, index);
        if (filepath != null)
            textureId = TextureUtil.LoadTexture(FilterParams.context, filepath);

        return textureId;
    }
}
