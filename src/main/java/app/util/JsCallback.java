/*
 * Receives text from web page JavaScript through callBack, parses it into ordered key/value pairs
 * and shows them in a dialog. Further calls are ignored until the dialog reports being closed
 * through onResult.
 */
package app.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class JsCallback implements DialogBuilder.ResultCallback {
    private boolean enabled = true;
    private Context context;

    public JsCallback(Context context) {
        this.context = context;
    }

    @Override
    public void onResult(boolean toggle) {
        this.enabled = toggle;
    }

    @JavascriptInterface
    public void callBack(String text) {
        if (!enabled) return;
        LinkedHashMap<String, String> values = new LinkedHashMap<>();
        List<String> keys = new ArrayList<>();

        // Entries split on "&&", key and value on "%%"; "a%%1&&b&&c%%&&a%%2" gives a=1, b="", c=""
        // and drops the second a.
        for (String str : text.split("&&")) {
            String[] pair = str.split("%%", -1);
            if (values.containsKey(pair[0])) continue;
            values.put(pair[0], pair.length > 1 ? pair[1] : "");
            keys.add(pair[0]);
        }

        enabled = false;
        // JavaScript interface calls arrive off the main thread, so the dialog is built and shown
        // on the main looper.
        new Handler(Looper.getMainLooper()).post(() ->
                DialogBuilder.create(context).setData(values, keys).setCallback(this).show());
    }
}
