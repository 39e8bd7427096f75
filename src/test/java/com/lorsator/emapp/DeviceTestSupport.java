package com.lorsator.emapp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;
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

    /** The bridge object a page reaches under name. */
    @SuppressWarnings("unchecked")
    public static <T> T bridge(WebView webView, String name) {
        return (T) shadowOf(webView).getJavascriptInterface(name);
    }

    /** Waits until the screen called the page function (e.g. "getEcuDataResult") and returns the script. */
    public static String pageCall(WebView webView, String function) throws InterruptedException {
        String prefix = "javascript:" + function + "(";
        AppTestSupport.waitFor(() -> {
            String last = shadowOf(webView).getLastEvaluatedJavascript();
            return last != null && last.startsWith(prefix);
        });
        String last = shadowOf(webView).getLastEvaluatedJavascript();
        return last != null && last.startsWith(prefix) ? last : null;
    }
}
