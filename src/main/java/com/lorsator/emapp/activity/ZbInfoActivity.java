/*
 * Shows the account warranty web page inside a WebView and lets the page talk to the app. onCreate
 * reads the logged-in user, then applyTheme sets the locale, skin colour and theme name that
 * setupWebView needs for the page URL and background, so the two must run in that order. The page
 * stays hidden until 500 ms after it finishes loading, and links to other origins are handed to
 * external apps. JsBridge, exposed to the page as "android", returns the user as JSON, relays API
 * requests through the app's requester and sets the action bar title. Answers go back by calling
 * page functions with escaped single-quoted strings.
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
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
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

import app.locale.LocaleUtils;
import app.util.ApiUrls;
import app.locale.PrefsUtils;

import com.alibaba.fastjson.JSONObject;

import network.AbstractResultCallback;
import network.ApiRequesterHolder;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Map;
import com.alibaba.fastjson.JSON;

public class ZbInfoActivity extends BaseActivity {
    private ActionBarByEcu actionBar;

    private WebView webView;
    private User user;
    private String skinName;
    private String themeName;
    private String locale;
    private int backgroundColor;
    /**
     * In this file it only delays making the WebView visible.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message message) {
            return false;
        }
    });


    /**
     * Backslashes are doubled first; if that ran later, it would also double the backslash just
     * added before each quote. For example, a'b\c becomes a\'b\\c, which is safe inside '...'.
     */
    public static  String escapeJs(String text) {
        if (text == null) return "";
        // 转义 JS 单引号字符串中的特殊字符
        return text
                .replaceAll("\\\\", "\\\\\\\\")       // 将单个反斜杠 \ 转换为 \\
                .replaceAll("\"", "\\\"")
                .replaceAll("'", "\\\\'");     // 将 ' 转换为 \'
    }
    private void applyTheme() {
        locale = LocaleUtils.getCurrentLanguage(this);
        skinName = PrefsUtils.getString("skin");

        // Any skin other than Black, including an unset one, gets the light colours.
        if (Skin.Black.toString().equals(skinName)) {
            backgroundColor = Color.rgb(18, 18, 18);
            themeName = "black";
        } else {
            backgroundColor = Color.rgb(250, 250, 250);
            themeName = "white";
        }
        findViewById(R.id.main_linear_layout).setBackgroundColor(backgroundColor);
    }
    @SuppressLint("JavascriptInterface")
    private void setupWebView() {
        actionBar =((ActionBarByEcu)findViewById(R.id.action_bar));

        // 默认先隐藏
        webView = findViewById(R.id.webView);
        webView.setVisibility(View.INVISIBLE);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {
                Uri target = Uri.parse(url);
                Uri base = Uri.parse(ApiUrls.BASE_URL);
                // Same origin means a matching scheme and host, ignoring case, and an identical
                // port. Uri.getPort gives -1 when no port is written, so an explicit :443 does not
                // match a base URL without one.
                boolean sameOrigin = base.getScheme() != null && base.getScheme().equalsIgnoreCase(target.getScheme())
                        && base.getHost() != null && base.getHost().equalsIgnoreCase(target.getHost())
                        && base.getPort() == target.getPort();
                if (sameOrigin) {
                    return false;
                }
                // Other sites open in an external app, away from this page's bridge.
                Intent intent = new Intent(Intent.ACTION_VIEW, target);
                // If no app can open the link, it is dropped. True is still returned, so the
                // WebView stays on the current page.
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                }
                return true;
            }

            @Override
            public void onPageFinished(android.webkit.WebView view, String url) {
                super.onPageFinished(view, url);
                // 延时500ms后让WebView可见
                handler.postDelayed(() -> showOnUiThread(view), 500);
            }

            private void showOnUiThread(android.webkit.WebView view) {
                runOnUiThread(() -> makeVisible(view));
            }

            private void makeVisible(android.webkit.WebView view) {
                view.setVisibility(View.VISIBLE);
            }
        });

        // JavaScript must be on for the page and the "android" bridge to work; no-cache mode
        // reloads the page from the network each time.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.addJavascriptInterface(new JsBridge(), "android");
        webView.setWebChromeClient(new WebChromeClient());
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        webView.getSettings().setLoadsImagesAutomatically(true); // 允许自动加载图片
        webView.setBackgroundColor(backgroundColor);

        // For example, locale L with the black skin loads BASE_URL +
        // "/account-warranty.html#/?locale=L&skin=black&isLocal=1". The values sit after the #
        // fragment, so they reach the page's script rather than the server.
        webView.loadUrl(ApiUrls.BASE_URL + "/account-warranty.html#/?locale=" + locale + "&skin=" + themeName+ "&isLocal=1");
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zb_info);

        // Requires login info to exist; it is read before the theme and the WebView are set up.
        user = BaseApplication.getLoginInfo().getUser();
        applyTheme();
        setupWebView();
    }

    public class JsBridge {
        @JavascriptInterface
        public void getUserId() {
            runOnUiThread(() -> sendUserIdToPage());
        }

        @JavascriptInterface
        public void post(String requestId, String paramsJson) {
            // requestId is passed where other screens pass an ApiUrls endpoint. It is also echoed
            // back so the page can match each answer to its call.
            JSONObject params = JSON.parseObject(paramsJson);
            ApiRequesterHolder.getRequester().request(ZbInfoActivity.this, requestId, params, new AbstractResultCallback<Map<String, Object>>() {
                @Override
                public void onFailure(String message, int code) {
                    // A failure returns the JSON-encoded message and an error returns the numeric
                    // code, both tagged 'failed'.
                    runOnUiThread(() ->
                            webView.evaluateJavascript("javascript:requestResult('" + escapeJs(requestId) + "','failed','" + escapeJs(JSON.toJSONString(message)) + "')", null)
                    );
                }

                @Override
                public void onError(String message, int code) {
                    runOnUiThread(() ->
                            webView.evaluateJavascript("javascript:requestResult('" + escapeJs(requestId) + "','failed','" + escapeJs(JSON.toJSONString(code)) + "')", null)
                    );
                }

                @Override
                public Type getType() {
                    return new TypeToken<Map<String, Object>>() {
                    }.getType();
                }

                @Override
                public void onSuccess(Map<String, Object> response) {


                    // The response map is serialized to JSON and escaped before it is embedded as
                    // the third argument.
                    runOnUiThread(() ->
                            webView.evaluateJavascript("javascript:requestResult('" + escapeJs(requestId) + "','success','" + escapeJs(JSON.toJSONString(response)) + "')", null)
                    );
                }
            });
        }

        private void sendUserIdToPage() {
            // The whole user object is serialized, not only its id.
            String userJson =  JSON.toJSONString(user);
            webView.evaluateJavascript("javascript:getUserIdResult('" + escapeJs(userJson)  + "')", result -> logResult(result));
        }
        private void logResult(String result) {
            Log.w("getUserIdResult", result);
        }

        @JavascriptInterface
        public void setTitleText(String title) {
            Log.w("setTitleText...", title);
            runOnUiThread(() -> setActionBarTitle(title));
        }
        private void setActionBarTitle(String title) {
            actionBar.setTitle(title);
        }
    }
}
