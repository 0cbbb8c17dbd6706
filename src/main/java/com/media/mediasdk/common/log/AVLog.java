/*
 * Static logging helpers that write to Android's log with a tag carrying the calling thread's id,
 * and one global switch turns all of them on or off. The one-argument forms pass an empty label.
 * The byte-array forms all funnel into one four-argument method that builds a short hex dump.
 */
package com.media.mediasdk.common.log;

import android.util.Log;

public class AVLog {
	/**
	 * Global switch read by every log method, without synchronization; setting it false silences
	 * all output.
	 */
	public static boolean _PrintfLog = true;

	public static long GetThreadID() {
		return Thread.currentThread().getId();
	}

	public static void INFO(String msg) {
		INFO("", msg);
	}

	public static void WARN(String msg) {
		WARN("", msg);
	}

	public static void Error(String msg) {
		Error("", msg);
	}

	public static void Debug(String msg) {
		Debug("", msg);
	}

	public static void INFO(String label, String msg) {
		if (_PrintfLog) {
			// The message reads label, two spaces, colon, space, msg, so an empty label leaves the
			// line starting with spaces.
			Log.i("AVMedia - thread:" + GetThreadID(), label + "  : " + msg);
		}
	}

	public static void WARN(String label, String msg) {
		if (_PrintfLog) {
			Log.w("AVMedia - thread:" + GetThreadID(), label + "  : " + msg);
		}
	}

	public static void Error(String label, String msg) {
		if (_PrintfLog) {
			Log.e("AVMedia - thread:" + GetThreadID(), label + "  : " + msg);
		}
	}

	public static void Debug(String label, String msg) {
		if (_PrintfLog) {
			Log.d("AVMedia - thread:" + GetThreadID(), label + "  : " + msg);
		}
	}

	public static void Debug_ByteArray(byte[] data) {
		Debug_ByteArray("", data);
	}

	public static void Debug_ByteArray(String label, byte[] data) {
		Debug_ByteArray(label, data, null);
	}

	public static void Debug_ByteArray(String label, byte[] data, String tail) {
		Debug_ByteArray(label, null, data, tail);
	}

	public static void Debug_ByteArray(String label, String type, byte[] data) {
		Debug_ByteArray(label, type, data, null);
	}

	/**
	 * Example: label "SPS", type null, data {0x00,0x0A,0xFF}, tail null gives "SPS : 0 a ff ". Hex
	 * digits are unpadded, so 0x0A prints as "a". The string is built even when logging is off,
	 * because the switch is checked only at the end.
	 */
	public static void Debug_ByteArray(String label, String type, byte[] data, String tail) {
		String msg = "";
		if (null != label && label.length() > 0) {
			msg = label + " : " + msg;
		}
		if (null != type && type.length() > 0) {
			msg = msg + "-(" + type + ")";
		}
		if (null != data) {
			int len = data.length;
			// Dump at most the first 20 bytes as hex.
			len = len > 20 ? 20 : len;
			if (len > 0) {
				for (int i = 0; i < len; i++) {
					msg = msg + Integer.toHexString(data[i] & 0xFF) + " ";
				}
			}
		}
		if (null != tail && tail.length() > 0) {
			msg = msg + " " + tail;
		}
		if (_PrintfLog) {
			Log.d("AVMedia - thread:" + GetThreadID(), msg);
		}
	}

}
