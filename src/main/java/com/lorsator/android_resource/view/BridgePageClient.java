package com.lorsator.android_resource.view;

import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

/**
 * The page client for a WebView that carries a JavaScript bridge: a link outside the cloud's pages
 * goes to the system browser (WebView.openInBrowser); the cloud's own pages load in the view.
 */
public class BridgePageClient extends WebViewClient {
    @Override
    public boolean shouldOverrideUrlLoading(android.webkit.WebView view, WebResourceRequest request) {
        return WebView.openInBrowser(view.getContext(), request.getUrl());
    }
}
