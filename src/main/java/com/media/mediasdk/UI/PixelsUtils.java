/*
 * Converts between dp and pixels and reports screen dimensions, using the resources of one Context
 * held by a lazily created singleton. The first Context passed to getInstance is kept for the life
 * of the process. Every later call returns that same instance, whatever Context it is given.
 */
package com.media.mediasdk.UI;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

@SuppressWarnings("WeakerAccess")
public class PixelsUtils {

    private Context _context;
    private static PixelsUtils _instance = null;

    public static PixelsUtils getInstance(Context context) {
        if (_instance == null) {
            synchronized (PixelsUtils.class) {
                if (_instance == null) {
                    _instance = new PixelsUtils(context);
                }
            }
        }
        return _instance;
    }

    private PixelsUtils(Context context) {
        _context = context;
    }

    /**
     * In landscape the metrics are swapped so the result is the width as seen in portrait. For
     * example, landscape metrics of 2340x1080 give 1080. Any other orientation returns 0.
     */
    public int getWidthPixels() {
        DisplayMetrics displayMetrics = _context.getResources().getDisplayMetrics();
        Configuration cf = _context.getResources().getConfiguration();
        int ori = cf.orientation;
        if (ori == Configuration.ORIENTATION_LANDSCAPE) {
            return displayMetrics.heightPixels ;
        } else if (ori == Configuration.ORIENTATION_PORTRAIT) {
            return displayMetrics.widthPixels;
        }

        return 0;
    }

    public int getHeightPixels() {
        DisplayMetrics displayMetrics = _context.getResources().getDisplayMetrics();
        Configuration cf = _context.getResources().getConfiguration();
        int ori = cf.orientation;
        if (ori == Configuration.ORIENTATION_LANDSCAPE) {
            return displayMetrics.widthPixels;
        } else if (ori == Configuration.ORIENTATION_PORTRAIT) {
            return displayMetrics.heightPixels;
        }

        return 0;
    }

    /**
     * Adding 0.5 before truncating rounds to the nearest value for non-negative input. For
     * example, 10dp at density 2.75 gives 27.5 + 0.5 = 28px.
     */
    public int dp2px(float dpValue) {
        final float scale = _context.getResources().getDisplayMetrics().density;
        return (int)(dpValue * scale + 0.5f);
    }

    public int px2dp(float pxValue) {
        final float scale = _context.getResources().getDisplayMetrics().density;
        return (int)(pxValue / scale + 0.5f);
    }

}
