package com.media.mediasdk.core.player;

/**
 * Receives the decoded video's width, height and rotation so the UI can resize its view.
 */
public interface IPlayerCallBack {

    /**
     * 解码完成后通知UI控件大小变化
     * @param width
     * @param height
     * @param rotation
     */
    void videoAspect(int width, int height, int rotation);
}
