/*
 * Abstract camera recorder over IRecorder; CreateInstance returns a CameraRecorderImpl, and the
 * no-argument constructor passes version 2 to IRecorder.
 */
package com.media.mediasdk.core.record.RDRecorder;

import com.media.mediasdk.UI.IRecorder;

public abstract class CameraRecorder extends IRecorder {

    //默认使用该版本
    public static CameraRecorder CreateInstance() {
        return new CameraRecorderImpl();
    }

    public CameraRecorder() {
        this(_Recorder_Ver_2);
    }

    protected CameraRecorder(int ver) {
        super(ver);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

}
