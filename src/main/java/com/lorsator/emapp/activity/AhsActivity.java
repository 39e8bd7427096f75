/*
 * Hosts the connect-ahs web page in a WebView and joins it to native screens, Bluetooth and
 * network calls. onCreate applies the skin, builds the WebView with four JavaScript bridges, wires
 * the action bar and registers a Bluetooth state receiver. Page calls arrive through AhsJsBridge
 * and are mostly moved onto the UI thread. Native events come back to the page as
 * evaluateJavascript calls: handler messages, Bluetooth changes, scan results and request results.
 * The upgrading flag, set only by the page, blocks every back path while an upgrade runs.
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

import com.lorsator.android_resource.view.BridgePageClient;
import com.meltato.R;
import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.ecuModel.myView.ActionBarByEcu;
import com.lorsator.emapp.po.Skin;

import app.util.ApiUrls;
import app.util.AppUtils;
import app.util.StatusBarHelper;

import java.lang.reflect.Type;
import java.util.Map;

import app.util2.CommUtils;

import app.bluetooth2.ActivityBridge;
import app.bluetooth2.EcuWebBridge;
import app.bluetooth2.WebJsBridge;

import app.bluetooth.BlufiManager;

import network.AbstractResultCallback;
import network.ApiRequesterHolder;
import com.google.gson.reflect.TypeToken;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * AHS connect page: shows `connect-ahs.html` in a WebView with native JavaScript bridges.
 */
public class AhsActivity extends BaseActivity implements BleStateListener {
    private com.lorsator.emapp.view.WebView webView;
    private ActionBarByEcu actionBar;
    private String locale;
    private String skinSetting;
    private String skinName;
    private int backgroundColor;
    private boolean upgrading = false;
    private long lastBackPressTime = 0L;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothStateReceiver bluetoothStateReceiver;

