/*
 * Integer codes for capture phases and general states; both sets use zero for unknown and the same
 * values 1 to 3 for start, run and stop.
 */
package com.media.mediasdk.codec.common;

public interface AVCommon {

	public final static int _Capture_UnKnown = 0;
	public final static int _Capture_Start = 1;
	public final static int _Capture_Run = 2;
	public final static int _Capture_Stop = 3;
	public final static int _Capture_Switch = 4;

	public final static int _State_UnKnown = 0;
	public final static int _State_Start = 1;
	public final static int _State_Run = 2;
	public final static int _State_Stop = 3;
}
