/*
 * Declares an empty public class with no fields or methods.
 */
package com.media.mediasdk.common;

public class JList {
}
