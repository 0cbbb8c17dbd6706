/*
 * Logging contract: one method taking a severity level from the constants below, a key, and
 * message text.
 */
package com.media.mediasdk.common.log;

public interface ILogger {

	public static final int DEBUG = 1;
	public static final int INFO = 2;
	public static final int WARN = 3;
	public static final int ERROR = 4;

	public void log(int level, String key, String value);
}
