/*
 * Finds which of the permissions the app requests are still missing and asks the user for them
 * with the request code PERMISSIONS_CHECK. It also reports the permissions already granted
 * straight to the activity's onRequestPermissionsResult, if the activity implements that callback.
 * So the activity can see two callbacks with the same code: one at once for the granted set, and
 * one later from the system dialog for the rest.
 */
package de.brinobex.common;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

public final class PermissionsChecker {
    public static final int PERMISSIONS_CHECK = 1;

    public static void checkPermissions(Activity activity) {
        try {
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS);

            List<String> notGranted = new ArrayList<>();
            List<String> granted = new ArrayList<>();

            for (int i = 0; i < info.requestedPermissions.length; i++) {
                // A permission counts as granted only when the REQUESTED_PERMISSION_GRANTED bit is
                // set in the flag at the same index as its name.
                if ((info.requestedPermissionsFlags[i] & PackageInfo.REQUESTED_PERMISSION_GRANTED) != PackageInfo.REQUESTED_PERMISSION_GRANTED) {
                    notGranted.add(info.requestedPermissions[i]);
                } else {
                    granted.add(info.requestedPermissions[i]);
                }
            }

            if (notGranted.size() > 0) {
                ActivityCompat.requestPermissions(activity, notGranted.toArray(new String[0]), PermissionsChecker.PERMISSIONS_CHECK);
            }

            if (granted.size() > 0 && activity instanceof ActivityCompat.OnRequestPermissionsResultCallback) {
                ActivityCompat.OnRequestPermissionsResultCallback callback = (ActivityCompat.OnRequestPermissionsResultCallback) activity;
                // A fresh int array is all zeros, and zero is PackageManager.PERMISSION_GRANTED,
                // so every entry reads as granted.
                callback.onRequestPermissionsResult(PERMISSIONS_CHECK, granted.toArray(new String[0]), new int[granted.size()]);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
