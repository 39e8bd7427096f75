/*
 * Combines a camera barcode scanner with a web page that handles the scans and decides when to
 * return a UID. onCreate themes the screen, loads one of two registration pages, titles the action
 * bar from the ECU extras and configures the capture helper, in that order. Once the page is
 * visible, decoded codes are passed into its scanResult function. The page calls back through the
 * ScanJsBridge object registered as "android" to ask for ECU details, the UID limit, a new title
 * or another scan, or to finish with a UID. Back presses go to the page's back function instead of
 * closing the activity.
 */
package com.lorsator.emapp.activity;

import app.locale.LocaleUtils;

import android.content.Context;
import android.content.Intent;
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
import androidx.appcompat.app.AppCompatDelegate;

import com.lorsator.android_resource.view.BridgePageClient;
import com.meltato.R;
import com.lorsator.emapp.ecuModel.myView.ActionBarByEcu;
import com.lorsator.emapp.po.Skin;
import com.king.zxing.CaptureActivity;

import app.locale.PrefsUtils;
import app.util.ApiUrls;

import com.king.zxing.CaptureHelper;
import com.king.zxing.DecodeFormatManager;

import com.king.zxing.camera.FrontLightMode;
import androidx.appcompat.app.SkinAppCompatDelegateImpl;

public class RegisterChooseScanUidActivity extends CaptureActivity {
    private boolean scanEnabled = true;
    private WebView webView;
    private String locale;
    private String themeName;
    private int backgroundColor;
    private ActionBarByEcu actionBar;
    private Context context;
    /**
     * The raw "needLimit" extra, which getUidLimit relays to the page as is; a missing extra is
     * sent as the text null.
     */
    private String needLimit;
    private Handler handler = new Handler();
    private CaptureHelper scanConfig;
    private String skin;

    @Override
    public int getIvTorchId() {
        return 0;
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_register_choose_scan_uid;
    }

    @Override
    public int getSurfaceViewId() {
        return R.id.surfaceView;
    }

    @Override
    public int getViewfinderViewId() {
        return R.id.viewfinderView;
    }

    private String getEcuId() {
        return getIntent().getStringExtra("ecuId");
    }

    private String getEcuName() {
        String ecuName = getIntent().getStringExtra("ecuName");
        // Null becomes empty, so the escaping in getEcu always has a string to work on.
        return ecuName == null ? "" : ecuName;
    }

    /**
     * Called only from the page's back(uid) bridge call; the UID is whatever the page passes.
     */
    private void returnScanResult(String uid) {
        Intent intent = new Intent();
        intent.putExtra("SCAN_RESULT_UID", uid);
        setResult(RESULT_OK, intent);
        finish();
    }

    private void initActionBar() {
        this.actionBar = (ActionBarByEcu) findViewById(R.id.action_bar);
        this.actionBar.setBackOnclick(true);
        String ecuId = getIntent().getStringExtra("ecuId");
        String title = getIntent().getStringExtra("ecuName");
        // With no usable name the ECU id is shown instead, e.g. ecuName "" and ecuId "E1" give the
        // title "E1"; the page may later replace it through setTitleText.
        if (title == null || "".equals(title)) {
            title = ecuId;
        }
        this.actionBar.setTitle(title);
        this.actionBar.setBackOnClickListener(view -> onBackClicked(view));
    }

    private void initScanner() {
        this.scanConfig = getCaptureHelper();
        // This runs after initWebView has left the view invisible, so vibration starts off and the
        // page-finished callback switches it on. Calling this before initWebView would dereference
        // a null webView.
        CaptureHelper captureManager = this.scanConfig
                .returnBitmap(false)
                .setOnCaptureCallback(this)
                .playBeep(false)
                .vibrate(this.webView.getVisibility() == View.VISIBLE);
        captureManager
                .supportZoom(false)
                .supportAutoZoom(false)
                .supportVerticalCode(false)
                .decodeFormats(DecodeFormatManager.ONE_D_FORMATS)
                .fullScreenScan(false)
                .frontLightMode(FrontLightMode.AUTO)
                .tooDarkLux(45.0F)
                .brightEnoughLux(100.0F)
                .continuousScan(this.scanEnabled)
                .autoRestartPreviewAndDecode(false)
                .supportLuminanceInvert(false);
    }

    private void applyTheme() {
        this.locale = LocaleUtils.getCurrentLanguage(this.context);
        this.skin = PrefsUtils.getString("skin");
        if (Skin.Black.toString().equals(this.skin)) {
            this.backgroundColor = Color.rgb(18, 18, 18);
            this.themeName = "black";
        } else {
            this.backgroundColor = Color.rgb(250, 250, 250);
            this.themeName = "white";
        }
        findViewById(R.id.main_linear_layout).setBackgroundColor(this.backgroundColor);
    }

