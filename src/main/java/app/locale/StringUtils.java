package app.locale;

import android.text.TextUtils;

public class StringUtils {
    /**
     * A null or empty token returns url unchanged, with no trailing space.
     */
    public static String joinWithSpace(String url, String token) {
        return TextUtils.isEmpty(token) ? url : url + " " + token;
    }

    /** The text to show for a value: "--" when it is null or empty. */
    public static String toDisplayText(String value) {
        return TextUtils.isEmpty(value) ? "--" : value;
    }
}
