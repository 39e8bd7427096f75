/*
 * Static helpers: one looks up an installed package's info and returns null when the package is
 * missing, and two convert between pixels and density-independent units using the screen density,
 * rounding to the nearest integer.
 */
package app.locale;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class PackageUtils {

    /** The installed package's info, or null when it is not installed. */
    public static PackageInfo getPackageInfo(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static int px2dp(Context context, int px) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds to the nearest integer: 45 px at density 2.0 gives
        // 22.5 + 0.5 = 23.
        return (int) (px / density + 0.5f);
    }

    public static int toPixels(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }
}