    private void initWebView() {
        String language = LocaleUtils.getCurrentLanguage(this.context);
        this.webView = (WebView) findViewById(R.id.webView);
        this.webView.setVisibility(View.GONE);
        this.webView.setVisibility(View.INVISIBLE);
        this.webView.setWebViewClient(new BridgePageClient() {
            @Override
            public void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);
                // Once the page is shown, the scanner switches to the state used while the web view is visible
                RegisterChooseScanUidActivity.this.handler.postDelayed(() -> runOnUiThread(() -> {
                    webView.setVisibility(View.VISIBLE);
                    if (RegisterChooseScanUidActivity.this.scanConfig != null) {
                        RegisterChooseScanUidActivity.this.scanConfig.vibrate(true);
                    }
                }), 500L);
            }
        });
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setDomStorageEnabled(true);
        this.webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        this.webView.setWebChromeClient(new WebChromeClient());
        // WebView calls bridge methods on a background thread, which is why the bridge methods
        // that touch views post to the UI thread.
        this.webView.addJavascriptInterface(new ScanJsBridge(), "android");
        this.webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        this.webView.setBackgroundColor(this.backgroundColor);
        // Type 1 loads the connect variant. Every other value, including the default 0 when the
        // extra is absent, loads the plain scan page. The query after '#' carries the locale, the
        // skin chosen in applyTheme and the API base.
        int type = getIntent().getIntExtra("type", 0);
        this.needLimit = getIntent().getStringExtra("needLimit");
        if (type == 1) {
            this.webView.loadUrl(ApiUrls.baseUrl + "/register-connect-scan-uid.html#/?locale=" + language + "&skin=" + this.themeName + "&api=" + ApiUrls.apiUrl);
        } else {
            this.webView.loadUrl(ApiUrls.baseUrl + "/register-scan-uid.html#/?locale=" + language + "&skin=" + this.themeName + "&api=" + ApiUrls.apiUrl);
        }
    }

    private void onBackClicked(View view) {
        // Until the page is shown, the action bar's back button does nothing.
        if (this.webView.getVisibility() == View.VISIBLE) {
            this.webView.evaluateJavascript("javascript:back()", s -> Log.w("backResult", s));
        }
    }

    @Override
    public boolean onResultCallback(String result) {
        // Scans arriving before the page is shown are dropped and only schedule the delayed restartScanner().
        // Always returns true.
        if (this.webView.getVisibility() == View.VISIBLE) {
            // Escape backslashes before quotes so the scanned text stays inside the JS string literal
            String escaped = result.replace("\\", "\\\\").replaceAll("'", "\\\\'");
            // The escaping above turns it's into it\'s and a\b into a\\b before the text is
            // wrapped in single quotes.
            this.webView.evaluateJavascript("javascript:scanResult('" + escaped + "')", s -> Log.w("scanResult", s));
        } else {
            scheduleScannerRestart();
        }
        return true;
    }

    private void restartScanner() {
        try {
            this.scanConfig.restartPreviewAndDecode();
        } catch (Exception e) {
            String message = e.getMessage();
            Log.e("RegisterChooseScanUid", message != null ? message : "null");
        }
    }

    private void scheduleScannerRestart() {
        // Used both for scans that arrive before the page is visible and for the page's
        // continueScan request.
        this.handler.postDelayed(() -> restartScanner(), 1500L);
    }

    @Override
    public void onBackPressed() {
        // This never finishes the activity itself. Leaving depends on the page calling the
        // bridge's back(uid), and nothing happens while the page is hidden.
        if (this.webView.getVisibility() == View.VISIBLE) {
            this.webView.evaluateJavascript("javascript:back()", s -> Log.w("backResult", s));
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels pending scanner restarts and page-reveal posts so neither touches the scanner or
        // the web view after destruction.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        this.context = this;
        // applyTheme must come before initWebView, whose URL and background use themeName and
        // backgroundColor, and initWebView must come before initScanner.
        applyTheme();
        initWebView();
        initActionBar();
        initScanner();
    }

    @Override
    @NonNull
    public AppCompatDelegate getDelegate() {
        return SkinAppCompatDelegateImpl.get(this, this);
    }

    public class ScanJsBridge {

        @JavascriptInterface
        public void back(String uid) {
            Log.w("back", uid);
            RegisterChooseScanUidActivity.this.returnScanResult(uid);
        }

        @JavascriptInterface
        public void continueScan() {
            Log.w("continueScan", "");
            // Lets the page ask for another decode after it has handled a scan.
            RegisterChooseScanUidActivity.this.scheduleScannerRestart();
        }

        @JavascriptInterface
        public void getEcu() {
            Log.w("getEcu", "");
            runOnUiThread(() -> {
                // The name gets the same backslash and quote escaping as scan results, so a quote
                // in it stays inside the second JS string argument.
                String callbackFunction = "javascript:getEcuResult('" + getEcuId() + "','" + getEcuName().replace("\\", "\\\\").replaceAll("'", "\\\\'") + "')";
                webView.evaluateJavascript(callbackFunction, s -> Log.w("getEcu...", s));
            });
        }

        @JavascriptInterface
        public void getUidLimit() {
            Log.w("twt", "getUidLimit:" + needLimit);
            runOnUiThread(() -> {
                if (webView != null && webView.getContext() != null) {
                    webView.evaluateJavascript("javascript:getUidLimitResult('" + needLimit + "')", null);
                }
            });
        }

        @JavascriptInterface
        public void setTitleText(String title) {
            // The page can override the title built in initActionBar. The update is posted to the
            // UI thread because views can only be changed there.
            Log.w("setTitleText", title);
            runOnUiThread(() -> {
                actionBar.setTitle(title);
            });
        }
    }
}
