/*
 * ILogger that discards every message, used where output should be silenced.
 */
package com.media.mediasdk.common.log;

class EmptyLogger implements ILogger {

	@Override
	public void log(int level, String key, String value) {
		// Do nothing
	}

}
