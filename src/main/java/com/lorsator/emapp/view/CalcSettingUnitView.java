/*
 * Settings row that inflates calc_setting_unit_view into itself and fills three labels from the
 * leftText, centerText and rightText attributes. The left label is set once at construction. The
 * center and right texts can be changed later, and each setter re-applies both of them.
 */
package com.lorsator.emapp.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meltato.R;

public class CalcSettingUnitView extends RelativeLayout {
    private String leftText,centerText,rightText;
    private TextView leftNameView,centerNameView,rightNameView;

    public CalcSettingUnitView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A defStyle of 0 means only the XML attributes and the theme supply values.
        initAttributes(attrs,0);
    }


    private void initAttributes(AttributeSet attrs, int defStyle) {
        TypedArray a = getContext().obtainStyledAttributes(
                attrs, com.lorsator.emapp.R.styleable.CalcSettingUnitView,
                defStyle, 0);

        leftText = a.getString(com.lorsator.emapp.R.styleable.CalcSettingUnitView_leftText);
        centerText = a.getString(com.lorsator.emapp.R.styleable.CalcSettingUnitView_centerText);
        rightText = a.getString(com.lorsator.emapp.R.styleable.CalcSettingUnitView_rightText);

        a.recycle();

        // attachToRoot true places the layout's children inside this view, so findViewById on this
        // view finds them.
        LayoutInflater.from(getContext()).inflate(R.layout.calc_setting_unit_view,this,true);
        leftNameView = findViewById(R.id.calc_setting_left_name);
        centerNameView = findViewById(R.id.calc_setting_center_name);
        rightNameView = findViewById(R.id.calc_setting_right_name);

        leftNameView.setText(leftText);
        updateTexts();
    }

    /**
     * Both labels are set together, so changing one also re-applies the other's stored value.
     */
    private void updateTexts() {
        centerNameView.setText(centerText);
        rightNameView.setText(rightText);
    }

    /**
     * Returns the stored field, which matches the label because setCenterText updates both.
     */
    public String getCenterText() {
        return centerText;
    }

    public void setCenterText(String centerText) {
        this.centerText = centerText;
        updateTexts();
    }

    public void setRightText(String rightText) {
        this.rightText = rightText;
        updateTexts();
    }
}
