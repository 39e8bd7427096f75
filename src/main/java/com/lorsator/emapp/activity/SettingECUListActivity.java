/*
 * Hosts the ECU list web page in a WebView and bridges it to native code. onCreate reads the saved
 * user JSON and picks skin colors, then loads the page with locale, skin and API base in its URL,
 * so loadUserData and initSkin must run before initWebView. The page calls JsBridge methods
 * registered as "android". Because those calls arrive off the UI thread, each reply is posted with
 * runOnUiThread and delivered by evaluating a named page function such as requestResult. The
 * toolbar back button and hardware back go to the page or its history before the activity
 * finishes.
 */
package com.lorsator.emapp.activity;

import app.locale.LocaleUtils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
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

import com.lorsator.android_resource.view.BridgePageClient;
import com.meltato.R;
import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.ecuModel.myView.ActionBarByEcu;
import com.lorsator.emapp.po.Skin;
import com.lorsator.emapp.po.User;

import app.util.ApiUrls;
import app.locale.PrefsUtils;
import app.util.StatusBarHelper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import app.util2.CommUtils;

import network.AbstractResultCallback;
import network.ApiRequesterHolder;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Map;
import com.google.gson.reflect.TypeToken;

public class SettingECUListActivity extends AppCompatActivity {


    private Context context;
    private WebView webView;
    private User user;
    private com.lorsator.emapp.po.System system;
    /**
     * Chosen in initSkin and applied to both the root layout and the WebView, so they match before
     * the page paints.
     */
    private int backgroundColor;
    /**
     * Role ids copied from the saved "role" array; getManagePrivilege reads them.
     */
    private ArrayList<String> roles = new ArrayList<>();
    private String locale;
    private String skin;
    private String skinName;
    private ActionBarByEcu actionBar;
    /**
     * Created on the thread constructing the activity, which is the main thread, so delayed posts
     * run there.
     */
    private Handler handler = new Handler();

