/*
 * Shows a label and a value, taken from XML attributes, inside an inflated row layout, and lets
 * code replace either text later.
 */
package com.lorsator.emapp.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meltato.R;
import com.lorsator.emapp.R.styleable;

public class TwoInfoInSettingUnitView extends RelativeLayout {
    private String name, value;
    private TextView nameView, valueView;

    public TwoInfoInSettingUnitView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    private void init(AttributeSet attrs, int defStyleAttr) {
        TypedArray array = getContext().obtainStyledAttributes(
                attrs, styleable.TwoInfoInSettingUnitView, defStyleAttr, 0);
        name = array.getString(styleable.TwoInfoInSettingUnitView_infoName);
        value = array.getString(styleable.TwoInfoInSettingUnitView_infoValue);
        array.recycle();
        // The attributes are read before inflating so they can be shown at once; attaching the
        // inflated layout to this view lets findViewById reach its two text views.
        LayoutInflater.from(getContext()).inflate(R.layout.two_info_setting_unit_view, this, true);
        nameView = findViewById(R.id.two_info_setting_unit_name);
        valueView = findViewById(R.id.two_info_setting_unit_value);
        refreshTexts();
    }

    private void refreshTexts() {
        nameView.setText(name);
        valueView.setText(value);
    }

    /**
     * Each setter stores the new text in its field and then rewrites both views, so the shown
     * texts always match the fields.
     */
    public void setName(String name) {
        this.name = name;
        refreshTexts();
    }

    public void setValue(String value) {
        this.value = value;
        refreshTexts();
    }

    /**
     * Only passes the call to the parent.
     */
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
    }


}
