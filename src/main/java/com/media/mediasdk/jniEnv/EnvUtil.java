/*
 * Hands the external storage root path to the native library, which is loaded when this class is
 * first initialized.
 */
package com.media.mediasdk.jniEnv;

import android.os.Environment;

public class EnvUtil {
	static{
		SDKLoad.Load();
	}
	private static String GetHomeDir(){
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}
	
	public static void SetHomeDir(){
		String homeDir = Environment.getExternalStorageDirectory().getAbsolutePath();
		SetHomeDir(homeDir);
	}
	
	private static native void SetHomeDir(String homeDir);
}
