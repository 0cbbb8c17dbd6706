/*
 * Declares an empty public class with no fields or methods of its own.
 */
package com.media.mediasdk.codec;

public class AudioEncoder_H {
}
