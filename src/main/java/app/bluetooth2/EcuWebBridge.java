/*
 * Lets the page read phone state: most methods return their value straight to the caller.
 * getPhoneInfo gathers the same values, plus the model and OS release, into one JSON object and
 * passes it back asynchronously by calling a page function on the UI thread. The two settings
 * methods launch system settings screens. Only the context and WebView are held.
 */
package app.bluetooth2;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.lorsator.emapp.BaseApplication;

import java.util.HashMap;
import java.util.Map;

import app.util.AppUtils;
import app.util2.CommUtils;

/**
 * Page bridge "androidSystem": the phone's state and settings pages.
 * <ul>
 * <li>getAppVersion(), getLanguage(), getWifiIpAddress() (the phone's Wi-Fi address, which tells
 * whether it is on a device's hotspot), isBluetoothEnabled(): returned directly.</li>
 * <li>getPhoneInfo(): answers javascript:getPhoneInfoResult('{"appVersion", "language", "wifiIp",
 * "bluetooth", "model", "system"}').</li>
 * <li>openWifiSettings(), openBluetoothSettings().</li>
 * </ul>
 */
public class EcuWebBridge {

    private final Context context;
    private final WebView webView;

    public EcuWebBridge(Context context, WebView webView) {
        this.context = context;
        this.webView = webView;
    }

    @JavascriptInterface
    public String getAppVersion() {
        try {
            // If the package lookup fails, "" is returned instead of an exception crossing into
            // the page.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    @JavascriptInterface
    public String getLanguage() {
        return BaseApplication.getLanguage();
    }

    @JavascriptInterface
    public String getWifiIpAddress() {
        return CommUtils.getWifiIpAddress();
    }

    @JavascriptInterface
    public boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // On a phone without Bluetooth the adapter is null, so this reports false.
        return adapter != null && adapter.isEnabled();
    }

    @JavascriptInterface
    public void getPhoneInfo() {
        Map<String, Object> info = new HashMap<>();
        info.put("appVersion", getAppVersion());
        info.put("language", getLanguage());
        info.put("wifiIp", getWifiIpAddress());
        // "bluetooth" goes into the JSON as a boolean; the other values are strings.
        info.put("bluetooth", isBluetoothEnabled());
        info.put("model", Build.MODEL);
        info.put("system", "Android " + Build.VERSION.RELEASE);
        // The JSON is escaped because it is placed inside a single-quoted JS string. The script is
        // built before posting, so the values are read on the calling thread.
        String script = "javascript:getPhoneInfoResult('" + AppUtils.escapeQuotes(JSON.toJSONString(info)) + "')";
        webView.post(() -> webView.evaluateJavascript(script, null));
    }

    @JavascriptInterface
    public void openWifiSettings() {
        open(Settings.ACTION_WIFI_SETTINGS);
    }

    @JavascriptInterface
    public void openBluetoothSettings() {
        open(Settings.ACTION_BLUETOOTH_SETTINGS);
    }

    private void open(String action) {
        Intent intent = new Intent(action);
        // NEW_TASK is needed because the context may not be an Activity, and starting an activity
        // from another kind of context requires it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
