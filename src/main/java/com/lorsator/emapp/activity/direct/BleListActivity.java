/*
 * Hosts a web page for Bluetooth device connection and wires native bridges into its WebView.
 * onCreate inflates the binding, then applyTheme picks a background colour and a skin name, which
 * also go into the page URL. It registers four JavaScript interfaces and a receiver for adapter
 * state changes before loading the page. Activity results, permission results, adapter on/off
 * changes and the ECU serial all flow back to the page by evaluating named JavaScript functions.
 * startEcuActivity fills the shared storage info, opens MainActivityByEcu and finishes this
 * screen.
 */
package com.lorsator.emapp.activity.direct;

import app.locale.LocaleUtils;
import app.locale.PrefsUtils;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.JavascriptInterface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.activity.BaseActivity;
import com.lorsator.emapp.databinding.ActivityBleListBinding;
import com.lorsator.emapp.ecuModel.MainActivityByEcu;
import com.lorsator.emapp.po.Skin;

import app.util.ApiUrls;
import app.util.AppUtils;
import app.util.StatusBarHelper;

import app.bluetooth2.ActivityBridge;
import app.bluetooth2.BleScanCallback;
import app.bluetooth2.BluetoothScanBridge;
import app.bluetooth2.WebJsBridge;

public class BleListActivity extends BaseActivity{

    private ActivityBleListBinding binding;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, the main
     * thread, and is handed to WebJsBridge.
     */
    private Handler handler = new Handler();
    BleScanCallback webHelper;
    private BluetoothScanBridge bleBridge;
    private String locale, skin, skinName;
    private int backgroundColor;

    /**
     * Needs binding to be inflated first, since it colours binding.listLayout. Any skin value
     * other than Skin.Black, including null, gives the light theme: rgb(250,250,250) and "white".
     */
    private void applyTheme(){
        locale = LocaleUtils.getCurrentLanguage(this);
        skin = PrefsUtils.getString2("skin");
        if (Skin.Black.toString().equals(skin)) {
            backgroundColor = Color.rgb(18, 18, 18);
            skinName = "black";
        } else {
            backgroundColor = Color.rgb(250, 250, 250);
            skinName = "white";
        }
        binding.listLayout.setBackgroundColor(backgroundColor);
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code 300 with a non-null Intent is forwarded; the "resultData" extra becomes
        // the single quoted string argument of the page's onActivityResult.
        if (300 == resultCode && null != data) {
            String content = data.getStringExtra("resultData");
            binding.webView.evaluateJavascript("javascript:onActivityResult('" + AppUtils.escapeQuotes(content) + "')", null);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 控制布局透明
        getWindow().getDecorView()
                .setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        binding = ActivityBleListBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        applyTheme();
        webHelper = new BleScanCallback(binding.webView);
        // The interfaces are added before loadUrl, because a WebView exposes injected objects only
        // from the next page load.
        bleBridge = new BluetoothScanBridge(this,webHelper,binding.webView);
        binding.webView.addJavascriptInterface(bleBridge,"androidBle");
        binding.webView.addJavascriptInterface(new WebJsBridge(handler,this,binding.webView), "androidConnect");
        binding.webView.addJavascriptInterface(new ActivityBridge(this), "installertool");
        binding.webView.addJavascriptInterface(new AndroidJsInterface(), "android");
        // 注册监听
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // From API 33 the receiver is registered as not exported, so outside apps cannot send to
        // it; older versions use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(bluetoothStateReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        }else {
            registerReceiver(bluetoothStateReceiver, intentFilter);
        }
        // The query carries the values applyTheme set, so with locale "en" and the light theme the
        // fragment ends "#/?locale=en&skin=white".
        binding.webView.loadUrl(ApiUrls.pageBaseUrl+"/page-connect-ble.html#/?locale="+locale+"&skin="+skinName);

        // 状态栏
        StatusBarHelper.setStatusBarMode(this, true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The steps share one try, so an exception in an early step skips the later ones,
        // including unregisterReceiver, and is then ignored.
        try {
            bleBridge.stopScan();
            binding.webView.release();
            bluetoothStateReceiver.clearAbortBroadcast();
            unregisterReceiver(bluetoothStateReceiver);
        }catch (Exception e){}
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // '1' is sent only when every result is PackageManager.PERMISSION_GRANTED. An empty
        // grantResults array also counts as granted. Nothing is sent on a denial.
        if (301 == requestCode) {
            boolean flag = true;
            for (int result: grantResults) {
                if (PackageManager.PERMISSION_GRANTED != result) {
                    flag = false;
                    break;
                }
            }
            if (flag) {
                binding.webView.evaluateJavascript("javascript:onRequestPermissionsResult('1')", null);
            }
        }
    }

    /**
     * Reads the ECU serial from BaseApplication and passes it unquoted-checked as the string
     * argument of the page's getCommunicationTypeResult.
     */
    private void sendCommunicationTypeResult(){
        String result = BaseApplication.getEcuSerial();
        binding.webView.evaluateJavascript("javascript:getCommunicationTypeResult('"+result+"')", null);
    }

    /**
     * Methods here are called by page script on the WebView's JavaScript thread, not the UI
     * thread, which is why getCommunicationType hops to runOnUiThread before touching the WebView.
     */
    public class AndroidJsInterface {
        @JavascriptInterface
        public void getCommunicationType() {
            runOnUiThread(()->{ sendCommunicationTypeResult(); });
        }

        @JavascriptInterface
        public void startEcuActivity(){
            BaseApplication.getApStorageInfo().setStorageFlag(0);
            BaseApplication.getApStorageInfo().setPvFlag(1);
            BaseApplication.getApStorageInfo().setBluFiFlag(true);
            BaseApplication.getApStorageInfo().setConnectToEcuType("DONGLE");
            BaseApplication.getApStorageInfo().setLocalIp("0.0.0.0");
            Intent intent = new Intent(BleListActivity.this, MainActivityByEcu.class);
            startActivity(intent);
            finish();
        }

    }

    BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // A missing extra yields 0, which matches neither case, so nothing is sent; the
                // turning-on and turning-off states are also ignored, and only off sends '0' and
                // on sends '1'.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        binding.webView.evaluateJavascript("javascript:apsystemsSetBluetoothStatus('0')", null);
                        break;
                    case BluetoothAdapter.STATE_ON:
                        binding.webView.evaluateJavascript("javascript:apsystemsSetBluetoothStatus('1')", null);
                        break;
                }
            }
        }
    };

}
