/*
 * Shows the installer-info web page in a WebView and gives the page a script bridge named
 * "android". onCreate reads the user, then initSkin sets the locale, skin name and background
 * color that initWebView puts into the page URL and the WebView background, then initActionBar
 * sets up the title bar. Through the bridge the page can set the title, store a language, request
 * the user object, run requests through the app's requester and close the screen. Replies go back
 * by calling the page's global functions getUserIdResult and requestResult, with their arguments
 * escaped by escapeForJs.
 */
package com.lorsator.emapp.activity;

import app.locale.LocaleUtils;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.app.SkinAppCompatDelegateImpl;

import com.lorsator.android_resource.view.BridgePageClient;
import com.meltato.R;
import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.ecuModel.myView.ActionBarByEcu;
import com.lorsator.emapp.po.Skin;
import com.lorsator.emapp.po.User;

import app.util.ApiUrls;
import app.locale.PrefsUtils;
import app.util.StatusBarHelper;
import app.util2.CommUtils;

import com.alibaba.fastjson.JSONObject;

import network.AbstractResultCallback;
import network.ApiRequesterHolder;

import java.lang.reflect.Type;
import java.util.Map;
import com.google.gson.reflect.TypeToken;
import com.alibaba.fastjson.JSON;

public class SettingInstallerInfoActivity extends AppCompatActivity {
    private Context context;
    private WebView webView;
    /**
     * Created when the activity is constructed, on the main thread. It delays the reveal of the
     * page after loading.
     */
    private Handler handler = new Handler();
    private String locale;
    private String skin;
    private String skinName;
    private int backgroundColor;
    private ActionBarByEcu actionBar;
    /**
     * Read once in onCreate and sent whole to the page by sendUserIdToWeb.
     */
    private User user;

