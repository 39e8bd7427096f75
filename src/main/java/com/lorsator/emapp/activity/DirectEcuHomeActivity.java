/*
 * Hosts a themed WebView page for working with an ECU directly and answers the page's calls
 * through a JavaScript bridge registered as "android". onCreate applies the skin first because
 * initWebView reads the locale, skin name and colour it stores, then wires the action bar so its
 * buttons call back into the page. Most bridge methods build a small JSON request, hand it to an
 * EcuCommands call, and in the callback post to the UI thread to call the page function named
 * after the request plus "Result", passing the reply through escapeJsString. Permission prompts,
 * the UID scan screen and a phone-side Wi-Fi scan report back to the page the same way, through
 * onRequestPermissionsResult, onActivityResult and a broadcast receiver.
 */
package com.lorsator.emapp.activity;

import android.Manifest;
import android.app.Activity;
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
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.app.SkinAppCompatDelegateImpl;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.lorsator.android_resource.view.BridgePageClient;
import com.meltato.R;
import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.apStorage.BatteryScanActivity;
import com.lorsator.emapp.ecuModel.bean.WifiListBean;
import com.lorsator.emapp.ecuModel.myView.ActionBarByEcu;
import com.lorsator.emapp.po.BaseData;
import com.lorsator.emapp.po.Skin;

import app.util.ApiUrls;
import app.locale.PrefsUtils;
import app.util.StatusBarHelper;

import app.bluetooth.BlufiManager;
import app.bluetooth.BluetoothClient;

import app.ecu.EcuCommands;

import app.locale.LocaleUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import app.util.AppUtils;

/**
 * Page state lives in fields because several flows finish later in separate callbacks. For
 * example, ecuId has to outlast a camera permission dialog before the scan screen can use it.
 */
public class DirectEcuHomeActivity extends AppCompatActivity {

    /**
     * Assigned to this activity in onCreate before initSkin runs, because initSkin reads the
     * current language through it.
     */
    private Context context;

    /**
     * Language code from LocaleUtils. It is put into the query string of both the home page URL
     * and the register page URL.
     */
    private String locale;
    /**
     * Raw "skin" preference. Only an exact match with Skin.Black's string form selects the dark
     * theme; any other value, including a missing one, gives the white theme.
     */
    private String skin;
    /**
     * Shared by the root layout and the WebView so the area behind the page matches the theme
     * before the page draws.
     */
    private int backgroundColor;
    /**
     * Either "black" or "white", as chosen in initSkin. It is sent to the web pages as the skin
     * query parameter.
     */
    private String skinName;

    /**
     * The page that drives this screen. Bridge replies, the back and next buttons and scan results
     * all reach it through evaluateJavascript, which must run on the UI thread.
     */
    private WebView webView;

    /**
     * Holds the ECU id between gotoManualScanUid and gotoScanUid, so it is still there if
     * gotoScanUid only runs after the camera permission result.
     */
    private String ecuId;

    /**
     * Custom bar whose back and next buttons do not act by themselves. Each one calls a page
     * function: back() or next().
     */
    private ActionBarByEcu actionBar;


    /**
     * The order of steps matters. initSkin fills locale, skinName and backgroundColor, and
     * initWebView reads all three when it builds the page URL and sets the WebView background.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lets the layout extend under the status bar.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        context = this;
        setContentView(R.layout.activity_direct_ecu_home);

        initSkin();

        initWebView();

        initActionBar();

        StatusBarHelper.setLightStatusBar(this, true);
    }

    /**
     * The bar's back button only asks the page to go back; leaving the screen is then up to the
     * page, for example through the bridge's back().
     */
    private void initActionBar() {
        actionBar = findViewById(R.id.action_bar);
        actionBar.setBackOnclick(true);
        actionBar.setBackOnClickListener(this::onBackButtonClicked);
    }

    /**
     * Example: with the preference equal to Skin.Black's string, skinName is "black" and the
     * colour is rgb(18,18,18). With the preference unset, skinName is "white" and the colour is
     * rgb(250,250,250).
     */
    private void initSkin() {
        locale = LocaleUtils.getCurrentLanguage(context);
        skin = PrefsUtils.get("skin");

        if (Skin.Black.toString().equals(skin)) {
            skinName = "black";
            backgroundColor = Color.rgb(18, 18, 18);
        } else {
            skinName = "white";
            backgroundColor = Color.rgb(250, 250, 250);
        }
        findViewById(R.id.main_linear_layout).setBackgroundColor(backgroundColor);
    }

