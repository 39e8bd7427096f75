/*
 * Hosts a web page in a WebView, loading remote-ahs.html with the current locale and skin in its
 * URL, and lets that page call into the app through four JavaScript bridge objects. Native code
 * answers by calling global functions in the page, such as getDeviceIdResult, requestResult or
 * onScanResult, with string arguments escaped by escapeJs. One Handler is shared with WebJsBridge
 * and BlufiManager, and messages 9000 and 9008 on it push results back into the page. An upgrading
 * flag, set only by the page, blocks both back paths and turns BlufiManager retries off. onCreate
 * must run initSkin, then initWebView, then initListeners, because each step reads fields the one
 * before it sets.
 */
package com.lorsator.emapp.activity;

import app.locale.LocaleUtils;
import app.locale.PrefsUtils;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import bluetooth.BleStateListener;
import bluetooth.BluetoothStateReceiver;

import app.bluetooth.BlufiManager;

import app.bluetooth2.ActivityBridge;
import app.bluetooth2.EcuWebBridge;
import app.bluetooth2.WebJsBridge;

import app.util.ApiUrls;
import app.util.AppUtils;
import app.util.JsonUtils;
import app.util.StatusBarHelper;

import app.util2.CommUtils;
import app.util2.PreferenceUtil;

import network.AbstractResultCallback;
import network.ApiRequesterHolder;

import com.lorsator.android_resource.view.BridgePageClient;
import com.meltato.R;
import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.apStorage.MainActivityByStorage;
import com.lorsator.emapp.ecuModel.myView.ActionBarByEcu;
import com.lorsator.emapp.po.Skin;
import com.lorsator.emapp.po.User;

