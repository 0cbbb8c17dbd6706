/*
 * Decodes bitmaps either from an asset path, opened as a stream and closed after decoding, or from
 * a resource id; both return whatever BitmapFactory gives, which is null for data it cannot
 * decode.
 */
package com.media.mediasdk.common;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.media.mediasdk.common.log.AVLog;

import java.io.IOException;
import java.io.InputStream;

/**
 * Loads images from the app's assets and resources. Not codec.FileUtil, which handles MP4 files.
 */
public class FileUtil {
    private static final String TAG = "FileUtil";

    /**
     * Decodes the asset at fileName through the AssetManager. Null when it is missing or not an
     * image.
     */
    public static Bitmap GetImageFromAssetsFile(Resources resources, String fileName) {
        Bitmap ret = null;
        // The try-with-resources closes the asset stream whether or not decoding succeeds, and an
        // IOException such as a missing file leaves ret null.
        try (InputStream is = resources.getAssets().open(fileName)) {
            ret = BitmapFactory.decodeStream(is);
        } catch (IOException e) {
            AVLog.Error(TAG, "asset " + fileName + ":" + e);
        }
        return ret;
    }

    public static Bitmap GetBitmapFromResource(Resources resources, int resId) {
        return BitmapFactory.decodeResource(resources, resId);
    }
}