    @Override
    @NonNull
    public AppCompatDelegate getDelegate() {
        return SkinAppCompatDelegateImpl.get(this, this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        context = this;
        setContentView(R.layout.activity_setting_ecu_list);
        // Order matters here: initWebView reads locale, skinName and backgroundColor from
        // initSkin, and the bridge reads the user, system and roles set by loadUserData.
        loadUserData();
        initSkin();
        initWebView();
        initActionBar();
        StatusBarHelper.setStatusBarStyle(this,true);
    }

    private void loadUserData() {
        // The "user" preference holds one JSON object with "user", "system" and "role" entries.
        // The first two are re-serialized and parsed into their classes.
        Map<String, Object> map = JSON.parseObject(PrefsUtils.getString("user"));
        user = JSON.parseObject(JSON.toJSONString(map.get("user")), User.class);
        system = JSON.parseObject(JSON.toJSONString(map.get("system")), com.lorsator.emapp.po.System.class);
        JSONArray rolesTmp = (JSONArray) map.get("role");
        for (int index = 0; index < rolesTmp.size(); index++) {
            roles.add(rolesTmp.getString(index));
        }
    }

    private void initSkin() {
        //获取设定的语言
        locale = LocaleUtils.getCurrentLanguage(context);
        skin = PrefsUtils.getString("skin");
        // Any stored skin other than Black, including none, gets the light color rgb(250, 250,
        // 250) and the name "white".
        if (Skin.Black.toString().equals(skin)) {
            backgroundColor = Color.rgb(18, 18, 18);
            skinName = "black";
        } else {
            backgroundColor = Color.rgb(250, 250, 250);
            skinName = "white";
        }
        findViewById(R.id.main_linear_layout).setBackgroundColor(backgroundColor);
    }

    private void initWebView() {
        webView = (WebView) findViewById(R.id.webView);
        webView.setVisibility(View.GONE);
        // INVISIBLE hides the view but keeps it in the layout. It becomes visible 500 ms after
        // each page finishes loading.
        webView.setVisibility(View.INVISIBLE); // 先不显示， 等加载完后再显示
        webView.setWebViewClient(new BridgePageClient() {
            @Override
            public void onPageFinished(WebView view, String url) {   //url当前显示的页面的url地址
                super.onPageFinished(view, url);
                // onPageFinished fires for every page load, so each load schedules the reveal
                // again. runOnUiThread runs at once when already on the UI thread.
                handler.postDelayed(() -> showViewOnUiThread(view), 500);   //延迟500毫秒后显示页面
            }

            private void showViewOnUiThread(WebView view) {
                runOnUiThread(() -> showView(view));
            }

            private void showView(WebView view) {
                view.setVisibility(View.VISIBLE);
            }
        });
        WebSettings ws = webView.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        // Caching is off, so every open fetches the page from the server.
        ws.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setWebChromeClient(new WebChromeClient());
        // Exposes JsBridge's @JavascriptInterface methods to page script as the global "android".
        webView.addJavascriptInterface(new JsBridge(), "android");
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        webView.setBackgroundColor(backgroundColor);
        //传递参数
        webView.loadUrl(ApiUrls.webBaseUrl+"/ecuList.html#/?locale=" + locale + "&skin=" + skinName + "&api=" + ApiUrls.apiBaseUrl);
    }

    private void initActionBar() {
        actionBar = (ActionBarByEcu) findViewById(R.id.action_bar);
        actionBar.setBackOnclick(true);
        String title = "ecu_list";

        // The title is looked up by the resource name "ecu_list" and resolved through the
        // application context's resources.
        int stringId = CommUtils.getResourceId(title, "string");
        Resources resources = BaseApplication.getContext().getResources();

        actionBar.setTitle(resources.getString(stringId));

        // The toolbar back button runs the page's back() function instead of finishing the
        // activity.
        actionBar.setBackOnClickListener(this::goBackInWeb);
    }

    private void goBackInWeb(View view) {
        webView.evaluateJavascript("javascript:back()", SettingECUListActivity::logBackResult);
    }

    private static void logBackResult(String s) {
        Log.w("backResult...", s);
    }

    @Override
    public void onBackPressed() {
        Log.w("onBackPressed", "");
        // Hardware back first steps back through WebView history and finishes only when there is
        // no history left.
        if (webView.canGoBack()) {
            webView.goBack();
        } else
            finish();
    }

    /**
     * Inner class, so the bridge methods can reach the activity's fields and webView; only
     * annotated methods are callable from the page.
     */
    public class JsBridge {
        @JavascriptInterface
        public void setTitleText(String title) {
            Log.w("setTitleText...", title);
            runOnUiThread(() -> applyTitle(title));
        }

        private void applyTitle(String title) {
            actionBar.setTitle(title);
        }

        /**
         * Looks for one fixed role id among the stored roles. It replies {"flag":true} through
         * getManagePrivilegeResult if the id is found, and {"flag":false} otherwise.
         */
        @JavascriptInterface
        public void getManagePrivilege() {
            boolean flag = false;
            for (int index = 0; index < roles.size(); index++) {
                if ("f45231f4e02f042f0d482a39bf801d84".equals(roles.get(index))) {
                    flag = true;
                    break;  //全部的角色中如果有一个为true,跳出循环，并传给页面true
                }
            }
            String res = "{\"flag\":" + flag + "}";
            Log.w("getManagePrivilege", res);
            runOnUiThread(() -> sendManagePrivilegeResult(res));
        }

        private void sendManagePrivilegeResult(String res) {
            String script = "javascript:getManagePrivilegeResult('" + res + "')";
            webView.evaluateJavascript(script, (String s) -> logManagePrivilegeResult(s));
        }

        private static void logManagePrivilegeResult(String s) {
            Log.w("getManagePrivilegeRes", s);
        }

        @JavascriptInterface
        public void setLanguage(String language) {   //此处保存页面设置的语言，
            Log.w("setLanguage", language);
            PrefsUtils.putString("language", language);   
        }

        @JavascriptInterface
        public void back() {
            finish();
        }

        @JavascriptInterface
        public void getUserId() {
            Log.w("getUserId", "");
            runOnUiThread(this::sendUserId);
        }

        private void sendUserId() {
            String res = JSON.toJSONString(user);
            res = escapeJs(res);
            String script = "javascript:getUserIdResult('" + res + "')";
            webView.evaluateJavascript(script, JsBridge::logUserIdResult);
        }

        private static void logUserIdResult(String s) {
            Log.w("getUserIdResult", s);
        }

        @JavascriptInterface
        public void getSystemInfo() {
            Log.w("getSystemInfo", "");
            runOnUiThread(JsBridge.this::sendSystemInfo);
        }

        private void sendSystemInfo() {
            String res = JSON.toJSONString(system);
            res = escapeJs(res);
            String script = "javascript:getSystemInfoResult('" + res + "')";
            webView.evaluateJavascript(script, JsBridge::logSystemInfoResult);
        }

        private static void logSystemInfoResult(String s) {
            Log.w("getSystemInfoResult", s);
        }

        @JavascriptInterface
        public void post(final String url, String json) {
            // A rejected URL never reaches the network. The page gets "failed" with an empty
            // message, which is serialized as "".
            if (!isApiUrl(url)) {
                runOnUiThread(() -> sendFailed(url, ""));
                return;
            }
            // The body string is parsed into a JSONObject and passed as the request parameters.
            final JSONObject params = JSON.parseObject(json);
            AbstractResultCallback<Map<String, Object>> callback =
                    new AbstractResultCallback<Map<String, Object>>() {

                        @Override
                        public void onError(String httpMsg, int errorCode) {
                            runOnUiThread(() -> sendFailedCode(url, errorCode));
                        }

                        @Override
                        public void onFailure(String failedMsg, int failedCode) {
                            runOnUiThread(() -> sendFailed(url, failedMsg));
                        }

                        @Override
                        public void onSuccess(Map<String, Object> result) {
                            runOnUiThread(() -> sendSuccess(url, result));
                        }

                        @Override public Type getType() {
                            return new TypeToken<Map<String, Object>>() {
                            }.getType();
                        }
                    };
            ApiRequesterHolder.getRequester().request(SettingECUListActivity.this, url, params, callback);
        }

        /**
         * A null URL fails. A relative URL with no scheme and no authority passes, such as
         * "/ecu/list". An absolute URL passes only if its scheme and authority both equal those of
         * apiBaseUrl, ignoring case.
         */
        private boolean isApiUrl(String url) {
            if (url == null) {
                return false;
            }
            Uri target = Uri.parse(url);
            if (target.getScheme() == null && target.getAuthority() == null) {
                return true;
            }
            Uri api = Uri.parse(ApiUrls.apiBaseUrl);
            return api.getScheme() != null && api.getScheme().equalsIgnoreCase(target.getScheme())
                    && api.getAuthority() != null && api.getAuthority().equalsIgnoreCase(target.getAuthority());
        }

        private void sendFailedCode(String httpMsg, int errorCode) {   //处理错误的返回
            // The code is serialized as a JSON number, so 500 becomes "500".
            String res = JSON.toJSONString(errorCode);
            // The first argument here is the request URL, the same as the other two replies carry.
            String script = "javascript:requestResult('" + escapeJs(httpMsg) + "','failed','" + escapeJs(res) + "')";
            webView.evaluateJavascript(script, null);
        }

        private void sendFailed(String url, String failedMsg) {  //处理失败的返回
            // The failure message is serialized as a JSON string, so it reaches the page with its
            // quotes.
            String res = JSON.toJSONString(failedMsg);
            String script = "javascript:requestResult('" + escapeJs(url) + "','failed','" + escapeJs(res) + "')";
            webView.evaluateJavascript(script, null);
        }

        private void sendSuccess(String url, Map<String, Object> result) {  //处理成功的返回
            String res = JSON.toJSONString(result);
            String script = "javascript:requestResult('" + escapeJs(url) + "','success','" + escapeJs(res) + "')";
            webView.evaluateJavascript(script, null);
        }
    }

    /**
     * Escapes backslashes and single quotes for use inside a single-quoted JavaScript string.
     *
     * @param string the string.
     * @return the escaped string, or "" for null.
     */
    public static String escapeJs(String string) {
        // For example, it's becomes it\'s and a\b becomes a\\b. Regex replacement strings need
        // doubled backslashes, which is why the literals are so long.
        if (string == null) {
            return "";
        } else {
            return string.replaceAll("\\\\", "\\\\\\\\").replaceAll("\"", "\\\"").replaceAll("'", "\\\\'");
        }
    }
}
