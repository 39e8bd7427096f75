/*
 * A WebView subclass that configures its settings, a JavaScript bridge object and two clients in
 * its constructor, so each instance built from a layout is ready to load pages. Each link the user
 * follows goes through shouldOverrideUrlLoading. That method offers the link to openOutside and
 * then to openInBrowser, and loads it in this view only when neither claims it. Page-finish and
 * file-chooser events are forwarded to listeners given through the two setters. The clients read
 * those fields each time an event fires, so a listener may be set after construction. Images stay
 * off until the first page finishes.
 */
package com.lorsator.android_resource.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;

import app.util.ApiUrls;
import webbridge.JsBridge;

public class WebView extends android.webkit.WebView {

    /**
     * Read on every page finish; while null, nobody is told.
     */
    OnPageFinishedListener onPageFinishedListener;
    /**
     * Read each time a page asks for files; the listener is then responsible for answering the
     * callback.
     */
    OnFileChooseListener fileChooseListener;

    public WebView(Context context, AttributeSet attrs) {
        // Looks up the platform's webViewStyle attribute by name so inflated views get the default
        // WebView style; getIdentifier yields 0 if no such attribute exists.
        this(context, attrs, Resources.getSystem().getIdentifier("webViewStyle", "attr", "android"));
    }

    public WebView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public WebView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        WebSettings settings = getSettings();
        settings.setDomStorageEnabled(true);
        settings.setJavaScriptEnabled(true);
        // Every load goes to the network instead of the HTTP cache.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setDatabaseEnabled(true);
        // Image loading starts off and is switched on in onPageFinished, so the first page's
        // layout is not held up by images.
        settings.setLoadsImagesAutomatically(false);
        settings.setAllowFileAccess(true);
        // Compatibility mode lets an https page load some http content that the strict mode would
        // block.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        // The bridge is reachable from the JavaScript of any page loaded in this view;
        // openInBrowser keeps web pages from other origins out of the view.
        addJavascriptInterface(new JsBridge(context), "apsystems");
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(android.webkit.WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                // openOutside runs first and claims tel, mailto and intent links; openInBrowser
                // then claims web links off the base origin. Both answer true once they claim a
                // link, even if no app took it, so a claimed link never loads here.
                if (openOutside(context, request.getUrl()) || openInBrowser(context, request.getUrl())) {
                    return true;
                }
                // Reached by same-origin web links and by schemes neither method claims; answering
                // true means this client did the loading itself.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(android.webkit.WebView view, String url) {
                super.onPageFinished(view, url);
                // Nothing turns image loading off again, so it stays on for all later pages.
                settings.setLoadsImagesAutomatically(true);
                if (onPageFinishedListener != null) onPageFinishedListener.onPageFinished(view, url);
            }

            @Override
            public void onReceivedHttpError(android.webkit.WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
            }
        });
        setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(android.webkit.WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                if (fileChooseListener != null) fileChooseListener.onFileChoose(filePathCallback);
                // Answering true tells WebView the app will call filePathCallback, with null if
                // the user cancels.
                return true;
            }
        });
    }

    /**
     * Hands a phone, mail or intent link to the system and answers true; any other link is left to
     * the caller.
     */
    public static boolean openOutside(Context context, Uri uri) {
        String scheme = uri.getScheme();
        if (!"tel".equalsIgnoreCase(scheme) && !"mailto".equalsIgnoreCase(scheme) && !"intent".equalsIgnoreCase(scheme)) {
            return false;
        }
        try {
            // An intent: link is parsed into a full Intent; a tel or mailto link becomes a plain
            // VIEW intent on the URI.
            Intent intent = "intent".equalsIgnoreCase(scheme)
                    ? Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME)
                    : new Intent(Intent.ACTION_VIEW, uri);
            // The BROWSABLE category, together with the cleared component and selector, limits the
            // parsed intent to activities that accept browsable links, never a component named
            // inside the link.
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            intent.setSelector(null);
            // NEW_TASK is needed because the context may not be an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            // 没有可处理该链接的应用
        }
        // Answers true even when startActivity threw, so the link is still kept out of the view.
        return true;
    }

    /**
     * Hands a web link outside the cloud's origin (scheme, host and port of its pages) to the system
     * browser and answers true, so that no outside page runs with the bridge; the cloud's own pages
     * are left to the caller.
     */
    public static boolean openInBrowser(Context context, Uri uri) {
        // getPort gives -1 when no port is written, so a link carrying an explicit port such as
        // 8443 never matches a base URL without one.
        Uri base = Uri.parse(ApiUrls.BASE_URL);
        String scheme = uri.getScheme();
        // && binds tighter than ||: the method answers false for any non-web scheme, or when the
        // scheme, host and port all equal the base's. A link with no host fails the host test and
        // goes to the browser.
        if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)
                || base.getScheme().equalsIgnoreCase(scheme) && base.getHost().equalsIgnoreCase(uri.getHost()) && base.getPort() == uri.getPort()) {
            return false;
        }
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception e) {
            // 没有可处理该链接的应用
        }
        return true;
    }

    /**
     * 移除所有子视图并销毁WebView
     */
    public void releaseView() {
        // Child views are removed before destroy(); the view must not be used after this.
        removeAllViews();
        destroy();
    }

    /**
     * May be called at any time; the client reads the field on each page finish.
     */
    public void setOnPageFinishedListener(OnPageFinishedListener listener) {
        this.onPageFinishedListener = listener;
    }

    /**
     * Replaces any earlier listener; passing null leaves file requests unanswered.
     */
    public void setWebFileChoseListener(OnFileChooseListener listener) {
        fileChooseListener = listener;
    }

    public interface OnPageFinishedListener {
        void onPageFinished(android.webkit.WebView view, String url);
    }

    public interface OnFileChooseListener {
        void onFileChoose(ValueCallback<Uri[]> filePathCallback);
    }
}
