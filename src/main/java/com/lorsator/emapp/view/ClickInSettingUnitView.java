/*
 * Settings row that inflates click_setting_unit_view and shows a name and icon from the
 * settingName and settingIcon attributes. It also has a mark image whose visibility can be
 * toggled, and its icon can be replaced at runtime through setDrawable.
 */
package com.lorsator.emapp.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meltato.R;

public class ClickInSettingUnitView extends RelativeLayout {
    private String name;
    private Drawable icon;
    private TextView nameView;
    private ImageView iconView,markView;

    public ClickInSettingUnitView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(attrs,0);
    }


    private void initAttributes(AttributeSet attrs, int defStyle) {
        TypedArray a = getContext().obtainStyledAttributes(
                attrs, com.lorsator.emapp.R.styleable.ClickInSettingUnitView,
                defStyle, 0);

        name = a.getString(com.lorsator.emapp.R.styleable.ClickInSettingUnitView_settingName);
        icon = a.getDrawable(com.lorsator.emapp.R.styleable.ClickInSettingUnitView_settingIcon);

        a.recycle();

        LayoutInflater.from(getContext()).inflate(R.layout.click_setting_unit_view,this,true);
        nameView = findViewById(R.id.click_setting_unit_name);
        iconView = findViewById(R.id.click_setting_unit_icon);
        // The mark's starting visibility comes from the layout; only setMarkVisible changes it
        // afterwards.
        markView = findViewById(R.id.click_setting_unit_mark);

        nameView.setText(name);
        updateIcon();
    }

    private void updateIcon() {
        iconView.setImageDrawable(icon);
    }

    public void setMarkVisible(boolean show) {
        // GONE removes the mark from layout instead of only hiding it.
        markView.setVisibility(show ? VISIBLE : GONE);
    }

    /**
     * Stores the drawable so the field and the image stay in step; passing null clears the image.
     */
    public void setDrawable(Drawable icon) {
        this.icon = icon;
        updateIcon();
    }
}
