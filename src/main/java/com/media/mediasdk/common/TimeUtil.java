/*
 * Measures elapsed milliseconds since construction or the last Reset, using the monotonic
 * System.nanoTime clock.
 */
package com.media.mediasdk.common;

public class TimeUtil
{
    private long _time_ms = 0;

    //perface method----------------------------------------------
    public TimeUtil()
    {
        Reset();
    }
    public void Reset()
    {
        _time_ms = System.nanoTime() / 1000 / 1000;
    }
    public long GetCurrentTime_MS()
    {
        // Both readings are cut to whole milliseconds before they are subtracted.
        return System.nanoTime() / 1000 / 1000 - _time_ms;
    }
}
