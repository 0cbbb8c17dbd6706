/*
 * Bundles the four values into final fields, so one instance can go unchanged to every observer of
 * a frame.
 */
package com.media.mediasdk.core.media;

import android.opengl.EGLContext;

/**
 * One processed frame as VideoSurfaceProcessor hands it to its observers, on its GL thread: a
 * GL_TEXTURE_2D in the processor's EGL context (which observers share), its time in nanoseconds,
 * and whether it ends the stream.
 */
public class TextureFrame {
    public final EGLContext context;
    public final int textureId;
    public final long timeStamp;
    /**
     * True only for the provider's last frame; the processor stops looping after notifying it.
     */
    public final boolean end;

    public TextureFrame(EGLContext context, int textureId, long timeStamp, boolean end) {
        this.context = context;
        this.textureId = textureId;
        this.timeStamp = timeStamp;
        this.end = end;
    }
}