    @Override
    @NonNull
    public AppCompatDelegate getDelegate() {
        // Returns the skin-support delegate, so this activity follows the skin loaded elsewhere in
        // the app.
        return SkinAppCompatDelegateImpl.get(this, this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        context = this;
        setContentView(R.layout.activity_setting_installer_info);
        user = BaseApplication.getLoginInfo().getUser();
        // Must run before initWebView, because the page URL and the background use locale,
        // skinName and backgroundColor.
        initSkin();
        initWebView();
        initActionBar();

        StatusBarHelper.setStatusBar(this, true);
    }

    @Override
    public void onBackPressed() {
        Log.w("onBackPressed", "");
        // Back first moves through the WebView's history and finishes the activity only when no
        // page is left to go back to.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
    }

    public class JsBridge {

        @JavascriptInterface
        public void setTitleText(final String text) {
            Log.w("setTitleText...", text);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    actionBar.setTitle(text);
                }
            });
        }

        @JavascriptInterface
        public void setLanguage(String language) {
            Log.w("setLanguage", language);
            // Only stores the language preference. Nothing on this screen is reloaded.
            PrefsUtils.putString("language", language);
        }

        /**
         * Returns nothing to the caller. The page gets its answer later through getUserIdResult.
         */
        @JavascriptInterface
        public void getUserId() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    sendUserIdToWeb();
                }
            });
        }


        @JavascriptInterface
        public void post(final String url, final String json) {
            // Parses the page's JSON text into request parameters. The reply echoes the URL so the
            // page can match it to its request.
            JSONObject params = JSON.parseObject(json);

            ApiRequesterHolder.getRequester().request(SettingInstallerInfoActivity.this, url, params, new AbstractResultCallback<Map<String, Object>>() {
                @Override
                public void onSuccess(final Map<String, Object> map) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String result = JSON.toJSONString(map);
                            String escapedResult = escapeForJs(result);
                            // Calls requestResult(url, 'success', json), where json is the
                            // response map serialized as JSON.
                            webView.evaluateJavascript("javascript:requestResult('" + escapeForJs(url) + "','success','" + escapedResult + "')", null);
                        }
                    });
                }

                @Override
                public void onError(final String message, int code) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // An API error sends the numeric code as JSON. For example, code 500
                            // becomes the text 500.
                            String result = JSON.toJSONString(code);
                            String escapedResult = escapeForJs(result);
                            webView.evaluateJavascript("javascript:requestResult('" + escapeForJs(url) + "','failed','" + escapedResult + "')", null);
                        }
                    });
                }

                @Override
                public void onFailure(final String message, int code) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A transport failure sends the message as a JSON string. For example,
                            // timeout becomes "timeout" with the double quotes included.
                            String result = JSON.toJSONString(message);
                            String escapedResult = escapeForJs(result);
                            webView.evaluateJavascript("javascript:requestResult('" + escapeForJs(url) + "','failed','" + escapedResult + "')", null);
                        }
                    });
                }

                @Override
                public Type getType() {
                    return new TypeToken<Map<String, Object>>() {
                    }.getType();
                }
            });
        }


        @JavascriptInterface
        public void back() {
            Log.w("back...", "");
            finish();
        }

        private void sendUserIdToWeb() {
            // The entire User object is serialized and escaped so it fits inside the single-quoted
            // argument of getUserIdResult.
            String jsonString = escapeForJs(JSON.toJSONString(user));
            String script;
            script = "javascript:getUserIdResult('" + jsonString + "')";
            webView.evaluateJavascript(script,
                    new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                            Log.w("getUserIdResult", value);
                        } });
        }

    }

    private void initWebView() {
        webView = (WebView) findViewById(R.id.webView);

        webView.setVisibility(View.GONE);
        webView.setVisibility(View.INVISIBLE);

        webView.setWebViewClient(new BridgePageClient() {
            @Override
            public void onPageFinished(final WebView view, String url) {
                super.onPageFinished(view, url);

                // The WebView stays invisible until 500 ms after onPageFinished, and is then shown
                // on the UI thread.
                handler.postDelayed(() -> showWebViewOnUi(view), 500);
            }

            private void showWebViewOnUi(final WebView view) {
                runOnUiThread(() -> showWebView(view));
            }

            private static void showWebView(WebView view) {
                view.setVisibility(View.VISIBLE);
            }
        });

        // JavaScript must be enabled for the page to use the "android" bridge.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);//启用localStorage和sessionStorage
        // LOAD_NO_CACHE makes every load go to the network rather than the cache.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        webView.setWebChromeClient(new WebChromeClient());

        // The page reaches JsBridge as the global object "android".
        webView.addJavascriptInterface(new JsBridge(), "android");
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        webView.setBackgroundColor(backgroundColor);

        // With locale "en" and the white skin, the URL ends with
        // installerInfo.html#/?locale=en&skin=white&api= followed by ApiUrls.apiUrl. All values
        // come after "#/", in the URL fragment.
        webView.loadUrl(ApiUrls.webBaseUrl + "/installerInfo.html#/?locale=" + locale + "&skin=" + skinName + "&api=" + ApiUrls.apiUrl);
    }

    private void initSkin() {
        locale = LocaleUtils.getCurrentLanguage(context);
        skin = PrefsUtils.getString("skin");

        // Any stored skin other than Black, including null, uses the white colors.
        if (Skin.Black.toString().equals(skin)) {
            backgroundColor = Color.rgb(18, 18, 18);
            skinName = "black";
        }
        else {
            backgroundColor = Color.rgb(250, 250, 250);
            skinName = "white";
        }

        View contentLayout = findViewById(R.id.main_linear_layout);
        contentLayout.setBackgroundColor(backgroundColor);
    }

    private void initActionBar() {
        actionBar = findViewById(R.id.action_bar);
        actionBar.setBackOnclick(true);

        // Looks up the title string by its resource name "installer_info".
        int resId = CommUtils.getResourceId("installer_info", "string");
        actionBar.setTitle(BaseApplication.getInstance().getResources().getString(resId));

        actionBar.setBackOnClickListener(this::onActionBarBackClick);
    }

    private void onActionBarBackClick(View view) {
        finish();
    }

    // 转义反斜杠和引号，便于放入JS单引号字符串
    public static String escapeForJs(String s) {
        // A null input becomes an empty string, so callers always put a string inside the quotes.
        if (s == null) {
            return "";
        }
        // Backslashes are doubled first and single quotes then get a backslash in front, so it's
        // becomes it\'s. Doing the backslashes first keeps the backslashes added for quotes from
        // being doubled.
        return s.replaceAll("\\\\", "\\\\\\\\").replaceAll("\"", "\\\"").replaceAll("'", "\\\\'");
    }

}
