/*
 * Non-cancelable dialog fragment that shows a title and an HTML body from its arguments in a
 * WebView and reports to the server how the user handled the message. The close icon sends handle
 * type "0" and dismisses; tapping an http or https link sends "1", opens the link in WebActivity
 * and dismisses. Each report posts the login user id, the versionId and type read from the
 * arguments, and the handle type to the message status endpoint. Creating the view also resolves
 * the stored or system language and applies it, and onStart sizes the window from the screen
 * width.
 */
package com.lorsator.emapp.view;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.meltato.R;
import com.lorsator.android_resource.activity.WebActivity;
import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.po.MessageStatus;

import app.util.ApiUrls;
import app.util.AppUtils;
import app.locale.PrefsUtils;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import network.AbstractResultCallback;
import network.ApiRequesterHolder;

public class MessageDialog extends DialogFragment {

    /**
     * Read from the arguments in onCreateView and sent with every status report; before that, type
     * is 0 and versionId is null.
     */
    private String versionId;
    private int type;
    /**
     * Host activity captured in onCreateView; used to start the link activity and to read
     * preferences.
     */
    private Context context;


    /**
     * Posts the report asynchronously; the callback only logs: a failure logs the error code
     * before the base handling, and a success logs the flag only when the response code is 1.
     */
    private void sendHandleType(String handleType) {
        Map<String, String> params = new HashMap<>();
        params.put("userId", BaseApplication.getLoginInfo().getId());
        params.put("versionId", versionId);
        params.put("type", String.valueOf(type));
        params.put("handleType", handleType);

        ApiRequesterHolder.getRequester().request(getActivity(), ApiUrls.MESSAGE_STATUS, params,
                new AbstractResultCallback<MessageStatus>() {

                    @Override
                    public void onFailure(String content, int errorCode) {
                        Log.i("MessageDialog", "onFailure:" + errorCode);
                        super.onFailure(content, errorCode);
                    }

                    @Override
                    public Type getType() {
                        new MessageStatus();
                        // Tells the requester to parse the response as MessageStatus.
                        return MessageStatus.class;
                    }

                    @Override
                    public void onSuccess(MessageStatus result) {
                        if (result.getCode() == 1) {
                            Log.i("MessageDialog", "已读:" + result.getData().isFlag());
                        }
                    }
                });
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.QrCodeDialog);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        context = getActivity();
        // getDialog returns null when the fragment is not shown as a dialog, so every use below is
        // guarded.
        final Dialog currentDialog = getDialog();
        if (currentDialog != null) {
            //去掉Title部分
            currentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            currentDialog.setCanceledOnTouchOutside(false);
            // Consuming the back key, together with disabling outside touches, leaves the close
            // icon and links as the only ways to close the dialog.
            currentDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        return true;
                    }
                    return false;
                }
            });
        }

        //获取布局文件
        View rootView = inflater.inflate(R.layout.dialog_message, container, false);
        TextView title = rootView.findViewById(R.id.tv_title);
        WebView content = rootView.findViewById(R.id.tv_content);
        content.setBackgroundColor(Color.TRANSPARENT);

        ImageView cancel = rootView.findViewById(R.id.iv_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Handle type 0 marks a close without following a link.
                sendHandleType("0");
                if (currentDialog != null) {
                    currentDialog.dismiss();
                }
            }
        });

        Bundle bundle = getArguments();
        if (bundle != null) {
            String titleStr = bundle.getString("title");
            String contentStr = bundle.getString("content");
            // type falls back to 1 when the argument is absent.
            type = bundle.getInt("type", 1);
            versionId = bundle.getString("versionId");
            title.setText(titleStr);
            // An empty or missing body leaves the WebView blank; a load error is logged and the
            // dialog still shows.
            if (!TextUtils.isEmpty(contentStr)) {
                try {
                    content.loadDataWithBaseURL("", contentStr, "text/html", "utf-8", null);
                } catch (Exception exception) {
                    Log.i("MessageDialog", "error==" + exception.getMessage());
                    exception.printStackTrace();
                }
            }
        }

        WebSettings settings = content.getSettings();
        settings.setDomStorageEnabled(true);//启用或禁用DOM缓存
        settings.setJavaScriptEnabled(true);//启用JavaScript
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setDatabaseEnabled(true);//启用或禁用数据库功能
        settings.setLoadsImagesAutomatically(true);
        settings.setAllowFileAccess(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

        content.setWebViewClient(new WebViewClient() { // 重写方法让网页内部跳转的时候不调用系统浏览器而是调用WebView
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links never load inside the dialog: http and https links report handle type 1,
                // open in WebActivity with the url as path and type dialog, then dismiss; any
                // other scheme is simply blocked by returning true.
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    sendHandleType("1");
                    Intent intent = new Intent(context, WebActivity.class);
                    intent.putExtra("path", url);
                    intent.putExtra("type", "dialog");
                    context.startActivity(intent);
                    if (currentDialog != null) {
                        currentDialog.dismiss();
                    }
                    return true;
                } else {
                    return true;
                }
            }
        });

        // A stored language wins; when it is missing or empty the system locale code is used, and
        // the chosen code is applied and saved under the language key through PrefsUtils.
        SharedPreferences pre = context.getSharedPreferences("EmaApp", Context.MODE_PRIVATE);
        String language = pre.getString("language", "");
        if (language == null || "".equals(language)) {
            language = AppUtils.getSystemLocaleCode(context);
        }
        AppUtils.setLocale(language, context);
        PrefsUtils.put("language", language);
        return rootView;
    }


    @Override
    public void onStart() {
        super.onStart();
        Window dialogWindow = getDialog().getWindow();
        if (dialogWindow != null) {
            WindowManager.LayoutParams params = dialogWindow.getAttributes();
            DisplayMetrics outMetrics = new DisplayMetrics();
            dialogWindow.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
            int displayWidth = outMetrics.widthPixels;
            params.gravity = Gravity.CENTER;
            // Both sizes derive from the screen width: width is three quarters and height nine
            // eighths of it, so a 1080 px wide screen gives an 810 by 1215 px window.
            params.width = 3 * displayWidth / 4;
            params.height = displayWidth * 9 / 8;
            dialogWindow.setAttributes(params);
        }
    }
}
