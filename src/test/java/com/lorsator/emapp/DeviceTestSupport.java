package com.lorsator.emapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.meltato.R;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;

/** Test helpers for the local devices: the phone's Wi-Fi address, the device addresses, the pages' bridges. */
public final class DeviceTestSupport {
    private DeviceTestSupport() {
    }

    /** The phone joined a network and got this address (e.g. the ECU's hotspot: 10.10.100.x). */
    public static void phoneWifiAddress(String ip) throws Exception {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName(ip));
        shadowOf(wifi).setConnectionInfo(info);
    }

    /** The fixed device address the code names is served by a stand-in on this machine. */
    public static void pointDevice(String address, int port) {
        System.setProperty("emapp.device." + address, "127.0.0.1:" + port);
    }

    public static void forgetDevices() {
        for (String address : new String[]{"10.10.100.254", "172.30.1.1", "255.255.255.255", "127.0.0.1"}) {
            System.clearProperty("emapp.device." + address);
        }
    }

    /** The app's alert (app.util2.DialogBuilder) shown last, or null. */
    public static Dialog latestAlert() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.dialog_builder_message) != null ? dialog : null;
    }

    /** The text of the last alert, or null. */
    public static String alertMessage() {
        Dialog dialog = latestAlert();
        return dialog == null ? null : ((TextView) dialog.findViewById(R.id.dialog_builder_message)).getText().toString();
    }

    /** The user taps the alert's confirm button. */
    public static void confirmAlert() throws InterruptedException {
        AppTestSupport.waitFor(() -> latestAlert() != null);
        latestAlert().findViewById(R.id.dialog_builder_positive).performClick();
    }

    /** The bridge object a page reaches under name. */
    @SuppressWarnings("unchecked")
    public static <T> T bridge(WebView webView, String name) {
        return (T) shadowOf(webView).getJavascriptInterface(name);
    }

    /** Waits until the screen called the page function (e.g. "getEcuDataResult") and returns the script. */
    public static String pageCall(WebView webView, String function) throws InterruptedException {
        return pageCallStarting(webView, "javascript:" + function + "(");
    }

    /** Waits until the screen called the page function with this first argument (e.g. a request's URL). */
    public static String pageCall(WebView webView, String function, String firstArgument) throws InterruptedException {
        return pageCallStarting(webView, "javascript:" + function + "('" + firstArgument + "'");
    }

    private static String pageCallStarting(WebView webView, String prefix) throws InterruptedException {
        AppTestSupport.waitFor(() -> {
            String last = shadowOf(webView).getLastEvaluatedJavascript();
            return last != null && last.startsWith(prefix);
        });
        String last = shadowOf(webView).getLastEvaluatedJavascript();
        return last != null && last.startsWith(prefix) ? last : null;
    }
}
