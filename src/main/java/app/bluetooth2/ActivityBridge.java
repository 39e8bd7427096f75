package app.bluetooth2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

/**
 * Page bridge "installertool": the app and its sister apps (the installer tool), shared by every
 * web page.
 * <ul>
 * <li>getAppVersion(): this app's version name.</li>
 * <li>isAppInstalled(package), openApp(package): starts an installed app, otherwise opens its
 * store page (market://details?id=package).</li>
 * <li>openUrl(url): in the browser.</li>
 * <li>showToast(text).</li>
 * <li>finish(): closes the page's activity.</li>
 * </ul>
 */
public class ActivityBridge {

    private final Context context;

    public ActivityBridge(Context context) {
        this.context = context;
    }

    @JavascriptInterface
    public String getAppVersion() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    @JavascriptInterface
    public boolean isAppInstalled(String packageName) {
        return context.getPackageManager().getLaunchIntentForPackage(packageName) != null;
    }

    @JavascriptInterface
    public void openApp(String packageName) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        }
        start(intent);
    }

    @JavascriptInterface
    public void openUrl(String url) {
        start(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    @JavascriptInterface
    public void showToast(String text) {
        if (context instanceof Activity) {
            ((Activity) context).runOnUiThread(() -> Toast.makeText(context, text, Toast.LENGTH_SHORT).show());
        }
    }

    @JavascriptInterface
    public void finish() {
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
    }

    private void start(Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
