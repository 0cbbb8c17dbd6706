package com.media.mediasdk.codec;

import com.media.mediasdk.codec.common.MediaObject;

/**
 * Callbacks an encoder uses to report status changes, each encoded frame and errors to its owner.
 */
public interface VideoEncoderEventListener {
    boolean OnEncoderStatus(int codecType, int status, MediaObject mediaInfo, int ret);

    int EncodeCallback_Frame(int videoCodecType, int index,
                             int picid, byte[] pbuf, int buflen, int pictype,
                             int frameType, long pts, long dts);

    int ErrorCallback(int codecType, int videoCodecType,int errorCode, int errorCallBackData);
}
