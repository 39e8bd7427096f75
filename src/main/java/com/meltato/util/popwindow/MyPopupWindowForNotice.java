/*
 * Builds a popup around the notice_popupwindow layout, sized and styled entirely in the
 * constructor, so a caller only creates it and shows it at a chosen anchor. It keeps no state
 * beyond the PopupWindow settings made here.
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
 * Home页面里，中文用户看到的通知弹框封装
 */
public class MyPopupWindowForNotice extends PopupWindow {

    /**
     * The notice text comes from the layout. A tap on the notice or outside it closes it.
     */
    public MyPopupWindowForNotice(Context context, ViewGroup viewGroup) {
        // The parent is passed only to resolve the layout's params; with attachToRoot false the
        // view stays detached until set as content.
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View view = layoutInflater.inflate(R.layout.notice_popupwindow, viewGroup, false);
        TextView textView = (TextView) view.findViewById(R.id.noticeText);
        //文字做了字体化
        Typeface typeFace = Typeface.createFromAsset(context.getAssets(), context.getResources().getString(R.string.textfont));
        // The font named by R.string.textfont is read from assets each time a notice is built.
        textView.setTypeface(typeFace);
        WindowManager manager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        // Reads the display size in pixels; with a 1080-pixel-wide screen the popup below becomes
        // 972 pixels wide, the cast dropping any fraction.
        manager.getDefaultDisplay().getMetrics(outMetrics);
        // 90% of the screen width, as high as the text needs.
        int width = (int) (outMetrics.widthPixels * 0.9);
        //弹出框的view
        this.setContentView(view);
        //弹出框的宽度
        this.setWidth(width);
        //弹出框的高度
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        // Left unfocusable so the activity underneath keeps key events and input focus while the
        // notice is up.
        this.setFocusable(false);
        this.setOutsideTouchable(true);

        // The click listener is on the whole content view, so a tap anywhere inside the notice
        // closes it.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        //设置背景，不设置的话弹出框的外观和它的parent是一样的，不能够与其它界面区别开来
        ColorDrawable dw = new ColorDrawable(context.getResources().getColor(R.color.transparent));

        // A transparent drawable keeps the layout's own look while still giving the popup a
        // background, which outside-touch dismissal relies on.
        this.setBackgroundDrawable(dw);
    }
}
