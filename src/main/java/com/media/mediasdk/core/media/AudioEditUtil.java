/*
 * Init and UnInit both have empty bodies, so calling either has no effect.
 */
package com.media.mediasdk.core.media;

public class AudioEditUtil {
    public void Init()
    {}
    public void UnInit()
    {}
}
