/*
 * Shows the energy management settings web page in a WebView and gives it a native title bar, back
 * handling and a set of JavaScript interfaces. onCreate applies the skin (locale, theme,
 * background colour), builds the WebView and loads the page, then wires the title-bar back button
 * and an edge-swipe detector. Back press, the title-bar back button and a rightward swipe from the
 * left edge all call goBackInWeb, which runs the page's own back() function. The page closes the
 * activity by calling JsBridge.back(). JsBridge also lets the page set the title, toggle the right
 * icon, relay API requests and read the current user, and it answers by evaluating requestResult
 * or getUserIdResult on the UI thread.
 */
package com.lorsator.emapp.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.meltato.R;
import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.ecuModel.myView.ActionBarByEcu;
import com.lorsator.emapp.po.Skin;
import com.lorsator.emapp.po.User;
import com.lorsator.emapp.view.WebView;

import app.util.ApiUrls;

import app.bluetooth2.ActivityBridge;
import app.bluetooth2.EcuWebBridge;
import app.bluetooth2.WebJsBridge;

import com.alibaba.fastjson.JSONObject;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.Map;

import app.locale.LocaleUtils;
import app.locale.PrefsUtils;

import network.AbstractResultCallback;
import network.ApiRequesterHolder;

import com.google.gson.reflect.TypeToken;
import com.alibaba.fastjson.JSON;

/**
 * WebView Activity for displaying the energy management settings page
 */
public class SettingEnergyManagementActivity extends BaseActivity {

    // UI Components
    private WebView webView;
    /**
     * Assigned in initWebView rather than onCreate, so setupBackButton only works after
     * initWebView has run.
     */
    private ActionBarByEcu actionBar;

    // Configuration
    private String locale;
    /**
     * locale, skin, theme and backgroundColor are filled by applySkin and read by initWebView when
     * it builds the page URL and colours the WebView, so applySkin must run first.
     */
    private String skin;
    private String theme;
    private int backgroundColor;

    // Handler for WeakReference pattern
    private WeakHandler handler;
    /**
     * Set after the page load has started; sendUserIdToWeb serializes whatever this holds at the
     * moment the page asks.
     */
    private User user;

    /**
     * Fed every touch event on the WebView by onWebTouch; only its fling callback does anything.
     */
    private GestureDetector gestureDetector;

    /**
     * These static accessors are how the bridge and client classes reach the activity's fields,
     * reading them at call time.
     */
    private static ActionBarByEcu getTitleBar(SettingEnergyManagementActivity activity) {
        return activity.actionBar;
    }

    private static WeakHandler getHandler(SettingEnergyManagementActivity activity) {
        return activity.handler;
    }

    private static User getCurrentUser(SettingEnergyManagementActivity activity) {
        return activity.user;
    }

    private static WebView getWebView(SettingEnergyManagementActivity activity) {
        return activity.webView;
    }

    /**
     * Static Handler with WeakReference to avoid memory leaks
     */
    private static class WeakHandler extends Handler {
        private final WeakReference<SettingEnergyManagementActivity> activityRef;

        /**
         * The no-argument Handler constructor binds to the Looper of the creating thread, and this
         * is built in onCreate, so the delayed show in onPageFinished runs on the main thread.
         */
        public WeakHandler(SettingEnergyManagementActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            SettingEnergyManagementActivity activity = activityRef.get();
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must provide main_linear_layout, action_bar and webView, which applySkin and
        // initWebView look up by id.
        setContentView(R.layout.activity_ahs);

        // Initialize handler
        handler = new WeakHandler(this);

        // Setup UI
        applySkin();
        initWebView();
        setupBackButton();
        user = BaseApplication.getLoginInfo().getUser();
        gestureDetector = new GestureDetector(this, new GestureListener());
        // Installed after gestureDetector exists, because onWebTouch uses it on the first touch.
        webView.setOnTouchListener(this::onWebTouch);
    }

    private void goBackInWeb() {
        if (webView != null) {
            // The result callback receives the JSON-encoded return value of the page's back(),
            // which is only logged; closing the activity is left to the page calling
            // JsBridge.back().
            webView.evaluateJavascript("javascript:back()", SettingEnergyManagementActivity::logBackResult);
        } else {
            Log.e("SettingEnergyManagement", "WebView is not initialized");
        }
    }

    private static void logBackResult(String value) {
        Log.w("backResult...", value);
    }

    private void setupBackButton() {
        actionBar.setBackOnclick(true);
        actionBar.setBackOnClickListener(this::onBackButtonClick);
    }

    private void onBackButtonClick(View view) {
        goBackInWeb();
    }

    private boolean onWebTouch(View view, MotionEvent event) {
        // Returning the detector's result means a recognised fling (onFling returned true)
        // swallows that event, so the WebView never receives it.
        boolean result = gestureDetector.onTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // ACTION_UP also triggers performClick so the view's click handling and accessibility
            // still fire while a touch listener is installed.
            view.performClick();
        }
        return result;
    }

    /**
     * Delegate the back press to the web page's back() handler.
     */
    @Override
    public void onBackPressed() {
        Log.w("onBackPressed", "");
        goBackInWeb();
    }

