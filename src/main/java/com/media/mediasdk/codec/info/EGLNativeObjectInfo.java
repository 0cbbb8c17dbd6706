/*
 * Pairs an Android drawing target (a SurfaceHolder, Surface or SurfaceTexture) with a type code.
 * IsValid checks that the two agree before the target is used.
 */
package com.media.mediasdk.codec.info;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.media.mediasdk.codec.common.MediaObject;

/**
 * 绘制目标对象信息
 */
public class EGLNativeObjectInfo extends MediaObject {
    /**
     * Type codes for the object field; Unknown is the default and never passes IsValid.
     */
    public static final int _ObjectType_Unknown = 0;
    public static final int _ObjectType_SurfaceHolder = 1;
    public static final int _ObjectType_Surface = 2;
    public static final int _ObjectType_SurfaceTexture = 3;
    public Object object;
    public int type;

    //perface method-----------------------------------------
    public EGLNativeObjectInfo() {
        this(null, _ObjectType_Unknown);
    }

    public EGLNativeObjectInfo(Object object, int type) {
        super(_MediaObject_Type_EGLNativeObject);
        this.object = object;
        this.type = type;
    }

    @Override
    public void ReSet() {
        this.object = null;
        this.type = _ObjectType_Unknown;
    }

    /**
     * Returns true only when object is non-null and its runtime class matches type. For example, a
     * Surface tagged _ObjectType_SurfaceTexture gives false, and so does any object tagged
     * _ObjectType_Unknown.
     */
    public boolean IsValid() {
        boolean ret = false;
        if (null != object) {
            if ((object instanceof SurfaceHolder) && (_ObjectType_SurfaceHolder == type)) {
                ret = true;
            } else if ((object instanceof Surface) && (_ObjectType_Surface == type)) {
                ret = true;
            } else if ((object instanceof SurfaceTexture) && (_ObjectType_SurfaceTexture == type)) {
                ret = true;
            }
        }

        return ret;
    }
}