import java.lang.reflect.Type;
import java.util.Map;
import com.google.gson.reflect.TypeToken;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class RemoteAhsActivity extends BaseActivity implements BleStateListener {
    private ActionBarByEcu actionBar;
    private com.lorsator.emapp.view.WebView webView;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothStateReceiver receiver;
    /**
     * Changed only by JsBridge.setIsUpgrading; while true, hardware back and the page's goBack
     * both show a toast and do nothing else.
     */
    private boolean upgrading = false;
    private User user;
    private String locale;
    private String skin;
    private String skinName;
    /**
     * Chosen in initSkin and applied to both the root layout and the WebView, so the hidden page
     * area already matches the skin before the page appears.
     */
    private int backgroundColor;
    /**
     * Holds the time of the last first back press on a root page. Starting at 0 makes the first
     * press always show the toast, because the current time minus 0 is far above 2000.
     */
    private long lastBackTime = 0;
    /**
     * Created when the activity is constructed, so it runs on that thread's looper; WebJsBridge
     * and BlufiManager get it and post messages to it. Message 9000 pushes the current device id
     * to the page and 9008 calls the page's retryFailed(). Every branch returns false.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            if (msg.what == 9000) {
                // webView becomes null in onDestroy, so messages that arrive after teardown are
                // dropped here instead of touching a destroyed view.
                if (webView == null ||
                        webView.getContext() == null
                ) {
                    return false;
                }
                webView.evaluateJavascript("javascript:getDeviceIdResult('" + escapeJs(BaseApplication.getApStorageInfo().getCurrentDeviceId()) + "')", null);
            } else if (msg.what == 9008) {
                if (webView == null ||
                        webView.getContext() == null
                ) {
                    return false;
                }
                webView.evaluateJavascript("javascript:retryFailed()", null);

            }
            return false;
        }
    });

    /**
     * Makes a value usable inside a single-quoted JavaScript string literal; null becomes an empty
     * string. Each backslash is doubled first so the later escapes are not themselves doubled, and
     * each single quote gets a backslash, e.g. it's\x becomes it\'s\\x.
     */
    public static String escapeJs(String resultStr) {
        if (resultStr == null) {
            return "";
        }
        resultStr = resultStr.replaceAll("\\\\", "\\\\\\\\");
        resultStr = resultStr.replaceAll("\"", "\\\"");
        resultStr = resultStr.replaceAll("'", "\\\\'");
        return resultStr;
    }

    /**
     * Needs actionBar, which initWebView assigns, so it must run after initWebView.
     */
    private void initListeners() {
        actionBar.setBackOnclick(true);
        // The action bar's back arrow does not navigate natively; sendBackToWeb asks the page to
        // handle back through its back() function.
        actionBar.setBackOnClickListener(this::sendBackToWeb);
        actionBar.setNextOnClickListener(new ActionBarByEcu.NextClickListener() {
            @Override
            public void onClick(View v) {
                if (webView == null ||
                        webView.getContext() == null
                ) {
                    return;
                }
                // Triggers the page's pass() function; whatever it returns is only logged.
                webView.evaluateJavascript("javascript:pass()", result -> logNextResult(result));
            }

            private void logNextResult(String result) {
                Log.w("NextResult...", result);
            }
        });
        // The image variant opens AddAhsActivity; updateBackButtons shows this image only on the
        // /deviceList route.
        actionBar.setNextImageViewOnClickListener(new ActionBarByEcu.NextClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RemoteAhsActivity.this, AddAhsActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Any stored skin value other than Skin.Black, including no value, falls back to the light
     * colour and the name "white".
     */
    private void initSkin() {
        locale = LocaleUtils.getCurrentLanguage(this);

        skin = PrefsUtils.getString2("skin");
        if (Skin.Black.toString().equals(skin)) {
            backgroundColor = Color.rgb(18, 18, 18);
            skinName = "black";

        } else {
            backgroundColor = Color.rgb(250, 250, 250);
            skinName = "white";
        }
        // findViewById needs the layout set by setContentView, which onCreate calls first.
        findViewById(R.id.main_linear_layout).setBackgroundColor(backgroundColor);

    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        actionBar = findViewById(R.id.action_bar);
        actionBar.setNextImageView(R.mipmap.ahs_add);
        webView = findViewById(R.id.webView);
        // Kept invisible until onPageFinished plus a 500 ms delay, so the page is shown only after
        // it has loaded.
        webView.setVisibility(View.INVISIBLE);
        webView.setWebViewClient(new BridgePageClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Log.i("twt", "onPageFinished:=");
                // Re-evaluated on each finished page load, so the back arrow and add image follow
                // the current URL.
                updateBackButtons(url);
                handler.postDelayed(() -> {
                    RemoteAhsActivity.this.runOnUiThread(() -> view.setVisibility(View.VISIBLE));
                }, 500);

            }

        });
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Always fetches from the network instead of serving cached copies of the page.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setWebChromeClient(new WebChromeClient());
        // The page reaches these objects as window.android, window.installertool,
        // window.androidSystem and window.androidConnect. WebView calls JavascriptInterface
        // methods on a background thread, so methods that touch views hop to the UI thread.
        webView.addJavascriptInterface(new JsBridge(), "android");
        webView.addJavascriptInterface(new ActivityBridge(this), "installertool");
        webView.addJavascriptInterface(new EcuWebBridge(this, webView), "androidSystem");
        webView.addJavascriptInterface(new WebJsBridge(handler, this, webView), "androidConnect");
        webView.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.setBackgroundColor(backgroundColor);
        // With locale "en" and the black skin this loads webBaseUrl +
        // "/remote-ahs.html#/?locale=en&skin=black", which isRemoteAhsPage treats as a root page.
        webView.loadUrl(ApiUrls.webBaseUrl + "/remote-ahs.html#/?" + "locale=" + locale + "&" + "skin=" + skinName);
    }

    /**
     * Methods called by the page as window.android; each result goes back through
     * evaluateJavascript on the UI thread.
     */
    public class JsBridge {
        @JavascriptInterface
        public void getSystemId() {
            if (webView == null || webView.getContext() == null) {
                return;
            }
            Log.i("twt", "getSystemId...");
            runOnUiThread(this::sendSystemId);
        }

        @JavascriptInterface
        public void getUserInfo() {
            Log.i("twt", "getUserId...");
            try {
                if (webView == null || webView.getContext() == null) {
                    return;
                }
                runOnUiThread(this::sendUserInfo);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void getUserId() {
            if (webView == null || webView.getContext() == null) {
                return;
            }
            Log.i("twt", "getUserId...");
            runOnUiThread(this::sendUserId);
        }

        @JavascriptInterface
        public void getDeviceId() {
            // The null check happens inside refreshDeviceId, already on the UI thread, and sends
            // the same call as handler message 9000.
            runOnUiThread(this::refreshDeviceId);
        }

        @JavascriptInterface
        public void loginBack() {
            BaseApplication.setApStorageInfo(null);
            BaseApplication.getApStorageInfo().clearLocalStorage();
            BaseApplication.getApStorageInfo().setOnlineFlag("offline");
            PrefsUtils.clear("meter");
            if (BaseApplication.getLoginInfo().getUser().getDemo_flag() != null && !BaseApplication.getLoginInfo().getUser().getDemo_flag()) {//演示账号不能存储
                if (PreferenceUtil.getPreference("userName", "userLoginInfoByEcu") == null || "".equalsIgnoreCase(PreferenceUtil.getPreference("userName", "userLoginInfoByEcu"))) {
                    //当用户名为空时才保存
                    PreferenceUtil.putPreference("userName", BaseApplication.getLoginInfo().getUser().getUserName(), "userLoginInfoByEcu");//默认保存本地
                }
            }
            BaseApplication.setUser(null);

            Intent intent = new Intent(RemoteAhsActivity.this, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }

        @JavascriptInterface
        public void openBluetooth() {
            // Only opens the system Bluetooth settings so the user can switch Bluetooth on;
            // nothing happens when it is already on. bluetoothAdapter is set near the end of
            // onCreate.
            if (!bluetoothAdapter.isEnabled()) {
                Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                startActivity(intent);
            }
        }

        @JavascriptInterface
        public void toAhsDetailPage(String deviceId) {
            // Uses the application context; the selected device id travels as the "deviceId"
            // extra.
            Intent intent = new Intent(RemoteAhsActivity.this.getApplicationContext(), MainActivityByStorage.class);
            intent.putExtra("deviceId", deviceId);
            startActivity(intent);
        }

        @JavascriptInterface
        public void toAboutPage() {
            Intent intent = new Intent(RemoteAhsActivity.this, AboutActivity.class);
            startActivity(intent);
        }

        @JavascriptInterface
        public void toBatteryScan(String imei) {
            // The scan result returns through onActivityResult, matched on
            // BatteryScanActivityNew.requestCode.
            BatteryScanActivityNew.launch(RemoteAhsActivity.this, imei);
        }

        @JavascriptInterface
        public void goBack() {
            Log.w("back...", "");
            runOnUiThread(this::handleGoBack);
        }

        @JavascriptInterface
        public void setLanguage(String language) {
            Log.i("twt", "setLanguage=" + language);
            // Stores the choice before applying it, so the language is kept for later starts.
            PrefsUtils.putString("language", language);
            AppUtils.setLocale(language, RemoteAhsActivity.this);
        }

        // 升级时，webview调用这个方法来修改upgrading状态
        @JavascriptInterface
        public void setIsUpgrading(boolean upgrading) {
            // Retries are turned off for as long as an upgrade runs and turned back on when the
            // page clears the flag.
            RemoteAhsActivity.this.upgrading = upgrading;
            BlufiManager.setRetryEnabled(!upgrading);
        }

        /**
         * 从app端查指定接口,并把返回的数据给到前端
         *
         * @param api         api
         * @param requestData 请求参数(JSON)
         */
        @JavascriptInterface
        public void post(String api, String requestData) {
            // Parses the JSON text with fastjson and sends it through the shared requester. Each
            // outcome calls requestResult(api, status, payload) in the page, where payload is JSON
            // text. Failure and error both report 'failed': errorCode 500 becomes
            // requestResult('api','failed','500').
            JSONObject requestParams = JSON.parseObject(requestData);
            ApiRequesterHolder.getRequester().request(RemoteAhsActivity.this, api, requestParams, new AbstractResultCallback<Map<String, Object>>() {

                @Override
                public Type getType() {
                    // Tells the requester to parse the response into a generic map, using Gson's
                    // TypeToken to keep the generic type.
                    return (new TypeToken<Map<String, Object>>() {
                    }).getType();
                }

                @Override
                public void onSuccess(Map<String, Object> result) {
                    // evaluateJavascript has to run on the UI thread, so every outcome is passed
                    // to runOnUiThread before the page is notified.
                    RemoteAhsActivity.this.runOnUiThread(() -> notifySuccess(api, result));
                }

                @Override
                public void onFailed(String resultMessage, int resultCode) {
                    RemoteAhsActivity.this.runOnUiThread(() -> notifyFailed(api, resultMessage));
                }

                @Override
                public void onError(String errorMessage, int errorCode) {
                    RemoteAhsActivity.this.runOnUiThread(() -> notifyError(api, errorCode));
                }

                private void notifySuccess(String api, Map<String, Object> result) {
                    // A response that arrives after onDestroy finds webView null and is dropped.
                    if (webView == null ||
                            webView.getContext() == null
                    ) {
                        return;
                    }
                    webView.evaluateJavascript("javascript:requestResult('" + escapeJs(api) + "','success','" + escapeJs(JSON.toJSONString(result)) + "')", null);
                }

                private void notifyFailed(String api, String resultMessage) {
                    if (webView == null ||
                            webView.getContext() == null
                    ) {
                        return;
                    }
                    webView.evaluateJavascript("javascript:requestResult('" + escapeJs(api) + "','failed','" + escapeJs(JSON.toJSONString(resultMessage)) + "')", null);
                }

                private void notifyError(String api, int errorCode) {
                    if (webView == null ||
                            webView.getContext() == null
                    ) {
                        return;
                    }
                    webView.evaluateJavascript("javascript:requestResult('" + escapeJs(api) + "','failed','" + escapeJs(JSON.toJSONString(errorCode)) + "')", null);
                }
            });
        }

        @JavascriptInterface
        public void setTitleText(String title) {
            Log.w("setTitleText...", title);
            runOnUiThread(() -> applyTitle(title));
        }

        @JavascriptInterface
        public void showAlarmBridge(String amount) {
            // Null or empty counts are ignored; other text is parsed on the UI thread in
            // applyAlarmBridge.
            if (!TextUtils.isEmpty(amount)) {
                runOnUiThread(() -> applyAlarmBridge(amount));
            }

        }

        private void sendSystemId() {
            webView.evaluateJavascript("javascript:getSystemIdResult('" + escapeJs(BaseApplication.getApStorageInfo().getSystemId()) + "')", null);
        }

        private void sendUserInfo() {
            webView.evaluateJavascript("javascript:getUserInfoResult('" + escapeJs(JsonUtils.toJson(BaseApplication.getLoginInfo())) + "')", null);
        }

        private void sendUserId() {
            // user is cached in onCreate from the login info.
            webView.evaluateJavascript("javascript:getUserIdResult('" + user.getId() + "')", null);
        }

        private void refreshDeviceId() {
            if (webView == null ||
                    webView.getContext() == null

            ) {
                return;
            }
            webView.evaluateJavascript("javascript:getDeviceIdResult('" + escapeJs(BaseApplication.getApStorageInfo().getCurrentDeviceId()) + "')", null);
        }

        private void handleGoBack() {
            // Follows the same order as onBackPressed, but on a root page it finishes at once
            // without the double-press check.
            if (upgrading) {
                Toast.makeText(RemoteAhsActivity.this, CommUtils.getResString(R.string.upgrading_not_allow_back), Toast.LENGTH_SHORT).show();
                return;
            }
            if (webView.canGoBack()) {
                webView.goBack();
            } else if (webView.getUrl() != null && webView.getUrl().endsWith("/alarm")) {
                if (webView == null ||
                        webView.getContext() == null
                ) {
                    return;
                }
                webView.evaluateJavascript("javascript:onClickLeft()", result -> logBackResult(result));
            } else {
                finish();
            }
        }

        private void logBackResult(String result) {
            Log.w("backResult...", result);
        }

        private void applyTitle(String title) {
            actionBar.setTitle(title);
        }

        // 设置告警图标
        private void applyAlarmBridge(String amount) {
            try {
                // Text that is not a number is caught and changes nothing. "0" shows the plain
                // note icon; any other number, including a negative one, shows the red icon.
                int warn = Integer.parseInt(amount);
                if (warn == 0) {
                    actionBar.setNextImageView(R.mipmap.iv_note);
                } else {
                    actionBar.setNextImageView(R.mipmap.note_red);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reacts only to a successful battery scan that returned an intent; the "data" extra is
        // handed to the page's onScanResult.
        if (requestCode == BatteryScanActivityNew.requestCode && resultCode == RESULT_OK && data != null) {
            if (webView == null || webView.getContext() == null) {
                return;
            }
            String result = data.getStringExtra("data");
            Log.e("BatteryScanActivityNew", "scanResult:" + result);
            webView.evaluateJavascript("javascript:onScanResult('" + escapeJs(result) + "')", null);
        }
    }

    /**
     * 返回按键，2s连续点击2次退出，升级中点击提示不能退出
     */
    @Override
    public void onBackPressed() {
        // Checks the upgrade lock first, then WebView history, then the /alarm route, and only
        // then the two-press exit.
        if (upgrading) {
            Toast.makeText(this, CommUtils.getResString(R.string.upgrading_not_allow_back), Toast.LENGTH_SHORT).show();
            return;
        }
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            if (webView.getUrl() != null && webView.getUrl().endsWith("/alarm")) {
                if (webView == null ||
                        webView.getContext() == null
                ) {
                    return;
                }
                webView.evaluateJavascript("javascript:onClickLeft()", result -> logLeftResult(result));
            } else
                //判断两次点击的时间间隔（2秒）
                if (System.currentTimeMillis() - lastBackTime > 2000) {
                    // 点击一次返回键,提示再按一次退出
                    Toast.makeText(this, CommUtils.getResString(R.string.double_back_finish), Toast.LENGTH_SHORT).show();
                    lastBackTime = System.currentTimeMillis();
                } else {
                    finish();
                }
        }
    }

    private static void logLeftResult(String result) {
        Log.w("backResult...", result);
    }

    /**
     * Action bar back handler; it leaves navigation to the page's back() function and only logs
     * the result.
     */
    private void sendBackToWeb(View view) {
        if (webView == null ||
                webView.getContext() == null
        ) {
            return;
        }
        webView.evaluateJavascript("javascript:back()", result -> logBackResult(result));
    }

    private static void logBackResult(String result) {
        Log.w("backResult...", result);
    }

    /**
     * Root pages are the initial URL (matched by its "?" query marker) and the routes ending in
     * /home, /deviceList or /mine. For example ".../remote-ahs.html#/alarm" is not a root page, so
     * the back arrow is shown.
     */
    private boolean isRemoteAhsPage(String url) {
        return url.contains("/remote-ahs.html#/?")
                || url.endsWith("/home")
                || url.endsWith("/remote-ahs.html#/")
                || url.endsWith("/deviceList")
                || url.endsWith("/mine");
    }

    /**
     * The back arrow is hidden on root pages, and the add image is shown only on /deviceList.
     */
    private void updateBackButtons(String url) {
        if (actionBar == null || url == null) {
            return;
        }
        boolean isRootPage = isRemoteAhsPage(url);
        actionBar.setIvBack(!isRootPage);
        actionBar.setNextNeedImageView(
                url.endsWith("/deviceList")
        );
    }


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ahs);
        // The order matters: skin values feed the WebView setup, and the listeners need the action
        // bar found during that setup.
        initSkin();
        initWebView();
        initListeners();
        // Retries start on, and BlufiManager gets the handler that turns its messages 9000 and
        // 9008 into page calls.
        BlufiManager.setRetryEnabled(true);
        BlufiManager.bindHandlerContext(handler, this);
        StatusBarHelper.setStatusBar(this, true);
        //注册广播
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        receiver = new BluetoothStateReceiver(this);
        // From Android O the three-argument overload is used, with the receiver registered as
        // exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }

        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // Read after the WebView starts loading; openBluetooth depends on this field being set.
        bluetoothAdapter = manager.getAdapter();
        user = BaseApplication.getLoginInfo().getUser();

    }

    @Override
    public void onBluetoothStateChanged(int state) {

    }

    @Override
    protected void onDestroy() {
        // Detaches the WebView from its parent before destroying it, then sets the field to null
        // so every null guard skips callbacks that arrive later.
        if (webView != null) {
            ViewGroup parent = (ViewGroup) webView.getParent();
            if (parent != null) {
                parent.removeView(webView);
            }
            webView.stopLoading();
            webView.setWebViewClient(null);
            webView.setWebChromeClient(null);
            webView.destroy();
            webView = null;
        }
        // Pairs with the registration in onCreate.
        unregisterReceiver(receiver);

        super.onDestroy();
        Log.i("twt", "cancelAllRequests");
        // Cancels all outstanding requests, including those started by post, after the activity is
        // torn down.
        BaseApplication.getService().getRequestManager().cancelAllRequests();
    }
}