    /**
     * The WebView stays hidden while the page loads and is shown shortly after the first page
     * finishes, so the themed background shows instead of a half-drawn page.
     */
    private void initWebView() {
        webView = findViewById(R.id.webView);
        webView.setVisibility(View.GONE);
        // The last call wins, so the view ends up INVISIBLE. It keeps its place in the layout and
        // keeps loading, unlike GONE.
        webView.setVisibility(View.INVISIBLE);

        webView.setWebViewClient(new BridgePageClient() {

            // The delayed runnable already runs on the handler's thread. runOnUiThread makes sure
            // the visibility change lands on the UI thread whichever thread that is.
            private void showWebViewOnUi(WebView webView) {
                runOnUiThread(() -> setWebViewVisible(webView));
            }

            private static void setWebViewVisible(WebView webView) {
                webView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Waits 500 ms after the load reports finished before showing the page. This gives
                // the page's scripts time to render. It runs on every finished load, not only the
                // first.
                handler.postDelayed(() -> showWebViewOnUi(view), 500);

            }

        });
        // JavaScript must be on for the page to run and for the "android" bridge and
        // evaluateJavascript calls to work. DOM storage lets the page keep local state.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // The page is always fetched from the network and never served from the HTTP cache.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setWebChromeClient(new WebChromeClient());
        // The page reaches the bridge methods as window.android.<method>. Only methods marked
        // @JavascriptInterface are exposed.
        webView.addJavascriptInterface(new JavascriptBridge(), "android");
        webView.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
        webView.setBackgroundColor(backgroundColor);

        //webview加载页面
        StringBuilder url = new StringBuilder("/direct.html#/?locale=").append(locale).append("&skin=").append(skinName).append("&api=").append(ApiUrls.apiUrl);
        // Example: with locale "en" and skinName "black", this loads baseUrl +
        // "/direct.html#/?locale=en&skin=black&api=" + apiUrl. Everything after # is the page's
        // own route and query.
        webView.loadUrl(ApiUrls.baseUrl + url);
    }


