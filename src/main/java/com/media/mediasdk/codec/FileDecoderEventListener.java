/*
 * Callback contract a file decoder uses to report status changes, each decoded frame with its
 * timestamps and stream index, and codec errors.
 */
package com.media.mediasdk.codec;

import com.media.mediasdk.codec.common.MediaObject;

public interface FileDecoderEventListener {

    boolean OnDecoderStatus(int fileCodecType, int decoderStatus, MediaObject mediaObject, int error);
    int DecodeCallback_Frame(int codecType, int codecWorker, int frameType, byte[] buffer, int size, int colorSpace, long pts, long dts, int streamIndex);
    int ErrorCallback(int FunType, int MediaType, int CodecType, int CodecWorker, int error);

}
