/*
 * Runs a 1D-barcode camera scanner under a web page that handles the scanned UIDs. onCreate
 * chooses the skin colors, loads the page, sets the action bar title and configures the scanner,
 * in that order, because the page and scanner setup read values set by earlier steps. Each decoded
 * code is passed to the page's scanResult function once the page is showing; otherwise a rescan is
 * queued. The page calls back through the "android" bridge to rename the title, ask for the next
 * scan, or close with an empty UID. One Handler carries the delayed reveal and rescans, and
 * onDestroy cancels them.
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

import app.util.ApiUrls;
import app.locale.PrefsUtils;

import com.king.zxing.CaptureHelper;
import com.king.zxing.DecodeFormatManager;

import com.king.zxing.camera.FrontLightMode;
import androidx.appcompat.app.SkinAppCompatDelegateImpl;

public class InitNormalEcuScanUidActivity extends CaptureActivity {
    private WebView webView;
    private String language;
    private String skinMode;
    private String skinName;
    private ActionBarByEcu actionBar;
    private Context context;
    private CaptureHelper scanner;
    private int backgroundColor;
    /**
     * Always true here; it is passed to continuousScan when the scanner is configured.
     */
    private boolean scanEnabled = true;
    /**
     * Runs the 500 ms page reveal and the 1500 ms rescans on the thread that created the activity.
     */
    private Handler handler = new Handler();

    @Override
    public int getLayoutId() {
        return R.layout.activity_init_normal_ecu_scan_uid;
    }

    @Override
    public int getSurfaceViewId() {
        return R.id.surfaceView;
    }

    @Override
    public int getViewfinderViewId() {
        return R.id.viewfinderView;
    }

    @Override
    public int getIvTorchId() {
        return 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        );

        context = this;

        loadSkin();
        setupWebView();
        initActionBar();
        initScanner();
    }

    @NonNull
    @Override
    public AppCompatDelegate getDelegate() {
        return SkinAppCompatDelegateImpl.get(this, this);
    }

    @Override
    protected void onDestroy() {
        // Drops pending reveals and rescans so none of them touches the WebView or scanner after
        // the activity is destroyed.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void loadSkin() {
        language = LocaleUtils.getCurrentLanguage(context);
        skinMode = PrefsUtils.getPref("skin");

        // A "skin" preference equal to Skin.Black selects the dark theme. Any other value,
        // including a missing one, selects the light theme.
        if (Skin.Black.toString().equals(skinMode)) {
            backgroundColor = Color.rgb(18, 18, 18);
            skinName = "black";
        } else {
            backgroundColor = Color.rgb(250, 250, 250);
            skinName = "white";
        }

        findViewById(R.id.main_linear_layout)
                .setBackgroundColor(backgroundColor);
    }

    private void setupWebView() {
        String locale = LocaleUtils.getCurrentLanguage(context);
        webView = findViewById(R.id.webView);
        // The view ends INVISIBLE rather than GONE, so it keeps its layout space while loading.
        // onResultCallback treats "not VISIBLE" as the page not being ready.
        webView.setVisibility(View.GONE);
        webView.setVisibility(View.INVISIBLE);

        webView.setWebViewClient(new BridgePageClient() {
            private void showWebView(WebView view) {
                view.setVisibility(View.VISIBLE);
                // Turns on vibration only once the page is shown. The scanner is configured with
                // vibration off because the view is still hidden then.
                if (scanner != null) scanner.vibrate(true);
            }

            private void showWebViewOnUiThread(WebView view) {
                runOnUiThread(() -> showWebView(view));
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Reveal the page only after it has had time to render
                handler.postDelayed(() -> showWebViewOnUiThread(view), 500);
            }
        });

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // With caching off, the page is fetched fresh every time the activity opens.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setWebChromeClient(new WebChromeClient());
        // The page calls JsBridge methods as android.back(), android.setTitleText(...) and
        // android.continueScan().
        webView.addJavascriptInterface(new JsBridge(), "android");
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        webView.setBackgroundColor(backgroundColor);

        // The page reads locale, skin and api from the query after "#/?", so skinName must already
        // be set by loadSkin.
        webView.loadUrl(ApiUrls.apiBaseUrl + "/manualBinding-scan-uid.html#/?" +
                "locale=" + locale +
                "&skin=" + skinName +
                "&api=" + ApiUrls.apiUrl
        );
    }

    private void initActionBar() {
        actionBar = findViewById(R.id.action_bar);
        actionBar.setBackOnclick(true);

        // The title shows the ecuId extra until the page replaces it through setTitleText.
        String ecuId = getIntent().getStringExtra("ecuId");
        actionBar.setTitle(ecuId);

        actionBar.setBackOnClickListener(v -> onActionBarBackClicked(v));
    }

    private void onActionBarBackClicked(View v) {
        webView.evaluateJavascript(
                "javascript:back()",
                InitNormalEcuScanUidActivity::logBack
        );
    }

    private static void logBack(String result) {
        Log.w("back", result);
    }

    private void initScanner() {
        scanner = getCaptureHelper();
        // Preview auto-restart is off, so after each result decoding resumes only when startScan
        // calls restartPreviewAndDecode.
        scanner.returnBitmap(false)
                .setOnCaptureCallback(this)
                .playBeep(false)
                .vibrate(webView.getVisibility() == View.VISIBLE)
                .supportZoom(false)
                .supportAutoZoom(false)
                .supportVerticalCode(false)
                .decodeFormats(DecodeFormatManager.ONE_D_FORMATS)
                .fullScreenScan(false)
                .frontLightMode(FrontLightMode.AUTO)
                .tooDarkLux(45f)
                .brightEnoughLux(100f)
                .continuousScan(scanEnabled)
                .autoRestartPreviewAndDecode(false)
                .supportLuminanceInvert(false);
    }

    @Override
    public void onBackPressed() {
        // Steps back through the page's own history first; the page's back() is called only when
        // there is no history left.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            webView.evaluateJavascript(
                    "javascript:back()",
                    InitNormalEcuScanUidActivity::logBackResult
            );
        }
    }

    private static void logBackResult(String result) {
        Log.w("backResult...", result);
    }

    @Override
    public boolean onResultCallback(String rawResult) {
        // Results that arrive before the page is revealed are not delivered; the scanner is
        // restarted after the usual delay instead.
        if (webView.getVisibility() == View.VISIBLE) {
            // Escape the scanned text so it stays inside the single-quoted JS string
            String escaped = rawResult.replace("\\", "\\\\").replace("'", "\\'")
                    .replace("\n", "\\n").replace("\r", "\\r")
                    .replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
            // For example, a scan of It's becomes scanResult('It\'s').
            String script = "javascript:scanResult('" + escaped + "')";

            webView.evaluateJavascript(
                    script,
                    InitNormalEcuScanUidActivity::logScanResult
            );
        } else {
            scheduleScan();
        }
        return true;
    }

    private static void logScanResult(String result) {
        Log.w("scanResult", result);
    }

    /**
     * WebView calls these methods off the UI thread, so anything that changes views is posted back
     * with runOnUiThread.
     */
    public class JsBridge {
        private void setActionBarTitle(String title) {
            actionBar.setTitle(title);
        }

        @JavascriptInterface
        public void back() {
            Log.w("back", "");
            InitNormalEcuScanUidActivity.this.finishWithEmptyResult();
        }

        @JavascriptInterface
        public void setTitleText(String title) {
            Log.w("setTitleText", title);
            runOnUiThread(() -> setActionBarTitle(title));
        }

        @JavascriptInterface
        public void continueScan() {
            Log.w("continueScan", "");
            // The page calls this after it has handled a result, so the next decode starts 1.5 s
            // later.
            InitNormalEcuScanUidActivity.this.scheduleScan();
        }
    }

    private void finishWithEmptyResult() {
        Intent data = new Intent();
        // The caller gets RESULT_OK with an empty SCAN_RESULT_UID, not RESULT_CANCELED, and must
        // check for the empty string.
        data.putExtra("SCAN_RESULT_UID", "");
        setResult(RESULT_OK, data);
        finish();
    }

    private void scheduleScan() {
        handler.postDelayed(() -> startScan(), 1500);
    }

    private void startScan() {
        try {
            // A failed restart is only logged, and no new scan is scheduled from here.
            scanner.restartPreviewAndDecode();
        } catch (Exception e) {
            Log.e("InitNormalEcuScanUid", e.getMessage() != null ? e.getMessage() : "null");
        }
    }
}
