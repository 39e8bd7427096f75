// Stand-in for NewbieGuide (not served here): the library's debug log.
package com.app.hubert.guide.util;

import android.util.Log;

public final class LogUtil {

    private LogUtil() {
    }

    public static void d(String msg) {
        Log.d("NewbieGuide", msg);
    }
}
