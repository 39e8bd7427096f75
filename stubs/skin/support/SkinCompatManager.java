// Stand-in for the Android-skin-support library (not served here): the skin manager.
//
// Keeps the chosen skin (name + loader strategy) in SharedPreferences so it survives restarts,
// maps resource ids through the chosen strategy for SkinCompatResources, and after every change
// calls applySkin() on each SkinCompatSupportable view of the live activities (tracked through
// Application.ActivityLifecycleCallbacks). Skins load synchronously.
//
// Skin resolution (strategy SKIN_LOADER_STRATEGY_ASSETS, skin.support.load.SkinAssetsLoader): no
// skin APK is loaded; for skin "skin-black.apk" a colour/drawable R resolves to the app's own
// resource of the same type named R_black (card_bg -> card_bg_black), or to R itself when the app
// has no such entry. With no skin loaded (default theme) every resource resolves to itself.
package skin.support;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import skin.support.app.SkinLayoutInflater;
import skin.support.load.SkinLoaderStrategy;
import skin.support.widget.SkinCompatSupportable;

public class SkinCompatManager {

    public static final int SKIN_LOADER_STRATEGY_ASSETS = 0;

    private static final String PREFS = "skin_support";
    private static final String KEY_NAME = "skin_name";
    private static final String KEY_STRATEGY = "skin_strategy";

    private static SkinCompatManager instance;

    private final Application application;
    private final List<SkinLayoutInflater> inflaters = new ArrayList<>();
    private final Map<Integer, SkinLoaderStrategy> strategies = new HashMap<>();
    private final List<Activity> activities = new ArrayList<>();
    private String skinName = "";
    private SkinLoaderStrategy strategy;

    private SkinCompatManager(Application application) {
        this.application = application;
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                activities.add(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                activities.remove(activity);
            }
        });
    }

    /** The manager of {@code application}; a new Application (e.g. a new test) gets a new manager. */
    public static SkinCompatManager withoutActivity(Application application) {
        if (instance == null || instance.application != application) {
            instance = new SkinCompatManager(application);
        }
        return instance;
    }

    public static SkinCompatManager getInstance() {
        return instance;
    }

    public SkinCompatManager addInflater(SkinLayoutInflater inflater) {
        inflaters.add(inflater);
        return this;
    }

    public SkinCompatManager addStrategy(SkinLoaderStrategy loaderStrategy) {
        strategies.put(loaderStrategy.getType(), loaderStrategy);
        return this;
    }

    /** Loads the skin saved by the last loadSkin/restoreDefaultTheme; nothing if that was the default. */
    public void loadSkin() {
        SharedPreferences prefs = prefs();
        String saved = prefs.getString(KEY_NAME, "");
        if (!saved.isEmpty()) {
            loadSkin(saved, prefs.getInt(KEY_STRATEGY, SKIN_LOADER_STRATEGY_ASSETS));
        }
    }

    /** Switches to skin {@code name} resolved by the strategy registered for {@code strategyType}. */
    public void loadSkin(String name, int strategyType) {
        SkinLoaderStrategy loaderStrategy = strategies.get(strategyType);
        if (loaderStrategy == null) {
            return;
        }
        skinName = name;
        strategy = loaderStrategy;
        prefs().edit().putString(KEY_NAME, name).putInt(KEY_STRATEGY, strategyType).apply();
        notifyUpdateSkin();
    }

    /** Back to the app's own resources. */
    public void restoreDefaultTheme() {
        skinName = "";
        strategy = null;
        prefs().edit().remove(KEY_NAME).remove(KEY_STRATEGY).apply();
        notifyUpdateSkin();
    }

    /** The registered inflaters, in registration order (consulted by SkinAppCompatDelegateImpl). */
    public List<SkinLayoutInflater> getInflaters() {
        return inflaters;
    }

    /** The resource id the current skin uses for {@code resId} (used by SkinCompatResources). */
    public int getTargetResId(Context context, int resId) {
        return strategy == null ? resId : strategy.getTargetResId(context, skinName, resId);
    }

    private SharedPreferences prefs() {
        return application.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private void notifyUpdateSkin() {
        for (Activity activity : new ArrayList<>(activities)) {
            View decor = activity.getWindow().peekDecorView();
            if (decor != null) {
                applySkin(decor);
            }
        }
    }

    private static void applySkin(View view) {
        if (view instanceof SkinCompatSupportable) {
            ((SkinCompatSupportable) view).applySkin();
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                applySkin(group.getChildAt(i));
            }
        }
    }
}
