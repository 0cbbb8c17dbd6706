/*
 * Declares an empty listener interface with no methods.
 */
package com.media.mediasdk.codec;

public interface FileEncoderEventListener {
}
