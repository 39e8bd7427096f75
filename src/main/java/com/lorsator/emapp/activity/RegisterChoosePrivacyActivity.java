/*
 * Shows the privacy agreement page in a web view coloured to match the user's stored skin.
 * onCreate sets the layout, then applyTheme picks a dark or light background from the "skin"
 * preference. setupWebView then loads the agreement on that background and keeps the view hidden
 * until 500 ms after the page finishes. Back presses step through the web history first and close
 * the screen only when there is nothing left to go back to.
 */
package com.lorsator.emapp.activity;

import app.locale.LocaleUtils;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.app.SkinAppCompatDelegateImpl;

import com.meltato.R;
import com.lorsator.emapp.po.Skin;

import app.locale.PrefsUtils;
import app.util.ApiUrls;

public class RegisterChoosePrivacyActivity extends AppCompatActivity {
    private Handler handler = new Handler();
    private Context context;
    private WebView webView;
    private String skin;
    private String locale;
    private String themeName;
    private int backgroundColor;

    /**
     * Any stored skin other than Skin.Black's text, including a missing one, takes the light
     * branch. This must run before setupWebView, which paints the web view with backgroundColor;
     * the int field is 0 until this method sets it.
     */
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

    private void setupWebView() {
        this.webView = (WebView) findViewById(R.id.webView);
        this.webView.setVisibility(View.GONE);
        this.webView.setVisibility(View.INVISIBLE);
        this.webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);
                // Show the page only shortly after it has finished loading
                RegisterChoosePrivacyActivity.this.handler.postDelayed(() -> runOnUiThread(() -> webView.setVisibility(View.VISIBLE)), 500L);
            }
        });
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setDomStorageEnabled(false);
        // Each visit fetches the agreement afresh instead of serving it from the WebView cache.
        this.webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        this.webView.setWebChromeClient(new WebChromeClient());
        this.webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        this.webView.setBackgroundColor(this.backgroundColor);
        this.webView.loadUrl(ApiUrls.privacyAgreementUrl);
    }

    @Override
    public void onBackPressed() {
        // A link followed inside the agreement is undone first, and the activity finishes only
        // once the history is back at the first page.
        if (this.webView.canGoBack()) {
            this.webView.goBack();
        } else {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Content is laid out behind the status bar.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        this.context = this;
        setContentView(R.layout.activity_register_choose_privacy);
        applyTheme();
        setupWebView();
    }

    @Override
    @NonNull
    public AppCompatDelegate getDelegate() {
        return SkinAppCompatDelegateImpl.get(this, this);
    }
}
