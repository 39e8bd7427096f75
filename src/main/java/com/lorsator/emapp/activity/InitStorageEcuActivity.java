/*
 * Hosts a web page that walks the user through setting up a storage ECU and connects that page to
 * native ECU commands. The page runs in a WebView and calls the native methods of EcuJsBridge,
 * registered under the name "android". Each bridge call builds a small JSON request, hands it to
 * an EcuCommands method with a callback, and the callback calls a fixed page function named after
 * the call plus "Result", passing the reply on the UI thread. If the ECU returns no Wi-Fi
 * networks, the phone scans for them itself, asking for location permission first if needed, and
 * sends the scan results to the page through the same result function. The skin, locale and the
 * registering ECU uid are read once in onCreate and then passed to the page, either in the URL or
 * on request.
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

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import com.google.gson.reflect.TypeToken;
import com.alibaba.fastjson.JSON;
import app.util.AppUtils;

public class InitStorageEcuActivity extends AppCompatActivity {
    private WebView webView;

    // 尚未收到掃描結果的 Receiver
    private final ScanReceivers scanReceivers = new ScanReceivers(this);

    /**
     * Either "black" or "white", set in initSkin and sent to the page as the skin query parameter.
     */
    private String skinName;
    /**
     * Used as the layout background and as the WebView background shown while the page is still
     * hidden.
     */
    private int backgroundColor;
    private Context context;
    private String skin;
    private String localeTag;
    private ActionBarByEcu actionBar;
    /**
     * Never null after readRegisterEcuUid, so pushRegisterEcuUid can call replaceAll on it without
     * a null check.
     */
    private String registerEcuUid = "";
    /**
     * Created while the activity's fields are set up, so it posts to the main thread; only the
     * delayed WebView reveal uses it.
     */
    private Handler uiHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 全螢幕設定
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        context = this;
        setContentView(R.layout.activity_init_normal_ecu);

        // 語系、Skin
        initSkin();
        // 接收是誰觸發了init裝置
        readRegisterEcuUid();
        // 網頁
        initWebView();
        // actionBar
        initActionBar();
        // 狀態列文字顏色
        StatusBarHelper.setStatusBarLight(this, true);

    }

    private void initActionBar() {
        // The back arrow does not close the activity; onBackClick asks the page to handle back
        // through its own back() function.
        actionBar = findViewById(R.id.action_bar);
        actionBar.setBackOnclick(true);
        actionBar.setBackOnClickListener(this::onBackClick);
    }

    /** 讀取是誰觸發了init裝置 */
    private void readRegisterEcuUid(){
        // A missing intent or missing extra both leave the uid as "", which the page receives as
        // an empty string.
        Intent intent = getIntent();
        if(intent != null){
            String ecuUid = intent.getStringExtra("registerEcuUid");
            if(ecuUid != null){
                registerEcuUid = ecuUid;
                return;
            }
        }
        registerEcuUid = "";
    }

    // 取得語系、Skin
    private void initSkin() {
        localeTag = LocaleUtils.getCurrentLanguage(context);
        skin = PrefsUtils.getString("skin");
        // Any stored value other than Skin.Black's string, including no value at all, falls
        // through to the white skin.
        if(Skin.Black.toString().equals(skin)) {
            backgroundColor = Color.rgb(18,18,18);
            skinName = "black";
        } else {
            backgroundColor = Color.rgb(250,250,250);
            skinName = "white";
        }

        View layout = findViewById(R.id.main_linear_layout);
        layout.setBackgroundColor(backgroundColor);
    }

    // webView
    private void initWebView() {
        String locale = LocaleUtils.getCurrentLanguage(context);
        webView = findViewById(R.id.webView);
        // The view ends up INVISIBLE, so it keeps its layout space but draws nothing until
        // onPageFinished reveals it.
        webView.setVisibility(View.GONE);
        webView.setVisibility(View.INVISIBLE);
        // onPageFinished waits 500 ms before showing the WebView, so the background color shows
        // instead of a half-drawn page.
        webView.setWebViewClient(new BridgePageClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                uiHandler.postDelayed(()->{
                    postShowWebView(view);
                }, 500);
            }

            private void postShowWebView(WebView view){
                // The handler already runs on the main thread, so runOnUiThread runs the reveal
                // right away there.
                runOnUiThread(()->{
                    setWebViewVisible(view);
                });
            }

            private void setWebViewVisible(WebView view){
                view.setVisibility(WebView.VISIBLE);
            }
        });
        webView.getSettings().setJavaScriptEnabled(true);// 開啟 JavaScript
        webView.getSettings().setDomStorageEnabled(true); // 開啟 DomStorage
        // LOAD_NO_CACHE makes every start fetch the page again rather than use a cached copy.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setWebChromeClient(new WebChromeClient());
        // Every method the page calls by the name "android" must be marked @JavascriptInterface in
        // EcuJsBridge, or the page cannot see it.
        webView.addJavascriptInterface(new EcuJsBridge(), "android"); // 將 app 內部類別注入網頁使用
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER); // 禁止反彈
        webView.setBackgroundColor(backgroundColor); // 緩衝畫面背景顏色
        // The route is in the hash fragment, and locale, skin and the API base URL are passed as
        // query parameters after it.
        webView.loadUrl(ApiUrls.webBaseUrl + "/storage.html#/?" + "locale=" + locale + "&skin=" + skinName + "&api=" + ApiUrls.apiBaseUrl);
    }

    // EcuJs
    public class EcuJsBridge {

        /**
         * Bridge methods run on the WebView's JavaScript thread, not the UI thread, so every reply
         * that touches the WebView or action bar is wrapped in runOnUiThread. The page's back()
         * ends in triggerLogin, which clears the task and opens LoginActivity.
         */
        @JavascriptInterface
        public void back() {
            Log.w("back...", "");
            triggerLogin();
        }

        @JavascriptInterface
        public void setTitleText(String title) {
            Log.w("setTitleText...", title);
            runOnUiThread(()->{
                setActionBarTitle(title);
            });
        }

        @JavascriptInterface
        public void getInverterUidList(String ecuId) {
            // ecuId is placed between quotes as given, so a page value abc becomes
            // {"ecuid":"abc"}.
            String json = "{\"ecuid\":\"" + ecuId + "\"}";
            Log.w("getInverterUidList", json);
            EcuCommands.getUidList(json, this::onInverterUidListFetched);
        }

        private void onInverterUidListFetched(String data) {
            Log.w("getInverterUidListApi", data);
            runOnUiThread(()->{
                evaluateInverterUidListJs(data);
            });
        }

        private void evaluateInverterUidListJs(String data) {
            // The reply goes inside a single-quoted JS string, so each ' becomes \' before the
            // call; for example, it's is sent as getInverterUidListResult('it\'s').
            String js = "javascript:getInverterUidListResult('" + data.replaceAll("'", "\\\\'") + "')";
            webView.evaluateJavascript(js, value -> {
                Log.w("getInverterUidList...", value);
            });
        }

        @JavascriptInterface
        public void setInverterUidList(String ecuId, String uidList) {
            // uidList is added without quotes, so the page must pass it as JSON text, such as
            // ["a","b"], to make the request valid JSON.
            String json = "{\"ecuid\":\"" + ecuId + "\"" +
                    ",\"uidList\":" + uidList + "}";
            Log.w("setInverterUidList", json);
            EcuCommands.checkUidList(json, this::onSetInverterUidListFetched);
        }

        private void onSetInverterUidListFetched(String data) {
            Log.w("setInverterUidListApi", data);
            runOnUiThread(()->{
                evaluateSetInverterUidListJs(data);
            });
        }

        private void evaluateSetInverterUidListJs(String data) {
            String js = "javascript:setInverterUidListResult('" + data.replaceAll("'", "\\\\'") + "')";
            webView.evaluateJavascript(js, value -> {
                Log.w("setInverterUidList...", value);
            });
        }

        @JavascriptInterface
        public void getEcuData() {
            EcuCommands.getEcuInfo(this::onEcuDataFetched);
        }

        /**
         * Parses the reply with fastjson to keep the current device id and version in
         * BaseApplication. A missing or empty reply, a non-map "data", a non-string field, or a
         * parse exception each store "" for the affected value, so old values never survive a
         * failed read.
         */
        private void onEcuDataFetched(String data) {
            Log.w("getEcuDataApi", data);
            try{
                Map<String, Object> jsonMap = JSON.parseObject(data);
                if(jsonMap == null || jsonMap.isEmpty()){
                    BaseApplication.getApStorageInfo().setCurrentDeviceId("");
                    BaseApplication.setExtraInfo("");
                } else {
                    Object dataObj = jsonMap.get("data");
                    // instanceof is false for null, so a reply without a "data" key takes the else
                    // branch and clears both values.
                    if(dataObj instanceof Map){
                        Map<String, Object> dataMap = (Map<String, Object>) dataObj;
                        if(dataMap != null && !dataMap.isEmpty()){
                            Object ecuId = dataMap.get("ecuid");
                            if(ecuId instanceof String){
                                BaseApplication.getApStorageInfo().setCurrentDeviceId(String.valueOf(ecuId));
                            } else {
                                BaseApplication.getApStorageInfo().setCurrentDeviceId("");
                            }
                            Object version = dataMap.get("version");
                            if(version instanceof String){
                                BaseApplication.setExtraInfo(String.valueOf(version));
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
                }
            } catch (Exception e){
                BaseApplication.getApStorageInfo().setCurrentDeviceId("");
                BaseApplication.setExtraInfo("");
            }
            // The raw reply reaches the page whether or not parsing succeeded; the page reads the
            // result itself.
            runOnUiThread(()->{
                evaluateEcuDataJs(data);
            });
        }

        private void evaluateEcuDataJs(String data) {
            String js = "javascript:getEcuDataResult('" + data.replaceAll("'", "\\\\'") + "')";
            webView.evaluateJavascript(js, value -> {
                Log.w("getEcuData...", value);
            });
        }

        @JavascriptInterface
        public void getEcuConnectedAp(String ecuId) {
            String json = "{\"ecuid\":\"" + ecuId + "\"}";
            Log.w("getEcuConnectedAp", json);
            EcuCommands.getWifiInfo(json, this::onConnectedApFetched);
        }

        private void onConnectedApFetched(String data) {
            Log.w("getEcuConnectedApApi", data);
            runOnUiThread(()->{
                evaluateConnectedApJs(data);
            });
        }

        private void evaluateConnectedApJs(String data) {
            String js = "javascript:getEcuConnectedApResult('" + data.replaceAll("'", "\\\\'") + "')";
            webView.evaluateJavascript(js, value -> {
                Log.w("getEcuConnectedAp...", value);
            });
        }

        @JavascriptInterface
        public void setEcuConnectAp(String ecuId, String ssid, String ecn, String password) {
            // ssid and password go through AppUtils.escapeJson because they come from user input
            // and may contain quotes or backslashes.
            String json = "{\"ecuid\":\"" + ecuId + "\"" +
                    ",\"ssid\":\"" + AppUtils.escapeJson(ssid) + "\"" +
                    ",\"ecn\":\"" + ecn + "\"" +
                    ",\"password\":\"" + AppUtils.escapeJson(password) + "\"" +
                    "}";
            // This log line leaves out the password.
            Log.w("setEcuConnectAp", "{\"ecuid\":\"" + ecuId + "\",\"ssid\":\"" + ssid + "\",\"ecn\":\"" + ecn + "\"}");
            EcuCommands.setWifiConfig(json, this::onSetEcuConnectApFetched);
        }

        private void onSetEcuConnectApFetched(String data) {
            Log.w("setEcuConnectApApi", data);
            runOnUiThread(()->{
                evaluateSetEcuConnectApJs(data);
            });
        }

        private void evaluateSetEcuConnectApJs(String data) {
            String js = "javascript:setEcuConnectApResult('" + data.replaceAll("'", "\\\\'") + "')";
            webView.evaluateJavascript(js, value -> {
                Log.w("setEcuConnectAp...", value);
            });
        }

        @JavascriptInterface
        public void setEcuDisconnectAp(String ecuId, String ssid) {
            // The disconnect request carries only the ECU id and the escaped ssid.
            String json = "{\"ecuid\":\"" + ecuId + "\"" +
                    ",\"ssid\":\"" + AppUtils.escapeJson(ssid) + "\"}";
            Log.w("setEcuDisconnectAp", json);
            EcuCommands.setSystemTime(json, this::onSetEcuDisconnectApFetched);
        }

        private void onSetEcuDisconnectApFetched(String data) {
            Log.w("setEcuDisconnectApApi", data);
            runOnUiThread(()->{
                evaluateSetEcuDisconnectApJs(data);
            });
        }

        private void evaluateSetEcuDisconnectApJs(String data) {
            String js = "javascript:setEcuDisconnectApResult('" + data.replaceAll("'", "\\\\'") + "')";
            webView.evaluateJavascript(js, value -> {
                Log.w("setEcuDisconnectAp...", value);
            });
        }

        @JavascriptInterface
        public void setEcuTime(String ecuId, String date) {
            // date is placed between quotes as given, so its format is whatever the page sends.
            String json = "{\"ecuid\":\"" + ecuId + "\"" +
                    ",\"date\":\"" + date + "\"}";
            Log.w("setEcuTime", json);
            EcuCommands.syncDate(json, this::onSetEcuTimeFetched);
        }

        private void onSetEcuTimeFetched(String data) {
            Log.w("setEcuTimeApi", data);
            runOnUiThread(()->{
                evaluateSetEcuTimeJs(data);
            });
        }

        private void evaluateSetEcuTimeJs(String data) {
            String js = "javascript:setEcuTimeResult('" + data.replaceAll("'", "\\\\'") + "')";
            webView.evaluateJavascript(js, value -> {
                Log.w("setEcuTime...", value);
            });
        }

        @JavascriptInterface
        public void getEcuWifiList(String ecuId) {
            String json = "{\"ecuid\":\"" + ecuId + "\"}";
            Log.w("getEcuWifiList", json);
            EcuCommands.getApList(json, this::onWifiListFetched);
        }

        private void onWifiListFetched(String wifiData) {
            Log.w("getEcuWifiListApi", wifiData);
            // Gson maps the reply onto BaseData<WifiListBean>, and an empty apList counts the same
            // as a missing one.
            BaseData<WifiListBean> baseData = new Gson().fromJson(wifiData, new TypeToken<BaseData<WifiListBean>>(){}.getType());
            if(baseData.getData() == null || baseData.getData().getApList() == null || baseData.getData().getApList().size() == 0){
                // ECU 沒有回傳 Wi-Fi 清單時改由手機自行搜尋
                int fineLocationPermission = androidx.core.content.ContextCompat.checkSelfPermission(InitStorageEcuActivity.this, Manifest.permission.ACCESS_FINE_LOCATION);
                if (fineLocationPermission == PackageManager.PERMISSION_GRANTED) {
                    startWifiScan();
                } else {
                    // Request code 101 must match the check in onRequestPermissionsResult, which
                    // starts the scan once permission is granted.
                    ActivityCompat.requestPermissions(InitStorageEcuActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 101);
                }
                // Nothing is sent to the page here; the page gets getEcuWifiListResult later from
                // the scan receiver, or never if no scan runs.
                return;
            }

            runOnUiThread(()->{
                evaluateWifiListJs(wifiData);
            });
        }

        private void evaluateWifiListJs(String wifiData) {
            String js = "javascript:getEcuWifiListResult('" + wifiData.replaceAll("'", "\\\\'") + "')";
            webView.evaluateJavascript(js, value -> {
                Log.w("getEcuWifiList...", value);
            });
        }

        @JavascriptInterface
        public void gotoDirect(){
            Log.w("gotoDirect", "");
            // Opens DirectEcuHomeActivity on top of this one without finishing it, so back returns
            // here.
            Intent intent = new Intent(InitStorageEcuActivity.this, DirectEcuHomeActivity.class);
            startActivity(intent);
        }

        @JavascriptInterface
        public void getRegisterEcuUid(){
            Log.w("getRegisterEcuUid", registerEcuUid);
            runOnUiThread(()->{
                pushRegisterEcuUid();
            });
        }

        private void pushRegisterEcuUid(){
            // The uid comes from the launching intent, not from the ECU, so this reply is
            // immediate and makes no EcuCommands call.
            String js = "javascript:getRegisterEcuUidResult('" + registerEcuUid.replaceAll("'", "\\\\'") + "')";
            webView.evaluateJavascript(js, value -> {
                Log.w("getRegisterEcuUid...", value);
            });
        }
    }

    private void setActionBarTitle(String title) {
        actionBar.setTitle(title);
    }


    // 搜尋 Wi-Fi
    private void startWifiScan() {
        WifiManager mainWifiObj = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // With Wi-Fi off, no scan starts and no receiver is registered, so the page gets no list.
        if (mainWifiObj.isWifiEnabled()) {
            // The receiver is registered before startScan so that a fast SCAN_RESULTS_AVAILABLE
            // broadcast is not missed.
            registerScanReceiver(mainWifiObj);
            mainWifiObj.startScan();
        }
    }

    // 搜尋時將結果 push 到 js
    private void registerScanReceiver(final WifiManager wifiManager) {
        BroadcastReceiver wifiScanReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                if (wifiManager == null) return;
                // Reads whatever results the WifiManager has when the broadcast arrives, then
                // drops entries with an empty SSID, such as hidden networks.
                List<ScanResult> scanResults = wifiManager.getScanResults();
                List<ScanResult> filteredList = new ArrayList<>();
                for (ScanResult scanResult: scanResults){
                    if (!TextUtils.isEmpty(scanResult.SSID)) {
                        filteredList.add(scanResult);
                    }
                }

                BaseData<WifiListBean> baseData = new BaseData<>();
                WifiListBean wifiListData = new WifiListBean();
                ArrayList<WifiListBean.WifiInfo> apList = new ArrayList<>();
                for (ScanResult scanResult: filteredList){
                    WifiListBean.WifiInfo wifiInfo = new WifiListBean.WifiInfo();
                    // 加密方式代碼
                    if (scanResult.capabilities.contains("WPA_WPA2_PSK")){
                        wifiInfo.setEcn("4");
                    } else if (scanResult.capabilities.contains("WPA2_PSK")){
                        wifiInfo.setEcn("3");
                    } else {
                        if(scanResult.capabilities.contains("OPEN")){
                            wifiInfo.setEcn("0");
                        } else if (scanResult.capabilities.contains("WEP")){
                            wifiInfo.setEcn("1");
                        } else if (scanResult.capabilities.contains("WPA_PSK")){
                            wifiInfo.setEcn("2");
                        } else if (scanResult.capabilities.contains("WPA2_Enterprise")){
                            wifiInfo.setEcn("5");
                        } else{
                            // Any capability string that matches none of the checks is given code
                            // "3", the same as the WPA2_PSK branch.
                            wifiInfo.setEcn("3");
                        }
                    }

                    wifiInfo.setMac(scanResult.BSSID);
                    wifiInfo.setSsid(scanResult.SSID);
                    // level is an int in dBm, sent as a string such as "-67" to match the ECU's
                    // list format.
                    wifiInfo.setRssi(scanResult.level + "");
                    apList.add(wifiInfo);
                }

                wifiListData.setApList(apList);
                baseData.setData(wifiListData);
                // Only wifiListData is turned into JSON, so the page gets the WifiListBean fields
                // at the top level rather than inside a data wrapper.
                String wifiDataJson = new Gson().toJson(wifiListData);

                runOnUiThread(()->{
                    String js = "javascript:getEcuWifiListResult('" + wifiDataJson.replaceAll("'", "\\\\'") + "')";
                    webView.evaluateJavascript(js, value -> {
                        Log.w("getEcuWifiList...", value);
                    });
                });

                // 解除註冊 receiver
                scanReceivers.release(this);
            }
        };

        IntentFilter intentFilter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        scanReceivers.register(wifiScanReceiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        // Releases any receiver that never got a result before the activity goes away.
        scanReceivers.releaseAll();
        super.onDestroy();
    }

    private void onBackClick(View unused){
        // The page's own back() decides what back means; the value it returns is only logged.
        String js = "javascript:back()";
        webView.evaluateJavascript(js, value -> {
            Log.w("backResult...", value);
        });
    }

    @Override
    public void onBackPressed() {
        Log.w("onBackPressed", "");
        // Steps back through the page's history first, and leaves to login only when there is none
        // left.
        if(webView.canGoBack()){
            webView.goBack();
        } else {
            triggerLogin();
        }
    }

    private void triggerLogin(){
        Intent intent = new Intent(InitStorageEcuActivity.this, LoginActivity.class);
        // NEW_TASK with CLEAR_TASK removes this activity and the rest of the back stack, so back
        // from login cannot return here.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 101) {
            // grantResults can be empty when the permission dialog is cancelled, which is why the
            // length is checked before reading index 0.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startWifiScan();
            }
        }
    }


    @NonNull
    @Override
    public AppCompatDelegate getDelegate() {
        // Replaces the default AppCompat delegate with the one from SkinAppCompatDelegateImpl for
        // this activity.
        return SkinAppCompatDelegateImpl.get(this, this);
    }
}
