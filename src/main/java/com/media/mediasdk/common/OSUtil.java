/*
 * Static helpers for paths on external storage, plus one call that forwards to EnvUtil.
 */
package com.media.mediasdk.common;

import android.os.Build;
import android.os.Environment;

import com.media.mediasdk.jniEnv.EnvUtil;

public class OSUtil {
	public static String GetCameraPath() {
        String rootPath = Environment.getExternalStorageDirectory().getPath() + "/DCIM";
        // On devices reporting this one brand the camera folder is DCIM/Camera; on all others the
        // plain DCIM folder is returned.
        if(Build.BRAND.equals("Xiaomi")){ // 小米手机
            rootPath = Environment.getExternalStorageDirectory().getPath() + "/DCIM/Camera";
        }
        return rootPath;
    }

    public static void SetHomeDir(){
        EnvUtil.SetHomeDir();
    }

    public static String GetHomeDir(){
        // Returns the absolute path, while GetCameraPath builds its result from getPath.
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }
}
