/*
 * Holds the metadata of one media file in a MetaInfo that the constructor creates once and ReSet
 * clears in place.
 */
package com.media.mediasdk.codec.info;

import com.media.mediasdk.codec.common.MediaObject;

/**
 * 文件信息
 */
public class FileInfo extends MediaObject {
    /**
     * 信息属性
     */
    public MetaInfo meta;
    //perface method------------------------------------------------------------------

    /**
     * 初始化
     */
    public FileInfo() {
        super(_MediaObject_Type_FileInfo);

        meta = new MetaInfo();
    }

    /**
     * 重置
     */
    @Override
    public void ReSet() {
        // Clears meta in place rather than replacing it, so references already taken to it stay
        // attached to this object.
        meta.ReSet();
    }
}