    /**
     * Apply skin settings based on user preferences
     */
    private void applySkin() {
        locale = LocaleUtils.getCurrentLanguage(this);
        skin = PrefsUtils.getString("skin");

        // Only a stored value equal to Skin.Black's string selects the dark colours; any other
        // value, including none, falls back to the light colours and the "white" theme.
        if (Skin.Black.toString().equals(skin)) {
            backgroundColor = Color.rgb(18, 18, 18);
            theme = "black";
        } else {
            backgroundColor = Color.rgb(250, 250, 250);
            theme = "white";
        }

        findViewById(R.id.main_linear_layout).setBackgroundColor(backgroundColor);
    }

    /**
     * Initialize and configure the WebView
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        actionBar = findViewById(R.id.action_bar);
        actionBar.setNextImageView(R.mipmap.iv_note);

        webView = findViewById(R.id.webView);
        // Kept invisible until shortly after the first page finishes loading, so the unstyled page
        // is not seen.
        webView.setVisibility(View.INVISIBLE); // Hide initially until content is ready

        webView.setWebViewClient(new WebViewClient() {

            private void showViewOnUiThread(android.webkit.WebView view) {
                runOnUiThread(() -> setViewVisible(view));
            }

            private static void setViewVisible(android.webkit.WebView view) {
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(android.webkit.WebView view, String url) {
                super.onPageFinished(view, url);
                Log.i("twt", "onPageFinished:=");
                // The WebView is shown 500 ms after onPageFinished, posted through the activity's
                // handler.
                getHandler(SettingEnergyManagementActivity.this)
                        .postDelayed(() -> showViewOnUiThread(view), 500);
            }

            @Override
            public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {
                // Both overloads send every link the page navigates to into an external app and
                // return true, so the WebView never leaves the settings page; if no app can handle
                // the URL, nothing happens.
                openExternalUrl(url);
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(android.webkit.WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                openExternalUrl(url);
                return true;
            }

            private void openExternalUrl(String url) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                }
            }


        });

        // WebView settings
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true); // Enable DOM storage
        // LOAD_NO_CACHE makes each load fetch the page from the network instead of reusing a
        // cached copy.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE); // Disable caching
        webView.setWebChromeClient(new WebChromeClient());
        // The page reaches each object as a global under these four names, for example
        // window.android.setTitleText(...).
        webView.addJavascriptInterface(new JsBridge(), "android");
        webView.addJavascriptInterface(new ActivityBridge(this), "installertool");
        webView.addJavascriptInterface(new EcuWebBridge(this, webView), "androidSystem");
        webView.addJavascriptInterface(new WebJsBridge(getHandler(this), this, webView), "androidConnect");

        webView.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
        webView.getSettings().setLoadsImagesAutomatically(true);

        webView.setBackgroundColor(backgroundColor);

        // Load the specified URL
        String url = ApiUrls.WEB_BASE_URL + "/account-energy-management.html#/"
                + "?locale=" + locale
                + "&skin=" + theme;
        webView.loadUrl(url);
    }

    /**
     * JavaScript bridge for communication between WebView and Android
     */
    public class JsBridge {

        /**
         * Set the title of the action bar
         */
        @JavascriptInterface
        public void setTitleText(String text) {
            // Methods marked @JavascriptInterface run on a WebView background thread, which is why
            // every UI change here goes through runOnUiThread.
            Log.w("setTitleText...", text);
            runOnUiThread(() -> setPageTitle(text));
        }

        private void setPageTitle(String text) {
            getTitleBar(SettingEnergyManagementActivity.this).setTitle(text);
        }

        /**
         * Enable the right navigation icon
         */
        @JavascriptInterface
        public void enableRightIcon() {
            runOnUiThread(this::showRightIcon);
        }

        private void showRightIcon() {
            // The detail icon's click runs the page's goToDetails() function through
            // goToDetailsInWeb.
            getTitleBar(SettingEnergyManagementActivity.this).setNextNeedImageView(true);
            getTitleBar(SettingEnergyManagementActivity.this).setNextImageView(R.drawable.tariff_detail);
            getTitleBar(SettingEnergyManagementActivity.this).setNextImageViewOnClickListener(this::goToDetailsInWeb);
        }

        /**
         * Disable the right navigation icon
         */
        @JavascriptInterface
        public void disableRightIcon() {
            runOnUiThread(this::hideRightIcon);
        }

        private void hideRightIcon() {
            getTitleBar(SettingEnergyManagementActivity.this).setNextNeedImageView(false);
            // Hiding the icon also clears its click listener, so a tap cannot reach goToDetails.
            getTitleBar(SettingEnergyManagementActivity.this).setNextImageViewOnClickListener(null);
        }

        /**
         * Close this activity
         */
        @JavascriptInterface
        public void back() {
            Log.w("back...", "");
            finish();
        }

