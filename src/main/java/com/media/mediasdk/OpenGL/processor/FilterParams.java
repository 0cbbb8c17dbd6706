/*
 * Shared static filter type and Context that ShaderScriptImpl reads to choose and load texture
 * assets.
 */
package com.media.mediasdk.OpenGL.processor;

import android.content.Context;

import com.media.mediasdk.OpenGL.filterHelper.FilterType;

public class FilterParams
{
    public static FilterType type = FilterType.NONE;
    public static Context context;
}
