/*
 * Hosts a web page for adding a device and connects that page to native code through several
 * JavaScript interfaces. onCreate sets the skin colours, then builds and loads the WebView, then
 * wires the action bar, then reads the logged-in user. initSkin must run before initWebView
 * because the page URL and the WebView background use the locale, skin name and colour it stores.
 * Calls from the page go through the inner bridge, which hops to the UI thread and answers by
 * evaluating named JavaScript callbacks such as getUserIdResult or requestResult. Scanner and
 * connection screens report back through onActivityResult, and a camera permission prompt keeps
 * the requested scan type in pendingScanType until the answer arrives.
 */
package com.lorsator.emapp.activity;

import app.bluetooth.BlufiManager;
import app.bluetooth2.ActivityBridge;
import app.bluetooth2.BleScanCallback;
import app.bluetooth2.BluetoothScanBridge;
import app.bluetooth2.EcuWebBridge;
import app.bluetooth2.WebJsBridge;
import app.locale.LocaleUtils;
import app.locale.PrefsUtils;
import app.util.ApiUrls;
import network.AbstractResultCallback;
import network.ApiRequesterHolder;
import com.lorsator.android_resource.view.BridgePageClient;
import com.google.gson.reflect.TypeToken;
import com.alibaba.fastjson.JSONObject;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.meltato.R;
import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.ecuModel.myView.ActionBarByEcu;
import com.lorsator.emapp.po.Skin;
import com.lorsator.emapp.po.User;

import java.lang.reflect.Type;
import java.util.Map;
import com.alibaba.fastjson.JSON;

public class AddAhsActivity extends BaseActivity {
    private com.lorsator.emapp.view.WebView webView;
    private ActionBarByEcu actionBar;
    private String locale;
    private String skin;
    private String skinName;
    private int backgroundColor;
    private User user;
    private BleScanCallback bleHelper;
    private boolean upgrading = false;
    private String pendingScanType;
    private long lastBackPressTime = 0;
    /**
     * Built during construction, so it is bound to the main thread's looper. It is passed to
     * WebJsBridge and also used to delay showing the page. Message 9000 pushes the current device
     * id into the page and 9008 calls the page's retryFailed; returning false leaves the message
     * to the Handler's own default handling.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            if (msg.what == 9000) {
                // Skips the call when the WebView is not yet created or has lost its context.
                if (webView == null || webView.getContext() == null) {
                    return false;
                }
                webView.evaluateJavascript("javascript:getDeviceIdResult('" + BaseApplication.getApStorageInfo().getCurrentDeviceId() + "')", null);
            } else if (msg.what == 9008) {
                if (webView == null || webView.getContext() == null) {
                    return false;
                }
                webView.evaluateJavascript("javascript:retryFailed()", null);
            }

            return false;
        }
    });

    /**
     * Prepares a value for a single-quoted JavaScript string literal. Backslashes are doubled
     * first, so the backslashes later added before single quotes are not doubled again; for
     * example a\b'c becomes a\\b\'c. A null value becomes an empty string.
     */
    public static String escapeJs(String param) {
        if (param == null) {
            return "";
        }
        return param.replaceAll("\\\\", "\\\\\\\\").replaceAll("\"", "\\\"").replaceAll("'", "\\\\'");
    }

