/*
 * Plain holder for a filter's on/off flag, its type, two untyped parameters and its resources.
 */
package com.media.mediasdk.OpenGL.filterHelper;

import android.content.res.Resources;

public class FilterItem {
    boolean     enable;
    FilterType  type;
    Object      param1;
    Object      param2;
    Resources   resources;
}
