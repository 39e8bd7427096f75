/*
 * Hosts a web page for binding an ECU by hand and bridges it to native ECU commands, Wi-Fi
 * scanning, the camera UID scanner and navigation. onCreate applies the skin, reads the
 * registration UID passed in and loads the page with locale, skin and API address in its URL. The
 * page then calls the JsBridge methods exposed as "android". Each bridge call sends a JSON
 * parameter string to EcuCommands, and the callback escapes the raw reply and hands it, on the UI
 * thread, to a matching page function such as getEcuWifiListResult. Permission results, the
 * scanner's result and back presses either feed back into the page or leave for the login screen.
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
import app.ecu.ResultCallback;
import app.locale.LocaleUtils;
import app.util.ApiUrls;
import app.locale.PrefsUtils;
import app.util.StatusBarHelper;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import com.alibaba.fastjson.JSON;
import app.util.AppUtils;

public class InitNormalEcuActivity extends AppCompatActivity {

    /**
     * Current UI language, set in initSkin; initWebView reads its own local copy for the URL.
     */
    private String language;

    /**
     * Raw value of the "skin" preference; only whether it equals the Black skin's name matters.
     */
    private String skin;

    /**
     * Either "black" or "white", passed to the page as the skin URL parameter.
     */
    private String skinName;

    /**
     * Colour for both the root layout and the WebView background, chosen in initSkin before
     * initWebView reads it.
     */
    private int backgroundColor;

    private WebView webView;

    /**
     * ECU id last passed by the page to gotoManualScanUid, kept so gotoScanUid can forward it
     * after the camera permission dialog returns.
     */
    private String ecuId;

    private Context context;

    /**
     * UID from the launching intent; never null, empty when absent, and returned to the page on
     * request.
     */
    private String registerEcuUid = "";

    /**
     * Used only to delay making the WebView visible after a page load.
     */
    private Handler handler = new Handler();

    // 尚未收到掃描結果的 Receiver
    private final ScanReceivers scanReceivers = new ScanReceivers(this);

    /**
     * Title bar whose back button and title are driven by the page.
     */
    private ActionBarByEcu actionBar;

    /**
     * Request code 1 is the camera request from gotoManualScanUid and 101 is the location request
     * from handleWifiListApi. When granted, each resumes the step it was blocking; a denial or an
     * empty result resumes nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[]
            grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                gotoScanUid();
            }
        }

        if (requestCode == 101) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startWifiScan();
            }
        }
    }

    /*
        跳转到登录页面
     */
    private void gotoLogin() {
        // NEW_TASK together with CLEAR_TASK clears the existing task before login starts, so back
        // from login does not come back here.
        Intent intent = new Intent(InitNormalEcuActivity.this, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
                | Intent.FLAG_ACTIVITY_NO_ANIMATION);

        startActivity(intent);
    }

    /*
        开始WiFi扫描
     */
    private void startWifiScan() {
        // When Wi-Fi is off nothing is registered or scanned, and the page gets no list.
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);

        if (wifiManager.isWifiEnabled()) {
            // The receiver is registered before startScan so that a result broadcast arriving
            // quickly is not missed.
            registerWifiScanReceiver(wifiManager);
            wifiManager.startScan();
        }
    }

    /*
        跳转到扫描流水号页面
     */
    private void gotoScanUid() {
        Log.w("gotoScanUid", "");

        // Opens the UID scanner for the current ecuId under request code 2; onActivityResult
        // refreshes the page when it returns.
        Intent intent = new Intent(InitNormalEcuActivity.this, InitNormalEcuScanUidActivity.class);
        intent.putExtra("ecuId", ecuId);

        startActivityForResult(intent, 2);
    }

    /*
        初始化标题栏
     */
    private void initActionBar() {
        // The back arrow is routed to the page's back() function instead of finishing the
        // activity.
        actionBar = findViewById(R.id.action_bar);
        actionBar.setBackOnclick(true);
        actionBar.setBackOnClickListener(this::onBackClicked);
    }

    /*
        读取首次配置的流水号
     */
    private void readRegisterEcuUid() {
        // A missing intent and a missing extra both leave registerEcuUid as "" rather than null,
        // which escapeJsString needs because it reads the string's length.
        Intent intent = getIntent();

        if (intent != null) {
            String uid = intent.getStringExtra("registerEcuUid");

            if (uid != null) {
                registerEcuUid = uid;
            } else {
                registerEcuUid = "";
            }
        } else {
            registerEcuUid = "";
        }
    }

    /*
        主题初始化
     */
    private void initSkin() {
        // Needs context, so onCreate assigns it first; this method must also run after
        // setContentView because main_linear_layout is looked up here.
        language = LocaleUtils.getCurrentLanguage(context);
        skin = PrefsUtils.getString("skin");

        // Any stored value other than the Black skin's name, including none, selects the light
        // colours.
        if (Skin.Black.toString().equals(skin)) {
            backgroundColor = Color.rgb(18, 18, 18);
            skinName = "black";
        } else {
            backgroundColor = Color.rgb(250, 250, 250);
            skinName = "white";
        }

        findViewById(R.id.main_linear_layout).setBackgroundColor(backgroundColor);
    }

    /*
        WebView初始化
     */
    private void initWebView() {
        // Example URL: language "en" and the black skin give baseUrl +
        // "/manualBinding.html#/?locale=en&skin=black&api=" + apiUrl.
        String language = LocaleUtils.getCurrentLanguage(context);

        webView = findViewById(R.id.webView);
        // The view ends up INVISIBLE, keeping its layout space, until the page has finished
        // loading.
        webView.setVisibility(View.GONE);
        webView.setVisibility(View.INVISIBLE);
        webView.setWebViewClient(new BridgePageClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Reveals the page 500 ms after onPageFinished through the handler, then switches
                // to the UI thread to change visibility.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showViewOnUi(view);
                    }
                }, 500);
            }

            private void showView(WebView view) {
                view.setVisibility(View.VISIBLE);
            }

            private void showViewOnUi(WebView view) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showView(view);
                    }
                });
            }
        });

        // 支持JavaScript
        webView.getSettings().setJavaScriptEnabled(true);
        // 支持DOM Storage
        webView.getSettings().setDomStorageEnabled(true);
        // 禁用缓存
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        webView.setWebChromeClient(new WebChromeClient());

        // Page script reaches JsBridge's @JavascriptInterface methods as window.android. Those
        // methods run on a WebView background thread, which is why each one posts its view work
        // through runOnUiThread.
        webView.addJavascriptInterface(this.new JsBridge(), "android");

        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        // Matches the skin so the area under the hidden page shows the theme colour.
        webView.setBackgroundColor(backgroundColor);
        webView.loadUrl(ApiUrls.baseUrl + "/manualBinding.html#/?locale=" + language + "&skin" +
                "=" + skinName + "&api=" + ApiUrls.apiUrl);
    }

    /*
        返回按钮点击事件
     */
    private void onBackClicked(View v) {
        // Asks the page to handle back; the page may in turn call JsBridge.back, which goes to
        // login. The callback only logs the value the script returns.
        webView.evaluateJavascript("javascript:back()", InitNormalEcuActivity::logBackResult);
    }

    private static void logBackResult(String s) {
        Log.w("backResult...", s);
    }

    private static String escapeJsString(String value) {
        // Reserves 16 spare chars, since escaping only ever lengthens the text.
        StringBuilder sb = new StringBuilder(value.length() + 16);
        for (int idx = 0; idx < value.length(); idx++) {
            char c = value.charAt(idx);
            switch (c) {
                case '\\':
                    sb.append("\\\\");
                    break;
                case '\'':
                    sb.append("\\'");
                    break;
                case '"':
                    sb.append("\\\"");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                default:
                    if (c < 0x20 || c == 0x2028 || c == 0x2029) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }

    /*
        刷新页面
     */
    private void refreshPage() {
        // Called after the UID scanner returns so that the page can reload its data.
        webView.evaluateJavascript("javascript:refresh()",
                InitNormalEcuActivity::logRefreshResult);
    }

    private static void logRefreshResult(String s) {
        Log.w("refreshResult...", s);
    }

    /*
        注册WiFi扫描广播接收器
     */
    private void registerWifiScanReceiver(WifiManager wifiManager) {
        // Handles the first scan-results broadcast it receives and then asks scanReceivers to
        // release it.
        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // wifiManager is the instance captured from startWifiScan.
                if (wifiManager == null) {
                    return;
                }

                List<ScanResult> scanResultList = wifiManager.getScanResults();
                List<ScanResult> listDistinct = new ArrayList<>();
                // Keeps each result whose SSID is non-empty, one entry per result.
                for (ScanResult scanResult : scanResultList) {
                    String ssid = scanResult.SSID;
                    if (TextUtils.isEmpty(ssid)) {
                        continue;
                    }

                    listDistinct.add(scanResult);
                }

                BaseData<WifiListBean> data = new BaseData<>();
                WifiListBean wifiListBean = new WifiListBean();

                ArrayList<WifiListBean.WifiInfo> apList = new ArrayList<>();

                for (ScanResult scanResult : listDistinct) {
                    WifiListBean.WifiInfo wifiInfo = new WifiListBean.WifiInfo();

                    // The checks run in this order and the first match wins. "WPA_WPA2_PSK" is
                    // tested before "WPA2_PSK" because the longer text contains the shorter one,
                    // so such a network gets "4" rather than "3". Text matching none of the tests
                    // gets "3".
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
                    // The signal level is sent as a string; for example, -60 becomes "-60".
                    wifiInfo.setRssi("" + scanResult.level);

                    apList.add(wifiInfo);
                }

                wifiListBean.setApList(apList);
                data.setData(wifiListBean);
                // Only wifiListBean is serialized, so the page gets an object with apList at its
                // top level, whereas the ECU path forwards the ECU's raw reply.
                String wifiListStr = new Gson().toJson(wifiListBean);

                // webView must be touched on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        evaluateWifiList(wifiListStr);
                    }

                    private void evaluateWifiList(String wifiListStr) {
                        String data = escapeJsString(wifiListStr);
                        webView.evaluateJavascript("javascript:getEcuWifiListResult('" + data + "')",
                                s -> logWifiListResult(s));
                    }
                });

                // Asks scanReceivers to release this receiver once its one result has been posted.
                scanReceivers.release(this);
            }

            private static void logWifiListResult(String s) {
                Log.w("getEcuWifiList...", s);
            }
        };

        IntentFilter intentFilter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        scanReceivers.register(broadcastReceiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        // Releases any receiver still waiting for a scan, for example when the user leaves before
        // results arrive.
        scanReceivers.releaseAll();
        super.onDestroy();
    }

    /**
     * Called from the bridge thread in gotoManualScanUid and read later by gotoScanUid.
     */
    private void setEcuId(String ecuId) {
        this.ecuId = ecuId;
    }

    public class JsBridge {

        @JavascriptInterface
        public void back() {
            Log.w("back...", "");

            gotoLogin();
        }

        @JavascriptInterface
        public void getEcuConnectedAp(String ecuId) {
            // ecuId is inserted as given; for example, "E1" gives {"ecuid":"E1"}.
            String params = "{\"ecuid\":\"" + ecuId + "\"}";

            Log.w("getEcuConnectedAp", params);

            EcuCommands.getWifiInfo(params, new ResultCallback<String>() {
                @Override
                public void onResult(String result) {
                    handleConnectedApApi(result);
                }
            });
        }

        /**
         * The reply reaches the page unchanged apart from escaping.
         */
        private void handleConnectedApApi(String result) {
            Log.w("getEcuConnectedApApi", result);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    evaluateConnectedApResult(result);
                }

                private void evaluateConnectedApResult(String result) {
                    String data = escapeJsString(result);
                    webView.evaluateJavascript("javascript:getEcuConnectedApResult('" + data + "')",
                            InitNormalEcuActivity.JsBridge::logConnectedApResult);
                }
            });
        }

        private static void logConnectedApResult(String s) {
            Log.w("getEcuConnectedAp...", s);
        }

        @JavascriptInterface
        public void getEcuData() {
            EcuCommands.getEcuInfo(new ResultCallback<String>() {
                @Override
                public void onResult(String result) {
                    handleEcuDataApi(result);
                }
            });
        }

        private void handleEcuDataApi(String result) {
            Log.w("getEcuDataApi", result);

            // Records the connected ECU's id and version in BaseApplication. Unparsable text, an
            // empty object and a missing or non-object data field each set both values to "".
            try {
                Map map = JSON.parseObject(result);

                if (map == null || map.isEmpty()) {
                    BaseApplication.getApStorageInfo().setCurrentDeviceId("");
                    BaseApplication.setExtraInfo("");
                } else {
                    if (map.get("data") instanceof Map) {
                        Map<String, Object> dataMap = (Map<String, Object>) map.get("data");

                        if (dataMap == null || dataMap.isEmpty()) {
                            BaseApplication.getApStorageInfo().setCurrentDeviceId("");
                            BaseApplication.setExtraInfo("");
                        } else {
                            // Each field is taken only when it is a JSON string. For example,
                            // {"data":{"ecuid":"E1","version":5}} stores device id "E1" and extra
                            // info "", because 5 is a number.
                            if (dataMap.get("ecuid") instanceof String) {
                                BaseApplication.getApStorageInfo().setCurrentDeviceId(String.valueOf(dataMap.get("ecuid")));
                            } else {
                                BaseApplication.getApStorageInfo().setCurrentDeviceId("");
                            }

                            if (dataMap.get("version") instanceof String) {
                                BaseApplication.setExtraInfo(String.valueOf(dataMap.get("version")));
                            } else {
                                BaseApplication.setExtraInfo("");
                            }
                        }
                    } else {
                        BaseApplication.getApStorageInfo().setCurrentDeviceId("");
                        BaseApplication.setExtraInfo("");
                    }
                }
            } catch (Exception e) {
                BaseApplication.getApStorageInfo().setCurrentDeviceId("");
                BaseApplication.setExtraInfo("");
            }

            // The reply is forwarded to the page whether or not parsing succeeded.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    evaluateEcuDataResult(result);
                }

                private void evaluateEcuDataResult(String result) {
                    String data = escapeJsString(result);
                    webView.evaluateJavascript("javascript:getEcuDataResult('" + data + "')",
                            InitNormalEcuActivity.JsBridge::logEcuDataResult);
                }
            });
        }

        private static void logEcuDataResult(String s) {
            Log.w("getEcuData...", s);
        }

        @JavascriptInterface
        public void getEcuWifiList(String ecuId) {
            String params = "{\"ecuid\":\"" + ecuId + "\"}";

            Log.w("getEcuWifiList", params);

            EcuCommands.getApList(params, new ResultCallback<String>() {
                @Override
                public void onResult(String result) {
                    handleWifiListApi(result);
                }
            });
        }

        private void handleWifiListApi(String result) {
            Log.w("getEcuWifiListApi", result);

            // The ECU reply is read as a BaseData wrapper with the access points under
            // data.apList.
            BaseData<WifiListBean> data = new Gson().fromJson(result,
                    new TypeToken<BaseData<WifiListBean>>() {
                    }.getType());

            // An empty or missing list makes the phone scan for networks itself. The results then
            // reach getEcuWifiListResult from the scan receiver instead of from this method.
            if (data.getData() == null || data.getData().getApList() == null ||
                    data.getData().getApList().size() == 0) {
                // Android needs location permission to return scan results. If it is missing,
                // request code 101 lets onRequestPermissionsResult resume startWifiScan.
                if (ContextCompat.checkSelfPermission(InitNormalEcuActivity.this,
                        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    InitNormalEcuActivity.this.startWifiScan();
                } else {
                    ActivityCompat.requestPermissions(InitNormalEcuActivity.this,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            101);
                }

                // Returns without calling the page, so the only reply comes from the scan, and
                // none comes if Wi-Fi is off or permission is denied.
                return;
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    evaluateWifiListResult(result);
                }

            });
        }

        private static void logWifiListResult(String s) {
            Log.w("getEcuWifiList...", s);
        }

        /**
         * Runs on the UI thread through the runnable posted by handleWifiListApi.
         */
        private void evaluateWifiListResult(String result) {
            String data = escapeJsString(result);
            webView.evaluateJavascript("javascript:getEcuWifiListResult('" + data + "')",
                    InitNormalEcuActivity.JsBridge::logWifiListResult);
        }

        @JavascriptInterface
        public void getInverterUidList(String ecuId) {
            String params = "{\"ecuid\":\"" + ecuId + "\"}";

            Log.w("getInverterUidList", params);

            EcuCommands.getUidList(params, new ResultCallback<String>() {
                @Override
                public void onResult(String result) {
                    handleInverterUidListApi(result);
                }
            });
        }

        private void handleInverterUidListApi(String result) {
            Log.w("getInverterUidListApi", result);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    evaluateInverterUidListResult(result);
                }
            });
        }

        private void evaluateInverterUidListResult(String result) {
            String data = escapeJsString(result);
            webView.evaluateJavascript("javascript:getInverterUidListResult('" + data + "')",
                    JsBridge::logInverterUidListResult);
        }

        private static void logInverterUidListResult(String s) {
            Log.w("getInverterUidList...", s);
        }

        /**
         * Reads registerEcuUid, set in onCreate; no ECU command is involved.
         */
        @JavascriptInterface
        public void getRegisterEcuUid() {
            Log.w("getRegisterEcuUid", registerEcuUid);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    evaluateRegisterEcuUid();
                }

                private void evaluateRegisterEcuUid() {
                    String data = escapeJsString(registerEcuUid);
                    webView.evaluateJavascript("javascript:getRegisterEcuUidResult('" + data +
                                    "')",
                            JsBridge::logRegisterEcuUidResult);
                }
            });
        }

        private static void logRegisterEcuUidResult(String s) {
            Log.w("getRegisterEcuUid...", s);
        }

        @JavascriptInterface
        public void gotoDirect() {
            Log.w("gotoDirect", "");

            // Starts DirectEcuHomeActivity on top of this activity, which stays in the back stack.
            Intent intent = new Intent(InitNormalEcuActivity.this, DirectEcuHomeActivity.class);
            startActivity(intent);
        }

        @JavascriptInterface
        public void gotoManualScanUid(String ecuId) {
            Log.w("gotoManualScanUid...", ecuId);

            // Stored first because a permission dialog may come up before gotoScanUid reads it.
            setEcuId(ecuId);

            // Without camera permission, request code 1 defers gotoScanUid to
            // onRequestPermissionsResult.
            if (ContextCompat.checkSelfPermission(InitNormalEcuActivity.this,
                    Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                //用户没有授权则去获取权限
                ActivityCompat.requestPermissions(InitNormalEcuActivity.this,
                        new String[]{Manifest.permission.CAMERA}, 1);
            } else {
                gotoScanUid();
            }
        }

        @JavascriptInterface
        public void setEcuConnectAp(String ecuId, String ssid, String ecn, String password) {
            // ssid and password pass through AppUtils.escapeJson before going into the JSON; ecuId
            // and ecn are placed as given.
            String params = "{\"ecuid\":\"" + ecuId + "\",\"ssid\":\"" + AppUtils.escapeJson(ssid) + "\",\"ecn\":\"" + ecn
                    + "\",\"password\":\"" + AppUtils.escapeJson(password) + "\"}";

            // The log line repeats the parameters but leaves out the password.
            Log.w("setEcuConnectAp", "{\"ecuid\":\"" + ecuId + "\",\"ssid\":\"" + ssid + "\",\"ecn\":\"" + ecn
                    + "\"}");

            EcuCommands.setWifiConfig(params, new ResultCallback<String>() {
                @Override
                public void onResult(String result) {
                    handleSetEcuConnectApApi(result);
                }
            });

        }

        private void handleSetEcuConnectApApi(String result) {
            Log.w("setEcuConnectApApi", result);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    evaluateSetEcuConnectApResult(result);
                }
            });
        }

        private void evaluateSetEcuConnectApResult(String result) {
            String data = escapeJsString(result);
            webView.evaluateJavascript("javascript:setEcuConnectApResult('" + data + "')",
                    JsBridge::logSetEcuConnectApResult);
        }

        private static void logSetEcuConnectApResult(String s) {
            Log.w("setEcuConnectAp...", s);
        }

        @JavascriptInterface
        public void setEcuDisconnectAp(String ecuId, String ssid) {
            // The reply goes to the page's setEcuDisconnectApResult.
            String params = "{\"ecuid\":\"" + ecuId + "\",\"ssid\":\"" + AppUtils.escapeJson(ssid) + "\"}";

            Log.w("setEcuDisconnectAp", params);

            EcuCommands.setSystemTime(params, new ResultCallback<String>() {
                @Override
                public void onResult(String result) {
                    handleSetEcuDisconnectApApi(result);
                }
            });
        }

        private void handleSetEcuDisconnectApApi(String result) {
            Log.w("setEcuDisconnectApApi", result);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    evaluateSetEcuDisconnectApResult(result);
                }
            });
        }

        private void evaluateSetEcuDisconnectApResult(String result) {
            String data = escapeJsString(result);
            webView.evaluateJavascript("javascript:setEcuDisconnectApResult('" + data + "')",
                    JsBridge::logSetEcuDisconnectApResult);
        }

        private static void logSetEcuDisconnectApResult(String s) {
            Log.w("setEcuDisconnectAp...", s);
        }

        @JavascriptInterface
        public void setEcuTime(String ecuId, String date) {
            // date is inserted as given, inside quotes.
            String params = "{\"ecuid\":\"" + ecuId + "\",\"date\":\"" + date + "\"}";

            Log.w("setEcuTime", params);

            EcuCommands.syncDate(params, new ResultCallback<String>() {
                @Override
                public void onResult(String result) {
                    handleSetEcuTimeApi(result);
                }
            });
        }

        private void handleSetEcuTimeApi(String result) {
            Log.w("setEcuTimeApi", result);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    evaluateSetEcuTimeResult(result);
                }
            });
        }

        private void evaluateSetEcuTimeResult(String result) {
            String data = escapeJsString(result);
            webView.evaluateJavascript("javascript:setEcuTimeResult('" + data + "')",
                    JsBridge::logSetEcuTimeResult);
        }

        private static void logSetEcuTimeResult(String s) {
            Log.w("setEcuTime...", s);
        }

        @JavascriptInterface
        public void setInverterUidList(String ecuId, String uidList) {
            // uidList is inserted without quotes, so it must already be JSON text. For example,
            // ecuId "E1" and uidList ["A","B"] give {"ecuid":"E1","uidList":["A","B"]}.
            String params = "{\"ecuid\":\"" + ecuId + "\",\"uidList\":" + uidList + "}";

            Log.w("setInverterUidList", params);

            EcuCommands.checkUidList(params, new ResultCallback<String>() {
                @Override
                public void onResult(String result) {
                    handleSetInverterUidListApi(result);
                }
            });
        }

        private void handleSetInverterUidListApi(String result) {
            Log.w("setInverterUidListApi", result);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    evaluateSetInverterUidListResult(result);
                }
            });
        }

        private void evaluateSetInverterUidListResult(String result) {
            String data = escapeJsString(result);
            webView.evaluateJavascript("javascript:setInverterUidListResult('" + data + "')",
                    JsBridge::logSetInverterUidListResult);
        }

        private static void logSetInverterUidListResult(String s) {
            Log.w("setInverterUidList...", s);
        }

        /**
         * actionBar is a view, so the title is set on the UI thread.
         */
        @JavascriptInterface
        public void setTitleText(String title) {
            Log.w("setTitleText...", title);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setActionBarTitle(title);
                }

                private void setActionBarTitle(String title) {
                    actionBar.setTitle(title);
                }
            });
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lets content lay out behind the status bar; StatusBarHelper sets the bar's mode at the
        // end of onCreate.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        // context must be set before initSkin and initWebView, which pass it to LocaleUtils.
        context = this;

        setContentView(R.layout.activity_init_normal_ecu);

        // Order matters: initSkin sets backgroundColor and skinName, which initWebView puts into
        // the view and the URL. readRegisterEcuUid runs before the page loads, and the page can
        // then ask for the UID.
        initSkin();

        readRegisterEcuUid();

        initWebView();

        // The action bar's back handler uses webView, which is assigned by this point.
        initActionBar();

        StatusBarHelper.setStatusBarMode(this, true);
    }

    @NonNull
    @Override
    public AppCompatDelegate getDelegate() {
        // Supplies the delegate from SkinAppCompatDelegateImpl.get in place of AppCompat's
        // default.
        return SkinAppCompatDelegateImpl.get(this, this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @NonNull Intent
            data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the UID scanner (request code 2) triggers a refresh, whatever its resultCode.
        // onActivityResult already runs on the UI thread, so the posted runnable executes at once.
        if (requestCode == 2) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshPage();
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        Log.w("onBackPressed", "");

        // System back walks the page's history first and goes to login only when there is none.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            gotoLogin();
        }
    }
}
