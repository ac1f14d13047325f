/*
 * Chooses the runtime permissions the app needs and requests them. Before Android 12 (API 31) the
 * list is storage plus fine location; from Android 12 on it is storage plus Bluetooth connect and
 * scan. isPermissionGranted only checks. checkPermission checks too, but when anything is missing
 * it requests the full list and returns false at once; the answer arrives later in the activity's
 * onRequestPermissionsResult.
 */
package com.selmetix.pnote.ui;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;

public class Permission {
    private static final String[] permission = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION};
    private static final String[] permission31 = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN};
    public static final int REQUEST_CODE = 5;

    public static boolean isPermissionGranted(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            for (int i = 0; i < permission.length; i++) {
                // Returns false at the first permission that is not granted, without checking the
                // rest.
                if (ActivityCompat.checkSelfPermission(activity, permission[i]) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        } else {
            for (int i = 0; i < permission31.length; i++) {
                if (ActivityCompat.checkSelfPermission(activity, permission31[i]) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }

        return true;
    }

    public static boolean checkPermission(Activity activity) {
        if (isPermissionGranted(activity)) {
            return true;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            // The whole list is requested, including permissions already held, under REQUEST_CODE
            // 5.
            ActivityCompat.requestPermissions(activity, permission, REQUEST_CODE);
        } else {
            ActivityCompat.requestPermissions(activity, permission31, REQUEST_CODE);
        }
        return false;
    }
}
