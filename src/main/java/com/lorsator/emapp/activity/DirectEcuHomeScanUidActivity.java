/*
 * Shows a barcode scanner behind a web page and forwards each decoded one-dimensional code to that
 * page, which decides whether to keep scanning or close. The page stays hidden until 500 ms after
 * it loads. Results that arrive before then are dropped, and the scanner is restarted after 1500
 * ms because automatic restart is off. The page calls back through ScanJsBridge: continueScan
 * schedules the same restart, and back finishes with RESULT_OK and an empty SCAN_RESULT_UID. The
 * action-bar back, and the back key once the page has no history, ask the page's back function to
 * decide.
 */
package com.lorsator.emapp.activity;

import app.locale.LocaleUtils;

import android.app.Activity;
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

//扫uid页面
public class DirectEcuHomeScanUidActivity extends CaptureActivity {

    private WebView webView;
    private CaptureHelper scanner;
    /**
     * Passed to continuousScan when the scanner is set up; nothing in this class changes it.
     */
    private boolean scanEnabled = true;
    private Context context;
    private String locale;
    private String skin;
    private String skinName;
    private int backgroundColor;
    private ActionBarByEcu actionBar;
    /**
     * Runs the delayed page reveal and scanner restarts; onDestroy clears all its pending tasks.
     */
    private Handler handler = new Handler();

    /**
     * Sets RESULT_OK with an empty SCAN_RESULT_UID extra, so the caller receives no uid, then
     * closes the activity.
     */
    private void finishWithEmptyResult() {
        Intent intent = new Intent();
        intent.putExtra("SCAN_RESULT_UID", "");
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    public class ScanJsBridge {

        @JavascriptInterface
        public void back() {
            Log.w("back", "");
            finishWithEmptyResult();
        }

        @JavascriptInterface
        public void continueScan() {
            Log.w("continueScan", "");
            // Uses the same delayed restartScanner path as a result that arrives while the page is
            // hidden.
            scheduleScannerRestart();
        }

        /**
         * actionBar is a view, so it is only touched from the UI thread; setTitleText posts here
         * because bridge calls arrive on a WebView background thread.
         */
        private void setTitleInternal(String title) {
            actionBar.setTitle(title);
        }

        @JavascriptInterface
        public void setTitleText(String title) {
            Log.w("setTitleText", title);
            runOnUiThread(() -> setTitleInternal(title));
        }

    }

    private void initActionBar() {
        actionBar = findViewById(R.id.action_bar);
        actionBar.setBackOnclick(true);
        // The action bar starts with the ecuId intent extra as its title; the page can replace it
        // through setTitleText.
        String ecuId = getIntent().getStringExtra("ecuId");
        actionBar.setTitle(ecuId);
        actionBar.setBackOnClickListener(this::onBackClick);
    }

    @Override
    public int getIvTorchId() {
        return 0;
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_direct_ecu_home_scan_uid;
    }

    @Override
    public int getSurfaceViewId() {
        return R.id.surfaceView;
    }

    @Override
    public int getViewfinderViewId() {
        return R.id.viewfinderView;
    }

    /**
     * Must run after initWebView. The view is still INVISIBLE at this point, so vibrate starts with
     * false; showWebView later passes true once the page is shown.
     */
    private void initScanner() {
        scanner = getCaptureHelper();

        // Automatic restart of preview and decoding is off, so after every result the scanner
        // resumes only through restartScanner. Only one-dimensional formats are decoded, with no
        // beep and no returned bitmap.
        scanner.returnBitmap(false).setOnCaptureCallback(this).playBeep(false).vibrate(webView.getVisibility() == View.VISIBLE).supportZoom(false).supportAutoZoom(false).supportVerticalCode(false)
                .decodeFormats(DecodeFormatManager.ONE_D_FORMATS).fullScreenScan(false).frontLightMode(FrontLightMode.AUTO)
                .tooDarkLux(45f).brightEnoughLux(100f).continuousScan(scanEnabled).autoRestartPreviewAndDecode(false).supportLuminanceInvert(false);
    }

    private void initSkin() {
        locale = app.locale.LocaleUtils.getCurrentLanguage(context);
        this.skin = PrefsUtils.getString("skin");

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
        String locale = app.locale.LocaleUtils.getCurrentLanguage(context);

        webView = findViewById(R.id.webView);
        webView.setVisibility(View.GONE);
        webView.setVisibility(View.INVISIBLE);
        webView.setWebViewClient(new BridgePageClient() {
            private void showWebView(WebView webView) {
                webView.setVisibility(View.VISIBLE);
                // The null check covers a page that finishes loading before initScanner has
                // assigned scanner.
                if(scanner != null){
                    scanner.vibrate(true);
                }
            }

            private void showWebViewOnUi(WebView webView) {
                runOnUiThread(() -> showWebView(webView));
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // 500 ms after loading, the page is shown on the UI thread; from then on
                // onResultCallback passes results to it.
                handler.postDelayed(() -> {
                    showWebViewOnUi(view);
                }, 500);
            }
        });
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setWebChromeClient(new WebChromeClient());
        webView.addJavascriptInterface(new ScanJsBridge(), "android");
        webView.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
        webView.setBackgroundColor(backgroundColor);

        webView.loadUrl(ApiUrls.webBaseUrl + "/manualBinding-scan-uid.html#/?locale=" + locale
                + "&skin=" + skinName + "&api=" + ApiUrls.apiBaseUrl);
    }

    @Override
    public boolean onResultCallback(String result) {
        if (webView.getVisibility() == View.VISIBLE) {
            // 调一下web侧方法
            String script = "javascript:scanResult('" + result.replace("\\", "\\\\").replace("'", "\\'") + "')";
            webView.evaluateJavascript(script, DirectEcuHomeScanUidActivity::logScanResult);
        } else {
            // A result while the page is hidden is dropped, and scanning resumes 1500 ms later.
            scheduleScannerRestart();
        }
        return true;
    }

    private static void logScanResult(String result) {
        Log.w("scanResult", result);
    }

    private void onBackClick(View view) {
        // The action-bar back does not close the activity itself; closing happens only if the page
        // calls the bridge's back method.
        webView.evaluateJavascript("javascript:back()", DirectEcuHomeScanUidActivity::logBack);
    }

    private static void logBack(String result) {
        Log.w("back", result);
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            webView.evaluateJavascript("javascript:back()", DirectEcuHomeScanUidActivity::logBackResult);
        }
    }

    private static void logBackResult(String result) {
        Log.w("backResult...", result);
    }

    @Override
    protected void onDestroy() {
        // Clears every pending reveal and restart so none runs against a destroyed activity or
        // scanner.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        this.context = DirectEcuHomeScanUidActivity.this;
        // initSkin sets backgroundColor and skinName for initWebView, and initScanner reads the
        // page's visibility, so initWebView must come before it.
        initSkin();
        initWebView();
        initActionBar();
        initScanner();
    }

    @NonNull
    @Override
    public AppCompatDelegate getDelegate() {
        return SkinAppCompatDelegateImpl.get(this, this);
    }

    private void restartScanner() {
        try {
            scanner.restartPreviewAndDecode();
        }catch (Exception e){
            // A failed restart is only logged; getMessage can be null, so the text null is logged
            // in that case.
            Log.e("DirectEcuHomeScanUid",e.getMessage()!= null ? e.getMessage() : "null");
        }
    }

    private void scheduleScannerRestart() {
        // The handler was created on the thread that built the activity, so restartScanner runs there
        // 1500 ms later.
        handler.postDelayed(this::restartScanner, 1500);
    }
}
