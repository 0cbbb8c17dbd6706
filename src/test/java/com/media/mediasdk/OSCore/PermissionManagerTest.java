/*
 * Checks, on an activity, that PermissionManager.CheckPermission returns true and asks, with
 * request code 0, only for those UIConst permissions not yet granted. It also checks that nothing
 * is asked once all of them are granted.
 */
package com.media.mediasdk.OSCore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;

import com.media.mediasdk.UI.UIConst;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionManagerTest {
    @Test
    public void asksOnlyForWhatIsNotGranted() {
        Application app = RuntimeEnvironment.getApplication();
        // Two are granted, so the expected request is UIConst.PERMISSIONS without these two, in
        // the list's order.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.INTERNET);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        assertTrue(PermissionManager.CheckPermission(activity, app));

        // The expected list is built from the constant, so the test follows any change to
        // UIConst.PERMISSIONS; remove does nothing for a permission the list lacks.
        List<String> expected = new ArrayList<>(Arrays.asList(UIConst.PERMISSIONS));
        expected.remove(Manifest.permission.CAMERA);
        expected.remove(Manifest.permission.INTERNET);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(0, request.requestCode);
        // Compared as arrays, so the request must keep the list's order.
        assertArrayEquals(expected.toArray(new String[0]), request.requestedPermissions);
    }

    @Test
    public void asksNothingWhenAllAreGranted() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(UIConst.PERMISSIONS);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        assertTrue(PermissionManager.CheckPermission(activity, app));
        // Null means no request was made at all, not an empty one.
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }
}
