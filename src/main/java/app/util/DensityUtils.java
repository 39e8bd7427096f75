package app.util;

import android.content.Context;

/**
 * dp to pixel conversion with the screen density of the given context.
 */
public class DensityUtils {
    /** Density (pixels per dp) recorded by init. */
    public static float density;
    /** Design width in dp given to init (0 = none). */
    public static int designWidthDp;

    /** Records the screen density of the application at start. */
    public static void init(Context context, int designWidthDp) {
        density = context.getResources().getDisplayMetrics().density;
        DensityUtils.designWidthDp = designWidthDp;
    }

    public static int dp2px(Context context, float dp) {
        return AppUtils.dpToPx(context, dp);
    }

    public static int dpToPx(Context context, float dp) {
        return dp2px(context, dp);
    }

    public static int toPx(Context context, float dp) {
        return dp2px(context, dp);
    }
}
