/*
 * Hosts a web page whose address comes from the "path" extra and connects it to native code. A
 * JsBridge is exposed to the page as "apsystems", and the status bar height is sent to the page
 * after each load. Image picking answers the page's file chooser, and results from other
 * activities are passed to a page function. Back navigation walks the web history before leaving
 * the activity.
 */
package com.lorsator.android_resource.activity;

import app.locale.LocaleUtils;
import app.locale.PackageUtils;
import webbridge.JsBridge;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.ValueCallback;
import android.widget.LinearLayout;

import com.lorsator.android_resource.R;
import com.lorsator.android_resource.view.WebView;

public class WebActivity extends BaseActivity {
    private WebView webView;
    /**
     * Bound to the main looper, so work posted from any thread runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private ValueCallback<Uri[]> filePathCallback;

    private LinearLayout topBar;

    /**
     * 用于在页面加载完成后传参给web页面
     */
    private float statusBarHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        webView = findViewById(R.id.web);

        // The height is converted from pixels to dp. The page later receives it as text; for
        // example, 24.0 becomes setStatusBarHeight('24.0').
        statusBarHeight = PackageUtils.px2dp(this,LocaleUtils.getStatusBarHeight(this));

        topBar = findViewById(R.id.ll_top);

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        boolean isDialog =  "dialog".equals(getIntent().getStringExtra("type"));

        // Dialog mode clears the fullscreen layout flag that BaseActivity.onCreate set, so it must
        // run after super.onCreate. It also shows the top bar, whose back button finishes the
        // activity.
        if(isDialog){
            int uiVisibility = getWindow().getDecorView().getSystemUiVisibility();
            getWindow().getDecorView().setSystemUiVisibility(uiVisibility & ~ View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            topBar.setVisibility(View.VISIBLE);
        }else{
            topBar.setVisibility(View.GONE);
        }

        webView.loadUrl(getIntent().getStringExtra("path"));
        webView.addJavascriptInterface(new JsBridge(this), "apsystems");

        webView.setOnPageFinishedListener(new WebView.OnPageFinishedListener() {
            @Override
            public void onPageFinished(android.webkit.WebView view, String url) {
                if(webView!= null){
                   webView.evaluateJavascript("javascript:setStatusBarHeight('"+statusBarHeight+"')",null);
                }
            }
        });

        webView.setWebFileChoseListener(new WebView.OnFileChooseListener() {
            @Override
            public void onFileChoose(ValueCallback<Uri[]> filePathCallback) {
                // The callback is kept until onActivityResult answers it, and request code 12
                // links the picker result back to it.
                WebActivity.this.filePathCallback = filePathCallback; //web调用到的回调实现需要在这里实现并且持有
                Intent intent = new Intent(Intent.ACTION_PICK,   MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                //用于获取结果
                WebActivity.this.startActivityForResult(intent, 12);
            }
        });
    }


    public void handleBack(){
        // Posting to the handler lets callers off the UI thread trigger back navigation, while
        // onBackPressed itself runs on the main looper.
        handler.post(this::onBackPressed);
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            webView.releaseView();
        }
    }

    /**
     * 当本地activity返回信息,用于通知web端刷新
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled pick or a missing data string reports null, and a successful pick reports an
        // array with one URI. The callback is then cleared, so each request is answered at most
        // once.
        if (requestCode == 12) { //选取图片
                if (resultCode != RESULT_OK) {
                    if (filePathCallback != null) {
                        filePathCallback.onReceiveValue(null);
                    }
                } else {
                    if (filePathCallback == null) {
                        return;
                    }
                    try {
                        String dataString = data != null ? data.getDataString() : null;
                        if (dataString != null) {
                            Uri[] results = new Uri[]{Uri.parse(dataString)};
                            filePathCallback.onReceiveValue(results);
                        } else {
                            filePathCallback.onReceiveValue(null);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                filePathCallback = null;
            } else {
                // Any other request code is passed to the page's onActivityResult function. The
                // result is inserted without quotes, so it must be a JavaScript expression.
                // Example: code 3, RESULT_OK and {"a":1} give onActivityResult('3','-1',{"a":1}).
                String result = data!= null? data.getStringExtra("result"):"";

                webView.evaluateJavascript("javascript:onActivityResult('"+requestCode+"','"+resultCode+"'," + result + ")",null);
            }
    }

}
