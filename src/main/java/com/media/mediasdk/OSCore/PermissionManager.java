/*
 * On Android 6.0 (API 23) and later, checks each permission in UIConst.PERMISSIONS, gathers the
 * ones not yet granted and asks for them in a single request tagged with
 * UIConst.PERMISSION_REQUEST_CODE; on older versions nothing is requested.
 */
package com.media.mediasdk.OSCore;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;

import com.media.mediasdk.UI.UIConst;

import java.util.ArrayList;
import java.util.List;

public class PermissionManager {
    public static boolean CheckPermission(Activity _activity, Context _context) {
        boolean check = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int target_sdk_version = Build.VERSION_CODES.M;
            List<String> array = new ArrayList<>();
            for (String permission : UIConst.PERMISSIONS) {
                int ret =
                    (target_sdk_version >= Build.VERSION_CODES.M)
                        ? _context.checkSelfPermission(permission)
                        : PermissionChecker.checkSelfPermission(_context, permission);
                // Any result other than PERMISSION_GRANTED counts as missing and goes into the
                // request.
                if (PackageManager.PERMISSION_GRANTED != ret) {
                    array.add(permission);
                }
            }
            // The dialog appears only when something is missing; the request does not block, and
            // the answer arrives later in the activity's onRequestPermissionsResult with the same
            // request code.
            if (!array.isEmpty()) {
                int nLen = array.size();
                String[] request = new String[nLen];
                for (int i = 0; i < nLen; ++i) {
                    request[i] = array.get(i);
                }
                ActivityCompat.requestPermissions(_activity, request, UIConst.PERMISSION_REQUEST_CODE);
            }
        }
        return check;
    }
}
