/*
 * Language handling built around short codes such as "fr_FR". A code comes from the stored
 * "language" preference or is derived from the system locale, toLocale turns it into a Locale, and
 * the result is applied either to a copy of the resources or to a context. The class also holds
 * reflective and resource lookups for display density, compatibility width and status bar height.
 */
package app.locale;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;

import com.lorsator.emapp.BaseApplication;

/**
 * For set language
 */

public class LocaleUtils {

    /**
     * Unknown codes fall back to English, and r-prefixed regions such as "fi_rFI" are matched
     * literally. A null code ends in NullPointerException, since a switch on a null String throws.
     */
    public static Locale toLocale(String language) {
        Locale locale;
        Log.e("language:",language);
        switch (language) {
            case "zh_CN":
                locale = Locale.SIMPLIFIED_CHINESE;
                break;
            case "zh_TW":
                locale = Locale.TRADITIONAL_CHINESE;
                break;
            case "en_US":
                locale = Locale.ENGLISH;
                break;
            case "fr_FR":
                locale = Locale.FRENCH;
                break;
            case "no_NO":
                locale = new Locale("no","NO");
                break;
            case "es_ES":
                locale = new Locale("es", "ES");
                break;
            case "pl":
                locale = new Locale("pl","");
                break;
            case "pt_BR":
                locale = new Locale("pt", "BR");
                break;
            case "hr_HR":
                locale = new Locale("hr","HR");
                break;
            case "th_TH":
                locale = new Locale("th","TH");
                break;
            case "fi_rFI":
                locale = new Locale("fi","FI");
                break;
            case "nl_rNL":
                locale = new Locale("nl","NL");
                break;
            case "sv_rSE":
                locale = new Locale("sv","SE");
                break;
            case "de":
                locale = Locale.GERMAN;
                break;
            default:
                locale = Locale.ENGLISH;
        }
        return locale;
    }

    /**
     * Builds separate Resources on a copied configuration, so text in another language can be read
     * without changing the app's own resources; "de", for example, yields German strings.
     */
    public static Resources getLocalizedResources(String language) {
        Resources resources = BaseApplication.getAppContext().getResources();
        Configuration config = new Configuration(resources.getConfiguration());
        config.setLocale(toLocale(language));
        return new Resources(resources.getAssets(), resources.getDisplayMetrics(), config);
    }

    /**
     * The stored preference wins; PrefsUtils returns "" when none is saved, which falls through to
     * the system code.
     */
    public static String getCurrentLanguage(Context context) {
        String language = PrefsUtils.getString2("language");
        if (TextUtils.isEmpty(language)) {
            language = LocaleUtils.getSystemLanguageCode(context);
        }
        return language;
    }

    public static String getLocale(Context context) {
        return getCurrentLanguage(context);
    }

    /**
     * Reads only the first locale of the list. Languages not handled below, such as "fi" or "sv",
     * keep the "en_US" default.
     */
    public static String getSystemLanguageCode(Context context) {
        Locale primaryLocale;
        Resources resources = context.getResources();
        Configuration config = resources.getConfiguration();
        LocaleList locales = config.getLocales();
        primaryLocale = locales.get(0);
        String language="en_US";
        switch (primaryLocale.getLanguage()) {
            case "zh":
                String country = primaryLocale.getCountry();
                // Chinese in Taiwan or Hong Kong maps to traditional, and any other Chinese region
                // maps to simplified.
                if ("TW".equals(country) || "HK".equals(country)) {
                    language= "zh_TW";
                } else {
                    language= "zh_CN";
                }
                break;
            case "fr":
                language= "fr_FR";
                break;
            case "no":
                language= "no_NO";
                break;
            case "es":
                language= "es_ES";
                break;
            case "pt":
                language= "pt_BR";
                break;
            case "pl":
                language= "pl";
                break;
            case "de":
                language= "de";
                break;
            case "nl":
                language= "nl_rNL";
                break;
            case "hr":
                language= "hr_HR";
                break;
            case "th":
                language= "th_TH";
                break;
            case "en":
                language= "en_US";
                break;
        }
        return language;
    }

    public static String getSystemLanguage(Context context) {
        return getSystemLanguageCode(context);
    }

    /**
     * With no stored language the context is returned unchanged, and the system locale stays in
     * effect.
     */
    public static Context applyLanguage(Context context) {
        String language = PrefsUtils.getString2("language");
        if (TextUtils.isEmpty(language)) {
            return context;
        }
        Locale targetLocale = LocaleUtils.toLocale(language);
        Resources resources = context.getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        // Edits the configuration object held by these resources in place before choosing how to
        // apply it.
        Configuration config = resources.getConfiguration();
        config.setLocale(targetLocale);
        // The test is strictly above N: on API 25 and later callers must use the returned context,
        // while API 24 and earlier update the existing resources directly.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
            context = context.createConfigurationContext(config);
        } else {
            resources.updateConfiguration(config, dm);
        }
        return context;
    }

    /**
     * Reaches the window manager service through WindowManagerGlobal by reflection and asks it for
     * the initial density of display 0, the default display. Failures of the declared kinds pass
     * to the caller.
     */
    public static int getInitialDisplayDensity() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Class clazz = Class.forName("android.view.WindowManagerGlobal");
        Method method = clazz.getMethod("getWindowManagerService");
        method.setAccessible(true);
        // The method is static, so the Class object passed as the receiver is ignored.
        Object iwm = method.invoke(clazz);
        Method getInitialDisplayDensity = iwm.getClass().getMethod("getInitialDisplayDensity", int.class);
        getInitialDisplayDensity.setAccessible(true);
        Object densityObject = getInitialDisplayDensity.invoke(iwm, 0);
        return (int) densityObject;
    }

    /**
     * Scans Configuration's declared fields for compatScreenWidthDp and returns its value; if no
     * such field exists it returns densityDpi instead.
     */
    public static int getCompatScreenWidthDp(Configuration config) throws IllegalAccessException {
        Field[] fields = config.getClass().getDeclaredFields();
        for (int i = 0; i < fields.length; i++) {
            Field field = fields[i];
            field.setAccessible(true);
            String fieldName = field.getName();
            if ("compatScreenWidthDp".equals(fieldName)) {
                return (int) field.get(config);
            }
        }
        return config.densityDpi;
    }

    /**
     * Reads the platform status_bar_height dimension in pixels. If the identifier is absent,
     * getIdentifier gives 0, and getDimensionPixelSize throws Resources.NotFoundException for it.
     */
    public static int getStatusBarHeight(Context context) {
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        return resources.getDimensionPixelSize(resourceId);
    }

}
