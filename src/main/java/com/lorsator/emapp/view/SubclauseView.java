/*
 * Builds a titled form section from XML attributes. It shows a title row with either a required
 * star or an optional label, plus an optional description below. All child views are created in
 * code in the constructor. applySkin recolors the background and title; the constructor calls it,
 * and the skin library can call it again.
 */
package com.lorsator.emapp.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.meltato.R;
import com.lorsator.emapp.R.styleable;

import app.util.AppUtils;

import skin.support.widget.SkinCompatSupportable;

import skin.support.content.res.SkinCompatResources;

public class SubclauseView extends LinearLayout implements SkinCompatSupportable {
    /**
     * Kept as a field so applySkin can recolor it later; the marker and description are not kept,
     * so they keep the colors set at construction.
     */
    private final TextView titleView;

    public SubclauseView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SubclauseView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray array = context.obtainStyledAttributes(attrs, styleable.SubclauseView, defStyleAttr, 0);
        String title = array.getString(styleable.SubclauseView_subclauseTitle);
        String desc = array.getString(styleable.SubclauseView_subclauseDesc);
        boolean must = array.getBoolean(styleable.SubclauseView_subclauseMust, false);
        // All values are read first so the array can be recycled before any view is built.
        array.recycle();
        setOrientation(VERTICAL);

        LinearLayout titleLayout = new LinearLayout(context);

        titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
        titleView.setText(title);
        // Caps the title width so the marker beside it stays in view.
        titleView.setMaxWidth(AppUtils.dpToPx(context, 250));
        titleView.setTextColor(getResources().getColor(R.color.dataText));
        titleLayout.addView(titleView);

        TextView requireView = new TextView(context);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.leftMargin = AppUtils.dpToPx(context, 10);
        requireView.setLayoutParams(lp);
        // Required fields get a 16 sp star that matches the title size; other fields get the
        // smaller 13 sp optional text.
        if (must) {
            requireView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
            requireView.setText("*");
            requireView.setTextColor(getResources().getColor(R.color.setting_data_star));
        } else {
            requireView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
            requireView.setText(getResources().getString(R.string.validate_optional));
            requireView.setTextColor(getResources().getColor(R.color.tip));
        }
        titleLayout.addView(requireView);

        addView(titleLayout);

        // Either branch leaves 15 dp below the last visible child: the description carries it when
        // present, otherwise the title row does, so sections are spaced alike.
        if (!TextUtils.isEmpty(desc)) {
            LayoutParams descParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            descParams.topMargin = AppUtils.dpToPx(context, 2);
            descParams.bottomMargin = AppUtils.dpToPx(context, 15);
            TextView descView = new TextView(context);
            descView.setLayoutParams(descParams);
            descView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
            descView.setText(desc);
            descView.setTextColor(getResources().getColor(R.color.tip));
            addView(descView);
        } else {
            LayoutParams titleParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            titleParams.bottomMargin = AppUtils.dpToPx(context, 15);
            titleLayout.setLayoutParams(titleParams);
        }

        // Runs last because it needs titleView; the title color it sets replaces the one set
        // above.
        applySkin();
    }

    @Override
    public void applySkin() {
        setBackgroundColor(SkinCompatResources.getColor(getContext(), R.color.card_bg));
        titleView.setTextColor(SkinCompatResources.getColor(getContext(), R.color.dataText));
    }
}