    private void initActionBar() {
        this.actionBar.setBackOnclick(true);
        this.actionBar.setBackOnClickListener(this::onBackClicked);
        this.actionBar.setNextOnClickListener(new ActionBarByEcu.OnNextClickListener() {
            @Override
            public void onClick(View view) {
                // Lets the page decide what Next means by calling its pass function, and logs
                // whatever value that function returns.
                webView.evaluateJavascript("javascript:pass()", result -> Log.w("NextResult...", result));
            }
        });
        this.actionBar.setNextImageViewOnClickListener(new ActionBarByEcu.OnNextClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
    }

    private void initSkin() {
        this.locale = LocaleUtils.getCurrentLanguage(this);
        this.skin = PrefsUtils.getString2("skin");
        // Any stored skin other than Black falls back to the light colour and the name white.
        if (Skin.Black.toString().equals(this.skin)) {
            this.backgroundColor = Color.rgb(18, 18, 18);
            this.skinName = "black";
        } else {
            this.backgroundColor = Color.rgb(250, 250, 250);
            this.skinName = "white";
        }

        // The colour is applied to the root layout here, and initWebView later applies it to the
        // WebView as well.
        View mainView = findViewById(R.id.main_linear_layout);
        mainView.setBackgroundColor(this.backgroundColor);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        actionBar = findViewById(R.id.action_bar);
        actionBar.setNextImageView(R.mipmap.ahs_add);
        webView = (com.lorsator.emapp.view.WebView) findViewById(R.id.webView);
        // Created only after the WebView is found, because the scan callback is given that view.
        bleHelper = new BleScanCallback(webView);
        // Stays hidden until 500 ms after onPageFinished, when the BridgePageClient subclass makes
        // it visible on the UI thread.
        webView.setVisibility(View.INVISIBLE);
        webView.setWebViewClient(new BridgePageClient() {
            private void showView(WebView view) {
                view.setVisibility(View.VISIBLE);
            }

            private void showViewOnUiThread(final WebView view) {
                runOnUiThread(() -> showView(view));
            }

            @Override
            public void onPageFinished(final WebView view, String url) {
                super.onPageFinished(view, url);
                Log.i("twt", "onPageFinished:=");
                // Reveal the page shortly after loading to avoid a blank flash
                handler.postDelayed(() -> showViewOnUiThread(view), 500L);
            }
        });
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setWebChromeClient(new WebChromeClient());
        // Each object is registered under a fixed name, and the page must call it by that name,
        // for example window.android.getUserId().
        webView.addJavascriptInterface(new AddAhsJsBridge(), "android");
        webView.addJavascriptInterface(new ActivityBridge(this), "installertool");
        webView.addJavascriptInterface(new BluetoothScanBridge(this, bleHelper, webView), "androidBle");
        webView.addJavascriptInterface(new EcuWebBridge(this, webView), "androidSystem");
        webView.addJavascriptInterface(new WebJsBridge(handler, this, webView), "androidConnect");
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.setBackgroundColor(backgroundColor);
        // With the black skin stored, the query ends in skin=black. The locale goes into the hash
        // route, not into the page path.
        webView.loadUrl(ApiUrls.BASE_URL + "/register.html#/add-ahs-device?locale=" + this.locale + "&skin=" + this.skinName);
    }

    private void onBackClicked(View view) {
        // Steps back through the page's own history first and closes the screen only when there is
        // no history left.
        if (webView != null && webView.getContext() != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the request 2 branch uses this; a missing UID is sent to the page as an empty
        // string rather than skipped.
        String result = "";
        // Request 1 comes from openScanEcu. An empty or missing scan result sends nothing to the
        // page.
        if (requestCode == 1 && data != null) {
            String ecuCode = data.getStringExtra("SCAN_RESULT");
            if (ecuCode != null && !"".equals(ecuCode)) {
                Log.w("scanEcu", ecuCode);
                runOnUiThread(() -> sendScanEcuResult(ecuCode));
            }
        } else if (requestCode == 2 && data != null) {
            String uid = data.getStringExtra("SCAN_RESULT_UID");
            if (uid != null) {
                result = uid;
            }
            Log.w("scanUid", result);
            String finalResult = result;
            runOnUiThread(() -> sendRefresh(finalResult));
        }else if (requestCode == 10 && resultCode == 10 && data != null) {
            String connectResult = data.getStringExtra("result");
            String deviceId = data.getStringExtra("deviceId");
            webView.evaluateJavascript("javascript:bleConnectResult('" + escapeJs(connectResult) + "','" + escapeJs(deviceId) + "')",null);
        }
    }

    private static void logScanResult(String result) {
        Log.w("scanEcuResult...", result);
    }

    private void sendScanEcuResult(String result) {
        webView.evaluateJavascript("javascript:scanEcuResult('" + escapeJs(result) + "')",
                reply -> logScanResult(reply));
    }

    private static void logRefreshResult(String result) {
        Log.w("refreshResult...", result);
    }

    private void sendRefresh(String result) {
        webView.evaluateJavascript("javascript:refresh('" + escapeJs(result) + "')",
                reply -> logRefreshResult(reply));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request 0 is the camera prompt from gotoScanEcu. On a grant, the stored type is used
        // once and cleared. On a denial, nothing opens.
        if (requestCode == 0 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            String type = pendingScanType;
            pendingScanType = null;
            openScanEcu(type);
        }
    }

    private void openScanEcu(String type) {
        Log.w("gotoScanEcu", "");
        Intent intent = new Intent(this, RegisterChooseScanEcuActivity.class);
        intent.putExtra("type", type);
        startActivityForResult(intent, 1);
    }

    @Override
    public void onBackPressed() {
        // The system back key follows the same history-first rule as the toolbar back button.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
    }

    public class AddAhsJsBridge {

        /**
         * While upgrading is set, back is refused with a toast. Otherwise page history is used
         * first. On a page whose URL ends in /alarm, the page's onClickLeft handles the action
         * instead of the screen closing.
         */
        private void handleBack() {
            if (AddAhsActivity.this.upgrading) {
                Toast.makeText(AddAhsActivity.this, getString(R.string.upgrading_not_allow_back), Toast.LENGTH_SHORT).show();
                return;
            }
            if (webView.canGoBack()) {
                webView.goBack();
            } else if (webView.getUrl() == null || !webView.getUrl().endsWith("/alarm")) {
                finish();
            } else {
                webView.evaluateJavascript("javascript:onClickLeft()", result -> Log.w("backResult...", result));
            }
        }

        @JavascriptInterface
        public void back() {
            finish();
        }

        @JavascriptInterface
        public void goBack() {
            Log.w("back...", "");
            runOnUiThread(this::handleBack);
        }

        @JavascriptInterface
        public void setTitleText(String title) {
            Log.w("setTitleText...", title);
            runOnUiThread(() -> applyTitle(title));
        }

        @JavascriptInterface
        public void setBleCanReConnect(boolean canReConnect) {
            // Forwards the page's reconnect choice straight to BlufiManager as a flag.
            BlufiManager.setRetryEnabled(canReConnect);
        }

        private void applyTitle(String title) {
            actionBar.setTitle(title);
        }

        @JavascriptInterface
        public void getSystemId() {
            Log.i("twt", "getSystemId...");
            // The id is read from application storage and returned through getSystemIdResult.
            runOnUiThread(this::sendSystemId);
        }

        private void sendSystemId() {
            webView.evaluateJavascript("javascript:getSystemIdResult('" + BaseApplication.getApStorageInfo().getSystemId() + "')", null);
        }

        @JavascriptInterface
        public void getUserId() {
            Log.i("twt", "getUserId...");
            runOnUiThread(this::sendUserId);
        }

        private void sendUserId() {
            // Reads the user that onCreate set after the page began loading.
            webView.evaluateJavascript("javascript:getUserIdResult('" + user.getId() + "')", null);
        }

        @JavascriptInterface
        public void gotoScanEcu(String type) {
            Log.w("twt", "gotoScanEcu type=" + type);
            // Without camera permission, the type is kept in pendingScanType and the scan screen
            // opens later from onRequestPermissionsResult.
            if (ContextCompat.checkSelfPermission(AddAhsActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                pendingScanType = type;
                ActivityCompat.requestPermissions(AddAhsActivity.this, new String[]{Manifest.permission.CAMERA}, 0);
            } else {
                openScanEcu(type);
            }
        }

        @JavascriptInterface
        public void post(String url, String param) {
            // The page passes param as JSON object text. Every outcome is reported through
            // requestResult(url, status, payload), so the page can match replies to requests by
            // URL.
            JSONObject params = JSON.parseObject(param);
            ApiRequesterHolder.getRequester().request(AddAhsActivity.this, url, params, new AbstractResultCallback<Map<String, Object>>() {
                private void sendFailed(String finalUrl, String resultJson) {
                    // The failure body is run through JSON.toJSONString before escaping, so the
                    // page receives it as a JSON string literal, quotes included.
                    webView.evaluateJavascript("javascript:requestResult('" + finalUrl + "','failed','" + escapeJs(JSON.toJSONString(resultJson)) + "')", null);
                }

                private void sendError(String finalUrl, int errMsg) {
                    // The error code is serialized as a JSON number, so 500 reaches the page as
                    // the text 500 with the status failed.
                    webView.evaluateJavascript("javascript:requestResult('" + finalUrl + "','failed','" + escapeJs(JSON.toJSONString(errMsg)) + "')", null);
                }

                private void sendSuccess(String finalUrl, Map resultMap) {
                    webView.evaluateJavascript("javascript:requestResult('" + finalUrl + "','success','" + escapeJs(JSON.toJSONString(resultMap)) + "')", null);
                }

                @Override
                public void onFailure(String resultJson, int code) {
                    runOnUiThread(() -> sendFailed(url, resultJson));
                }

                @Override
                public void onError(String finalUrl, int errMsg) {
                    // This branch uses the URL supplied by the callback, while the failure and
                    // success branches use the URL the page passed in.
                    runOnUiThread(() -> sendError(finalUrl, errMsg));
                }

                @Override
                public Type getResultType() {
                    // Tells the requester to parse a successful response body into a string-keyed
                    // map, which onSuccess receives.
                    return new TypeToken<Map<String, Object>>() {
                    }.getType();
                }

                @Override
                public void onSuccess(Map<String, Object> resultMap) {
                    runOnUiThread(() -> sendSuccess(url, resultMap));
                }
            });
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ahs);
        initSkin();
        // The bridges and the page load are set up before initActionBar, because its Next listener
        // calls into the WebView.
        initWebView();
        initActionBar();
        user = BaseApplication.getLoginInfo().getUser();
    }
}
