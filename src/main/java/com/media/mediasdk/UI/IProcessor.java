/*
 * Empty common supertype extended by the editor, mixer, recorder and watermark bases.
 */
package com.media.mediasdk.UI;

public abstract class IProcessor {

    protected IProcessor(){

    }

}
