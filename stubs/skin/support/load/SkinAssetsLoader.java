// Stand-in for the Android-skin-support library (not served here): the assets loader strategy
// (SkinCompatManager.SKIN_LOADER_STRATEGY_ASSETS).
//
// The real library loads a separate skin APK from assets. This stand-in needs no second APK: the
// skin's values live in the app's own resources under suffixed names.
//   suffix   = skin file name without its extension, after the last '-'
//              ("skin-black.apk" -> "black"; "night.apk" -> "night")
//   resource = same type and package as the requested one, named <entry>_<suffix>
//              (colour card_bg -> colour card_bg_black), found with Resources.getIdentifier on the
//              app's package; when no such entry exists the requested resource itself is used.
package skin.support.load;

import android.content.Context;
import android.content.res.Resources;

import skin.support.SkinCompatManager;

public class SkinAssetsLoader implements SkinLoaderStrategy {

    @Override
    public int getType() {
        return SkinCompatManager.SKIN_LOADER_STRATEGY_ASSETS;
    }

    @Override
    public int getTargetResId(Context context, String skinName, int resId) {
        Resources res = context.getResources();
        String name = res.getResourceEntryName(resId) + "_" + suffix(skinName);
        int id = res.getIdentifier(name, res.getResourceTypeName(resId), context.getPackageName());
        return id != 0 ? id : resId;
    }

    private static String suffix(String skinName) {
        String base = skinName;
        int dot = base.lastIndexOf('.');
        if (dot > 0) {
            base = base.substring(0, dot);
        }
        return base.substring(base.lastIndexOf('-') + 1);
    }
}
