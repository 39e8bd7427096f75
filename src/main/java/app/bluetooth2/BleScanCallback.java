package app.bluetooth2;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import app.util.AppUtils;

/**
 * Receives the BLE scan that BluetoothScanBridge starts and shows each named device to the page:
 * javascript:bleScanResult('{"name", "mac", "rssi"}') once per result; a failed scan calls
 * javascript:bleScanFailed('&lt;error code&gt;'). Keeps the devices found, by address.
 */
@SuppressLint("MissingPermission")
public class BleScanCallback extends ScanCallback {

    private final WebView webView;
    private final Map<String, BluetoothDevice> devices = Collections.synchronizedMap(new LinkedHashMap<>());

    public BleScanCallback(WebView webView) {
        this.webView = webView;
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        BluetoothDevice device = result.getDevice();
        if (device.getName() == null) {
            return;
        }
        devices.put(device.getAddress(), device);
        Map<String, Object> found = new HashMap<>();
        found.put("name", device.getName());
        found.put("mac", device.getAddress());
        found.put("rssi", result.getRssi());
        evaluate("bleScanResult", JSON.toJSONString(found));
    }

    @Override
    public void onScanFailed(int errorCode) {
        evaluate("bleScanFailed", String.valueOf(errorCode));
    }

    /** A device seen in the scan, or null. */
    public BluetoothDevice getDevice(String address) {
        return devices.get(address);
    }

    public void clear() {
        devices.clear();
    }

    private void evaluate(String function, String argument) {
        webView.post(() -> webView.evaluateJavascript("javascript:" + function + "('" + AppUtils.escapeQuotes(argument) + "')", null));
    }
}
