// Stand-in for the Android-skin-support library (not served here): colour and drawable lookup
// through the current skin. The current skin's value for the resource is returned (see
// SkinCompatManager / skin.support.load.SkinAssetsLoader for how a skin maps resources), falling
// back to the app's own value when no skin is loaded or the skin has no entry for it.
package skin.support.content.res;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;

import skin.support.SkinCompatManager;

public final class SkinCompatResources {

    private SkinCompatResources() {
    }

    public static int getColor(Context context, int colorRes) {
        return ContextCompat.getColor(context, targetResId(context, colorRes));
    }

    public static Drawable getDrawable(Context context, int drawableRes) {
        return AppCompatResources.getDrawable(context, targetResId(context, drawableRes));
    }

    private static int targetResId(Context context, int resId) {
        SkinCompatManager manager = SkinCompatManager.getInstance();
        return manager == null ? resId : manager.getTargetResId(context, resId);
    }
}
