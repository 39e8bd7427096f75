/*
 * Hosts a web page for account settings in a WebView, themed to the app skin and locale, and
 * serves that page's calls through a JavaScript bridge named "android". onCreate runs initSkin
 * before initWebView because the WebView takes its background color and skin parameter from
 * initSkin; the page URL carries the locale, skin name and API base. Through the bridge the page
 * can close the activity, set the action-bar title, receive the user as JSON and send API requests
 * whose results are passed back to its requestResult function. After a successful account update,
 * the activity logs in again in the background to refresh the stored user.
 */
package com.lorsator.emapp.activity;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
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

import app.locale.LocaleUtils;
import app.util.ApiUrls;
import app.locale.PrefsUtils;
import app.util.StatusBarHelper;

import com.lorsator.android_resource.view.BridgePageClient;
import com.meltato.R;
import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.ecuModel.myView.ActionBarByEcu;
import com.lorsator.emapp.po.BaseData;
import com.lorsator.emapp.po.FullUser;
import com.lorsator.emapp.po.Skin;
import com.lorsator.emapp.po.User;

import network.AbstractResultCallback;
import network.ApiRequesterHolder;
import network.ResponseCodes;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;
import com.google.gson.reflect.TypeToken;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class SettingAccountActivity extends AppCompatActivity {
    private WebView webView;
    private Context context;
    private String locale;
    private String skin;
    private String skinName;// black,white
    private ActionBarByEcu actionBar;
    private User user;
    /**
     * Set by initSkin and reused by initWebView for the page background, so initSkin must run
     * first.
     */
    private int backgroundColor;
    /**
     * Created with no looper argument, so it is bound to the thread that creates the activity; it
     * is used to delay revealing the page.
     */
    private Handler handler = new Handler();

    private void initActionBar() {
        actionBar = (ActionBarByEcu) findViewById(R.id.action_bar);
        actionBar.setBackOnclick(true);
        actionBar.setBackOnClickListener(v -> onBackClicked(v));
    }

    private void initSkin() {
        this.locale = LocaleUtils.getCurrentLanguage(context);
        this.skin = PrefsUtils.getString("skin");

        // Only a stored value equal to Skin.Black selects the dark palette; a missing or any other
        // value falls back to white.
        if (Skin.Black.toString().equals(skin)) {
            backgroundColor = Color.rgb(18, 18, 18);
            this.skinName = "black";
        }
        else {
            backgroundColor =  Color.rgb(250, 250, 250);
            this.skinName = "white";
        }

        findViewById(R.id.main_linear_layout).setBackgroundColor(backgroundColor);
    }

    private void initWebView() {
        webView = (WebView) findViewById(R.id.webView);
        // The page stays hidden until onPageFinished reveals it.
        webView.setVisibility(View.GONE);
        webView.setVisibility(View.INVISIBLE);
        webView.setWebViewClient(new BridgePageClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The reveal waits 1500 ms after the page finishes loading, then goes through
                // runOnUiThread to set VISIBLE.
                handler.postDelayed(() -> {
                    scheduleVisible(view);
                }, 1500);

            }

            private void scheduleVisible(WebView view) {
                runOnUiThread(() -> {
                    makeVisible(view);
                });

            }

            private void makeVisible(WebView view) {
                view.setVisibility(View.VISIBLE);
            }

        });
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setWebChromeClient(new WebChromeClient());
        // Page scripts reach JsBridge as window.android, and only methods annotated with
        // @JavascriptInterface are exposed to them.
        webView.addJavascriptInterface(new JsBridge(), "android");
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        webView.setBackgroundColor(backgroundColor);
        String url = ApiUrls.webBaseUrl + "/account.html#/?locale=" + locale + "&skin=" + skinName + "&api=" + ApiUrls.apiBaseUrl;
        webView.loadUrl(url);
    }

    private void onBackClicked(View v) {
        finish();
    }

    /**
     * The WebView calls these methods on a background thread, which is why UI work here is handed
     * to runOnUiThread.
     */
    public class JsBridge {

        @JavascriptInterface
        public void back() {
            Log.w( "back...", "");
            finish();
        }

        @JavascriptInterface
        public void setTitleText(String title) {
            Log.w( "setTitleText...", title);
            runOnUiThread(() -> {
                applyTitle(title);
            });
        }

        private void applyTitle(String title) {
            actionBar.setTitle(title);
        }

        @JavascriptInterface
        public void getUserId() {
            runOnUiThread(() -> {
                sendUserId();
            });
        }

        private void sendUserId() {
            // The JSON is escaped so single quotes inside it cannot end the quoted JavaScript
            // argument.
            String url = "javascript:getUserIdResult('" + escapeJs(JSON.toJSONString(user)) + "')";
            webView.evaluateJavascript(url, value -> {
                logUserIdResult(value);
            });
        }

        private void logUserIdResult(String value) {
            Log.w( "getUserIdResult", value );
        }

        @JavascriptInterface
        public void post(String url, String jsonString) {
            // jsonString is parsed with fastjson, and the url is passed through as given to the
            // shared requester.
            JSONObject params = JSON.parseObject(jsonString);
            ApiRequesterHolder.getRequester().request(SettingAccountActivity.this, url, params, new AbstractResultCallback<Map<String, Object>>() {
                @Override
                public Type getType() {
                    return new TypeToken<Map<String, Object>>() {}.getType();
                }

                @Override
                public void onSuccess(Map<String, Object> data) {
                    // The stored user is refreshed only for the update-account endpoint, and that
                    // request starts before success is reported to the page.
                    if (url.equals(ApiUrls.updateAccount)) {
                        fetchUserInfo();
                    }
                    runOnUiThread(() -> reportSuccess(url, data));
                }

                private void reportSuccess(String url, Map<String, Object> data) {
                    final String successUrl = "javascript:requestResult('" + escapeJs(url) + "','success','" + escapeJs(JSON.toJSONString(data)) + "')";
                    webView.evaluateJavascript(successUrl, null);
                }

                @Override
                public void onFailure(String message, int httpStatus) {
                    runOnUiThread(() -> reportFailure(url, message));
                }

                private void reportFailure(String url, String message) {
                    final String failureUrl = "javascript:requestResult('" + escapeJs(url) + "','failed','" + escapeJs(JSON.toJSONString(message)) + "')";
                    webView.evaluateJavascript(failureUrl, null);
                }

                @Override
                public void onError(String message, int httpStatus) {
                    runOnUiThread(() -> reportError(message, httpStatus));
                }

                private void reportError(String message, int httpStatus) {
                    // Errors report the HTTP status rather than the message, under the same
                    // "failed" result that failures use.
                    final String errorUrl = "javascript:requestResult('" + escapeJs(url) + "','failed','" + escapeJs(JSON.toJSONString(httpStatus)) + "')";
                    webView.evaluateJavascript(errorUrl, null);
                }
            });
        }
    }

    // Escapes a value for use inside a single-quoted JavaScript string
    public static String escapeJs(String s) {
        // Null becomes an empty string.
        if (s == null) {
            return "";
        }
        // Backslashes are doubled before quotes are escaped, so the backslashes added for quotes
        // are not doubled again; for example, it's becomes it\'s.
        return s.replaceAll("\\\\", "\\\\\\\\").replaceAll("\"", "\\\"").replaceAll("'", "\\\\'");
    }

    private void fetchUserInfo() {
        Map<String, String> params = new HashMap<>();
        // Logs in again with the saved user name and password and type "0" to fetch the updated
        // user.
        params.put("username", BaseApplication.getLoginInfo().getUser().getUserName());
        params.put("password", BaseApplication.getLoginInfo().getUser().getPassword());
        params.put("type", "0");
        ApiRequesterHolder.getRequester().request(this, ApiUrls.login,
                params, new AbstractResultCallback<BaseData<FullUser>>() {
                    @Override
                    public Type getType() {
                        return new TypeToken<BaseData<FullUser>>() {}.getType();
                    }

                    @Override
                    public void onError(String message, int code) {}

                    @Override
                    public void onSuccess(BaseData<FullUser> result) {
                        if (ResponseCodes.isSuccess(result.getCode())) {
                            // The stored password is copied onto the fresh user object before it
                            // is stored, keeping it available for the next call of this method.
                            result.getData().getUser().setPassword(BaseApplication.getLoginInfo().getUser().getPassword());
                            BaseApplication.setUser(result.getData());
                        }
                    }
                });
    }

    @Override
    public void onBackPressed() {
        // Back first steps through the page's own history; the activity closes only when there is
        // no earlier page.
        if (webView.canGoBack()) {
            webView.goBack();

        }
        else {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lets the layout extend under the status bar.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        this.context = this;
        setContentView(R.layout.activity_setting_account_details);
        initSkin();
        initWebView();
        initActionBar();
        StatusBarHelper.setLightMode(this,true);
        // The user is assigned after the page has started loading.
        this.user = BaseApplication.getLoginInfo().getUser();
    }

    @NonNull
    @Override
    public AppCompatDelegate getDelegate() {
        // Supplies a skin-aware delegate in place of the default AppCompat one.
        return SkinAppCompatDelegateImpl.get(this, this);
    }
}
