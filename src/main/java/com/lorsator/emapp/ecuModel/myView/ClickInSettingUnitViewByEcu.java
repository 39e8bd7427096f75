/*
 * Shows a settings row with an optional leading icon, a name, a unit value and an optional
 * trailing icon. Attribute values are read once into fields, the row layout is inflated into this
 * view, and refreshViews pushes those fields onto the child views. Each setter stores one field
 * and then calls refreshViews, so what is shown follows the latest field values.
 */
package com.lorsator.emapp.ecuModel.myView;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meltato.R;

public class ClickInSettingUnitViewByEcu extends RelativeLayout {
    private String name;
    private TextView nameView;
    private Drawable titleDrawable;
    private ImageView titleIcon;
    private ImageView iconView;
    private Drawable drawable;
    private String unitValue;
    private TextView unitValueView;
    private float nameSize;
    private int nameColor;

    public ClickInSettingUnitViewByEcu(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(attrs, 0);
    }

    private void initAttributes(AttributeSet attrs, int defStyleAttr) {
        final TypedArray typedArray = getContext().obtainStyledAttributes(attrs,
                com.lorsator.emapp.R.styleable.ClickInSettingUnitViewByEcu, defStyleAttr, 0);
        titleDrawable = typedArray.getDrawable(com.lorsator.emapp.R.styleable.ClickInSettingUnitViewByEcu_settingTitleDrawable);
        name = typedArray.getString(com.lorsator.emapp.R.styleable.ClickInSettingUnitViewByEcu_settingName);
        unitValue = typedArray.getString(com.lorsator.emapp.R.styleable.ClickInSettingUnitViewByEcu_settingUnitValue);
        drawable = typedArray.getDrawable(com.lorsator.emapp.R.styleable.ClickInSettingUnitViewByEcu_settingDrawable);
        // settingNameSize is read as a plain float with a default of 16 and applied in sp below,
        // so an unset attribute gives 16sp text.
        nameSize = typedArray.getFloat(com.lorsator.emapp.R.styleable.ClickInSettingUnitViewByEcu_settingNameSize, 16);
        typedArray.recycle();

        LayoutInflater.from(getContext()).inflate(R.layout.click_setting_unit_view_by_ecu, this, true);
        titleIcon = findViewById(R.id.click_setting_unit_title_icon);
        nameView = findViewById(R.id.click_setting_unit_name);
        unitValueView = findViewById(R.id.click_setting_unit_value);
        iconView = findViewById(R.id.click_setting_unit_icon);

        // refreshViews sets these texts again; the name size is not part of refreshViews, so it is
        // applied only here at construction.
        nameView.setText(name);
        unitValueView.setText(unitValue);
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, nameSize);
        refreshViews();
    }

    /**
     * Re-applies all drawables and texts from the fields on every call; a null drawable hides its
     * ImageView with GONE so it takes no space, and a null string is written as an empty string.
     */
    private void refreshViews(){
        if (titleDrawable != null) {
            titleIcon.setImageDrawable(titleDrawable);
            titleIcon.setVisibility(VISIBLE);
        } else {
            titleIcon.setVisibility(GONE);
        }

        if (drawable != null) {
            iconView.setImageDrawable(drawable);
            iconView.setVisibility(VISIBLE);
        } else {
            iconView.setVisibility(GONE);
        }

        if (unitValue != null) {
            unitValueView.setText(unitValue);
        } else {
            unitValueView.setText("");
        }

        if (name != null) {
            nameView.setText(name);
        } else {
            nameView.setText("");
        }
    }

    /**
     * Passing null hides the trailing icon.
     */
    public void setDrawable(Drawable drawable) {
        this.drawable = drawable;
        refreshViews();
    }

    public void setName(String name) {
        this.name = name;
        refreshViews();
    }

    public void setNameColor(int nameColor) {
        this.nameColor = nameColor;
        refreshViews();
    }

    /**
     * Passing null hides the leading icon.
     */
    public void setTitleDrawable(Drawable titleDrawable) {
        this.titleDrawable = titleDrawable;
        refreshViews();
    }

    public void setUnitValue(String unitValue) {
        this.unitValue = unitValue;
        refreshViews();
    }
}
