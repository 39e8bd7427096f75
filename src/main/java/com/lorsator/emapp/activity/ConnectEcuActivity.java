/*
 * Hosts a web page that walks the user through connecting an ECU, and relays the page's requests
 * to ECU commands and to the phone's own Wi-Fi scanner. onCreate applies the dark or light theme,
 * reads a registration UID from the launching intent, loads the page with locale, skin and API
 * base in its URL, and wires up the action bar. The page calls methods on the bridge registered as
 * "android". Each method builds a small JSON request and hands it to an EcuCommands call; when the
 * callback fires, the reply is escaped by convertForEvaluateArgs and passed to the matching
 * JavaScript result function on the UI thread. When the ECU returns no access points, the phone
 * scans Wi-Fi itself, asking for fine location first, and a one-shot receiver sends the scan to
 * the same page function. Back navigation unwinds WebView history first and ends at the login
 * screen, which replaces the whole task.
 */
package com.lorsator.emapp.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.app.SkinAppCompatDelegateImpl;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.lorsator.android_resource.view.BridgePageClient;
import com.meltato.R;
import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.ecuModel.bean.WifiListBean;
import com.lorsator.emapp.ecuModel.myView.ActionBarByEcu;
import com.lorsator.emapp.po.BaseData;
import com.lorsator.emapp.po.Skin;

import app.ecu.EcuCommands;
import app.locale.LocaleUtils;
import app.util.ApiUrls;
import app.locale.PrefsUtils;
import app.util.StatusBarHelper;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;
import com.alibaba.fastjson.JSON;
import app.util.AppUtils;

public class ConnectEcuActivity extends AppCompatActivity {

    private Context context;

    private ActionBarByEcu actionBar;

    // 註冊用的 ECU UID
    private String registerEcuUid = "";

    /**
     * Created while the activity is constructed on the main thread, so posted work runs on the
     * main looper; it is used to delay revealing the WebView.
     */
    private Handler handler = new Handler();
    private WebView webView;

    // 尚未收到掃描結果的 Receiver
    private final ScanReceivers scanReceivers = new ScanReceivers(this);

    private String locale;
    private String skin;
    /**
     * skinName is always "black" or "white" once initSkin has run; initWebView puts it in the page
     * URL and uses backgroundColor for the WebView, so both must be set first.
     */
    private String skinName;
    private int backgroundColor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        context = this;

        setContentView(R.layout.activity_connect_ecu);

        // Must run after setContentView, because it looks up main_linear_layout, and before
        // initWebView, which reads backgroundColor and skinName.
        initSkin();

        // Guarantees registerEcuUid is non-null ("" when absent) before the page can ask for it,
        // because convertForEvaluateArgs calls length() on its argument.
        readRegisterEcuUid();

        initWebView();

        // applyTitle in the bridge uses actionBar, so this must be set before the page script
        // calls setTitleText.
        initActionBar();

