/*
 * Hosts the account Open API web page and lets it call native code. onCreate reads the logged-in
 * user, picks the skin colors, then configures the WebView and loads the page with locale, skin
 * and API base URL in its hash query. The page calls the JsBridge methods, and each answer goes
 * back by evaluating a global JavaScript function (getUserIdResult or requestResult) on the UI
 * thread, since bridge calls do not arrive on it. The back key walks web history before it closes
 * the screen.
 */
package com.lorsator.emapp.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.lorsator.android_resource.view.BridgePageClient;
import com.meltato.R;
import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.ecuModel.myView.ActionBarByEcu;
import com.lorsator.emapp.po.Skin;
import com.lorsator.emapp.po.User;

import app.locale.LocaleUtils;
import app.locale.PrefsUtils;
import app.util.ApiUrls;
import app.util.StatusBarHelper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.gson.reflect.TypeToken;

import network.AbstractResultCallback;
import network.ApiRequesterHolder;

import java.lang.reflect.Type;
import java.util.Map;

/**
 * Open API settings of the user: the web page account-open-api.html, with the same page bridge
 * "android" as the other account pages (getUserId, post, setTitleText, back).
 */
public class SettingOpenApiActivity extends BaseActivity {
    private ActionBarByEcu actionBar;
    private WebView webView;
    /**
     * Read once in onCreate and serialized as it is by getUserId.
     */
    private User user;
    private String locale;
    private String skinName;
    private int backgroundColor;
    /**
     * Created with the field initializers on the thread that builds the activity, so the delayed
     * reveal posted in onPageFinished runs on that thread's looper.
     */
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_open_api);
        user = BaseApplication.getLoginInfo().getUser();
        // initSkin must run first: initWebView reads backgroundColor and skinName, which are still
        // 0 and null before it.
        initSkin();
        initWebView();
        StatusBarHelper.setStatusBar(this, true);
    }

    @Override
    public void onBackPressed() {
        // The back key goes back through the page's own history first; only when none is left does
        // the screen close.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
    }

    private void initSkin() {
        locale = LocaleUtils.getCurrentLanguage(this);
        // Only a stored value equal to the name of Skin.Black selects the dark theme; any other
        // value, or none, gives the light one.
        if (Skin.Black.toString().equals(PrefsUtils.getString("skin"))) {
            backgroundColor = Color.rgb(18, 18, 18);
            skinName = "black";
        } else {
            backgroundColor = Color.rgb(250, 250, 250);
            skinName = "white";
        }
        // The same color is set on the WebView in initWebView, so the layout and the view match
        // the theme the page is told to use.
        findViewById(R.id.main_linear_layout).setBackgroundColor(backgroundColor);
    }

    private void initWebView() {
        actionBar = findViewById(R.id.action_bar);
        webView = findViewById(R.id.webView);
        // Shown once the page has rendered, as on the other account pages.
        webView.setVisibility(View.INVISIBLE);
        webView.setWebViewClient(new BridgePageClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The page stays invisible until 500 ms after loading finishes; the runnable shows
                // the view passed in, which is this webView.
                handler.postDelayed(() -> view.setVisibility(View.VISIBLE), 500);
            }
        });
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // LOAD_NO_CACHE makes each load fetch the page from the network and not from a cached
        // copy.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setWebChromeClient(new WebChromeClient());
        // Page scripts reach JsBridge as the global object android.
        webView.addJavascriptInterface(new JsBridge(), "android");
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        webView.setBackgroundColor(backgroundColor);

        // The parameters follow '#/', so they are part of the fragment the page reads, e.g.
        // '#/?locale=en&skin=white&api=' followed by the API base URL.
        webView.loadUrl(ApiUrls.webBaseUrl + "/account-open-api.html#/?locale=" + locale + "&skin=" + skinName + "&api=" + ApiUrls.apiUrl);
    }

    // 转义反斜杠和引号，便于放入JS单引号字符串
    private static String escapeJs(String text) {
        // Null gives an empty string, so the JavaScript argument becomes '' and not the text null.
        if (text == null) return "";
        // Backslashes are doubled before single quotes are handled, so the backslash put in front
        // of a quote is not doubled again; for example it's becomes it\'s.
        return text.replaceAll("\\\\", "\\\\\\\\").replaceAll("\"", "\\\"").replaceAll("'", "\\\\'");
    }

    private void sendResult(String url, String state, String json) {
        // state is inserted unescaped, and its callers pass only the literals success and failed;
        // url is echoed back so the page can tell which request a result belongs to.
        runOnUiThread(() -> webView.evaluateJavascript("javascript:requestResult('" + escapeJs(url) + "','" + state + "','" + escapeJs(json) + "')", null));
    }

    public class JsBridge {
        @JavascriptInterface
        public void getUserId() {
            // The whole user object is serialized with fastjson and handed to the page's
            // getUserIdResult function.
            runOnUiThread(() -> webView.evaluateJavascript("javascript:getUserIdResult('" + escapeJs(JSON.toJSONString(user)) + "')", null));
        }

        @JavascriptInterface
        public void post(String url, String json) {
            // The page sends its request body as a JSON string, parsed here into the request
            // parameters; malformed JSON makes parseObject throw on the bridge thread, and no
            // result is sent.
            JSONObject params = JSON.parseObject(json);
            ApiRequesterHolder.getRequester().request(SettingOpenApiActivity.this, url, params, new AbstractResultCallback<Map<String, Object>>() {
                @Override
                public Type getType() {
                    // Tells the requester to decode the response into a Map of String to Object;
                    // the anonymous TypeToken subclass keeps that generic type at run time.
                    return new TypeToken<Map<String, Object>>() {
                    }.getType();
                }

                @Override
                public void onSuccess(Map<String, Object> response) {
                    sendResult(url, "success", JSON.toJSONString(response));
                }

                @Override
                public void onFailure(String message, int code) {
                    // A failure sends the message as a quoted JSON string, while an error sends
                    // only the numeric code, so a code of 500 arrives as the text 500.
                    sendResult(url, "failed", JSON.toJSONString(message));
                }

                @Override
                public void onError(String message, int code) {
                    sendResult(url, "failed", JSON.toJSONString(code));
                }
            });
        }

        @JavascriptInterface
        public void setTitleText(String title) {
            Log.w("setTitleText...", title);
            // The title is set on the UI thread because bridge methods are not called on it.
            runOnUiThread(() -> actionBar.setTitle(title));
        }

        @JavascriptInterface
        public void back() {
            // Closes the screen directly, without the web-history step of onBackPressed.
            finish();
        }
    }
}
