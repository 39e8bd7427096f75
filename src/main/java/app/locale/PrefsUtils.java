/*
 * Thin wrappers over one SharedPreferences file in private mode, reached through the application
 * context. The many getter and setter names are aliases for the same few string and boolean
 * operations.
 */
package app.locale;

import android.content.Context;
import android.content.SharedPreferences;

import com.lorsator.emapp.BaseApplication;

/**
 * For settings persist
 */

public class PrefsUtils {
    /**
     * Shared by every method. After setPrefsName, later reads and writes use the new file, and
     * values saved earlier stay in the old one.
     */
    private static String prefsName = "App";

    public static boolean getBoolean2(String key) {
        return BaseApplication.getAppContext().getSharedPreferences(prefsName, Context.MODE_PRIVATE).getBoolean(key, false);
    }

    /**
     * Missing keys read as "" here, and as false in getBoolean2.
     */
    public static String getString2(String key) {
        return BaseApplication.getAppContext().getSharedPreferences(prefsName, Context.MODE_PRIVATE).getString(key, "");
    }

    public static void putBoolean(String key, Boolean value) {
        // apply updates memory at once and writes to disk in the background, so no result is
        // reported.
        SharedPreferences.Editor editor = BaseApplication.getAppContext().getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public static void putString(String key, String string) {
        SharedPreferences.Editor editor = BaseApplication.getAppContext().getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
        editor.putString(key, string);
        editor.apply();
    }

    public static String getString(String key) {
        return getString2(key);
    }

    public static String get(String key) {
        return getString2(key);
    }

    public static String getPref(String key) {
        return getString2(key);
    }

    public static boolean getBoolean(String key) {
        return getBoolean2(key);
    }

    public static void put(String key, String value) {
        putString(key, value);
    }

    /**
     * Booleans are stored as booleans and everything else as text, so 5 becomes "5" and null
     * becomes "null". An argument whose static type is String selects the other overload.
     */
    public static void put(String key, Object value) {
        if (value instanceof Boolean) {
            putBoolean(key, (Boolean) value);
        } else {
            putString(key, String.valueOf(value));
        }
    }

    public static void setValue(String key, Boolean value) {
        putBoolean(key, value);
    }

    public static void remove(String key) {
        BaseApplication.getAppContext().getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().remove(key).apply();
    }

    public static void clear(String key) {
        remove(key);
    }

    public static void setPrefsName(String prefsName) {
        PrefsUtils.prefsName = prefsName;
    }

}
