/*
 * Callback contract through which an encoder reports status changes, each encoded frame with its
 * type, ID and timestamps, and errors.
 */
package com.media.mediasdk.codec;

import com.media.mediasdk.codec.common.MediaObject;

public interface VideoEncoderEventListener {
    boolean OnEncoderStatus(int codecType, int status, MediaObject mediaInfo, int ret);

    int EncodeCallback_Frame(int codecType, int videoCodecWorker,
                             int pictureID, byte[] frame, int len, int frameType,
                             int frameID, long pts, long dts);

    int ErrorCallback(int codecType, int videoCodecWorker,int pictureID, int error);
}
