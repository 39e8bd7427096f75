/*
 * Builds a square, non-focusable waiting popup for login whose side is 30% of the screen width,
 * with the waiting text drawn in a typeface loaded from assets. It only configures the window;
 * showing and dismissing are left to the caller.
 */
package com.meltato.util.popwindow;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.meltato.R;

/**
 * Login页面里，登录等待时的弹框封装
 */
public class MyPopupWindowForLogin extends PopupWindow {

    /**
     * No explicit super call, so PopupWindow's no-argument constructor runs before this body.
     */
    public MyPopupWindowForLogin(Context context, ViewGroup viewGroup) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // viewGroup only supplies layout params; the layout is not attached to it, so the
        // inflated root is the content view. waitingText is found inside it.
        View view = layoutInflater.inflate(R.layout.login_waiting_popupwindow, viewGroup, false);
        TextView textView = (TextView) view.findViewById(R.id.waitingText);
        //文字做了字体化
        Typeface typeFace = Typeface.createFromAsset(context.getAssets(), context.getResources().getString(R.string.textfont));
        textView.setTypeface(typeFace);
        WindowManager manager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        manager.getDefaultDisplay().getMetrics(outMetrics);
        int width = (int) (outMetrics.widthPixels * 0.3);
        // Height is also taken from widthPixels so the popup stays square, e.g. a 1080-pixel-wide
        // screen gives 324 x 324 px.
        int height = (int) (outMetrics.widthPixels * 0.3);
        //弹出框的view
        this.setContentView(view);
        //弹出框的宽度
        this.setWidth(width);
        //弹出框的高度
        this.setHeight(height);

        //设置弹出框失去焦点
        this.setFocusable(false);
        // With focus off and outside touches not delivered to the popup, input keeps going to the
        // window underneath while it is shown.
        this.setOutsideTouchable(false);

        //设置背景，不设置的话弹出框的外观和它的parent是一样的，不能够与其它界面区别开来
        ColorDrawable dw = new ColorDrawable(context.getResources().getColor(R.color.transparent));

        this.setBackgroundDrawable(dw);
    }
}
