/*
 * Shows two value-and-unit pairs, left and right, each with a caption, inside two LinearLayouts
 * whose visibility callers can switch. The four value and unit strings can come from dataUnitView
 * XML attributes, and setValues sets all six strings. Both routes call updateViews, which writes
 * only the strings that are not null.
 */
package com.lorsator.emapp.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meltato.R;

/**
 * 顯示左、右兩組數值、單位與說明
 */
public class DataUnitView extends RelativeLayout {

    private TextView leftDataView, leftUnitView;
    private TextView rightDataView, rightUnitView;
    private TextView leftIntroView, rightIntroView;
    private LinearLayout leftLayout, rightLayout;

    private String leftData, leftUnit;
    private String rightData, rightUnit;
    private String leftIntroduction, rightIntroduction;

    public DataUnitView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs, 0);
    }

    /**
     * The layout is inflated and its views found only after the attributes are read, and
     * updateViews runs last because it writes into those views.
     */
    private void readAttributes(AttributeSet attrs, int defStyle) {
        // The introductions come only from setValues.
        final TypedArray typedArray = getContext()
                .obtainStyledAttributes(attrs, com.lorsator.emapp.R.styleable.dataUnitView, defStyle, 0);

        leftData = typedArray.getString(com.lorsator.emapp.R.styleable.dataUnitView_leftData);
        leftUnit = typedArray.getString(com.lorsator.emapp.R.styleable.dataUnitView_leftUnit);
        rightData = typedArray.getString(com.lorsator.emapp.R.styleable.dataUnitView_rightData);
        rightUnit = typedArray.getString(com.lorsator.emapp.R.styleable.dataUnitView_rightUnit);

        typedArray.recycle();

        LayoutInflater.from(getContext()).inflate(R.layout.data_unit, this, true);
        leftDataView = findViewById(R.id.data_left_data);
        leftUnitView = findViewById(R.id.data_left_unit);
        rightDataView = findViewById(R.id.data_right_data);
        rightUnitView = findViewById(R.id.data_right_unit);
        leftLayout = findViewById(R.id.left_layout);
        rightLayout = findViewById(R.id.right_layout);
        leftIntroView = findViewById(R.id.data_left_introduction);
        rightIntroView = findViewById(R.id.data_right_introduction);
        updateViews();
    }

    /**
     * Strings that are null are skipped, so their views keep the text from the layout or from an
     * earlier call.
     */
    private void updateViews() {
        if (leftData != null) {
            leftDataView.setText(leftData);
        }
        if (leftUnit != null) {
            leftUnitView.setText(leftUnit);
        }
        if (rightData != null) {
            rightDataView.setText(rightData);
        }
        if (rightUnit != null) {
            rightUnitView.setText(rightUnit);
        }
        if (leftIntroduction != null) {
            leftIntroView.setText(leftIntroduction);
        }
        if (rightIntroduction != null) {
            rightIntroView.setText(rightIntroduction);
        }
    }

    /**
     * A null argument leaves the matching view's old text in place instead of clearing it.
     */
    public void setValues(String leftData, String leftUnit, String rightData, String rightUnit, String leftIntroduction, String rightIntroduction) {
        this.leftData = leftData;
        this.leftUnit = leftUnit;
        this.rightData = rightData;
        this.rightUnit = rightUnit;
        this.leftIntroduction = leftIntroduction;
        this.rightIntroduction = rightIntroduction;

        updateViews();
    }

    /**
     * Hiding the left side centers the right layout horizontally; showing the left side again does
     * not reset that gravity.
     */
    public void setLeftLayoutVisible(boolean isVisible) {
        if (isVisible) {
            leftLayout.setVisibility(VISIBLE);
        } else {
            leftLayout.setVisibility(GONE);
            rightLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        }
    }

    /**
     * Hiding the right side centers the left layout horizontally; showing it again leaves that
     * gravity unchanged.
     */
    public void setRightLayoutVisible(boolean isVisible) {
        if (isVisible) {
            rightLayout.setVisibility(VISIBLE);
        } else {
            rightLayout.setVisibility(GONE);
            leftLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        }
    }
}
