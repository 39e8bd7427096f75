/*
 * Hosts the dynamic pricing web page in a WebView and connects it to native code. onCreate reads
 * the skin and language first, then configures the WebView and loads the page with locale and skin
 * in its URL. The WebView stays invisible until 500 ms after a page load finishes. The page calls
 * the JavascriptBridge registered as "android" (and three other bridge objects) to close the
 * screen, set the title, read the logged-in user or run API requests. Each answer goes back by
 * evaluating a named JavaScript function on the UI thread, with string payloads passed through
 * escapeJs.
 */
package com.lorsator.emapp.activity;

import app.locale.PrefsUtils;
import app.locale.LocaleUtils;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lorsator.android_resource.view.BridgePageClient;
import com.meltato.R;
import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.ecuModel.myView.ActionBarByEcu;
import com.lorsator.emapp.po.Skin;
import com.lorsator.emapp.po.User;
import com.lorsator.emapp.view.WebView;

import app.util.ApiUrls;

import com.alibaba.fastjson.JSONObject;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.Map;

import app.bluetooth2.ActivityBridge;
import app.bluetooth2.WebJsBridge;
import app.bluetooth2.EcuWebBridge;

import network.AbstractResultCallback;
import network.ApiRequesterHolder;

import com.google.gson.reflect.TypeToken;
import com.alibaba.fastjson.JSON;

public class PvDynamicPricingActivity extends BaseActivity {
    private ActionBarByEcu actionBar;
    private WebView webView;
    private User user;

    private String skinName;
    /**
     * Light or dark colour chosen in initSkin, applied to both the root layout and the WebView so
     * no contrasting flash shows while the page loads.
     */
    private int backgroundColor;
    private String skin;
    private String locale;

    /**
     * Created in onCreate before initWebView, because the page client posts its delayed reveal on
     * it and WebJsBridge receives it.
     */
    private ActivityHandler handler;

    /**
     * Escapes a value so it can be placed inside a single-quoted JavaScript string.
     */
    public static String escapeJs(String raw) {
        // Null becomes an empty string, so callers can concatenate the result without their own
        // null check.
        if (raw == null) {
            return "";
        }
        // Backslashes are doubled before single quotes are escaped, so the backslash added in
        // front of each quote is not doubled again; for example a'b\c becomes a\'b\\c, while the
        // reverse order would give a\\'b\\c and end the string early.
        return raw.replaceAll("\\\\", "\\\\\\\\")
                .replaceAll("\"", "\\\"")
                .replaceAll("'", "\\\\'");
    }

    private void initActionBar() {
        actionBar.setBackOnclick(true);
        actionBar.setBackOnClickListener(view -> onActionBarBack(view));
    }

    private void initSkin() {
        locale = LocaleUtils.getCurrentLanguage(PvDynamicPricingActivity.this);
        skin = PrefsUtils.getString2("skin");
        // Any stored skin other than Black's string form, including no stored value, falls back to
        // the light colours and the "white" skin name.
        if (Skin.Black.toString().equals(skin)) {
            backgroundColor = Color.rgb(18, 18, 18);
            skinName = "black";
        } else {
            backgroundColor = Color.rgb(250, 250, 250);
            skinName = "white";
        }

        // Needs the content view to be set already, so initSkin must follow setContentView.
        findViewById(R.id.main_linear_layout).setBackgroundColor(backgroundColor);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        // actionBar is assigned here, so initActionBar, which uses it, has to run after
        // initWebView.
        actionBar = findViewById(R.id.action_bar);
        actionBar.setNextImageView(R.mipmap.iv_note);

        webView = findViewById(R.id.webView);
        // Kept hidden until the delayed reveal in onPageFinished, so a half-rendered page is not
        // shown.
        webView.setVisibility(View.INVISIBLE);
        webView.setWebViewClient(new BridgePageClient() {
            @Override
            public void onPageFinished(android.webkit.WebView view, String url) {
                super.onPageFinished(view, url);
                Log.i("twt", "onPageFinished:=");
                // The reveal runs 500 ms after every finished page load, including later in-page
                // loads, and makes the view visible on the UI thread.
                handler.postDelayed(() -> {
                    showWebViewOnUiThread(view);
                }, 500);
            }

            private void showWebViewOnUiThread(android.webkit.WebView view) {
                runOnUiThread(() -> showWebView(view));
            }

            private static void showWebView(android.webkit.WebView view) {
                view.setVisibility(View.VISIBLE);
            }
        });


        // The page relies on JavaScript and DOM storage; LOAD_NO_CACHE makes each load fetch from
        // the network instead of the WebView cache.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setWebChromeClient(new WebChromeClient());
        // Each object is exposed to the page as a global under the given name, e.g. the page calls
        // window.android.back() to reach JavascriptBridge.back.
        webView.addJavascriptInterface(new JavascriptBridge(), "android");
        webView.addJavascriptInterface(new ActivityBridge(this), "installertool");
        webView.addJavascriptInterface(new EcuWebBridge(this, webView), "androidSystem");
        webView.addJavascriptInterface(new WebJsBridge(handler, this, webView), "androidConnect");
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.setBackgroundColor(backgroundColor);
        // With locale "en" and the Black skin the URL ends in
        // "/pv-dynamic-pricing.html#/?locale=en&skin=black"; the query sits after the '#', so it
        // stays in the fragment for the page's own routing and is not sent to the server.
        webView.loadUrl(ApiUrls.webUrl + "/pv-dynamic-pricing.html#/?locale=" + locale + "&skin=" + skinName);
    }

