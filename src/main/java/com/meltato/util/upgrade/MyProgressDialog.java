/*
 * Shows a centered progress dialog built from the myprogress layout, fully set up in the
 * constructor. The container is sized from the screen width. The message and typeface go to the
 * title view, and the bar is exposed so callers can update it.
 */
package com.meltato.util.upgrade;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meltato.R;

public class MyProgressDialog extends Dialog {
    /**
     * Public, so callers drive progress directly. It is null if the layout lacks myProgressBar.
     */
    public MyProgressBar progressBar;

    public MyProgressDialog(Context context, int theme, String strMessage, Typeface myType) {
        super(context, theme);
        this.setContentView(R.layout.myprogress);
        this.getWindow().getAttributes().gravity = Gravity.CENTER;

        RelativeLayout progressLayout = findViewById(R.id.myProgressBarLinearLayout);
        DisplayMetrics metric = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(metric);
        // Dividing by 10 first truncates. For example, 1085 px gives 108*8 = 864 wide and 108*3 =
        // 324 high.
        int ParentWidth = metric.widthPixels / 10 * 8;
        int ParentHeight = metric.widthPixels / 10 * 3;
        ViewGroup.LayoutParams params = progressLayout.getLayoutParams();
        params.width = ParentWidth;
        params.height = ParentHeight;
        progressLayout.setLayoutParams(params);

        TextView tvMsg = findViewById(R.id.myProgressTitle);
        progressBar = findViewById(R.id.myProgressBar);

        // Only the title view is null-checked; a missing progressLayout would fail earlier.
        if (tvMsg != null) {
            tvMsg.setText(strMessage);
            tvMsg.setTypeface(myType);
        }
    }

}
