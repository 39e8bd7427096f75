/*
 * Shows the legal notice web page in a full-screen activity, with a progress bar over a WebView.
 * onCreate sets the layout and then calls initWebView, which configures the view and keeps
 * followed links inside it unless openOutside takes them. It also cancels any load that hits an
 * SSL certificate error. Page progress feeds both the window progress and the bar, and the bar is
 * hidden once loading reaches 100.
 */
package com.lorsator.emapp.ecuModel.setting.DIY;

import android.annotation.SuppressLint;

import app.util.ApiUrls;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.meltato.R;
import com.lorsator.emapp.ecuModel.base.BaseActivityByEcu;

public class LegalNoticeActivityByEcu extends BaseActivityByEcu {
    private ProgressBar progressBar;

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        WebView webView = (WebView) findView(R.id.webview);
        progressBar = (ProgressBar) findView(R.id.progressBar);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportZoom(true);

        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.requestFocus();
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            //处理SSL证书错误
            public void onReceivedSslError(WebView view, SslErrorHandler handler,
                                           SslError error) {
                // Cancelling stops the page from loading, so the view stays on whatever it showed
                // before.
                if (handler != null) {
                    handler.cancel();//证书错误时取消加载
                }
            }

            //当打开新链接时，使用当前的 WebView，不会使用系统其他浏览器
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // When openOutside returns true, the URL is handed off elsewhere, and returning
                // true keeps this WebView from also loading it.
                if (com.lorsator.android_resource.view.WebView.openOutside(LegalNoticeActivityByEcu.this, Uri.parse(url))) {
                    return true;
                }
                // Loads the URL explicitly and returns true so the WebView does not run its own
                // default handling as well.
                view.loadUrl(url);
                return true;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() { // 监听网页加载进度
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The window progress scale runs from 0 to 10000 while newProgress runs from 0 to
                // 100, so 45 becomes 4500.
                setProgress(newProgress * 100);
                progressBar.setProgress(newProgress);
                // The bar is only hidden here and never shown again, so later page loads show no
                // progress bar.
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                }
            }
        });
        webView.loadUrl(ApiUrls.LEGAL_NOTICE_URL);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow()
                .getDecorView()
                .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        setContentView(R.layout.activity_legal_notice);
        // Must follow setContentView so the view lookups in initWebView find this layout's views.
        initWebView();
    }

}