    private void onActionBarBack(View view) {
        finish();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ahs);
        handler = new ActivityHandler(this);

        // Must come before initWebView, which reads backgroundColor, locale and skinName.
        initSkin();

        initWebView();

        initActionBar();

        // Read once here; getUserId sends this stored value whenever the page asks.
        user = BaseApplication.getLoginInfo().getUser();
    }

    public class JavascriptBridge {
        @JavascriptInterface
        public void back() {
            Log.w("back...", "");
            finish();
        }

        @JavascriptInterface
        public void getUserId() {
            Log.i("twt", "getUserId");
            runOnUiThread(() -> sendUserIdToPage());
        }

        private void sendUserIdToPage() {
            // The whole user object is serialized with fastjson, escaped and passed as one string
            // argument, so the page receives JSON text it must parse itself.
            String result = "javascript:" + "getUserIdResult('" + escapeJs(JSON.toJSONString(user)) + "')";
            // The callback receives the value the JavaScript call returns; it is only logged.
            webView.evaluateJavascript(result, value -> logUserIdResult(value));
        }

        private static void logUserIdResult(String value) {
            Log.w("getUserIdResult", value);
        }

        @JavascriptInterface
        public void setTitleText(String text) {
            Log.w("setTitleText...", text);
            runOnUiThread(() -> applyTitle(text));
        }

        private void applyTitle(String text) {
            actionBar.setTitle(text);
        }

        @JavascriptInterface
        public void post(String url, String params) {
            // params is expected to be JSON object text; it becomes the request body parameters.
            JSONObject parameter = JSON.parseObject(params);

            // Every outcome ends in a call to the page's requestResult(url, status, payload), with
            // status "success" or "failed", so the page matches answers to requests by url.
            ApiRequesterHolder.getRequester().request(PvDynamicPricingActivity.this, url, parameter,
                    new AbstractResultCallback<Map<String, Object>>() {
                        @Override
                        public void onFailure(String detail, int code) {
                            runOnUiThread(() -> sendFailure(url, detail));
                        }

                        @Override
                        public void onError(String detail, int httpCode) {
                            runOnUiThread(() -> sendFailureCode(detail, httpCode));
                        }

                        private void sendFailureCode(String detail, int httpCode) {
                            // Only the HTTP code is sent, JSON-encoded, so a 404 arrives as the
                            // string '404'; detail is not passed to the page.
                            String result = "javascript:" + "requestResult('" + url + "','failed','" + escapeJs(JSON.toJSONString(httpCode)) + "')";
                            webView.evaluateJavascript(result, null);
                        }

                        private void sendFailure(String urlDetail, String detailE) {
                            // The detail is JSON-encoded first, so a message timeout arrives as
                            // "timeout" with its double quotes inside the single-quoted argument.
                            String result = "javascript:" + "requestResult('" + urlDetail + "','failed','" + escapeJs(JSON.toJSONString(detailE)) + "')";
                            webView.evaluateJavascript(result, null);
                        }

                        @Override
                        public Type getType() {
                            // Gives the runtime Type of Map<String, Object>, the result type this
                            // callback declares.
                            return new TypeToken<Map<String, Object>>() {
                            }.getType();
                        }

                        @Override
                        public void onSuccess(Map<String, Object> result) {
                            runOnUiThread(() -> sendSuccess(url, result));
                        }

                        private void sendSuccess(String url, Map<String, Object> result) {
                            // The response map is turned into JSON text and escaped so it fits
                            // inside the single-quoted argument.
                            String json = escapeJs(JSON.toJSONString(result));
                            String r = "javascript:" + "requestResult('" + url + "','success','" + json + "')";
                            webView.evaluateJavascript(r, null);
                        }
                    });
        }

        @JavascriptInterface
        public void setLanguage(String value) {
            Log.w("setLanguage", value);
            // Only stores the value under the "language" key; the page already loaded keeps the
            // locale from its URL.
            PrefsUtils.putString("language", value);
        }
    }

    /**
     * Holds the activity through a WeakReference, so the handler object itself does not keep a
     * finished activity reachable.
     */
    private static class ActivityHandler extends Handler {
        private final WeakReference<PvDynamicPricingActivity> activityRef;

        public ActivityHandler(PvDynamicPricingActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            PvDynamicPricingActivity activity = activityRef.get();
        }
    }
}
