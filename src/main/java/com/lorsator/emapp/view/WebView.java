/*
 * Sets up the platform web view for embedded pages: settings in the constructor, a JavaScript
 * bridge, link routing, and file-chooser and page-finished events forwarded to optional listeners.
 * Images are held back until a page finishes loading and stay enabled for later loads. release
 * destroys the view, so it has to be the last call made on it.
 */
package com.lorsator.emapp.view;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;

import com.lorsator.emapp.BaseApplication;

import app.bluetooth2.ActivityBridge;

public class WebView extends android.webkit.WebView {
    OnPageFinishedListener pageFinishedListener;
    FileChooseListener fileChooseListener;

    public WebView(Context context, AttributeSet attrs) {
        // Looks up the framework webViewStyle attribute by name so the two-argument constructor
        // uses the platform's default style.
        this(context, attrs, Resources.getSystem().getIdentifier("webViewStyle", "attr", "android"));
    }

    public WebView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public WebView(final Context context, AttributeSet attrs, int defStyleAttr, int privateBrowsing) {
        super(context, attrs, defStyleAttr, privateBrowsing);
        // The settings are applied once here, and the client below captures this same object to
        // re-enable images. The text zoom percent is densityDpi times 100 divided by
        // BaseApplication.screenDensity; for example, 480 and 320 give 150.
        WebSettings webSettings = this.getSettings();
        //支持DOM存储
        webSettings.setDomStorageEnabled(true);
        //支持js回调
        webSettings.setJavaScriptEnabled(true);
        // 禁用缓存
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        //开启数据库
        webSettings.setDatabaseEnabled(true);
        // 先禁止加载图片
        webSettings.setLoadsImagesAutomatically(false);
        //允许访问文件
        webSettings.setAllowFileAccess(true);
        //混合内容兼容模式
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        //按屏幕密度设置字体缩放
        webSettings.setTextZoom(context.getResources().getConfiguration().densityDpi * 100 / BaseApplication.screenDensity);

        // Exposes an ActivityBridge to page scripts as the global object installertool.
        this.addJavascriptInterface(new ActivityBridge(context), "installertool");
        this.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(android.webkit.WebView view, String url) {
                super.onPageFinished(view, url);
                // Images were disabled in the constructor so text shows first; this turns them
                // back on for this page and every later one.
                webSettings.setLoadsImagesAutomatically(true);
                if (pageFinishedListener != null) {
                    pageFinishedListener.onPageFinished(view, url);
                }
            }

            @Override
            public void onReceivedHttpError(android.webkit.WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                errorResponse.getStatusCode();
            }

            @Override
            public boolean shouldOverrideUrlLoading(android.webkit.WebView webview, WebResourceRequest webResourceRequest) {
                Uri uri = webResourceRequest.getUrl();
                // openInBrowser is tried only if openOutside declines. If either handles the URI,
                // the navigation is cancelled; otherwise the URL is loaded in this view. Both
                // paths return true, so the view never continues the original request itself.
                if (com.lorsator.android_resource.view.WebView.openOutside(context, uri)
                        || com.lorsator.android_resource.view.WebView.openInBrowser(context, uri)) {
                    return true;
                }
                webview.loadUrl(uri.toString());
                return true;
            }

        });

        setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(android.webkit.WebView webView, ValueCallback<Uri[]> filePathCallback,
                                             FileChooserParams fileChooserParams) {
                // Returning true claims the chooser request; the listener receives the callback
                // through which the chosen files are delivered.
                if (fileChooseListener != null) {
                    fileChooseListener.onFileChoose(filePathCallback);
                }
                return true;
            }
        });
    }

    public void release() {
        // Child views are removed before destroy; no other call on the view is valid afterwards.
        this.removeAllViews();
        destroy();
    }

    public void setOnPageFinishedListener(OnPageFinishedListener pageFinishedListener) {
        this.pageFinishedListener = pageFinishedListener;
    }

    public void setWebFileChoseListener(FileChooseListener fileChooseListener) {
        this.fileChooseListener = fileChooseListener;
    }

    public interface FileChooseListener {
        /**
         * 获取文件选择器地址
         *
         * @param uploads
         */
        void onFileChoose(ValueCallback<Uri[]> uploads);
    }

    public interface OnPageFinishedListener {
        void onPageFinished(android.webkit.WebView view, String url);
    }
}
