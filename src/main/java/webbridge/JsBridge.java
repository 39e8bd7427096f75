/*
 * Gives a WebView's JavaScript access to the hosting screen through @JavascriptInterface methods.
 * These cover starting activities by intent action, returning a result, finishing, going back,
 * reading the stored language, showing toasts and logging. Extras arrive as a JSON object of
 * string pairs and are copied onto the intent. Methods that need an Activity do nothing when the
 * context is some other kind.
 */
package webbridge;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import app.locale.JsonUtils;
import app.locale.PrefsUtils;

import com.lorsator.android_resource.activity.WebActivity;

import java.util.Map;
import com.google.gson.reflect.TypeToken;

public class JsBridge {
    private final Context context;

    public JsBridge(Context context) {
        this.context = context;
    }

    @JavascriptInterface
    public void startActivity(String action) {
        startActivity(action, null);
    }

    @JavascriptInterface
    public void startActivity(String action, String extrasJson) {
        Intent intent = new Intent();
        intent.setAction(action);
        // The package is set so that the action resolves only to components of this app.
        intent.setPackage(context.getPackageName());
        applyExtras(extrasJson, intent);
        context.startActivity(intent);
    }

    @JavascriptInterface
    public void startActivityForResult(String action, String extrasJson, int requestCode) {
        // From a non-Activity context the call is dropped, and no error is returned to the page.
        if (context instanceof Activity) {
            Intent intent = new Intent();
            intent.setAction(action);
            intent.setPackage(context.getPackageName());
            applyExtras(extrasJson, intent);
            ((Activity) context).startActivityForResult(intent, requestCode);
        }
    }

    @JavascriptInterface
    public void setActivityResult(String extrasJson, int resultCode) {
        if (context instanceof Activity) {
            Intent result = new Intent();
            applyExtras(extrasJson, result);
            ((Activity) context).setResult(resultCode, result);
        }
    }

    @JavascriptInterface
    public void finish() {
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
    }

    @JavascriptInterface
    public String getLanguage() {
        return PrefsUtils.getString2("language");
    }

    @JavascriptInterface
    public void goBack() {
        // Only a WebActivity handles back; on any other context the call has no effect.
        if (context instanceof WebActivity) {
            ((WebActivity) context).handleBack();
        }
    }

    @JavascriptInterface
    public void makeToast(String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    @JavascriptInterface
    public void log(String message) {
        Log.e("apsystems", message);
    }

    private void applyExtras(String extrasJson, Intent intent) {
        if (extrasJson != null) {
            // For example {"id":"5"} becomes the String extra id = "5"; a null argument adds no
            // extras.
            Map<String, String> extras = (Map<String, String>) JsonUtils.fromJson(extrasJson, new TypeToken<Map<String, String>>() {
            }.getType());
            for (String key : extras.keySet()) {
                intent.putExtra(key, extras.get(key));
            }
        }
    }
}
