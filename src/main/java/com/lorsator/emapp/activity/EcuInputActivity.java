/*
 * Hosts a web page where the user enters a uid, and returns that uid to the calling activity. The
 * page reaches three bridges: InputJsBridge as android, which returns the result and sets the
 * title, plus ActivityBridge and EcuWebBridge under their own names. The action-bar next button
 * runs the page's pass() function, and the back button finishes with no result set. The page stays
 * hidden until 500 ms after it has loaded.
 */
package com.lorsator.emapp.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lorsator.android_resource.view.BridgePageClient;
import com.meltato.R;
import com.lorsator.emapp.ecuModel.myView.ActionBarByEcu;
import com.lorsator.emapp.po.Skin;
import com.lorsator.emapp.view.WebView;

import app.locale.LocaleUtils;
import app.locale.PrefsUtils;

import app.util.ApiUrls;
import app.util.StatusBarHelper;

import app.bluetooth2.EcuWebBridge;

import app.bluetooth2.ActivityBridge;

import java.lang.ref.WeakReference;

//输入uid页面
public class EcuInputActivity extends BaseActivity {

    private WebView webView;
    private ActionBarByEcu actionBar ;
    /**
     * Holds the activity only through a WeakReference, so a queued message does not keep a
     * finished activity in memory.
     */
    private static class ActivityHandler extends Handler {

        private final WeakReference<EcuInputActivity> activityRef;

        public ActivityHandler(EcuInputActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            EcuInputActivity activity = activityRef.get();
        }
    }

    /**
     * Created in onCreate before initWebView, whose page-finished callback posts the delayed
     * reveal through it.
     */
    private ActivityHandler handler;

    private String locale;
    private String skin;
    private String skinName;
    private int backgroundColor;

    public class InputJsBridge {

        /**
         * Any text from the page, an empty one included, is returned as the uid extra with
         * RESULT_OK, and the activity closes.
         */
        @JavascriptInterface
        public void setInputScanText(String result) {
            Log.i("twt", "setInputScanText:" + result);
            Intent intent = new Intent();
            intent.putExtra("uid", result);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }

        private void setTitleInternal(String title) {
            actionBar.setTitle(title);
        }

        @JavascriptInterface
        public void setTitleText(String text) {
            Log.w("setTitleText...", text);
            runOnUiThread(() -> setTitleInternal(text));
        }

    }

    private void initActionBar() {
        actionBar.setBackOnclick(true);
        actionBar.setBackOnClickListener(this::onBackClick);
        // Next hands control to the page's pass() function; a result comes back, if at all,
        // through setInputScanText.
        actionBar.setNextOnClickListener(new ActionBarByEcu.NextClickListener() {
            @Override
            public void onClick(View view) {
                // The guard skips the script call when the web view is missing or has no context.
                if(webView != null && webView.getContext() != null) {
                    webView.evaluateJavascript("javascript:pass()", value -> logNextResult(value));
                }
            }
            private static void logNextResult(String result){
                Log.w("NextResult...", result);
            }
        });
    }

    private void onBackClick(View view) {
        finish();
    }

    private void initSkin() {
        locale = LocaleUtils.getCurrentLanguage(this);
        this.skin = PrefsUtils.getString2("skin");

        // A skin value other than Skin.Black's text, an unset one included, selects the light
        // colour and the name white.
        if (Skin.Black.toString().equals(skin)) {
            backgroundColor = Color.rgb(18, 18, 18);
            skinName = "black";
        } else {
            backgroundColor = Color.rgb(250, 250, 250);
            skinName = "white";
        }
        findViewById(R.id.main_linear_layout).setBackgroundColor(backgroundColor);
    }

    @SuppressLint("JavascriptInterface")
    private void initWebView() {
        // actionBar is looked up here, so initActionBar must run after initWebView.
        actionBar = findViewById(R.id.action_bar);
        webView = findViewById(R.id.webView);
        webView.setVisibility(View.GONE);
        webView.setVisibility(View.INVISIBLE);
        webView.setWebViewClient(new BridgePageClient() {
            private void showOnUi(android.webkit.WebView webView){
                runOnUiThread(() -> webView.setVisibility(View.VISIBLE));
            }
            @Override
            public void onPageFinished(android.webkit.WebView view, String url) {
                super.onPageFinished(view, url);
                handler.postDelayed(() -> showOnUi(view), 500);
            }
        });
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setWebChromeClient(new WebChromeClient());
        webView.addJavascriptInterface(new InputJsBridge(), "android");
        // Three bridges are installed under separate names, android, installertool and
        // androidSystem, and page script addresses each by that name.
        webView.addJavascriptInterface(new ActivityBridge(this), "installertool");
        webView.addJavascriptInterface(new EcuWebBridge(this, webView), "androidSystem");
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.setBackgroundColor(backgroundColor);
        // The query follows the hash route inputECU and carries isLocal=1 but no api base URL.
        webView.loadUrl(ApiUrls.webBaseUrl + "/connect-ecu.html#/inputECU?locale=" + locale
                + "&skin=" + skinName + "&isLocal=1");
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ecu);
        // handler must exist before initWebView posts through it, and initSkin must set
        // backgroundColor and skinName before initWebView reads them.
        handler = new ActivityHandler(this);
        initSkin();
        initWebView();
        initActionBar();
        StatusBarHelper.setStatusBarStyle(this, true);
    }
}
