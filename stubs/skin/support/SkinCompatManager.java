// Stand-in for the Android-skin-support library (not served here): the skin manager.
//
// Keeps the chosen skin (name + loader strategy) in SharedPreferences so it survives restarts,
// maps resource ids through the chosen strategy for SkinCompatResources, and after every change
// calls applySkin() on each SkinCompatSupportable view of the live activities (tracked through
// Application.ActivityLifecycleCallbacks) and re-resolves the text colour and background of the
// plain widgets the inflaters made (follow). Skins load synchronously.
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
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import skin.support.app.SkinLayoutInflater;
import skin.support.content.res.SkinCompatResources;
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
    private final Map<View, int[]> followers = new WeakHashMap<>();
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

    /**
     * A plain widget an inflater made: its android:textColor and android:background resources
     * (read with the default style attribute defStyleAttr, or 0) follow the skin from now on.
     */
    public void follow(View view, AttributeSet attrs, int defStyleAttr) {
        TypedArray a = view.getContext().obtainStyledAttributes(attrs,
                new int[]{android.R.attr.textColor, android.R.attr.background}, defStyleAttr, 0);
        int[] ids = {a.getResourceId(0, 0), a.getResourceId(1, 0)};
        a.recycle();
        if (ids[0] != 0 || ids[1] != 0) {
            followers.put(view, ids);
            if (strategy != null) {
                follow(view, ids);
            }
        }
    }

    private void follow(View view, int[] ids) {
        Context context = view.getContext();
        if (ids[0] != 0 && view instanceof TextView) {
            ((TextView) view).setTextColor(ContextCompat.getColorStateList(context, getTargetResId(context, ids[0])));
        }
        if (ids[1] != 0) {
            // a background drawable's own padding must not replace the view's
            int left = view.getPaddingLeft(), top = view.getPaddingTop();
            int right = view.getPaddingRight(), bottom = view.getPaddingBottom();
            view.setBackground(SkinCompatResources.getDrawable(context, ids[1]));
            view.setPadding(left, top, right, bottom);
        }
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

    private void applySkin(View view) {
        if (view instanceof SkinCompatSupportable) {
            ((SkinCompatSupportable) view).applySkin();
        }
        int[] ids = followers.get(view);
        if (ids != null) {
            follow(view, ids);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                applySkin(group.getChildAt(i));
            }
        }
    }
}
