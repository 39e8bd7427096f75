/*
 * Shows a full-screen popup whose WebView loads a bundled chart page, picked by locale language,
 * and once the page finishes loading calls a JavaScript chart function chosen by chooseFlag with
 * the time and power strings and a computed height. The constructor stores chooseFlag, time,
 * power, the WebView and the height string in static fields, and the page-finished callback reads
 * them back through initData, so a later popup overwrites what an earlier one would draw. The
 * close button or any touch reaching the root view dismisses the popup, and dismiss clears the
 * static WebView only when it still belongs to this popup.
 */
package com.meltato.util.popwindow;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.PopupWindow;

import com.meltato.R;

/**
 * 用WebView展示图表的弹框
 */
public class MyPopupWindowForWebView extends PopupWindow {
    /**
     * 主体信息
     */
    private View view;
    /**
     * 关闭对话框时用的按钮
     */
    private Button closeButton;
    /**
     * 做高度的处理
     */
    private static String windowHeightPop;
    /**
     * 做图表的渲染
     */
    private static WebView chatTotalview;

    private static String chooseFlag;
    private static String time;
    private static String power;


    /**
     *
     * @param context 上下文
     * @param chooseFlag 是day、month、year、lifetime用的哪一个
     * @param time x轴的处理
     * @param power y轴的处理
     */
    public MyPopupWindowForWebView(Context context, String chooseFlag, String time, String power){
        super(context);
        // These assignments go to static fields through this, so every instance shares one set of
        // chart arguments.
        this.chooseFlag =  chooseFlag;
        this.time = time;
        this.power = power;
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        view = inflater.inflate(R.layout.chat_popup_view, null, false);

        chatTotalview = (WebView) view.findViewById(R.id.chatTotalview);
        closeButton = (Button) view.findViewById(R.id.closeButton);
        // JavaScript must be on for the javascript: URLs that initData loads.
        chatTotalview.getSettings().setJavaScriptEnabled(true);
        // Language "zh" loads chart_zh_CN.html; every other language loads chart.html.
        if(context.getResources().getConfiguration().locale.getLanguage().equals("zh")) {
            chatTotalview.loadUrl("file:///android_asset/chart_zh_CN.html");
        }
        else{
            chatTotalview.loadUrl("file:///android_asset/chart.html");
        }
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metric = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metric);
        int width = metric.widthPixels -20;  // 屏幕宽度（像素）
        int height = metric.heightPixels - 20;  // 屏幕高度（像素）
        // The WebView gets screen height minus 20 as width and screen width minus 20 as height, so
        // a 1080 x 1920 screen gives a 1900 x 1060 px chart area.
        ViewGroup.LayoutParams lpForChart = chatTotalview.getLayoutParams();
        lpForChart.width = height;
        lpForChart.height = width;
        WebSettings webSettings = chatTotalview.getSettings();
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS); //屏幕自适应网页
        chatTotalview.setLayoutParams(lpForChart);
        float density = metric.density;
        // Here height is screen height minus 20 converted to density-independent units and scaled,
        // e.g. 1900 px at density 3.0 gives 1900 / 3.0 * 0.55 = 348.3, truncated to 348.
        int needHeight = (int)(height/density*0.55);
        windowHeightPop = String.valueOf(needHeight);

        chatTotalview.setWebViewClient(new WebViewClient(){
            @JavascriptInterface
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Skips drawing when dismiss has already cleared the static WebView, for example
                // when the page finishes after the popup was closed.
                if (chatTotalview != null) {
                    initData(MyPopupWindowForWebView.chooseFlag,MyPopupWindowForWebView.time,MyPopupWindowForWebView.power);
                }
            }
        });

        /**
         * 点击关闭按钮的事件
         */
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyPopupWindowForWebView.this.dismiss();
            }
        });
        this.setContentView(view);
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        this.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        this.setFocusable(true);
        //设置背景，不设置的话弹出框的外观和它的parent是一样的，不能够与其它界面区别开来
        ColorDrawable dw = new ColorDrawable(context.getResources().getColor(R.color.gray));
        this.setBackgroundDrawable(dw);

        /**
         * 点击触摸事件
         */
        view.setOnTouchListener(new View.OnTouchListener() {
            @JavascriptInterface
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                MyPopupWindowForWebView.this.dismiss();
                // Returning true consumes the event, so any touch that no child has consumed
                // closes the popup immediately.
                return true;
            }
        });

    }

    @Override
    public void dismiss() {
        super.dismiss();
        // The identity check clears the static WebView only if it is the one inside this popup's
        // view, so closing an older popup leaves a newer popup's WebView in place.
        if (chatTotalview != null && chatTotalview == view.findViewById(R.id.chatTotalview)) {
            chatTotalview = null;
        }
    }

    /**
     * 初始化图表
     *
     * 根据chooseFlag调用页面里对应的图表方法，传入x轴、y轴数据和高度
     */
    public static void initData(String chooseFlag,String time,String power) {

        // chooseFlag must not be null, since switching on a null String throws, and unmatched
        // values do nothing; time and power are inserted unquoted, so they must already be valid
        // JavaScript expressions, and chatTotalview must be set when this runs.
        switch(chooseFlag){
            case "day":
                chatTotalview.loadUrl("javascript:ViewDayPower("+time+","+power+","+windowHeightPop+")");
                break;
            case "month":
                chatTotalview.loadUrl("javascript:ViewMonthEnergy("+time+","+power+","+windowHeightPop+")");
                break;
            case "year":
                chatTotalview.loadUrl("javascript:ViewYearEnergy("+time+","+power+","+windowHeightPop+")");
                break;
            case "lifetime":
                chatTotalview.loadUrl("javascript:ViewAllEnergy("+time+","+power+","+windowHeightPop+")");
                break;
        }
    }
}
