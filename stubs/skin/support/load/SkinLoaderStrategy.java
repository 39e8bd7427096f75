// Stand-in for the Android-skin-support library (not served here): the skin loader strategy
// contract. A strategy maps an app resource id to the id that the given skin uses for it.
package skin.support.load;

import android.content.Context;

public interface SkinLoaderStrategy {

    /** The strategy number passed to SkinCompatManager.loadSkin(name, strategy). */
    int getType();

    /** The resource id skin {@code skinName} uses in place of {@code resId}; {@code resId} itself if none. */
    int getTargetResId(Context context, String skinName, int resId);
}