        StatusBarHelper.setup(this, true);
    }

    /**
     * 初始化「皮膚」選項
     */
    private void initSkin() {
        locale = LocaleUtils.getCurrentLanguage(context);

        skin = PrefsUtils.getString("skin");
        // Any stored value other than the Black skin name, including no value at all, falls back
        // to the light theme.
        if (Skin.Black.toString().equals(skin)) {

            // 使用深色模式
            backgroundColor = Color.rgb(18, 18, 18);
            skinName = "black";
        } else {

            // 使用淺色模式
            backgroundColor = Color.rgb(250, 250, 250);
            skinName = "white";
        }

        // The WebView gets the same colour in initWebView, so the area behind the hidden page
        // matches the rest of the screen.
        View mainView = findViewById(R.id.main_linear_layout);
        mainView.setBackgroundColor(backgroundColor);
    }

    /**
     * 從 Intent 取得註冊用的 ECU UID
     */
    private void readRegisterEcuUid() {
        Intent intent = getIntent();
        boolean ready;
        // Net result: registerEcuUid is the intent's "registerEcuUid" extra, or "" when there is
        // no intent or no such extra; it is never null afterwards.
        if (intent != null) {
            String registerEcuUid = intent.getStringExtra("registerEcuUid");
            if (registerEcuUid != null) {
                ConnectEcuActivity.this.registerEcuUid = registerEcuUid;
                ready = true;
            } else {
                ready = false;
            }
        } else {
            ready = false;
        }

        if (!ready) {
            ConnectEcuActivity.this.registerEcuUid = "";
        }
    }

    /**
     * 初始化 ACTIONBAR
     */
    private void initActionBar() {
        actionBar = findViewById(R.id.action_bar);
        // The back arrow does not close the screen itself; onActionBarBack runs the page's back()
        // function and leaves the decision to the page.
        actionBar.setBackOnclick(true);
        actionBar.setBackOnClickListener(this::onActionBarBack);
    }

    /**
     * 初始化 WebView
     */
    private void initWebView() {
        String locale = LocaleUtils.getCurrentLanguage(context);

        // 先把 View 隱藏起來，網頁完全載入顯示後再顯示出來
        webView = findViewById(R.id.webView);
        webView.setVisibility(View.GONE);
        webView.setVisibility(View.INVISIBLE);
        webView.setWebViewClient(new BridgePageClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Each finished load schedules a reveal 500 ms later; repeating it on a view that
                // is already visible changes nothing.
                handler.postDelayed(() -> showWebViewDelayed(view), 500);
            }

            private void showWebViewDelayed(WebView view) {
                runOnUiThread(() -> showWebView(view));
            }

            private static void showWebView(WebView view) {
                view.setVisibility(View.VISIBLE);
            }
        });
        // JavaScript must be on for the "android" bridge and for every evaluateJavascript result
        // call; LOAD_NO_CACHE makes each load fetch the page again from webBaseUrl.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setWebChromeClient(new WebChromeClient());
        // Page scripts reach the bridge as window.android, and they can call only the methods
        // annotated with @JavascriptInterface.
        webView.addJavascriptInterface(new EcuJsBridge(), "android");
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        webView.setBackgroundColor(backgroundColor);
        // Example: locale "en" with the dark skin gives webBaseUrl +
        // "/connect.html#/?locale=en&skin=black&api=" + apiBaseUrl.
        String url = ApiUrls.webBaseUrl + "/connect.html#/?locale=" + locale + "&skin=" + skinName + "&" + "api=" + ApiUrls.apiBaseUrl;
        webView.loadUrl(url);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 101 is the request code used for the fine-location request in handleWifiListApi. On
        // grant, the scan skipped there starts now; on denial the page gets no reply to its Wi-Fi
        // list request.
        if (requestCode == 101) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                scanWifi();
            }
        }
    }

    @Override
    public void onBackPressed() {
        Log.w("onBackPressed", "");
        // Pages navigated inside the WebView are unwound first; only when there is no history does
        // back go to the login screen.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            goToLogin();
        }
    }

    @Override
    protected void onDestroy() {
        scanReceivers.releaseAll();
        super.onDestroy();
    }

    private void goToLogin() {
        Intent intent = new Intent(ConnectEcuActivity.this, LoginActivity.class);

        // NEW_TASK together with CLEAR_TASK finishes this activity and everything below it in the
        // task, so login becomes the only screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);

        startActivity(intent);
    }

    private void scanWifi() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // With Wi-Fi off nothing is registered or scanned, so the page gets no
        // getEcuWifiListResult call for this request.
        if (wifiManager.isWifiEnabled()) {
            // The receiver is registered before startScan, so a results broadcast that arrives
            // quickly is not missed.
            registerScanReceiver(wifiManager);

            wifiManager.startScan();
        }
    }

    private void onActionBarBack(View view) {
        // The value returned by the page's back() is only logged; any navigation is left to the
        // page.
        webView.evaluateJavascript("javascript:back()", ConnectEcuActivity::logBackResult);
    }

    private static void logBackResult(String result) {
        Log.w("backResult...", result);
    }

    /**
     * 提供給 WebView 中 JavaScript 呼叫的介面
     */
    @SuppressWarnings("unused")
    public class EcuJsBridge {

        /**
         * Called by the page when it wants to leave. It goes to login the same way the system back
         * button does when there is no WebView history.
         */
        @JavascriptInterface
        public void back() {
            Log.w("back...", "");
            goToLogin();
        }

        /**
         * JavascriptInterface methods run on a WebView background thread, and WebView calls must
         * be made on the UI thread, hence runOnUiThread. This method and getRegisterEcuUid both
         * send the single registerEcuUid string.
         */
        @JavascriptInterface
        public void getRegisterUidList() {
            Log.w("getRegisterUidList", "");
            runOnUiThread(this::evaluateRegisterUidList);
        }

        @JavascriptInterface
        public void setInverterUidList(String ecuId, String uidList) {
            // uidList is inserted unquoted, so it must already be JSON text. Example: ecuId "E1"
            // and uidList ["u1","u2"] give {"ecuid":"E1","uidList":["u1","u2"]}.
            String json = "{\"ecuid\":\"" + ecuId + "\",\"uidList\":" + uidList + "}";
            Log.w("setInverterUidList", json);
            EcuCommands.checkUidList(json, this::handleSetInverterUidListApi);
        }

        @JavascriptInterface
        public void setEcuTime(String ecuId, String date) {
            String json = "{\"ecuid\":\"" + ecuId + "\",\"date\":\"" + date + "\"}";
            Log.w("setEcuTime", json);
            EcuCommands.syncDate(json, this::handleSetEcuTimeApi);
        }

        @JavascriptInterface
        public void getInverterUidList(String ecuId) {
            String json = "{\"ecuid\":\"" + ecuId + "\"}";
            Log.w("getInverterUidList", json);
            EcuCommands.getUidList(json, this::handleInverterUidListApi);
        }

        @JavascriptInterface
        public void setEcuDisconnectAp(String ecuId, String ssid) {
            // ssid goes through AppUtils.escapeJson, so a network name containing quotes or
            // backslashes still yields valid JSON.
            String json = "{\"ecuid\":\"" + ecuId + "\",\"ssid\":\"" + AppUtils.escapeJson(ssid) + "\"}";
            Log.w("setEcuDisconnectAp", json);
            EcuCommands.setSystemTime(json, this::handleSetDisconnectApApi);
        }

        @JavascriptInterface
        public void setEcuConnectAp(String ecuId, String ssid, String ecn, String password) {
            // setWifiConfig receives the escaped json with the real password; the masked copy is
            // built only for the log and uses the raw ssid.
            String json = "{\"ecuid\":\"" + ecuId + "\",\"ssid\":\"" + AppUtils.escapeJson(ssid) + "\",\"ecn\":\"" + ecn + "\",\"password\":\"" + AppUtils.escapeJson(password) + "\"}";
            // 日誌中不輸出密碼
            String maskedJson = "{\"ecuid\":\"" + ecuId + "\",\"ssid\":\"" + ssid + "\",\"ecn\":\"" + ecn + "\",\"password\":\"***\"}";
            Log.w("setEcuConnectAp", maskedJson);
            EcuCommands.setWifiConfig(json, this::handleSetConnectApApi);
        }

        @JavascriptInterface
        public void getEcuData() {
            // Takes no ECU id. handleEcuDataApi stores the reply's id and version for the rest of
            // the app before passing the reply to the page.
            EcuCommands.getEcuInfo(this::handleEcuDataApi);
        }

        @JavascriptInterface
        public void getEcuConnectedAp(String ecuId) {
            String json = "{\"ecuid\":\"" + ecuId + "\"}";
            Log.w("getEcuConnectedAp", json);
            EcuCommands.getWifiInfo(json, this::handleConnectedApApi);
        }

        @JavascriptInterface
        public void getEcuWifiList(String ecuId) {
            String json = "{\"ecuid\":\"" + ecuId + "\"}";
            Log.w("getEcuWifiList", json);
            EcuCommands.getApList(json, this::handleWifiListApi);
        }

        @JavascriptInterface
        public void getRegisterEcuUid() {
            Log.w("getRegisterEcuUid", registerEcuUid);
            runOnUiThread(this::evaluateRegisterEcuUid);
        }

        @JavascriptInterface
        public void gotoDirect() {
            Log.w("gotoDirect", "");
            // Started without flags, so this activity stays underneath and back returns here.
            Intent intent = new Intent(context, DirectEcuHomeActivity.class);
            startActivity(intent);
        }

        @JavascriptInterface
        public void setTitleText(String title) {
            Log.w("setTitleText...", title);
            // The title is applied on the UI thread because action bar views may only be changed
            // there.
            runOnUiThread(() -> applyTitle(title));
        }

        /**
         * Every ECU reply follows the same path: handleX logs it, hops to the UI thread, and
         * evaluateX calls the page function named for the request plus "Result", with the escaped
         * reply as one single-quoted argument. For example, {"code":0} becomes
         * getEcuConnectedApResult('{\"code\":0}').
         */
        private void handleConnectedApApi(String result) {
            Log.w("getEcuConnectedApApi", result);
            runOnUiThread(() -> evaluateConnectedApResult(result));
        }

        private void evaluateConnectedApResult(String result) {
            String script = "javascript:getEcuConnectedApResult('" + convertForEvaluateArgs(result) + "')";
            webView.evaluateJavascript(script, ConnectEcuActivity.EcuJsBridge::logConnectedApResult);
        }

        private static void logConnectedApResult(String result) {
            Log.w("getEcuConnectedAp...", result);
        }

        private void handleEcuDataApi(String result) {
            Log.w("getEcuDataApi", result);
            try {
                // A parse failure, a missing or non-object "data", or an empty "data" all reset
                // both the device id and the extra info to "", so a stale id never outlives a
                // failed read.
                Map<String, Object> json = JSON.parseObject(result);
                if (json != null && !json.isEmpty() && json.get("data") instanceof Map) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> data = (Map<String, Object>) json.get("data");
                    if (data != null && !data.isEmpty()) {

                        // Only String values are taken. Example: data {"ecuid":"A1","version":5}
                        // sets the device id to "A1" but the extra info to "", because version is
                        // a number.
                        if (data.get("ecuid") instanceof String) {
                            String ecuid = String.valueOf(data.get("ecuid"));
                            BaseApplication.getApStorageInfo().setCurrentDeviceId(ecuid);
                        } else {
                            BaseApplication.getApStorageInfo().setCurrentDeviceId("");
                        }

                        if (data.get("version") instanceof String) {
                            String version = String.valueOf(data.get("version"));
                            BaseApplication.setExtraInfo(version);
                        } else {
                            BaseApplication.setExtraInfo("");
                        }
                    } else {
                        BaseApplication.getApStorageInfo().setCurrentDeviceId("");
                        BaseApplication.setExtraInfo("");
                    }
                } else {
                    BaseApplication.getApStorageInfo().setCurrentDeviceId("");
                    BaseApplication.setExtraInfo("");
                }
            } catch (Exception e) {
                BaseApplication.getApStorageInfo().setCurrentDeviceId("");
                BaseApplication.setExtraInfo("");
            }

            // The raw reply is forwarded to the page whatever the parsing above found.
            runOnUiThread(() -> evaluateEcuDataResult(result));
        }

        private void evaluateEcuDataResult(String result) {
            String script = "javascript:getEcuDataResult('" + convertForEvaluateArgs(result) + "')";
            webView.evaluateJavascript(script, ConnectEcuActivity.EcuJsBridge::logEcuData);
        }

        private static void logEcuData(String result) {
            Log.w("getEcuData...", result);
        }

        private void handleWifiListApi(String result) {
            Log.w("getEcuWifiListApi", result);
            Gson gson = new Gson();
            // The TypeToken subclass keeps the full generic type BaseData<WifiListBean> at
            // runtime; a plain class literal would lose WifiListBean and Gson would not build the
            // bean.
            Type classType = new WifiListTypeToken(this).getType();
            @SuppressWarnings("unchecked")
            BaseData<WifiListBean> wifiListBean = (BaseData<WifiListBean>) gson.fromJson(result, classType);
            // Null data, a null list or an empty list all mean the ECU reported no access points.
            // In that case the phone's own scan is used, and its result reaches the page through
            // the scan receiver's getEcuWifiListResult call.
            if (wifiListBean.getData() == null ||
                    wifiListBean.getData().getApList() == null ||
                    wifiListBean.getData().getApList().size() == 0) {

                boolean isNeedOpenWifiSetting = true;
                // 檢查定位權限，已取得才掃描 WiFi
                int ret = ContextCompat.checkSelfPermission(ConnectEcuActivity.this, Manifest.permission.ACCESS_FINE_LOCATION);
                // Without location permission the request is made with code 101 and this branch
                // stops; onRequestPermissionsResult starts scanWifi only if the permission is
                // granted.
                if (ret != PackageManager.PERMISSION_GRANTED) {
                    isNeedOpenWifiSetting = false;

                    ActivityCompat.requestPermissions(
                            ConnectEcuActivity.this,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            101);
                }

                if (isNeedOpenWifiSetting) {
                    scanWifi();
                }

            } else {
                // A non-empty ECU list is passed to the page unchanged.
                runOnUiThread(() -> evaluateWifiListResult(result));
            }

        }

        private void evaluateWifiListResult(String result) {
            String script = "javascript:getEcuWifiListResult('" + convertForEvaluateArgs(result) + "')";
            webView.evaluateJavascript(script, ConnectEcuActivity.EcuJsBridge::logWifiList);
        }

        private static void logWifiList(String result) {
            Log.w("getEcuWifiList...", result);
        }

        private void handleSetConnectApApi(String result) {
            Log.w("setEcuConnectApApi", result);
            runOnUiThread(() -> evaluateSetConnectApResult(result));
        }

        private void evaluateSetConnectApResult(String result) {
            String script = "javascript:setEcuConnectApResult('" + convertForEvaluateArgs(result) + "')";
            webView.evaluateJavascript(script, ConnectEcuActivity.EcuJsBridge::logSetConnectAp);
        }

        private static void logSetConnectAp(String result) {
            Log.w("setEcuConnectAp...", result);
        }

        private void handleSetDisconnectApApi(String result) {
            Log.w("setEcuDisconnectApApi", result);
            runOnUiThread(() -> evaluateSetDisconnectApResult(result));
        }

        private void evaluateSetDisconnectApResult(String result) {
            String script = "javascript:setEcuDisconnectApResult('" + convertForEvaluateArgs(result) + "')";
            webView.evaluateJavascript(script, ConnectEcuActivity.EcuJsBridge::logSetDisconnectAp);
        }

        private static void logSetDisconnectAp(String result) {
            Log.w("setEcuDisconnectAp...", result);
        }

        private void handleInverterUidListApi(String result) {
            Log.w("getInverterUidListApi", result);
            runOnUiThread(() -> evaluateInverterUidListResult(result));
        }

        private void evaluateInverterUidListResult(String result) {
            String script = "javascript:getInverterUidListResult('" + convertForEvaluateArgs(result) + "')";
            webView.evaluateJavascript(script, ConnectEcuActivity.EcuJsBridge::logInverterUidList);
        }

        private static void logInverterUidList(String result) {
            Log.w("getInverterUidList...", result);
        }

        private void handleSetInverterUidListApi(String result) {
            Log.w("setInverterUidListApi", result);
            runOnUiThread(() -> evaluateSetInverterUidListResult(result));
        }

        private void evaluateSetInverterUidListResult(String result) {
            String script = "javascript:setInverterUidListResult('" + convertForEvaluateArgs(result) + "')";
            webView.evaluateJavascript(script, ConnectEcuActivity.EcuJsBridge::logSetInverterUidList);
        }

        private static void logSetInverterUidList(String result) {
            Log.w("setInverterUidList...", result);
        }

        private void handleSetEcuTimeApi(String result) {
            Log.w("setEcuTimeApi", result);
            runOnUiThread(() -> evaluateSetEcuTimeResult(result));
        }

        private void evaluateSetEcuTimeResult(String result) {
            String script = "javascript:setEcuTimeResult('" + convertForEvaluateArgs(result) + "')";
            webView.evaluateJavascript(script, ConnectEcuActivity.EcuJsBridge::logSetEcuTime);
        }

        private static void logSetEcuTime(String result) {
            Log.w("setEcuTime...", result);
        }

        private void evaluateRegisterUidList() {
            // registerEcuUid is non-null thanks to readRegisterEcuUid, which this escape call
            // relies on.
            String script = "javascript:getRegisterUidListResult('" + convertForEvaluateArgs(registerEcuUid) + "')";
            webView.evaluateJavascript(script, ConnectEcuActivity.EcuJsBridge::logRegisterUidList);
        }

        private static void logRegisterUidList(String result) {
            Log.w("getRegisterUidList...", result);
        }

        private void evaluateRegisterEcuUid() {
            String script = "javascript:getRegisterEcuUidResult('" + convertForEvaluateArgs(registerEcuUid) + "')";
            webView.evaluateJavascript(script, ConnectEcuActivity.EcuJsBridge::logRegisterEcuUid);
        }

        private static void logRegisterEcuUid(String result) {
            Log.w("getRegisterEcuUid...", result);
        }

        private void applyTitle(String title) {
            actionBar.setTitle(title);
        }
    }

    // 轉義反斜線、引號與控制字元，讓字串可放入 JavaScript 的參數中
    private static String convertForEvaluateArgs(String value) {
        // Escapes each character so the value can sit inside a single-quoted JavaScript literal;
        // e.g. It's "x" becomes It\'s \"x\". Extra capacity leaves room for a few escapes, and
        // value must not be null because length() is read.
        StringBuilder sb = new StringBuilder(value.length() + 16);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\') {
                sb.append("\\\\");
            } else if (c == '\'') {
                sb.append("\\'");
            } else if (c == '"') {
                sb.append("\\\"");
            } else if (c < 0x20 || c == 0x2028 || c == 0x2029 || c == '<' || c == '>') {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private void registerScanReceiver(WifiManager wifiManager) {

        // 註冊接收 WiFi 掃描結果的 Receiver
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (wifiManager == null) {
                    return;
                }

                // 取得最新的 WiFi 掃描結果，並存入 scanResultList
                List<ScanResult> scanResultList = wifiManager.getScanResults();

                // Entries with an empty SSID, as hidden networks report, are dropped before the
                // list is built.
                List<ScanResult> nonSsidIsEmptyScanResultList = new ArrayList<>();
                for (ScanResult scanResult : scanResultList) {

                    // 只取 SSID 不為空的 ScanResult
                    if (TextUtils.isEmpty(scanResult.SSID)) {
                        continue;
                    }
                    nonSsidIsEmptyScanResultList.add(scanResult);
                }

                BaseData<WifiListBean> baseData = new BaseData<>();
                WifiListBean wifiListBean = new WifiListBean();
                ArrayList<WifiListBean.WifiInfo> wifiList = new ArrayList<>();
                for (ScanResult scanResult : nonSsidIsEmptyScanResultList) {
                    WifiListBean.WifiInfo wifiInfo = new WifiListBean.WifiInfo();
                    // Order matters because contains matches substrings. "[WPA_WPA2_PSK]" also
                    // contains "WPA2_PSK", so testing it first yields "4" rather than "3".
                    // Capabilities that match none of the names also get "3".
                    if (scanResult.capabilities.contains("WPA_WPA2_PSK")) {
                        wifiInfo.setEcn("4");
                    } else if (scanResult.capabilities.contains("WPA2_PSK")) {
                        wifiInfo.setEcn("3");
                    } else if (scanResult.capabilities.contains("OPEN")) {
                        wifiInfo.setEcn("0");
                    } else if (scanResult.capabilities.contains("WEP")) {
                        wifiInfo.setEcn("1");
                    } else if (scanResult.capabilities.contains("WPA_PSK")) {
                        wifiInfo.setEcn("2");
                    } else if (scanResult.capabilities.contains("WPA2_Enterprise")) {
                        wifiInfo.setEcn("5");
                    } else {
                        wifiInfo.setEcn("3");
                    }
                    wifiInfo.setMac(scanResult.BSSID);
                    wifiInfo.setSsid(scanResult.SSID);
                    // level is the signal strength in dBm, sent as a string; e.g. -55 becomes
                    // "-55".
                    wifiInfo.setRssi(scanResult.level + "");
                    wifiList.add(wifiInfo);
                }
                wifiListBean.setApList(wifiList);
                baseData.setData(wifiListBean);
                // Only wifiListBean is serialised, so the page receives the list without the
                // BaseData wrapper that the ECU reply carries.
                String wifiListStr = new Gson().toJson(wifiListBean);
                runOnUiThread(() -> evaluateEcuWifiListResult(wifiListStr));

                // The receiver removes itself after its first delivery, so each scanWifi call
                // produces one reply; any receiver still registered when the activity is destroyed
                // is released by releaseAll in onDestroy.
                scanReceivers.release(this);

            }

            private void evaluateEcuWifiListResult(String wifiListStr) {
                String script = "javascript:getEcuWifiListResult('" + convertForEvaluateArgs(wifiListStr) + "')";
                webView.evaluateJavascript(script, value -> logEcuWifiList(value));
            }

            private static void logEcuWifiList(String value) {
                Log.w("getEcuWifiList...", value);
            }
        };

        // The system sends SCAN_RESULTS_AVAILABLE_ACTION when a scan completes, and the receiver
        // reads getScanResults at that point.
        IntentFilter filter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        scanReceivers.register(receiver, filter);
    }

    // 以自訂的 AppCompatDelegate 取代預設實作
    @NonNull
    @Override
    public AppCompatDelegate getDelegate() {
        return SkinAppCompatDelegateImpl.get(this, this);
    }
}
