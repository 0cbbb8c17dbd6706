/*
 * Callbacks a video decoder uses to deliver decoded frames, report errors per picture id, and
 * signal status changes.
 */
package com.media.mediasdk.codec;

import com.media.mediasdk.codec.common.MediaObject;

public interface VideoDecoderEventListener {
	public int DecodeCallback_Frame(int codecType, int videoCodecWorker, byte[] frame,
			int len, int nColorSpace, long pts, int nFrameID);

	public int ErrorCallback(int codecType, int videoCodecWorker, int pictureID, int error);
	public boolean OnDecoderStatus(int funType, int status, MediaObject media, int ret);
}
