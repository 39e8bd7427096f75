package app.locale;

import android.text.TextUtils;

public class StringUtils {
    /**
     * A null or empty suffix returns text unchanged, with no trailing space.
     */
    public static String joinWithSpace(String text, String suffix) {
        return TextUtils.isEmpty(suffix) ? text : text + " " + suffix;
    }

    /** The text to show for a value: "--" when it is null or empty. */
    public static String toDisplayText(String value) {
        return TextUtils.isEmpty(value) ? "--" : value;
    }
}
