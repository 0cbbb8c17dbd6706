/*
 * Checks that the native library loads and that the loaded flag reads true through both the
 * interface and SDKLoad.
 */
package com.media.mediasdk.jniEnv;

import static org.junit.Assert.assertTrue;

import com.media.mediasdk.UI.ISDKLoad;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SDKLoadTest {
    @Test
    public void loadsTheNativeLibraryOnceAndCachesTheResult() {
        assertTrue(ISDKLoad.Load());
        assertTrue(ISDKLoad.IsLoad());
        // A repeat Load still reports success.
        assertTrue(ISDKLoad.Load());
        assertTrue(SDKLoad.IsLoad());
    }
}
