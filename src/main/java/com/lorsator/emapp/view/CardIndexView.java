/*
 * Card that shows a title, unit and icon taken from XML attributes, and a value label that reads
 * "--" until setValue is called.
 */
package com.lorsator.emapp.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meltato.R;

public class CardIndexView extends RelativeLayout {
    private String unit, title;
    private Drawable icon;
    private TextView unitView,titleView,valueView;
    private ImageView iconView;

    public CardIndexView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(attrs,0);
    }

    private void initAttributes(AttributeSet attrs, int defStyle) {
        TypedArray a = getContext().obtainStyledAttributes(
                attrs, com.lorsator.emapp.R.styleable.CardIndexView,
                defStyle, 0);

        unit = a.getString(com.lorsator.emapp.R.styleable.CardIndexView_cardUnit);
        title = a.getString(com.lorsator.emapp.R.styleable.CardIndexView_cardTitle);
        // TypedArray.getDrawable returns null when the attribute is absent, which leaves the icon
        // empty.
        icon = a.getDrawable(com.lorsator.emapp.R.styleable.CardIndexView_cardIcon);

        a.recycle();

        LayoutInflater.from(getContext()).inflate(R.layout.card_index_view,this,true);
        titleView = findViewById(R.id.card_index_view_title);
        unitView = findViewById(R.id.card_index_view_unit);
        iconView = findViewById(R.id.card_index_view_icon);
        valueView = findViewById(R.id.card_index_view_value);

        titleView.setText(title);
        unitView.setText(unit);
        iconView.setImageDrawable(icon);
        valueView.setText("--");
    }

    /**
     * Only the label changes; the unit field keeps the value read from XML.
     */
    public void setUnit(String unit) {
        unitView.setText(unit);
    }

    public void setValue(String value) {
        valueView.setText(value);
        // The line count depends on the OS: one line on API 26 (O) and later, ten lines below it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            valueView.setLines(1);
        } else {
            valueView.setLines(10);
        }
    }
}
