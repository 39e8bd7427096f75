/*
 * A single routine, setStatusBar, changes the window flags and the decor view's system UI flags.
 * The seven other public methods forward to it unchanged, so a change there reaches every caller.
 */
package app.util;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Makes the status bar transparent with the layout drawn behind it; light = dark icons on a light
 * page. All the names below do the same.
 */
public class StatusBarHelper {

    public static void setStatusBar(Activity activity, boolean light) {
        Window window = activity.getWindow();
        // setStatusBarColor only takes effect when FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is set and
        // FLAG_TRANSLUCENT_STATUS is not, so both flags are set this way before the colour.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        // LAYOUT_FULLSCREEN lets the content extend under the status bar. LAYOUT_STABLE keeps the
        // insets given to the layout the same while system bars show or hide.
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        // The light-status-bar flag exists from API 23 (M), so on older devices the icons stay
        // light even when light is true.
        if (light && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        // This replaces the whole set of system UI flags instead of adding to it: flags set
        // elsewhere are cleared, and calling with light false removes an earlier light flag.
        window.getDecorView().setSystemUiVisibility(flags);
    }

    public static void setup(Activity activity, boolean light) {
        setStatusBar(activity, light);
    }

    public static void applyStatusBar(Activity activity, boolean light) {
        setStatusBar(activity, light);
    }

    public static void setLightStatusBar(Activity activity, boolean light) {
        setStatusBar(activity, light);
    }

    public static void setStatusBarStyle(Activity activity, boolean light) {
        setStatusBar(activity, light);
    }

    public static void setStatusBarMode(Activity activity, boolean light) {
        setStatusBar(activity, light);
    }

    public static void setStatusBarLight(Activity activity, boolean light) {
        setStatusBar(activity, light);
    }

    public static void setLightMode(Activity activity, boolean light) {
        setStatusBar(activity, light);
    }
}
