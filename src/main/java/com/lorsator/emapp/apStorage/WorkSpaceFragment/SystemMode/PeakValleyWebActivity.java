/*
 * Shows the peak/valley time-of-use preview as a web page inside a WebView, styled with the saved
 * language and skin. onCreate applies the language, then builds the skin, web view and action bar
 * in that order, because the web view reads the background colour and skin name that initSkin
 * sets. When the first page load finishes, the peak and valley times passed in the intent are
 * handed to the page's getTimeOfUse script function. The page can call back into the app through
 * the bridge registered as storageAndroid. Back presses walk the page history before closing the
 * screen.
 */
package com.lorsator.emapp.apStorage.WorkSpaceFragment.SystemMode;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.app.SkinAppCompatDelegateImpl;

import com.lorsator.android_resource.view.BridgePageClient;
import com.meltato.R;
import com.lorsator.emapp.ecuModel.myView.ActionBarByEcu;
import com.lorsator.emapp.po.Skin;

import app.locale.LocaleUtils;
import app.util.AppUtils;
import app.locale.PrefsUtils;
import app.util.StatusBarHelper;
import app.util.ApiUrls;
import app.webbridge.PeakValleyJsBridge;

/**
 * 峰谷电价时段模式(峰谷电价模式预览)
 */
public class PeakValleyWebActivity extends AppCompatActivity {

    private Context context;
    private ActionBarByEcu actionBar;
    private WebView webView;
    /**
     * Delays revealing the web view after each page load.
     */
    private Handler uiHandler = new Handler();
    private String skin, appInfo, skinName;
    private int backgroundColor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        context = this;
        setContentView(R.layout.activity_connect_ecu);

        // An empty saved language falls back to the device locale, and the chosen code is written
        // back so later reads find it.
        SharedPreferences settings = getSharedPreferences("EmaApp", MODE_PRIVATE);
        String save_language = settings.getString("language", "");
        if ("".equals(save_language)) {
            save_language = AppUtils.getSystemLocaleCode(this);
        }
        AppUtils.setLocale(save_language, this);
        PrefsUtils.putString("language", save_language);

        initSkin();
        initWebView();
        initActionBar();
        StatusBarHelper.applyStatusBar(this, true);
    }

    private void initActionBar() {
        actionBar = findViewById(R.id.action_bar);
        actionBar.setBackOnclick(true);
        actionBar.setBackOnClickListener(this::onBackClicked);
        actionBar.setTitle(getString(R.string.ess_peak_valley_time_mode));
    }

    /**
     * Runs only after the page has loaded, since the script function it calls must exist by then.
     * The extras are concatenated without quotes, so they go into the script exactly as the caller
     * wrote them.
     */
    private void sendTimeOfUse() {
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        if (bundle != null && !bundle.isEmpty()) {
            String peakTime = bundle.getString("peakTime", "");
            String valleyTime = bundle.getString("valleyTime", "");
            webView.evaluateJavascript("javascript:getTimeOfUse("
                    + peakTime + "," + valleyTime + ")", null);
        }
    }

    private void initSkin() {
        appInfo = LocaleUtils.getLocale(context);
        skin = PrefsUtils.getString("skin");
        //判断使用哪种模式
        if (Skin.Black.toString().equals(skin)) {
            // Black skin uses a near-black background and the "black" page skin; any other or
            // unset value uses the light one.
            backgroundColor = Color.rgb(18, 18, 18);
            skinName = "black";
        } else {
            backgroundColor = Color.rgb(250, 250, 250);
            skinName = "white";
        }
        findViewById(R.id.main_linear_layout).setBackgroundColor(backgroundColor);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        String language = LocaleUtils.getLocale(context);

        webView = findViewById(R.id.webView);
        webView.setVisibility(View.GONE);
        webView.setVisibility(View.INVISIBLE);
        webView.setWebViewClient(new BridgePageClient() {

            // Makes sendTimeOfUse fire for the first finished load only, not for later navigations
            // inside the page.
            boolean firstLoad = true;

            private static void showView(WebView webView) {
                webView.setVisibility(View.VISIBLE);
            }

            private void scheduleShow(WebView webView) {
                runOnUiThread(() -> showView(webView));
            }

            @Override
            public void onPageFinished(WebView webView, String s) {
                super.onPageFinished(webView, s);
                // The page stays hidden until 500 ms after each load finishes, then is shown on
                // the UI thread.
                uiHandler.postDelayed(() -> scheduleShow(webView), 500);
                if (firstLoad) {
                    sendTimeOfUse();
                    firstLoad = false;
                }
            }
        });
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE); // 不使用缓存
        webView.setWebChromeClient(new WebChromeClient());
        webView.addJavascriptInterface(new PeakValleyJsBridge(this, webView), "storageAndroid");
        webView.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
        webView.setBackgroundColor(backgroundColor);

        // Locale, skin and API base URL are passed as query parameters after the # route, so the
        // page reads them itself.
        webView.loadUrl(ApiUrls.WEB_BASE_URL
                + "/time-of-use.html#/?locale=" + language
                + "&skin=" + skinName
                + "&api=" + ApiUrls.API_URL);
    }

    private void onBackClicked(View view) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        Log.w("onBackPressed", "");
        // On a page whose URL contains chargeDisChargeList, back closes the screen at once instead
        // of stepping back through web history.
        if (webView.getUrl().contains("chargeDisChargeList")) {
            finish();
        } else {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                finish();
            }
        }
    }

    @Override
    public AppCompatDelegate getDelegate() {
        // Routes the AppCompat delegate through the skin library's implementation so skinned views
        // take effect on this screen.
        return SkinAppCompatDelegateImpl.get(this, this);
    }
}
