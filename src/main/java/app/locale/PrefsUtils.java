package app.locale;

import android.content.Context;
import android.content.SharedPreferences;

import core.ContextHolder;

/**
 * For settings persist
 */

public class PrefsUtils {
    /**
     * Shared by every accessor. setPrefsName changes the file for all later reads and writes.
     */
    private static String prefsName = "App";

    public static boolean getBoolean2(String key) {
        return ContextHolder.getContext().getSharedPreferences(prefsName, Context.MODE_PRIVATE).getBoolean(key, false);
    }

    /**
     * A missing key returns an empty string, never null; callers test it with TextUtils.isEmpty.
     */
    public static String getString2(String key) {
        return ContextHolder.getContext().getSharedPreferences(prefsName, Context.MODE_PRIVATE).getString(key, "");
    }

    public static void putBoolean(String key, Boolean value) {
        SharedPreferences.Editor editor = ContextHolder.getContext().getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
        editor.putBoolean(key, value);
        // apply writes to disk asynchronously, but reads in this process see the new value at
        // once.
        editor.apply();
    }

    public static void putString(String key, String string) {
        SharedPreferences.Editor editor = ContextHolder.getContext().getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
        editor.putString(key, string);
        editor.apply();
    }

    public static void setPrefsName(String prefsName) {
        PrefsUtils.prefsName = prefsName;
    }

}
