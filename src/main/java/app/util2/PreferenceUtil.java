/*
 * Stores, reads and wipes string values in named private SharedPreferences files of the
 * application context, with the file named on each call. Every failure is caught and printed, so a
 * read then returns "" and a write or clear has no further effect.
 */
package app.util2;

import android.content.Context;
import android.content.SharedPreferences;

import com.lorsator.emapp.BaseApplication;

public class PreferenceUtil {
    // put string Preferences
    public static void putPreference(String key, String value, String xml_name) {
        try {
            // The file is created on first use.
            SharedPreferences sharedPreferences = BaseApplication.getInstance().getApplicationContext().getSharedPreferences(xml_name, Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = sharedPreferences.edit();
            edit.putString(key, value);
            // apply updates the in-memory values at once and writes them to disk in the
            // background.
            edit.apply();
            edit.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // get string Preferences
    public static String getPreference(String key, String xml_name) {
        String stringPreference = "";
        try {
            SharedPreferences sharedPreferences = BaseApplication.getInstance().getApplicationContext().getSharedPreferences(xml_name, Context.MODE_PRIVATE);
            // A missing key also yields "", so callers cannot tell it apart from a stored empty
            // string.
            stringPreference = sharedPreferences.getString(key, "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return stringPreference;
    }

    /**
     * Alias for getPreference; putString likewise forwards to putPreference.
     */
    public static String getString(String key, String xml_name) {
        return getPreference(key, xml_name);
    }

    public static void putString(String key, String value, String xml_name) {
        putPreference(key, value, xml_name);
    }

    // clear file Preferences
    public static void clearPreferences(String xml_name) {
        try {
            SharedPreferences sharedPreferences = BaseApplication.getInstance().getApplicationContext().getSharedPreferences(xml_name, Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = sharedPreferences.edit();
            // Applying a cleared editor removes every key in this file.
            edit.clear();
            edit.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
