/*
 * Shows an inverter-list web page inside a WebView and acts as its native host. onCreate reads the
 * stored user, system and role data and picks a black or white theme from the stored skin. It then
 * loads the page, passing locale, theme and API base in the URL fragment. The page calls back
 * through JsBridge, registered as "android", to read user and system data, check a role, set the
 * title, store a language or send API requests. Each answer returns by running a named JavaScript
 * function on the UI thread, and the WebView stays hidden until a page has finished loading.
 */
package com.lorsator.emapp.activity;

import app.locale.LocaleUtils;
import com.lorsator.android_resource.view.BridgePageClient;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.gson.reflect.TypeToken;
import app.util.ApiUrls;
import app.locale.PrefsUtils;
import app.util.StatusBarHelper;
import app.util2.CommUtils;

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

import com.meltato.R;
import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.ecuModel.myView.ActionBarByEcu;
import com.lorsator.emapp.po.Skin;
import com.lorsator.emapp.po.User;

import network.AbstractResultCallback;
import network.ApiRequesterHolder;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Map;
import com.alibaba.fastjson.JSON;

public class SettingInverterListActivity extends AppCompatActivity {
    private WebView webView;
    private Context context;
    /**
     * Role ids copied from the stored "role" array; getManagePrivilege searches this list.
     */
    private ArrayList<String> roles = new ArrayList<>();
    private ActionBarByEcu actionBar;
    /**
     * Bound to the thread that constructs the activity; onPageFinished posts its delayed reveal
     * here.
     */
    private Handler handler = new Handler();
    /**
     * Set by initTheme and read by initWebView when it builds the page URL; themeName is only ever
     * "black" or "white".
     */
    private String locale, themeName, skin;
    private int backgroundColor;
    private User user;
    /**
     * Fully qualified because the simple name System refers to java.lang.System in this file.
     */
    private com.lorsator.emapp.po.System system;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lay out the content behind the status bar
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        context = SettingInverterListActivity.this;
        // The init calls below use findViewById, so they must follow setContentView; initTheme
        // must also run before initWebView, which reads backgroundColor, locale and themeName.
        setContentView(R.layout.activity_setting_inverter_list);
        // load user and user id
        loadUserData();
        // Init theme
        initTheme();
        // Init web view
        initWebView();
        // init action bars
        initActionBar();
        StatusBarHelper.setStatusBarLight(this, true);
    }

    private void initActionBar() {
        actionBar = findViewById(R.id.action_bar);
        actionBar.setBackOnclick(true);
        // The title string is looked up by resource name at run time, then read from the
        // application's resources.
        int resId = CommUtils.getResourceId("inverter_list", "string");
        actionBar.setTitle(BaseApplication.getInstance().getResources().getString(resId));
        actionBar.setBackOnClickListener(this::onActionBarBack);
    }

    private void onActionBarBack(View view) {
        // The action-bar back arrow only runs the page's own back() function and logs what it
        // returns; the page decides what happens and can close the activity through JsBridge.back.
        webView.evaluateJavascript("javascript:back()", SettingInverterListActivity::logBackResult);
    }

    @Override
    public void onBackPressed() {
        Log.w("onBackPressed", "");
        // The hardware back key walks the WebView's history first and finishes the activity only
        // when no earlier page remains.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
    }

    private static void logBackResult(String result) {
        Log.w("backResult...", result);
    }

    private void initTheme() {
        locale = LocaleUtils.getCurrentLanguage(context);
        skin = PrefsUtils.getString("skin");
        // Only an exact match with Skin.Black selects the dark theme; any other stored value falls
        // back to white.
        if (Skin.Black.toString().equals(skin)) {
            backgroundColor = Color.rgb(18, 18, 18);
            themeName = "black";
        } else {
            backgroundColor = Color.rgb(250, 250, 250);
            themeName = "white";
        }
        findViewById(R.id.main_linear_layout).setBackgroundColor(backgroundColor);
    }

    /**
     * Expects the stored "user" preference to be JSON with "user", "system" and "role" keys.
     * "role" must hold an JSONArray, because the loop calls size() on it with no null check.
     */
    private void loadUserData() {
        Map map = JSON.parseObject(PrefsUtils.getString("user"));
        // Each nested entry is serialized back to JSON text and parsed again so fastjson can bind
        // it to the typed class.
        user = JSON.parseObject(JSON.toJSONString(map.get("user")), User.class);
        system = JSON.parseObject(JSON.toJSONString(map.get("system")), com.lorsator.emapp.po.System.class);
        JSONArray roleList = (JSONArray) map.get("role");
        for (int i = 0; i < roleList.size(); i++) {
            roles.add(roleList.getString(i));
        }
    }

    private void initWebView() {
        webView = findViewById(R.id.webView);
        webView.setVisibility(View.GONE);
        // The view ends INVISIBLE, hidden but still laid out, until onPageFinished makes it
        // visible.
        webView.setVisibility(View.INVISIBLE);
        webView.setWebViewClient(new BridgePageClient() {
            private static void makeVisible(WebView webView) {
                webView.setVisibility(View.VISIBLE);
            }

            private void showOnUiThread(WebView webView) {
                runOnUiThread(() -> makeVisible(webView));
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // open web view only if page is loaded completed
                // Every finished page load schedules another show 500 ms later, so the page has
                // time to render before it appears.
                handler.postDelayed(() -> showOnUiThread(view), 500);
            }
        });
        // JavaScript must be enabled for the page to run and reach the "android" bridge;
        // LOAD_NO_CACHE makes each load ignore cached copies.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setWebChromeClient(new WebChromeClient());
        webView.addJavascriptInterface(new JsBridge(), "android");
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // Matching the theme background keeps a differently coloured area from showing before the
        // page paints.
        webView.setBackgroundColor(backgroundColor);
        // The query sits after "#/", so it belongs to the fragment read by the page's router and
        // is not sent to the server, e.g.
        // ".../inverterList.html#/?locale=<locale>&skin=black&api=<api base>".
        webView.loadUrl(ApiUrls.webBaseUrl + "/inverterList.html#/?locale=" + locale + "&skin=" + themeName + "&api=" + ApiUrls.apiBaseUrl);
    }

    /**
     * Fits text inside a single-quoted JavaScript string: each backslash is doubled and each
     * single quote gets a backslash, so a'b\c becomes a\'b\\c; null yields the empty string.
     */
    public static String escapeJs(String text) {
        if (text == null) {
            return "";
        }
        return text.replaceAll("\\\\", "\\\\\\\\")
                .replaceAll("\"", "\\\"")
                .replaceAll("'", "\\\\'");
    }

    @Override
    @NonNull
    public AppCompatDelegate getDelegate() {
        // Replaces AppCompat's default delegate with the one from SkinAppCompatDelegateImpl for
        // this activity.
        return SkinAppCompatDelegateImpl.get(this, this);
    }

    public class JsBridge {
        @JavascriptInterface
        public void back() {
            Log.w("back...", "");
            // Closes the activity directly, without checking WebView history as onBackPressed
            // does.
            SettingInverterListActivity.this.finish();
        }

        @JavascriptInterface
        public void getManagePrivilege() {
            boolean flag = false;
            // The flag turns true as soon as any stored role id equals the fixed id; an empty role
            // list gives false.
            for (int i = 0; i < roles.size(); i++) {
                if ("f45231f4e02f042f0d482a39bf801d84".equals(roles.get(i))) {
                    flag = true;
                    break;
                }
            }
            // Yields {"flag":true} or {"flag":false}; it holds no single quote, so it goes into
            // the single-quoted call below without escapeJs.
            String params = "{\"flag\":" + flag + "}";
            Log.w("getManagePrivilege", params);
            runOnUiThread(() -> notifyManagePrivilege(params));
        }

        private void notifyManagePrivilege(String params) {
            String url = "javascript:getManagePrivilegeResult('" + params + "')";
            webView.evaluateJavascript(url,
                    SettingInverterListActivity.JsBridge::logManagePrivilegeResult);
        }

        private static void logManagePrivilegeResult(String result) {
            Log.w("getManagePrivilegeRes", result);
        }

        @JavascriptInterface
        public void getSystemInfo() {
            Log.w("getSystemInfo", "");
            runOnUiThread(this::notifySystemInfo);
        }

        private void notifySystemInfo() {
            // The system object is turned into JSON and escaped, so getSystemInfoResult receives
            // it as one string argument to parse.
            String url = "javascript:getSystemInfoResult('" + escapeJs(JSON.toJSONString(system)) + "')";
            webView.evaluateJavascript(url, SettingInverterListActivity.JsBridge::logSystemInfoResult);
        }

        private static void logSystemInfoResult(String result) {
            Log.w("getSystemInfoResult", result);
        }

        @JavascriptInterface
        public void getUserId() {
            Log.w("getUserId", "");
            runOnUiThread(this::notifyUserId);
        }

        private void notifyUserId() {
            // Sends the whole user object as JSON, not only an id.
            String url = "javascript:getUserIdResult('" + escapeJs(JSON.toJSONString(user)) + "')";
            webView.evaluateJavascript(url, SettingInverterListActivity.JsBridge::logUserIdResult);
        }

        private static void logUserIdResult(String result) {
            Log.w("getUserIdResult", result);
        }

        @JavascriptInterface
        public void post(String path, String data) {
            // data must be JSON object text; the parsed object becomes the request parameters for
            // path.
            JSONObject params = JSON.parseObject(data);
            ApiRequesterHolder.getRequester().request(SettingInverterListActivity.this, path, params, new AbstractResultCallback<Map<String, Object>>() {
                private void sendSuccess(String path, Map<String, Object> result) {
                    // Every outcome calls requestResult(path, status, payload); path is echoed
                    // back so the page can match the answer to its request.
                    webView.evaluateJavascript("javascript:requestResult('" + escapeJs(path) + "','success','"
                            + escapeJs(JSON.toJSONString(result)) + "')", null);
                }

                @Override
                public void onSuccess(Map<String, Object> result) {
                    runOnUiThread(() -> sendSuccess(path, result));
                }

                @Override
                public void onFailure(String result, int resultCode) {
                    // The failure message is JSON-encoded first, so a text bad arrives as "bad"
                    // with double quotes.
                    runOnUiThread(() -> sendFailure(path, result));
                }

                private void sendFailure(String path, String result) {
                    webView.evaluateJavascript("javascript:requestResult('" + escapeJs(path) + "','failed','"
                            + escapeJs(JSON.toJSONString(result)) + "')", null);
                }

                @Override
                public void onError(String result, int resultCode) {
                    runOnUiThread(() -> sendError(path, resultCode));
                }

                // On error, the payload is the numeric result code.
                private void sendError(String path, int resultCode) {
                    // Errors report the same 'failed' status as failures; a result code of 500 is
                    // sent as requestResult('<path>','failed','500').
                    webView.evaluateJavascript("javascript:requestResult('" + escapeJs(path) + "','failed','"
                            + escapeJs(JSON.toJSONString(resultCode)) + "')", null);
                }

                @Override
                public Type getType() {
                    // Tells the requester to decode the response into a Map<String, Object>.
                    return new TypeToken<Map<String, Object>>() {
                    }.getType();
                }
            });
        }

        @JavascriptInterface
        public void setTitleText(String title) {
            Log.w("setTitleText...", title);
            // The action bar may only be changed on the UI thread.
            runOnUiThread(() -> setTitleOnUi(title));
        }

        private void setTitleOnUi(String title) {
            actionBar.setTitle(title);
        }

        @JavascriptInterface
        public void setLanguage(String language) {
            Log.w("setLanguage", language);
            // Only stores the choice; nothing here reloads the page or restarts the activity, so
            // it takes effect where the "language" preference is next read.
            PrefsUtils.putString("language", language);
        }
    }
}
