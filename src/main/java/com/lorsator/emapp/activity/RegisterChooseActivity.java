/*
 * Hosts the registration web page and performs the native steps it asks for: camera scans,
 * Bluetooth, API requests and handing off to LoginActivity. The page comes from a "path" extra
 * that lies under ApiUrls.webUrl, or otherwise from the default register URL with locale, skin and
 * API base. Scan requests from gotoScanEcu and gotoScanUid first check the camera permission.
 * Their arguments are kept in fields, so the same scan can start from onRequestPermissionsResult
 * after a grant. Scan results return through onActivityResult to page functions such as
 * scanEcuResult and refresh. Back presses go to WebView history first and then to the page's
 * back() function.
 */
package com.lorsator.emapp.activity;

import app.locale.LocaleUtils;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.lorsator.android_resource.view.BridgePageClient;
import com.meltato.R;
import com.lorsator.emapp.ecuModel.myView.ActionBarByEcu;
import com.lorsator.emapp.po.Skin;
import com.lorsator.emapp.view.WebView;

import app.util.StatusBarHelper;
import app.locale.PrefsUtils;
import app.util.ApiUrls;

import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Type;
import java.util.Map;

import app.bluetooth2.EcuWebBridge;
import app.bluetooth2.BluetoothScanBridge;
import app.bluetooth2.BleScanCallback;
import app.bluetooth2.ActivityBridge;
import app.bluetooth2.WebJsBridge;

import app.bluetooth.BlufiManager;

import network.AbstractResultCallback;
import network.ApiRequesterHolder;

import com.google.gson.reflect.TypeToken;
import com.alibaba.fastjson.JSON;
import androidx.appcompat.app.SkinAppCompatDelegateImpl;

public class RegisterChooseActivity extends AppCompatActivity {
    private ActionBarByEcu actionBar;
    private WebView webView;

    private String skinName;
    private int backgroundColor;
    private String skin;
    private String language;
    /**
     * Created with the WebView and shared with the BluetoothScanBridge exposed as "androidBle".
     */
    private BleScanCallback bleBridge;
    private Context context;
    /**
     * Constructed with the activity, so it is bound to the main thread's looper; used for the
     * delayed page reveal and passed to WebJsBridge.
     */
    private Handler handler = new Handler();

    private String ecuId;
    private String ecuName;
    /**
     * Set only by the three-argument gotoScanUid and kept for every later scan; null until the
     * page supplies it.
     */
    private String needLimit;
    /**
     * Last scan type the page requested, saved so gotoScanEcuWithScanType can start the same scan
     * once the camera permission arrives.
     */
    private String scanType = "0";

    /**
     * Same as gotoScanEcu but reads the saved scanType; both use request code 1, whose result is
     * handled in onActivityResult.
     */
    private void gotoScanEcuWithScanType() {
        Log.w("gotoScanEcu", "");
        Intent intent = new Intent(RegisterChooseActivity.this, RegisterChooseScanEcuActivity.class);
        intent.putExtra("type", scanType);
        intent.putExtra("needLimit", needLimit);
        startActivityForResult(intent, 1);
    }

