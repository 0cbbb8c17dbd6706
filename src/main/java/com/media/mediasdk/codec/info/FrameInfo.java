/*
 * Base class for per-frame info: it holds the flag bits and makes each subclass supply Copy. The
 * flags are separate bits that combine with OR, so a key frame that also ends the stream has flags
 * 1 | 4 = 5.
 */
package com.media.mediasdk.codec.info;

import com.media.mediasdk.codec.common.MediaObject;

/**
 * 帧信息
 */
public abstract class FrameInfo extends MediaObject
{
	/**
	 * 关键帧标识
	 */
	final static public int FLAG_KEY_FRAME = 1;
	/**
	 * 配置帧标识
	 */
	final static public int FLAG_CODEC_CONFIG = 2;
	/**
	 * 结束帧标识
	 */
	final static public int FLAG_END_OF_STREAM = 4;
	/**
	 * 部分帧标识
	 */
	final static public int FLAG_PARTIAL_FRAME = 8;
	/**
	 * 帧标识flag
	 */
	public int flags;
	/**
	 * 初始化
	 */
	protected FrameInfo() {
        super(_MediaObject_Type_FrameInfo);
	
	}

    /**
     * Lets subclasses pass their own type code, as AudioFrameInfo and VideoFrameInfo do.
     */
    protected FrameInfo(int _type) {
        super(_type);
    }

    /**
	 * 重置
	 */
	@Override public void ReSet() {
	    flags = 0;
	}

    public abstract FrameInfo Copy();

}
