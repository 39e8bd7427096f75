/*
 * Requests runtime permissions for an activity, either filtered down to the ones not yet granted
 * or as given. A false return from checkPermissions means a request was sent and the answer comes
 * later, not that anything was denied.
 */
package app.util;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionHelper {

    /**
     * Requests the permissions not granted yet (the answer comes to the activity's
     * onRequestPermissionsResult with requestCode). True when all are granted already.
     */
    public static boolean checkPermissions(Activity activity, int requestCode, List<String> permissions) {
        // Keeps the order of the input list, and a permission listed twice is kept twice.
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        // An empty input list also returns true without any request.
        if (missing.isEmpty()) {
            return true;
        }
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), requestCode);
        return false;
    }

    /**
     * Requests every given permission whether or not it is already granted, and reports nothing
     * back.
     */
    public static void requestPermission(Activity activity, int requestCode, String... permissions) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }
}