    /**
     * Created with the Looper of the thread that builds the activity. It is handed to WebJsBridge
     * and BlufiManager.bindHandlerContext, which post messages to it.
     */
    private final Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message message) {
            // Code 9000 sends the stored current device id to the page's getDeviceIdResult; code
            // 9008 calls the page's retryFailed. Other codes are ignored.
            if (message.what == 9000) {
                if (webView != null && webView.getContext() != null) {
                    webView.evaluateJavascript("javascript:getDeviceIdResult('" + escapeJs(BaseApplication.getApStorageInfo().getCurrentDeviceId()) + "')", null);
                }
            } else if (message.what == 9008) {
                if (webView != null && webView.getContext() != null) {
                    webView.evaluateJavascript("javascript:retryFailed()", null);
                }
            }
            // Returning false lets Handler.handleMessage run after this callback.
            return false;
        }
    });

    /**
     * Needs actionBar, which setupWebView assigns, so onCreate calls this afterwards. Each button
     * only forwards to a page function: back(), pass() for the text button and goAlarm() for the
     * image button.
     */
    private void setupActionBar() {
        actionBar.setBackOnclick(true);
        actionBar.setBackOnClickListener(this::onBackClick);
        actionBar.setNextOnClickListener(new ActionBarByEcu.NextClickListener() {
            @Override
            public void onClick(View view) {
                if (webView != null && webView.getContext() != null) {
                    webView.evaluateJavascript("javascript:pass()", AhsActivity::logNextResult);
                }
            }
        });
        actionBar.setNextImageViewOnClickListener(new ActionBarByEcu.NextClickListener() {
            @Override
            public void onClick(View view) {
                if (webView != null && webView.getContext() != null) {
                    webView.evaluateJavascript("javascript:goAlarm()", AhsActivity::logNextResult);
                }
            }
        });
    }

    /**
     * Must run before setupWebView, because backgroundColor and skinName are used for the WebView
     * background and the page URL. Any "skin" value other than Skin.Black's name, including a
     * missing one, gives the white theme.
     */
    private void initSkin() {
        locale = LocaleUtils.getCurrentLanguage(this);
        skinSetting = PrefsUtils.getString("skin");
        int black = Color.rgb(18, 18, 18);
        int white = Color.rgb(250, 250, 250);
        if (Skin.Black.toString().equals(skinSetting)) {
            backgroundColor = black;
            skinName = "black";
        } else {
            backgroundColor = white;
            skinName = "white";
        }
        findViewById(R.id.main_linear_layout).setBackgroundColor(backgroundColor);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {
        // The WebView stays invisible until a page finishes loading. This keeps a blank or
        // half-drawn page from showing.
        actionBar = findViewById(R.id.action_bar);
        actionBar.setNextImageView(R.mipmap.iv_note);
        webView = findViewById(R.id.webView);
        webView.setVisibility(View.INVISIBLE);
        webView.setWebViewClient(new BridgePageClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Log.i("twt", "onPageFinished:=");
                updateNavigation(url);
                // Each finished page, including in-page navigation, shows the view again 500 ms
                // later.
                handler.postDelayed(() -> {
                    AhsActivity.this.runOnUiThread(() -> view.setVisibility(View.VISIBLE));
                }, 500L);
            }
        });
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setWebChromeClient(new WebChromeClient());
        // The page sees these objects as window.android, window.installertool,
        // window.androidSystem and window.androidConnect.
        webView.addJavascriptInterface(new AhsJsBridge(), "android");
        webView.addJavascriptInterface(new ActivityBridge(this), "installertool");
        webView.addJavascriptInterface(new EcuWebBridge(this, webView), "androidSystem");
        webView.addJavascriptInterface(new WebJsBridge(handler, this, webView), "androidConnect");
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.setBackgroundColor(backgroundColor);
        // The page reads the language and theme from the hash query, for example
        // #/?locale=en&skin=black.
        webView.loadUrl(ApiUrls.webBaseUrl + "/connect-ahs.html#/" + "?locale=" + locale + "&skin=" + skinName);
    }

    private static void logBackResult(String result) {
        Log.w("backResult...", result);
    }

    private static void logNextResult(String result) {
        Log.w("NextResult...", result);
    }

    private void onBackClick(View view) {
        if (webView != null && webView.getContext() != null) {
            webView.evaluateJavascript("javascript:back()", AhsActivity::logBackResult);
        }
    }

    /**
     * Matches the loaded URL's ending. The root or home page hides back and shows the alarm icon.
     * The settings page hides both. Every other page shows back and hides the icon.
     */
    private void updateNavigation(String url) {
        if (actionBar == null) {
            return;
        }
        if (url.contains("/connect-ahs.html#/?") || url.endsWith("/home") || url.endsWith("/connect-ahs.html#/")) {
            actionBar.setIvBack(false);
            actionBar.setNextNeedImageView(true);
        } else if (url.endsWith("/setting")) {
            actionBar.setNextNeedImageView(false);
            actionBar.setIvBack(false);
        } else {
            actionBar.setNextNeedImageView(false);
            actionBar.setIvBack(true);
        }
    }

    @Override
    public void onBluetoothStateChanged(int state) {
        // Only the final ON and OFF states are handled; turning-on and turning-off states fall
        // through.
        switch (state) {
            case BluetoothAdapter.STATE_ON:
                // A reconnect is tried only if a device id was stored earlier.
                if (!TextUtils.isEmpty(BaseApplication.getApStorageInfo().getCurrentDeviceId())) {
                    BlufiManager.reconnectWithContext(this);
                }
                break;
            case BluetoothAdapter.STATE_OFF:
                if (webView != null && webView.getContext() != null) {
                    webView.evaluateJavascript("javascript:bleClosed()", null);
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards the "data" extra from a successful battery scan to the page's onScanResult. A
        // cancelled scan or a missing intent is ignored.
        if (requestCode == BatteryScanActivityNew.requestCode && resultCode == RESULT_OK && data != null) {
            if (webView != null && webView.getContext() != null) {
                String result = data.getStringExtra("data");
                Log.e("BatteryScanActivityNew", "scanResult:" + result);
                webView.evaluateJavascript("javascript:onScanResult('" + escapeJs(result) + "')", null);
            }
        }
    }

    /**
     * Checked in order: a running upgrade blocks back with a toast, then WebView history, then the
     * alarm page's own onClickLeft handler. Last comes a double-press exit. The first press at
     * t=10000 ms shows a toast. A press at 11500 ms (1500 ≤ 2000) finishes the activity, while one
     * at 13000 ms would toast again.
     */
    @Override
    public void onBackPressed() {
        if (upgrading) {
            Toast.makeText(this, CommUtils.getResString(R.string.upgrading_not_allow_back), Toast.LENGTH_SHORT).show();
        } else if (webView.canGoBack()) {
            webView.goBack();
        } else if (webView.getUrl() != null && webView.getUrl().endsWith("/alarm")) {
            if (webView == null || webView.getContext() == null) {
                return;
            }
            webView.evaluateJavascript("javascript:onClickLeft()", AhsActivity::logAlarmBackResult);
        } else if (System.currentTimeMillis() - lastBackPressTime > 2000L) {
            Toast.makeText(this, CommUtils.getResString(R.string.double_back_finish), Toast.LENGTH_SHORT).show();
            lastBackPressTime = System.currentTimeMillis();
        } else {
            finish();
        }
    }

    private static void logAlarmBackResult(String result) {
        Log.w("backResult...", result);
    }

    /**
     * WebView calls these methods on a background thread. For that reason the methods that touch
     * views or the WebView post their work with runOnUiThread.
     */
    public class AhsJsBridge {
        @JavascriptInterface
        public void getDeviceId() {
            AhsActivity.this.runOnUiThread(() -> {
                if (webView != null && webView.getContext() != null) {
                    webView.evaluateJavascript("javascript:getDeviceIdResult('" + escapeJs(BaseApplication.getApStorageInfo().getCurrentDeviceId()) + "')", null);
                }
            });
        }

        @JavascriptInterface
        public void goBack() {
            Log.w("back...", "");
            AhsActivity.this.runOnUiThread(() -> {
                if (upgrading) {
                    Toast.makeText(AhsActivity.this, CommUtils.getResString(R.string.upgrading_not_allow_back), Toast.LENGTH_SHORT).show();
                } else if (webView.canGoBack()) {
                    webView.goBack();
                } else if (webView.getUrl() != null && webView.getUrl().endsWith("/alarm")) {
                    if (webView == null || webView.getContext() == null) {
                        return;
                    }
                    webView.evaluateJavascript("javascript:onClickLeft()", AhsActivity::logBackResult);
                } else {
                    finish();
                }
            });
        }

        @JavascriptInterface
        public void toBatteryScan(String targetSn) {
            BatteryScanActivityNew.launch(AhsActivity.this, targetSn);
        }

        @JavascriptInterface
        public void loginBack() {
            // The flags clear the whole task, so the login screen becomes its only activity.
            Intent homeIntent = new Intent(AhsActivity.this, LoginActivity.class);
            homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(homeIntent);
            finish();
        }

        @JavascriptInterface
        public void setTitleText(String setTitleText) {
            Log.w("setTitleText...", setTitleText);
            AhsActivity.this.runOnUiThread(() -> actionBar.setTitle(setTitleText));
        }

        @JavascriptInterface
        public void showAlarmBridge(String number) {
            if (!TextUtils.isEmpty(number)) {
                AhsActivity.this.runOnUiThread(() -> {
                    try {
                        int num = Integer.parseInt(number);
                        if (num == 0) {
                            actionBar.setNextImageView(R.mipmap.iv_note);
                        } else {
                            actionBar.setNextImageView(R.mipmap.note_red);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
            }
        }

        @JavascriptInterface
        public void setIsUpgrading(boolean isUpgrading) {
            upgrading = isUpgrading;
            BlufiManager.setRetryEnabled(!isUpgrading);
        }

        @JavascriptInterface
        public void setLanguage(String locale) {
            // Saves the choice under "language" and applies it to this activity right away.
            Log.i("twt", "setLanguage=" + locale);
            PrefsUtils.putString("language", locale);
            AppUtils.setLocale(locale, AhsActivity.this);
        }

        @JavascriptInterface
        public void openBluetooth() {
            // Uses the adapter taken at the end of onCreate. It only opens the system Bluetooth
            // settings when Bluetooth is off.
            if (!bluetoothAdapter.isEnabled()) {
                Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                startActivity(intent);
            }
        }

        @JavascriptInterface
        public void post(String url, String data) {
            JSONObject params = JSON.parseObject(data);
            ApiRequesterHolder.getRequester().request(AhsActivity.this, url, params, new AbstractResultCallback<Map<String, Object>>() {
                @Override
                public Type getType() {
                    return new TypeToken<Map<String, Object>>() {
                    }.getType();
                }

                @Override
                public void onSuccess(Map<String, Object> model) {
                    runOnUiThread(() -> {
                        if (webView != null && webView.getContext() != null) {
                            webView.evaluateJavascript("javascript:requestResult('" + escapeJs(url) + "','success','" + escapeJs(JSON.toJSONString(model)) + "')", null);
                        }
                    });
                }

                @Override
                public void onFailure(String message, int status) {
                    runOnUiThread(() -> {
                        if (webView != null && webView.getContext() != null) {
                            webView.evaluateJavascript("javascript:requestResult('" + escapeJs(url) + "','failed','" + escapeJs(JSON.toJSONString(message)) + "')", null);
                        }
                    });
                }

                @Override
                public void onError(String message, int status) {
                    runOnUiThread(() -> {
                        if (webView != null && webView.getContext() != null) {
                            webView.evaluateJavascript("javascript:requestResult('" + escapeJs(url) + "','failed','" + escapeJs(JSON.toJSONString(status)) + "')", null);
                        }
                    });
                }
            });
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ahs);
        initSkin();
        setupWebView();
        setupActionBar();
        // Retries start enabled here; only setIsUpgrading turns them off.
        BlufiManager.setRetryEnabled(true);
        BlufiManager.bindHandlerContext(handler, this);
        StatusBarHelper.setStatusBar(this, true);
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        bluetoothStateReceiver = new BluetoothStateReceiver(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(bluetoothStateReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(bluetoothStateReceiver, filter);
        }
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
    }

    /**
     * Null becomes an empty string. Backslashes are doubled first, so the escapes added later are
     * not doubled again. A single quote becomes \', so it's turns into it\'s inside the '...'
     * literals built above.
     */
    public static String escapeJs(String str) {
        if (str == null) {
            return "";
        }

        return str.replaceAll("\\\\", "\\\\\\\\") // Escape backslashes first
                .replaceAll("\"", "\\\"")
                .replaceAll("'", "\\\\'"); // Then single quotes
    }


    @Override
    protected void onDestroy() {
        // The WebView is detached from its parent before destroy. The field is then set to null,
        // so the null checks in late callbacks skip their JavaScript calls.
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
        // Matches the registration in onCreate; the receiver stays registered for the activity's
        // whole life.
        unregisterReceiver(bluetoothStateReceiver);
        super.onDestroy();
        Log.i("twt", "cancelAllRequests");
        BaseApplication.getService().getRequestManager().cancelAllRequests();
    }
}