    private void gotoScanEcu(String type) {
        Log.w("gotoScanEcu", "");
        Intent intent = new Intent(RegisterChooseActivity.this, RegisterChooseScanEcuActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("needLimit", needLimit);
        startActivityForResult(intent, 1);
    }

    /**
     * ecuId, ecuName and needLimit come from fields set by the bridge; request code 2 routes the
     * result to the page's refresh().
     */
    private void gotoScanUid() {
        Log.w("gotoScanUid", "");
        Intent intent = new Intent(RegisterChooseActivity.this, RegisterChooseScanUidActivity.class);
        intent.putExtra("ecuId", ecuId);
        intent.putExtra("ecuName", ecuName);
        intent.putExtra("needLimit", needLimit);
        startActivityForResult(intent, 2);
    }

    private void initActionBar() {
        actionBar = findViewById(R.id.action_bar);
        actionBar.setBackOnclick(true);
        actionBar.setBackOnClickListener(view -> onActionBarBack(view));

    }

    private void initSkin() {
        // context must already be set, which onCreate does before calling initSkin.
        language = LocaleUtils.getCurrentLanguage(context);
        skin = PrefsUtils.getString2("skin");
        // Any stored skin other than Black's string form, including none, gives the light colours
        // and the "white" skin name.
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
        webView = findViewById(R.id.webView);
        // Must be created after webView is found, since the callback is built around it.
        bleBridge = new BleScanCallback(webView);
        webView.setVisibility(View.GONE);
        // Ends invisible rather than gone, so the view keeps its layout while the page loads and
        // is revealed 500 ms after onPageFinished.
        webView.setVisibility(View.INVISIBLE);
        webView.setWebViewClient(new BridgePageClient() {
            @Override
            public void onPageFinished(android.webkit.WebView view, String url) {
                super.onPageFinished(view, url);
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

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setDefaultTextEncodingName("utf-8");
        webView.setWebChromeClient(new WebChromeClient());
        // Each object becomes a global the page can call, e.g. window.androidBle for the Bluetooth
        // scan bridge.
        webView.addJavascriptInterface(new JavascriptBridge(), "android");
        webView.addJavascriptInterface(new BluetoothScanBridge(this, bleBridge, webView), "androidBle");
        webView.addJavascriptInterface(new EcuWebBridge(this, webView), "androidSystem");
        webView.addJavascriptInterface(new ActivityBridge(this), "installertool");
        webView.addJavascriptInterface(new WebJsBridge(handler, this, webView), "androidConnect");
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        webView.setBackgroundColor(backgroundColor);
        webView.getSettings().setLoadsImagesAutomatically(true);


        String path = getIntent().getStringExtra("path");
        // A supplied path is loaded only if it is non-empty and lies under the app's web base;
        // anything else falls back to the default register page.
        if (path != null && !path.isEmpty() && isAppPage(path)) {
            webView.loadUrl(path);
        } else {
            // With locale "en" and the Black skin this loads webUrl +
            // "/register.html#/?locale=en&skin=black&api=" + apiUrl; the values sit in the
            // fragment for the page's own routing.
            webView.loadUrl(ApiUrls.webUrl + "/register.html#/?locale=" + language + "&skin=" + skinName + "&api=" + ApiUrls.apiUrl);
        }
    }

    /**
     * Requires the base plus a slash, so with base W the URL W/register.html matches but
     * W2/register.html does not; a null or empty base rejects every URL.
     */
    private static boolean isAppPage(String url) {
        String base = ApiUrls.webUrl;
        return base != null && !base.isEmpty() && url.startsWith(base + "/");
    }

    private void onActionBarBack(View view) {
        // Leaves the decision to the page; the activity closes only when the page calls the
        // bridge's back().
        webView.evaluateJavascript("javascript:" + "back()", value -> logBackResult(value));
    }

    private static void logBackResult(String value) {
        Log.w("backResult...", value);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the ECU scan; an empty or missing SCAN_RESULT is ignored and nothing
        // is sent to the page.
        if (requestCode == 1 && data != null) {
            String uid = data.getStringExtra("SCAN_RESULT");
            if (uid != null && !"".equals(uid)) {
                Log.w("scanEcu", uid);
                runOnUiThread(() -> sendScanEcuResult(uid));
            }
        } else if (requestCode == 2 && data != null) {
            // Request code 2 is the UID scan; a missing SCAN_RESULT_UID becomes "", so refresh is
            // still called with an empty string.
            String uid = data.getStringExtra("SCAN_RESULT_UID");
            if (uid == null) uid = "";
            Log.w("scanUid", uid);
            String finalUid = uid;
            runOnUiThread(() -> sendRefreshResult(finalUid));
        } else if (requestCode == 10 && resultCode == 10 && data != null) {
            String result = data.getStringExtra("result");
            String devId = data.getStringExtra("deviceId");
            webView.evaluateJavascript("javascript:bleConnectResult('" + result + "','" + devId + "')", null);
        }
    }

    private void sendScanEcuResult(String uid) {
        String value = "javascript:" + "scanEcuResult('" + escapeJs(uid) + "')";
        webView.evaluateJavascript(value, reply -> logScanEcuResult(reply));
    }

    private static void logScanEcuResult(String reply) {
        Log.w("scanEcuResult...", reply);
    }

    private void sendRefreshResult(String uid) {
        String value = "javascript:" + "refresh('" + escapeJs(uid) + "')";
        webView.evaluateJavascript(value, reply -> logRefreshResult(reply));
    }

    private static void logRefreshResult(String reply) {
        Log.w("refreshResult...", reply);
    }

    @Override
    public void onBackPressed() {
        // WebView history is used first; only when there is no earlier page is the page's back()
        // asked to handle it.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            webView.evaluateJavascript("javascript:" + "back()", value -> logBackPressedResult(value));
        }
    }

    private static void logBackPressedResult(String value) {

        Log.w("backResult...", value);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets content lay out under the status bar; StatusBarHelper adjusts the bar's mode
        // afterwards.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        // Set before initSkin, which reads the language through this context.
        context = RegisterChooseActivity.this;

        setContentView(R.layout.activity_register_choose);
        initSkin();

        initWebView();

        // Runs after setContentView, since it looks up the action bar itself.
        initActionBar();
        StatusBarHelper.setStatusBarMode(this, true);
    }

    /**
     * Methods run on the WebView's background thread, so view updates and evaluateJavascript are
     * moved to the UI thread where needed.
     */
    public class JavascriptBridge {
        @JavascriptInterface
        public void back() {
            Log.w("back...", "");
            // Delegates so an activity opened with a "path" extra returns to LoginActivity instead
            // of just closing.
            runFinishToLoginIfPath();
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
        public void gotoScanEcu(String type) {
            Log.w("twt", "gotoScanEcu type=" + type);
            // Saved before the permission check so a later grant can still start the scan with
            // this type.
            scanType = type;
            // Permission request code 0 ties this request to the gotoScanEcuWithScanType branch in
            // onRequestPermissionsResult.
            if (ContextCompat.checkSelfPermission(RegisterChooseActivity.this, Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                // 申请权限
                ActivityCompat.requestPermissions(RegisterChooseActivity.this,
                        new String[]{Manifest.permission.CAMERA}, 0);
            } else {
                RegisterChooseActivity.this.gotoScanEcu(type);
            }
        }

        @JavascriptInterface
        public void gotoScanUid(String ecuId, String ecuName) {
            // Stored before the permission check because gotoScanUid reads them from fields,
            // possibly later after a grant with request code 1.
            RegisterChooseActivity.this.ecuId = ecuId;
            RegisterChooseActivity.this.ecuName = ecuName;
            if (ContextCompat.checkSelfPermission(RegisterChooseActivity.this, Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                // 申请权限
                ActivityCompat.requestPermissions(RegisterChooseActivity.this,
                        new String[]{Manifest.permission.CAMERA}, 1);
            } else {
                RegisterChooseActivity.this.gotoScanUid();
            }
        }

        @JavascriptInterface
        public void gotoScanUid(String ecuId, String ecuName, String needLimit) {
            Log.i("twt", "gotoScanUid needLimit:" + needLimit);
            RegisterChooseActivity.this.ecuId = ecuId;
            RegisterChooseActivity.this.ecuName = ecuName;
            // Also overwrites needLimit, which the two-argument overload leaves as it was.
            RegisterChooseActivity.this.needLimit = needLimit;
            if (ContextCompat.checkSelfPermission(RegisterChooseActivity.this, Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                // 申请权限
                ActivityCompat.requestPermissions(RegisterChooseActivity.this,
                        new String[]{Manifest.permission.CAMERA}, 1);
            } else {
                RegisterChooseActivity.this.gotoScanUid();
            }
        }

        @JavascriptInterface
        public void gotoConnectScanUid(String ecuId, String ecuName) {
            Log.w("gotoScanUid", "");
            Intent intent = new Intent(RegisterChooseActivity.this, RegisterChooseScanUidActivity.class);
            intent.putExtra("ecuId", ecuId);
            intent.putExtra("ecuName", ecuName);
            // Starts the UID scan without a camera permission check and with type as the int 1;
            // request code 2 sends its result through refresh().
            intent.putExtra("type", 1);
            startActivityForResult(intent, 2);
        }

        @JavascriptInterface
        public void backAndLogin(String accountNumber, String accountPassword) {
            Log.w("backAndLogin...", accountNumber);
            Intent intent = new Intent(RegisterChooseActivity.this, LoginActivity.class);
            intent.putExtra("needToDo", "login");
            intent.putExtra("username", accountNumber);
            intent.putExtra("password", accountPassword);
            // NEW_TASK with CLEAR_TASK removes the existing task, this activity included, so
            // LoginActivity becomes the only screen and receives the credentials to sign in.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
        }

        @JavascriptInterface
        public void backAndLocal(String accountNumber) {
            Log.w("backAndLocal...", accountNumber);
            Intent intent = new Intent(RegisterChooseActivity.this, LoginActivity.class);
            // "direct" tells LoginActivity to continue with the registered ECU uid instead of
            // credentials.
            intent.putExtra("needToDo", "direct");
            intent.putExtra("registerEcuUid", accountNumber);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
        }

        @JavascriptInterface
        public void backAndNet(String accountNumber) {
            Intent intent = new Intent(RegisterChooseActivity.this, LoginActivity.class);
            intent.putExtra("needToDo", "net");
            intent.putExtra("registerEcuUid", accountNumber);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            // Also finishes this activity explicitly after starting the cleared task.
            finish();
        }

        @JavascriptInterface
        public void setBleCanReConnect(boolean canReconnect) {
            // Passes the page's choice on to BlufiManager, which decides whether a dropped
            // Bluetooth connection is retried.
            BlufiManager.setRetryEnabled(canReconnect);
        }

        @JavascriptInterface
        public void post(String url, String params) {
            JSONObject parameter = JSON.parseObject(params);

            // Every outcome ends in the page's requestResult(url, status, payload), with status
            // "success" or "failed", so the page matches answers by url.
            ApiRequesterHolder.getRequester().request(RegisterChooseActivity.this, url, parameter,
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
                            // Evaluation is skipped when the WebView field is null or has no
                            // context, so a late answer is dropped instead of sent.
                            if (webView != null && webView.getContext() != null) {
                                // Only the HTTP code is sent, so a 500 arrives as the string '500'
                                // and the detail text is not passed on.
                                String result = "javascript:" + "requestResult('" + url + "','failed','" + escapeJs(JSON.toJSONString(httpCode)) + "')";
                                webView.evaluateJavascript(result, null);
                            }
                        }

                        private void sendFailure(String urlDetail, String detailE) {
                            if (webView != null && webView.getContext() != null) {
                                // The detail is JSON-encoded first, so a message timeout arrives
                                // as "timeout" with its double quotes.
                                String result = "javascript:" + "requestResult('" + urlDetail + "','failed','" + escapeJs(JSON.toJSONString(detailE)) + "')";
                                webView.evaluateJavascript(result, null);
                            }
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
                            if (webView != null && webView.getContext() != null) {
                                String json = escapeJs(JSON.toJSONString(result));
                                String r = "javascript:" + "requestResult('" + url + "','success','" + json + "')";
                                webView.evaluateJavascript(r, null);
                            }
                        }
                    });
        }

        @JavascriptInterface
        public void openPrivacy() {
            Log.w("openPrivacy...", "");
            Intent intent = new Intent(RegisterChooseActivity.this, RegisterChoosePrivacyActivity.class);
            startActivity(intent);
        }

        @JavascriptInterface
        public void getExtraData() {
            runOnUiThread(() -> sendExtraDataToPage());
        }

        private void sendExtraDataToPage() {
            // A missing "data" extra is concatenated as the text null, so the page then receives
            // 'null'.
            String result = "javascript:" + "getExtraDataResult('" + getIntent().getStringExtra("data") + "')";
            // Clears the extra on the activity's intent, so a second getExtraData call delivers an
            // empty string.
            getIntent().putExtra("data", "");
            webView.evaluateJavascript(result, value -> logSystemResult(value));
        }

        private static void logSystemResult(String value) {
            Log.w("getSystemAlar...Result", value);
        }
    }

    private void runFinishToLoginIfPath() {
        String path = getIntent().getStringExtra("path");
        // Only an activity opened with a "path" extra starts LoginActivity; in every case this
        // activity finishes.
        if (path != null && !path.isEmpty()) {
            startActivity(new Intent(RegisterChooseActivity.this, LoginActivity.class));
        }
        finish();
    }

    /**
     * Escapes a value so it can be placed inside a single-quoted JavaScript string.
     */
    public static String escapeJs(String raw) {
        // Null becomes an empty string so callers can concatenate without a null check.
        if (raw == null) {
            return "";
        }
        // Backslashes are doubled before single quotes are escaped, so a'b\c becomes a\'b\\c and
        // the added escape backslash is not doubled again.
        return raw.replaceAll("\\\\", "\\\\\\\\")
                .replaceAll("\"", "\\\"")
                .replaceAll("'", "\\\\'");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission request code 0 resumes the ECU scan and code 1 the UID scan; a denial or an
        // empty result array starts nothing and the page gets no answer.
        if (requestCode == 0 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            gotoScanEcuWithScanType();
        } else if (requestCode == 1 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            gotoScanUid();
        }
    }

    @NonNull @Override
    public AppCompatDelegate getDelegate() {
        // Supplies the skin-aware AppCompat delegate from SkinAppCompatDelegateImpl in place of
        // the default one.
        return SkinAppCompatDelegateImpl.get(this, this);
    }
}
