package app.locale;

import android.text.TextUtils;

public class StringUtils {
    /**
     * A null or empty token returns url unchanged, with no trailing space.
     */
    public static String joinWithSpace(String url, String token) {
        return TextUtils.isEmpty(token) ? url : url + " " + token;
    }
}