        @JavascriptInterface
        public void post(String action, String data) {
            // The page passes the request body as a JSON string, and action names the request
            // passed to the API requester. Each outcome is reported back through the page's
            // requestResult(action, status, payload).
            JSONObject params = JSON.parseObject(data);
            AbstractResultCallback<Map<String, Object>> callback = new AbstractResultCallback<>() {

                @Override
                public Type getType() {
                    return new TypeToken<Map<String, Object>>() {
                    }.getType();
                }

                @Override
                public void onSuccess(Map<String, Object> result) {
                    runOnUiThread(() -> requestSucceeded(action, result));
                }

                private void requestSucceeded(String action, Map<String, Object> result) {
                    WebView webView = getWebView(SettingEnergyManagementActivity.this);
                    // For action "save" and result {"a":1}, the page runs
                    // requestResult('save','success','{"a":1}') and receives the JSON as text to
                    // parse.
                    String callBackCommand = "javascript:requestResult('" + escapeForJs(action) + "','success','" + escapeForJs(JSON.toJSONString(result)) + "')";
                    webView.evaluateJavascript(callBackCommand, null);
                }

                @Override
                public void onFailure(String message, int status) {
                    runOnUiThread(() -> requestFailed(action, message));
                }

                private void requestFailed(String action, String message) {
                    WebView webView = getWebView(SettingEnergyManagementActivity.this);
                    // The message is JSON-encoded first, so a message of x arrives at the page as
                    // the text "x" with its quotes.
                    String callBackCommand = "javascript:requestResult('" + escapeForJs(action) + "','failed','" + escapeForJs(JSON.toJSONString(message)) + "')";
                    webView.evaluateJavascript(callBackCommand, null);
                }

                @Override
                public void onError(String message, int status) {
                    runOnUiThread(() -> requestFailedWithCode(message, status));
                }

                private void requestFailedWithCode(String message, int status) {
                    WebView webView = getWebView(SettingEnergyManagementActivity.this);
                    // On error only the numeric status is sent, for example '500', and the message
                    // is not passed on.
                    String callBackCommand = "javascript:requestResult('" + escapeForJs(action) + "','failed','" + escapeForJs(JSON.toJSONString(status)) + "')";
                    webView.evaluateJavascript(callBackCommand, null);
                }
            };
            // Started from the JavaScript thread; the callbacks above move back to the UI thread
            // before touching the WebView.
            ApiRequesterHolder.getRequester()
                    .request(SettingEnergyManagementActivity.this, action, params, callback);
        }

        @JavascriptInterface
        public void getUserId() {
            Log.i("twt", "getUserId");
            runOnUiThread(this::sendUserIdToWeb);
        }

        private void sendUserIdToWeb() {
            WebView webView = getWebView(SettingEnergyManagementActivity.this);
            // The whole user object is serialized to JSON and handed to getUserIdResult, not just
            // an id.
            String callBackCommand = "javascript:getUserIdResult('" + escapeForJs(JSON.toJSONString(getCurrentUser(SettingEnergyManagementActivity.this))) + "')";
            webView.evaluateJavascript(callBackCommand, JsBridge::logUserIdResult);
        }

        private static void logUserIdResult(String value) {
            Log.w("getUserIdResult", value);
        }

        @JavascriptInterface
        public void setLanguage(String language) {
            Log.w("setLanguage", language);
            // Only stored here; the activity's own locale was read in applySkin and is not
            // changed.
            PrefsUtils.putString("language", language);
        }

        private void goToDetailsInWeb(View view) {
            WebView webView = getWebView(SettingEnergyManagementActivity.this);
            webView.evaluateJavascript("javascript:goToDetails()", JsBridge::logGoToDetails);
        }

        private static void logGoToDetails(String value) {
            Log.w("goToDetails...", value);
        }
    }

    public static String escapeForJs(String str) {
        // A null input becomes an empty string. Backslashes are doubled first, so the backslashes
        // added before single quotes afterwards are not doubled again. For example a\b'c becomes
        // a\\b\'c, which is safe to place inside a single-quoted JavaScript literal.
        return str == null ? "" :
                str.replaceAll("\\\\", "\\\\\\\\") // 转义 \
                        .replaceAll("\"", "\\\"")
                        .replaceAll("'", "\\\\'");  // 转义 '
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // onFling can be given a null starting event when the gesture's down event was not
            // seen, so no swipe is judged in that case.
            if (e1 == null || e2 == null) {
                return false;
            }

            try {
                float diffX = e2.getX() - e1.getX();
                float diffY = e2.getY() - e1.getY();

                // 检查是否从屏幕左侧边缘开始（可以根据需要调整这个值）
                float startEdgeThreshold = 100; // 像素值，可以根据实际需要调整

                // 如果滑动起始点不在左侧边缘，不处理
                if (e1.getX() >= startEdgeThreshold) {
                    return false;
                }

                // 检查是否是水平向右的滑动
                if (Math.abs(diffX) > Math.abs(diffY)
                        && Math.abs(diffX) > 30
                        && Math.abs(velocityX) > 30
                        && diffX > 0) {
                    goBackInWeb();
                    return true;
                }
            } catch (Exception e) {
                Log.e("SettingEnergyManagement", "手势检测出错", e);
            }
            return false;
        }


    }
}
