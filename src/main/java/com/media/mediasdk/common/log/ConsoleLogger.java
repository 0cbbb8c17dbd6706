/*
 * Forwards ILogger calls to Android's log, using key as the tag; WARN and any unrecognized level
 * are written as warnings.
 */
package com.media.mediasdk.common.log;

import android.util.Log;

public class ConsoleLogger implements ILogger {

	@Override
	public void log(int level, String key, String value) {
		switch (level) {
			case ILogger.DEBUG:
				Log.d(key, value);
				break;
			case ILogger.INFO:
				Log.i(key, value);
				break;
			case ILogger.ERROR:
				Log.e(key, value);
				break;
			default:
				Log.w(key, value);
		}
	}

}
