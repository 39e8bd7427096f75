/*
 * Builds a square, non-focusable waiting popup shown while a chat search runs, sized to 30% of the
 * screen width, with its text in a typeface loaded from assets. It only configures the window, and
 * the caller shows and dismisses it.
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
 * Chat里配置筛选条件时点击搜索后等待结果时弹出的提示框封装
 */

public class MyPopupWindowForSearch extends PopupWindow {

    /**
     * The implicit super() uses PopupWindow's no-argument constructor; nothing is shown until the
     * caller does so.
     */
    public MyPopupWindowForSearch(Context context, ViewGroup viewGroup) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // viewGroup only supplies layout params; the layout is not added to it, so the popup's
        // content is the inflated view.
        View view = layoutInflater.inflate(R.layout.chatsearch_waiting_popupwindow, viewGroup, false);
        TextView textView = (TextView) view.findViewById(R.id.waitingSearchText);
        //把这个text做了字体化
        Typeface typeFace = Typeface.createFromAsset(context.getAssets(), context.getResources().getString(R.string.textfont));
        textView.setTypeface(typeFace);
        WindowManager manager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        manager.getDefaultDisplay().getMetrics(outMetrics);
        int width = (int) (outMetrics.widthPixels * 0.3);
        // Both sides come from widthPixels, so a 1080-pixel-wide screen gives a 324 x 324 px
        // square.
        int height = (int) (outMetrics.widthPixels * 0.3);
        //弹出框的view
        this.setContentView(view);
        //弹出框的宽度
        this.setWidth(width);
        //弹出框的高度
        this.setHeight(height);


        //设置弹出框失去焦点
        this.setFocusable(false);

        // Focus off and outside touches not delivered here, so touches and keys keep reaching the
        // screen below while the search runs.
        this.setOutsideTouchable(false);

        //设置背景，不设置的话弹出框的外观和它的parent是一样的，不能够与其它界面区别开来
        ColorDrawable dw = new ColorDrawable(context.getResources().getColor(R.color.transparent));

        this.setBackgroundDrawable(dw);
    }
}