    /**
     * The system back key first walks back through the WebView's history. Only when the history is
     * empty does it leave for the login screen. Unlike the bridge's back(), this path does not
     * touch the BluFi or Bluetooth state.
     */
    @Override
    public void onBackPressed() {
        Log.w("onBackPressed", "");
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            gotoLogin();
        }
    }

    /**
     * The toolbar back button runs the page's back() function instead of navigating itself. The
     * page then decides whether to move within its own routes or to call the bridge.
     */
    private void onBackButtonClicked(View view) {
        webView.evaluateJavascript("javascript:back()", DirectEcuHomeActivity::logBackResult);
    }
    private static void logBackResult(String value) {
        Log.w("backResult...", value);
    }


    /**
     * A Handler built with no Looper binds to the thread that creates it. Field initializers run
     * while the activity is constructed on the main thread, before onCreate, so the WebView client
     * can use it even though it is declared further down.
     */
    private Handler handler = new Handler();

    // 尚未收到掃描結果的 Receiver
    private final ScanReceivers scanReceivers = new ScanReceivers(this);

    /**
     * NEW_TASK together with CLEAR_TASK replaces the whole task with the login screen, which also
     * ends this activity. That is why no finish() call is needed here.
     */
    private void gotoLogin() {
        Intent intent = new Intent(DirectEcuHomeActivity.this, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }

    public class JavascriptBridge {

        @JavascriptInterface
        public void back() {
            Log.w("back...", "");
            gotoLogin();
            BaseApplication.getApStorageInfo().setBluFiFlag(false);
            BlufiManager.setRetryEnabled(false);
            BlufiManager.disconnect(true);
            BluetoothClient.release();
        }

        @JavascriptInterface
        public void setTitleText(String value) {
            Log.w("setTitleText...", value);
            runOnUiThread(() -> setActionBarTitle(value));
        }

        @JavascriptInterface
        public void setLanguage(String locale) {
            Log.w("setLanguage", locale);
            PrefsUtils.put("language", locale);
        }

        @JavascriptInterface
        public void setEcuApPassword(String ecuId, String password, String newPassword) {
            String data = "{\"ecuid\":\"" + ecuId + "\",\"oldPassword\":\"" + password + "\",\"newPassword\":\"" + newPassword + "\"}";
            Log.w("setEcuApPassword", data);
            EcuCommands.changePassword(data, value -> {
                Log.w("setEcuApPasswordApi", value);
                ignoreApiResult("setEcuApPasswordApiResult" + value);
                runOnUiThread(() -> evaluateSetEcuApPasswordResult(value));
            });
        }

        private void evaluateSetEcuApPasswordResult(String value) {
            // escapeJsString keeps quotes and line breaks in the reply from ending the
            // single-quoted argument early.
            StringBuilder result = new StringBuilder("javascript:setEcuApPasswordResult('").append(escapeJsString(value)).append("')");
            webView.evaluateJavascript(result.toString(), JavascriptBridge::logSetEcuApPasswordResult);
        }

        private static void logSetEcuApPasswordResult(String value) {
            Log.w("setEcuApPassword...", value);
        }

        @JavascriptInterface
        public void setMasterSlave(String data) {
            EcuCommands.sendCommand("02", data, value -> {
                runOnUiThread(() -> onSetMasterSlaveResult(value));
            });
        }

        private void onSetMasterSlaveResult(String value) {
            Log.w("setMasterSlaveResult", value);
            StringBuilder result = new StringBuilder("javascript:setMasterSlaveResult('").append(escapeJsString(value)).append("')");
            webView.evaluateJavascript(result.toString(), JavascriptBridge::logSetMasterSlaveResult);
        }

        private static void logSetMasterSlaveResult(String value) {
            Log.w("setMasterSlaveResult", value);
        }

        @JavascriptInterface
        public void getMasterSlave() {
            Log.w("getMasterSlave", "getMasterSlave");
            EcuCommands.sendCommand("01", null, value -> {
                runOnUiThread(() -> onGetMasterSlaveResult(value));
            });
        }

        private void onGetMasterSlaveResult(String value) {
            Log.w("getMasterSlaveResult", value);
            StringBuilder result = new StringBuilder("javascript:getMasterSlaveResult('").append(escapeJsString(value)).append("')");
            webView.evaluateJavascript(result.toString(), JavascriptBridge::logMasterSlaveResult);
        }

        private static void logMasterSlaveResult(String value) {
            Log.w("getMasterSlaveResult", value);
        }

        @JavascriptInterface
        public void getEcuServerStatus(String ecuId) {
            String data = "{\"ecuid\":\"" + ecuId + "\"}";
            Log.w("getEcuServerStatus", data);
            EcuCommands.getNetworkStatus(data, value -> {
                Log.w("getEcuServerStatusApi", value);
                ignoreApiResult("getEcuServerStatusApiResult" + value);
                runOnUiThread(() -> onGetEcuServerStatusApiResult(value));
            });
        }

        private void onGetEcuServerStatusApiResult(String value) {
            StringBuilder result = new StringBuilder("javascript:getEcuServerStatusResult('").append(escapeJsString(value)).append("')");
            webView.evaluateJavascript(result.toString(), JavascriptBridge::logEcuServerStatus);
        }

        private static void logEcuServerStatus(String value) {
            Log.w("getEcuServerStatus...", value);
        }

        @JavascriptInterface
        public void getModBus(String ecuId, int bus) {
            String data = "{\"ecuid\":\"" + ecuId + "\"}";
            switch (bus) {
                // Values 0 and 1 share the getDeviceInfo request. Value 6 uses sendCommand57.
                case 0:
                case 1:
                    EcuCommands.getDeviceInfo(data, value -> {
                        runOnUiThread(() -> {
                            Log.w("getModBusResult", value);
                            StringBuilder result = new StringBuilder("javascript:getModBusResult('").append(escapeJsString(value)).append("')");
                            webView.evaluateJavascript(result.toString(), JavascriptBridge::logModBusCallback);
                        });
                    });
                    break;
                case 6:
                    EcuCommands.sendCommand57(data, value -> {
                        runOnUiThread(() -> evaluateModBusTypeSix(value));
                    });
                    break;
                // Any other bus value sends nothing, so the page never receives a getModBusResult
                // for that call.
                default:
            }
        }

        private void evaluateModBusTypeSix(String value) {
            Log.w("getModBusResult", value);
            StringBuilder result = new StringBuilder("javascript:getModBusResult('").append(escapeJsString(value)).append("')");
            webView.evaluateJavascript(result.toString(), JavascriptBridge::logModBusEvaluateResult);
        }

        private static void logModBusEvaluateResult(String value) {
            Log.w("setEcuRThird..Result", value);
        }

        private static void logModBusCallback(String value) {
            Log.w("setEcuRThird..Result", value);
        }

        @JavascriptInterface
        public void setNextText(boolean isShow, String name) {
            runOnUiThread(() -> configureNextButton(name, isShow));
        }

        /**
         * Every call sets the name, the visibility and a fresh listener. A later call fully
         * replaces the earlier setup, and a click always runs the page's next().
         */
        private void configureNextButton(String name, boolean isShow) {
            actionBar.setNextName(name);
            actionBar.setNextNeed(isShow);
            actionBar.setNextOnClickListener(this::onNextClicked);
        }

        private void onNextClicked(View view) {
            webView.evaluateJavascript("javascript:next( )", JavascriptBridge::logNextResult);
        }

        private static void logNextResult(String value) {
            Log.w("getEcuRMeterDataResult", "");
        }

        private void onGetEcuRMeterDataApiResult(String value) {
            StringBuilder result = new StringBuilder("javascript:getEcuRMeterDataResult('").append(escapeJsString(value)).append("')");
            webView.evaluateJavascript(result.toString(), JavascriptBridge::logEcuRMeterDataResult);
        }

        private static void logEcuRMeterDataResult(String value) {
            Log.w("getEcuRMeterDataResult", value);
        }

        @JavascriptInterface
        public void toEcuScan(String ecuId) {
            // Opens the battery scan screen for this ECU. The id and the number 2 are passed to
            // BatteryScanActivity.start unchanged.
            BatteryScanActivity.start(DirectEcuHomeActivity.this, ecuId, 2);
        }

        @JavascriptInterface
        public void gotoManualScanUid(String ecuId) {
            Log.w("gotoManualScanUid...", ecuId);
            setEcuId(ecuId);
            if (ContextCompat.checkSelfPermission(DirectEcuHomeActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                //请求相机权限
                ActivityCompat.requestPermissions(DirectEcuHomeActivity.this, new String[]{Manifest.permission.CAMERA}, 1);
            } else {
                gotoScanUid();
            }
        }

        @JavascriptInterface
        public void getEcuWifiList(String ecuId) {
            String data = "{\"ecuid\":\"" + ecuId + "\"}";
            Log.w("getEcuWifiList", data);
            EcuCommands.getApList(data, value -> onGetEcuWifiListApiResult(value));
        }

        /**
         * Runs on the thread EcuCommands calls back on. Only the two JavaScript calls are posted
         * to the UI thread; the Gson parsing and the permission check happen here.
         */
        private void onGetEcuWifiListApiResult(String apResult) {
            Log.w("getEcuWifiListApi", apResult);
            ignoreApiResult("getEcuWifiListApiResult" + apResult);
            // The ECU's reply is always sent to the page first. When the list is non-empty it is
            // sent a second time below. When the list is empty, the page later gets the phone scan
            // through the same getEcuWifiListResult.
            runOnUiThread(() -> evaluateEcuWifiListFromApi(apResult));
            Gson gson = new Gson();
            Type type = new WifiListTypeToken(this).getType();
            BaseData<WifiListBean> baseData = gson.fromJson(apResult, type);
            // Example: a reply whose data holds an apList of two entries counts as found. A
            // missing data object, a missing list or an empty list all lead to the phone-side
            // scan.
            if (baseData.getData() != null && baseData.getData().getApList() != null && baseData.getData().getApList().size() != 0) {
                runOnUiThread(() -> evaluateEcuWifiListFound(apResult));
            } else {
                // Reading scan results needs fine location. Without it the scan waits for the
                // permission result under request code 101.
                if (ContextCompat.checkSelfPermission(DirectEcuHomeActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    startWifiScan();
                } else {
                    //请求位置权限
                    ActivityCompat.requestPermissions(DirectEcuHomeActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 101);
                }
            }
        }

        private void evaluateEcuWifiListFromApi(String apResult) {
            StringBuilder result = new StringBuilder("javascript:getEcuWifiListResult('").append(escapeJsString(apResult)).append("')");
            webView.evaluateJavascript(result.toString(), JavascriptBridge::logEcuWifiListResult);
        }

        private static void logEcuWifiListResult(String value) {
            Log.w("getEcuWifiList...", value);
        }

        private void evaluateEcuWifiListFound(String apResult) {
            StringBuilder result = new StringBuilder("javascript:getEcuWifiListResult('").append(escapeJsString(apResult)).append("')");
            webView.evaluateJavascript(result.toString(), JavascriptBridge::logEcuWifiListFromUi);
        }

        private static void logEcuWifiListFromUi(String value) {
            Log.w("getEcuWifiList...", value);
        }

        @JavascriptInterface
        public void setEcuDisconnectAp(String ecuId, String ssid) {
            String data = "{\"ecuid\":\"" + ecuId + "\",\"ssid\":\"" + AppUtils.escapeJson(ssid) + "\"}";
            Log.w("setEcuDisconnectAp", data);
            EcuCommands.setSystemTime(data, value -> {
                Log.w("setEcuDisconnectApApi", value);
                ignoreApiResult("setEcuDisconnectApApiResult" + value);
                runOnUiThread(() -> onSetEcuDisconnectApApiResult(value));
            });
        }

        private void onSetEcuDisconnectApApiResult(String value) {
            StringBuilder result = new StringBuilder("javascript:setEcuDisconnectApResult('").append(escapeJsString(value)).append("')");
            webView.evaluateJavascript(result.toString(), JavascriptBridge::logSetEcuDisconnectApResult);
        }

        private static void logSetEcuDisconnectApResult(String value) {
            Log.w("setEcuDisconnectAp...", value);
        }

        @JavascriptInterface
        public void getEcuData() {
            EcuCommands.getEcuInfo(value -> {
                Log.w("getEcuDataApi", value);
                ignoreApiResult("getEcuDataApi" + value);
                try {
                    // A parse failure is caught below and handled the same way as an empty reply.
                    Map apOmInfo = JSON.parseObject(value);
                    if (apOmInfo == null || apOmInfo.isEmpty()) {
                        BaseApplication.getApStorageInfo().setCurrentDeviceId("");
                        BaseApplication.setExtraInfo("");
                    } else if (apOmInfo.get("data") instanceof Map) {
                        Map data = (Map) apOmInfo.get("data");
                        if (data == null || data.isEmpty()) {
                            BaseApplication.getApStorageInfo().setCurrentDeviceId("");
                            BaseApplication.setExtraInfo("");
                        } else {
                            // Only String values are kept. Example:
                            // {"data":{"ecuid":"E1","version":5}} sets the device id to "E1" and
                            // the extra info to "", because 5 parses as a number.
                            if (data.get("ecuid") instanceof String) {
                                BaseApplication.getApStorageInfo().setCurrentDeviceId(String.valueOf(data.get("ecuid")));
                            } else {
                                BaseApplication.getApStorageInfo().setCurrentDeviceId("");
                            }
                            if (data.get("version") instanceof String) {
                                BaseApplication.setExtraInfo(String.valueOf(data.get("version")));
                            } else {
                                BaseApplication.setExtraInfo("");
                            }
                        }
                    } else {
                        BaseApplication.getApStorageInfo().setCurrentDeviceId("");
                        BaseApplication.setExtraInfo("");
                    }
                } catch (Exception exception) {
                    BaseApplication.getApStorageInfo().setCurrentDeviceId("");
                    BaseApplication.setExtraInfo("");
                }
                // Runs on every path, even after a parse failure, so the page always gets
                // getEcuDataResult with the unchanged reply.
                runOnUiThread(() -> evaluateEcuDataResult(value));
            });
        }

        private void evaluateEcuDataResult(String value) {
            StringBuilder result = new StringBuilder("javascript:getEcuDataResult('").append(escapeJsString(value)).append("')");
            webView.evaluateJavascript(result.toString(), JavascriptBridge::logEcuDataResult);
        }

        private static void logEcuDataResult(String value) {
            Log.w("getEcuData...", value);
        }

        @JavascriptInterface
        public void getEcuConnectedAp(String ecuId) {
            String data = "{\"ecuid\":\"" + ecuId + "\"}";
            Log.w("getEcuConnectedAp", data);
            EcuCommands.getWifiInfo(data, value -> {
                Log.w("getEcuConnectedApApi", value);
                ignoreApiResult("getEcuConnectedApApiResult" + value);
                runOnUiThread(() -> onGetEcuConnectedApApiResult(value));
            });
        }

        private void onGetEcuConnectedApApiResult(String value) {
            StringBuilder result = new StringBuilder("javascript:getEcuConnectedApResult('").append(escapeJsString(value)).append("')");
            webView.evaluateJavascript(result.toString(), JavascriptBridge::logEcuConnectedApResult);
        }

        private static void logEcuConnectedApResult(String value) {
            Log.w("getEcuConnectedAp...", value);
        }

        @JavascriptInterface
        public void setEcuConnectAp(String ecuId, String ssid, String ecn, String password) {
            String data = "{\"ecuid\":\"" + ecuId + "\",\"ssid\":\"" + AppUtils.escapeJson(ssid) + "\",\"ecn\":\"" + ecn + "\",\"password\":\"" + AppUtils.escapeJson(password) + "\"}";
            Log.w("setEcuConnectAp", data);
            EcuCommands.setWifiConfig(data, value -> {
                Log.w("setEcuConnectApApi", value);
                ignoreApiResult("setEcuConnectApApiResult" + value);
                runOnUiThread(() -> onSetEcuConnectApApiResult(value));
            });
        }

        private void onSetEcuConnectApApiResult(String value) {
            StringBuilder result = new StringBuilder("javascript:setEcuConnectApResult('").append(escapeJsString(value)).append("')");
            webView.evaluateJavascript(result.toString(), JavascriptBridge::logSetEcuConnectApResult);
        }

        private static void logSetEcuConnectApResult(String value) {
            Log.w("setEcuConnectAp...", value);
        }

        @JavascriptInterface
        public void getInverterConnectionData(String ecuId) {
            String data = "{\"ecuid\":\"" + ecuId + "\"}";
            Log.w("getInvertConnectionData", data);
            EcuCommands.getInverterListWithProgress(data, value -> {
                Log.w("getInv...Con...DataApi", value);
                ignoreApiResult("getInverterConnectionDataApiResult" + value);
                runOnUiThread(() -> onGetInverterConnectionDataApiResult(value));
            });
        }

        private void onGetInverterConnectionDataApiResult(String value) {
            StringBuilder result = new StringBuilder("javascript:getInverterConnectionDataResult('").append(escapeJsString(value)).append("')");
            webView.evaluateJavascript(result.toString(), JavascriptBridge::logInverterConnectionDataResult);
        }

        private static void logInverterConnectionDataResult(String value) {
            Log.w("getInv...Con...Data...", value);
        }

        @JavascriptInterface
        public void getInverterSignalData(String ecuId) {
            String data = "{\"ecuid\":\"" + ecuId + "\"}";
            Log.w("getInverterSignalData", data);
            EcuCommands.getInverterList(data, value -> {
                Log.w("getInv...Sig...DataApi", value);
                ignoreApiResult("getInverterSignalDataApiResult" + value);
                runOnUiThread(() -> onGetInverterSignalDataApiResult(value));
            });
        }

        private void onGetInverterSignalDataApiResult(String value) {
            StringBuilder result = new StringBuilder("javascript:getInverterSignalDataResult('").append(escapeJsString(value)).append("')");
            webView.evaluateJavascript(result.toString(), JavascriptBridge::logInverterSignalDataResult);
        }

        private static void logInverterSignalDataResult(String value) {
            Log.w("getInv...Sig...Data...", value);
        }

        @JavascriptInterface
        public void getInverterUidList(String ecuId) {
            String data = "{\"ecuid\":\"" + ecuId + "\"}";
            Log.w("getInverterUidList", data);
            EcuCommands.getUidList(data, value -> {
                Log.w("getInverterUidListApi", value);
                ignoreApiResult("getInverterUidListApi" + value);
                runOnUiThread(() -> onGetInverterUidListApiResult(value));
            });
        }

        private void onGetInverterUidListApiResult(String value) {
            StringBuilder result = new StringBuilder("javascript:getInverterUidListResult('").append(escapeJsString(value)).append("')");
            webView.evaluateJavascript(result.toString(), JavascriptBridge::logInverterUidListResult);
        }

        private static void logInverterUidListResult(String value) {
            Log.w("getInverterUidList...", value);
        }

        @JavascriptInterface
        public void setInverterUidList(String ecuId, String uidList) {
            String data = "{\"ecuid\":\"" + ecuId + "\",\"uidList\":" + uidList + "}";
            Log.w("setInverterUidList", data);
            EcuCommands.checkUidList(data, value -> {
                Log.w("setInverterUidListApi", value);
                ignoreApiResult("setInverterUidListApiResult" + value);
                runOnUiThread(() -> onSetInverterUidListApiResult(value));
            });
        }

        private void onSetInverterUidListApiResult(String value) {
            StringBuilder result = new StringBuilder("javascript:setInverterUidListResult('").append(escapeJsString(value)).append("')");
            webView.evaluateJavascript(result.toString(), JavascriptBridge::logSetInverterUidList);
        }

        private static void logSetInverterUidList(String value) {
            Log.w("setInverterUidList...", value);
        }

        @JavascriptInterface
        public void getEcuRThirdMeterConfigDataApi(String ecuId) {
            String data = "{\"ecuid\":\"" + ecuId + "\"}";
            Log.w("getTh...ConfigDataApi", data);
            EcuCommands.getMeterInfo(data, value -> {
                Log.w("getT...ConfigDataResult", value);
                ignoreApiResult("getT...ConfigDataResult" + value);
                runOnUiThread(() -> onGetEcuRThirdMeterConfigDataApiResult(value));
            });
        }

        private void onGetEcuRThirdMeterConfigDataApiResult(String value) {
            StringBuilder result = new StringBuilder("javascript:getEcuRThirdMeterConfigResult('").append(escapeJsString(value)).append("')");
            webView.evaluateJavascript(result.toString(), reply -> logGetEcuRThirdMeterConfigResult(value, reply));
        }

        private static void logGetEcuRThirdMeterConfigResult(String value, String reply) {
            Log.w("getEcuRT...Result", value);
        }

        @JavascriptInterface
        public void setEcuRThirdMeterConfigDataApi(String data) {
            Log.w("setEcuRThird...Api", data);
            EcuCommands.getDataByCommand02(data, value -> {
                Log.w("setEcuRThird...Result", value);
                ignoreApiResult("setEcuRThird...Result" + value);
                runOnUiThread(() -> onSetEcuRThirdMeterConfigDataApiResult(value));
            });
        }

        private void onSetEcuRThirdMeterConfigDataApiResult(String value) {
            StringBuilder result = new StringBuilder("javascript:setEcuRThirdMeterConfigDataResult('").append(escapeJsString(value)).append("')");
            webView.evaluateJavascript(result.toString(), JavascriptBridge::logSetEcuRThirdMeterConfigResult);
        }

        private static void logSetEcuRThirdMeterConfigResult(String value) {
            Log.w("setEcuRThird..Result", value);
        }

        @JavascriptInterface
        public void getEcuRMeterDataApi(String ecuId) {
            String data = "{\"ecuid\":\"" + ecuId + "\"}";
            Log.w("getEcuRMeterDataApi", data);
            EcuCommands.getCommand01Data(data, value -> {
                Log.w("getEcuRMeterDataResult", value);
                ignoreApiResult("getEcuRMeterDataResult" + value);
                runOnUiThread(() -> onGetEcuRMeterDataApiResult(value));
            });
        }

        @JavascriptInterface
        public void setEcuRMeterDataApi(String data) {
            Log.w("setEcuRMeterDataApi", data);
            EcuCommands.getAnswer02Result(data, value -> {
                Log.w("setEcuRMeterDataResult", value);
                ignoreApiResult("setEcuRMeterDataResult" + value);
                runOnUiThread(() -> onSetEcuRMeterDataApiResult(value));
            });
        }

        private void onSetEcuRMeterDataApiResult(String value) {
            StringBuilder result = new StringBuilder("javascript:setEcuRMeterDataResult('").append(escapeJsString(value)).append("')");
            webView.evaluateJavascript(result.toString(), JavascriptBridge::logEcuRMeterDataApi);
        }

        private static void logEcuRMeterDataApi(String value) {
            Log.w("setEcuRMeterDataApi", value);
        }

        @JavascriptInterface
        public void getEcuInvertersOutputData(String ecuId) {
            String data = "{\"ecuid\":\"" + ecuId + "\"}";
            Log.w("getEcuInv...OutputData", data);
            EcuCommands.getMatchedInverters(data, value -> {
                Log.w("getEcuIn..OutputDataApi", value);
                ignoreApiResult("getEcuInvertersOutputDataApiResult" + value);
                runOnUiThread(() -> onGetEcuInvertersOutputDataApiResult(value));
            });
        }

        private void onGetEcuInvertersOutputDataApiResult(String value) {
            StringBuilder result = new StringBuilder("javascript:getEcuInvertersOutputDataResult('").append(escapeJsString(value)).append("')");
            webView.evaluateJavascript(result.toString(), JavascriptBridge::logEcuInvertersOutputData);
        }

        private static void logEcuInvertersOutputData(String value) {
            Log.w("getEcuIn...OutputData", value);
        }

        @JavascriptInterface
        public void getEcuCMeterDataApi(String ecuId) {
            String data = "{\"ecuid\":\"" + ecuId + "\"}";
            Log.w("getEcuCMeterDataApi", data);
            EcuCommands.getCommand52Data(data, value -> {
                Log.w("getEcuCMeterDataResult", value);
                ignoreApiResult("getEcuCMeterDataResult" + value);
                runOnUiThread(() -> onGetEcuCMeterDataApiResult(value));
            });
        }

        private void onGetEcuCMeterDataApiResult(String value) {
            StringBuilder result = new StringBuilder("javascript:getEcuCMeterDataResult('").append(escapeJsString(value)).append("')");
            webView.evaluateJavascript(result.toString(), JavascriptBridge::logSystemAlarmDataResult);
        }

        private static void logSystemAlarmDataResult(String value) {
            Log.w("getSystemAlar...Result", value);
        }

        @JavascriptInterface
        public void setEcuCMeterDataApi(String data) {
            Log.w("setEcuCMeterDataApi", data);
            EcuCommands.getCommandResult1(data, value -> {
                Log.w("getSystemA...ApiResult", value);
                ignoreApiResult("setEcuCMeterDataApiResult" + value);
                runOnUiThread(() -> onSetEcuCMeterDataApiResult(value));
            });
        }

        private void onSetEcuCMeterDataApiResult(String value) {
            StringBuilder result = new StringBuilder("javascript:setEcuCMeterDataResult('").append(escapeJsString(value)).append("')");
            webView.evaluateJavascript(result.toString(), JavascriptBridge::logSetEcuCMeterDataResult);
        }

        private static void logSetEcuCMeterDataResult(String value) {
            Log.w("setEcuCMeterDataResult", value);
        }

        @JavascriptInterface
        public void getSystemAlarmData(String ecuId) {
            String data = "{\"ecuid\":\"" + ecuId + "\"}";
            Log.w("getSystemAlarmData", data);
            EcuCommands.getWarningList(data, value -> {
                Log.w("getSystemA...ApiResult", value);
                ignoreApiResult("getSystemAlarmDataApiResult" + value);
                runOnUiThread(() -> onSystemAlarmDataApiResult(value));
            });
        }

        private void onSystemAlarmDataApiResult(String value) {
            StringBuilder result = new StringBuilder("javascript:getSystemAlarmDataResult('").append(escapeJsString(value)).append("')");
            webView.evaluateJavascript(result.toString(), JavascriptBridge::logSystemAlarmResult);
        }

        private static void logSystemAlarmResult(String value) {
            Log.w("getSystemAlar...Result", value);
        }

        @JavascriptInterface
        public void getEcuFunction(String ecuId) {
            EcuCommands.getStatusByIndex(ecuId, value -> runOnUiThread(() -> dispatchEcuFunctionResult(value)));
        }

        private void dispatchEcuFunctionResult(String value) {
            Log.w("getEcuFunctionResult", value);
            StringBuilder result = new StringBuilder("javascript:getEcuFunctionResult('").append(escapeJsString(value)).append("')");
            webView.evaluateJavascript(result.toString(), JavascriptBridge::logEcuFunctionResult);
        }

        private static void logEcuFunctionResult(String value) {
            Log.w("getEcuFunctionResult", value);
        }

        @JavascriptInterface
        public void closeModBus(String id, int type) {
            switch (type) {
                case 0:
                case 1:
                    EcuCommands.getCommand02Result(id, value -> {
                        Log.w("closeModBusResult", value);
                        // The reply is parsed on the callback's thread. Only the UI part is
                        // posted, inside evaluateCloseModBusOnUi.
                        JSONObject params = JSON.parseObject(value);
                        evaluateCloseModBusOnUi(params.getString("code"));
                    });
                    break;
                // Case 6 runs on into default, which only breaks, so it ends the same as the other
                // cases.
                case 6:
                    EcuCommands.getCommand57Result(id, value -> {
                        Log.w("closeModBusResult", value);
                        JSONObject params = JSON.parseObject(value);
                        evaluateCloseModBusOnUi(params.getString("code"));
                    });
                default:
                    break;
            }
        }

        /**
         * Wraps the posting itself, so both closeModBus branches can call it from whatever thread
         * EcuCommands uses.
         */
        private void evaluateCloseModBusOnUi(String code) {
            runOnUiThread(() -> {
                StringBuilder result = new StringBuilder("javascript:closeModBusResult('").append(escapeJsString(code)).append("')");
                webView.evaluateJavascript(result.toString(), this::logSetEcuRThirdResult);
            });
        }

        private void logSetEcuRThirdResult(String value) {
            Log.w("setEcuRThird..Result", value);
        }

        @JavascriptInterface
        public void getCommunicationType() {
            runOnUiThread(this::sendCommunicationType);
        }

        private void sendCommunicationType() {
            // Skips the reply when the WebView or its context is gone, so a late call sends
            // nothing.
            if (null != webView && null != webView.getContext()) {
                String type = BaseApplication.getCommunicationType();
                webView.evaluateJavascript("javascript:getCommunicationTypeResult('" + type + "')", null);
            }
        }

        @JavascriptInterface
        public void goToChangeWifi() {
            Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
            startActivity(intent);
        }

        @JavascriptInterface
        public void goDirectRegister(String ecuId) {
            Intent intent = new Intent(DirectEcuHomeActivity.this,RegisterChooseActivity.class);
            intent.putExtra("path",ApiUrls.baseUrl+"/directRegister.html#/direct-register?locale="+locale+"&skin="+skinName+"&api="+ApiUrls.apiUrl);
            intent.putExtra("data",ecuId);
            startActivity(intent);
            // Finishes this screen so that going back from registration does not return here.
            finish();
        }
    }


    /**
     * Phone-side fallback for the Wi-Fi list. If Wi-Fi is off, nothing is registered or scanned,
     * and the page receives no second list.
     */
    private void startWifiScan() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager.isWifiEnabled()) {
            // The receiver is registered before the scan starts, so a result broadcast that
            // arrives quickly is not missed.
            registerWifiScanReceiver(wifiManager);
            wifiManager.startScan();
        }
    }

    /**
     * The receiver turns the phone's scan results into a WifiListBean list and hands it to the
     * page through getEcuWifiListResult, the same function the ECU reply uses. It then gives
     * itself back to scanReceivers, so one scan gives one delivery.
     */
    private void registerWifiScanReceiver(WifiManager wifiManager) {
        BroadcastReceiver wifiScanReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (wifiManager == null) {
                    return;
                }
                // Checked again on each delivery, because the permission can be withdrawn between
                // the request and the broadcast. Without it nothing is sent and the receiver stays
                // registered.
                if (ContextCompat.checkSelfPermission(DirectEcuHomeActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                List<ScanResult> scanResultList = wifiManager.getScanResults();
                List<ScanResult> list = new ArrayList<>();
                for (ScanResult scanResult : scanResultList) {
                    // Results with an empty SSID are dropped, so the page never sees a nameless
                    // entry.
                    if (TextUtils.isEmpty(scanResult.SSID)) {
                        continue;
                    }
                    list.add(scanResult);
                }

                BaseData<WifiListBean> data = new BaseData<>();
                WifiListBean dataBean = new WifiListBean();
                ArrayList<WifiListBean.WifiInfo> apMapList = new ArrayList<>();
                for (ScanResult scanResult : list) {
                    WifiListBean.WifiInfo wifiInfo = new WifiListBean.WifiInfo();
                    // Takes the first matching substring, so the order matters. Example:
                    // "WPA_WPA2_PSK" also contains "WPA2_PSK", but it is tested first and gets "4"
                    // rather than "3".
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
                        // A capability string that matches none of the tests gets the same value
                        // as "WPA2_PSK".
                        wifiInfo.setEcn("3");
                    }
                    wifiInfo.setMac(scanResult.BSSID);
                    wifiInfo.setSsid(scanResult.SSID);
                    // ScanResult.level is the signal in dBm, stored as text. Example: -67 becomes
                    // "-67".
                    wifiInfo.setRssi(scanResult.level + "");
                    apMapList.add(wifiInfo);
                }
                dataBean.setApList(apMapList);
                data.setData(dataBean);
                Gson gson = new Gson();
                // Only dataBean is serialised, so the page gets the list bean without the BaseData
                // wrapper that data holds.
                String json = gson.toJson(dataBean);
                Log.e("json", json);
                runOnUiThread(() -> {
                    StringBuilder result = new StringBuilder("javascript:getEcuWifiListResult('").append(escapeJsString(json)).append("')");
                    webView.evaluateJavascript(result.toString(), value -> Log.w("getEcuWifiList...", value));
                });
                // Passes this receiver back to scanReceivers once the list has been posted, so
                // later scan broadcasts are not forwarded.
                scanReceivers.release(this);
            }
        };
        IntentFilter filter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        //注册广播
        scanReceivers.register(wifiScanReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        scanReceivers.releaseAll();
        super.onDestroy();
    }

    private void setActionBarTitle(String value) {
        actionBar.setTitle(value);
    }

    private void ignoreApiResult(String result) {

    }

    /**
     * Prepares text for a single-quoted JavaScript string. The value must not be null, since
     * replace is called on it. Backslashes are doubled first so the backslashes added afterwards
     * stay single. Example: a'b becomes a\'b, and a line break becomes \n. U+2028 and U+2029 are
     * escaped because JavaScript treats them as line endings.
     */
    private static String escapeJsString(String value) {
        return value.replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                .replace("\u2028", "\\u2028")
                .replace("\u2029", "\\u2029");
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result means the request ended without an answer, for example when the dialog
        // was interrupted. Nothing continues in that case.
        if (grantResults.length == 0) {
            return;
        }
        // A denial just stops here; the page receives no reply for that flow.
        if (requestCode == 1) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                gotoScanUid();
            }
        }
        if (requestCode == 101) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startWifiScan();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 2 is tested first, so it wins whatever the other screen's result code was.
        if (requestCode == 2) {
            runOnUiThread(this::refreshWebView);
        } else if (requestCode == BatteryScanActivity.scanRequestCode && resultCode == Activity.RESULT_OK) {
            //扫码结果
            String scanResult = data.getStringExtra("data");
            // A missing "data" extra gives a null escapedResult, which the concatenation below
            // turns into the text null.
            Log.e("BatteryScanActivity", "scanResult:" + scanResult);
            //转义后传给页面，避免扫码内容被当作脚本执行
            String escapedResult = scanResult == null ? null : scanResult.replace("\\", "\\\\").replace("'", "\\'");
            //获取返回结果
            webView.evaluateJavascript("javascript:onScanResult('" + escapedResult + "')", null);
        }

    }


    private static void logRefreshResult(String value) {
        Log.w("refreshResult...", value);
    }

    /**
     * Asks the page to reload its data by running its refresh() function.
     */
    private void refreshWebView() {
        webView.evaluateJavascript("javascript:refresh()", DirectEcuHomeActivity::logRefreshResult);
    }

    private void setEcuId(String ecuId) {
        this.ecuId = ecuId;
    }

    /**
     * The scan screen is started for a result under code 2, which onActivityResult turns into a
     * page refresh.
     */
    private void gotoScanUid() {
        Log.w("gotoScanUid", "");
        Intent intent = new Intent(DirectEcuHomeActivity.this, DirectEcuHomeScanUidActivity.class);
        intent.putExtra("ecuId", ecuId);
        startActivityForResult(intent, 2);
    }

    @NonNull
    @Override
    public AppCompatDelegate getDelegate() {
        return SkinAppCompatDelegateImpl.get(this, this);
    }

}
