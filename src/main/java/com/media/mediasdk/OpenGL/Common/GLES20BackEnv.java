/*
 * Declares an empty public class with no fields or methods.
 */
package com.media.mediasdk.OpenGL.Common;

public class GLES20BackEnv {}
