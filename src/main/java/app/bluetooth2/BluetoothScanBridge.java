/*
 * Exposes Bluetooth scanning and connecting to the page. startScan checks the runtime permissions
 * that the running Android version needs, then starts a BLE scan whose results BleScanCallback
 * remembers by address. connect stops the scan, finds the device, and picks a transport from the
 * device name; the outcome goes back to the page on the UI thread. The only state held here is the
 * scanning flag, which pairs startScan with stopScan over the one shared callback.
 */
package app.bluetooth2;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.lorsator.emapp.BaseApplication;

import app.bluetooth.BluetoothClient;
import app.bluetooth.BlufiManager;
import app.util.AppUtils;

/**
 * Page bridge "androidBle": Bluetooth scan and connection for pages that pick a device.
 * <ul>
 * <li>startScan(): scans for BLE devices; results reach the page through BleScanCallback. Without
 * the Bluetooth permissions they are requested first (request code 301; the activity then calls
 * javascript:onRequestPermissionsResult('1') and the page starts the scan again).</li>
 * <li>stopScan().</li>
 * <li>connect(mac): a dongle ("D-ZB_..."/"ECU_R_..." names) becomes BaseApplication.globalHelper
 * (BluetoothClient); any other device is opened with BlufiManager. The outcome comes as
 * javascript:bleConnectResult('success'|'fail', '&lt;device name&gt;').</li>
 * <li>disconnect(), isBluetoothEnabled().</li>
 * </ul>
 */
@SuppressLint("MissingPermission")
public class BluetoothScanBridge {

    /**
     * The activity's onRequestPermissionsResult recognises this bridge's request by this code.
     */
    public static final int PERMISSION_REQUEST_CODE = 301;

    private final Context context;
    private final BleScanCallback scanCallback;
    private final WebView webView;
    /**
     * This flag stops a second startScan from starting the same callback twice. stopScan clears it
     * even while Bluetooth is off, so a later startScan can still run.
     */
    private boolean scanning = false;

    public BluetoothScanBridge(Context context, BleScanCallback scanCallback, WebView webView) {
        this.context = context;
        this.scanCallback = scanCallback;
        this.webView = webView;
    }

    private static String[] permissions() {
        // From Android 12 on, Bluetooth scan and connect are runtime permissions of their own;
        // earlier versions need fine location to get BLE scan results.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
        }
        return new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
    }

    @JavascriptInterface
    public boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    @JavascriptInterface
    public void startScan() {
        for (String permission : permissions()) {
            // If any permission is missing, the whole set is requested once and nothing is
            // scanned; from a context that is not an Activity the call simply returns.
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                if (context instanceof Activity) {
                    ActivityCompat.requestPermissions((Activity) context, permissions(), PERMISSION_REQUEST_CODE);
                }
                return;
            }
        }
        if (!isBluetoothEnabled() || scanning) {
            return;
        }
        // Clearing first means getDevice only answers for devices seen in this scan.
        scanCallback.clear();
        BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner().startScan(scanCallback);
        scanning = true;
    }

    @JavascriptInterface
    public void stopScan() {
        // The LE scanner is only reached while the adapter is enabled.
        if (scanning && isBluetoothEnabled()) {
            BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner().stopScan(scanCallback);
        }
        scanning = false;
    }

    @JavascriptInterface
    public void connect(String mac) {
        stopScan();
        // A MAC address not seen in this scan is turned into a device object from the address
        // alone. Its name may then be null, which String.valueOf makes "null"; that matches
        // neither pattern, so the BlufiManager path is taken.
        BluetoothDevice device = scanCallback.getDevice(mac);
        if (device == null) {
            device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        }
        final String name = String.valueOf(device.getName());
        // Each pattern needs exactly 12 letters or digits after the prefix. "D-ZB_0123456789AB"
        // becomes a BluetoothClient, while "ECU_R_ABC" goes to BlufiManager.
        if (name.matches("D-ZB_[0-9a-zA-Z]{12}") || name.matches("ECU_R_[0-9a-zA-Z]{12}")) {
            BaseApplication.globalHelper = new BluetoothClient(context, device, new BluetoothClient.DataListener() {
                @Override
                public void onConnectionChanged(boolean isConnected) {
                    connectResult(isConnected ? "success" : "fail", name);
                }
            });
            BaseApplication.globalHelper.connect();
        } else {
            // This replaces any earlier event listener. msgWhat is stored as an Integer, hence the
            // string compare, and only event 9000 carries the connect outcome.
            BlufiManager.setEventListener(event -> {
                if ("9000".equals(String.valueOf(event.get("msgWhat")))) {
                    connectResult(String.valueOf(event.get("result")), name);
                }
            });
            BlufiManager.setDevice(device);
            // This closes any open Blufi link first and resets its retry count.
            BlufiManager.reconnectWithContext(context);
        }
    }

    @JavascriptInterface
    public void disconnect() {
        // Both transports are dropped, whichever was used; true also makes BlufiManager forget the
        // device.
        BlufiManager.disconnect(true);
        BluetoothClient.release();
    }

    private void connectResult(String result, String name) {
        // JavascriptInterface calls arrive off the UI thread, and evaluateJavascript must run on
        // it. Quotes are escaped because the values sit inside single-quoted JS strings.
        webView.post(() -> webView.evaluateJavascript("javascript:bleConnectResult('" + AppUtils.escapeQuotes(result)
                + "','" + AppUtils.escapeQuotes(name) + "')", null));
    }
}
