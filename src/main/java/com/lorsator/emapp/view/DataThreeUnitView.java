/*
 * Shows three value-and-unit pairs with a caption under each, laid out as left, middle and right.
 * The six value and unit strings can come from XML attributes of the dataThreeUnitView styleable,
 * and setValues replaces all nine strings at once. Both routes end in updateViews, which writes
 * only the strings that are not null into their TextViews.
 */
package com.lorsator.emapp.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meltato.R;

/**
 * 顯示左、中、右三組數值、單位與說明
 */
public class DataThreeUnitView extends RelativeLayout {

    private TextView leftDataView, leftUnitView;
    private TextView middleDataView, middleUnitView;
    private TextView rightDataView, rightUnitView;
    private TextView leftIntroView, middleIntroView, rightIntroView;

    private String leftData, leftUnit;
    private String middleData, middleUnit;
    private String rightData, rightUnit;
    private String leftIntroduction, middleIntroduction, rightIntroduction;

    /**
     * Only the two-argument constructor exists, so the view is built from XML or with an explicit
     * AttributeSet.
     */
    public DataThreeUnitView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs, 0);
    }

    /**
     * Attributes are read and recycled before the layout is inflated, and every view is looked up
     * before updateViews runs; updateViews needs the TextViews, so those lookups must stay ahead
     * of it.
     */
    private void readAttributes(AttributeSet attrs, int defStyle) {
        // The three introductions are not read from attributes, only from setValues.
        final TypedArray typedArray = getContext().obtainStyledAttributes(attrs, com.lorsator.emapp.R.styleable.dataThreeUnitView, defStyle, 0);

        leftData = typedArray.getString(com.lorsator.emapp.R.styleable.dataThreeUnitView_leftData);
        leftUnit = typedArray.getString(com.lorsator.emapp.R.styleable.dataThreeUnitView_leftUnit);
        middleData = typedArray.getString(com.lorsator.emapp.R.styleable.dataThreeUnitView_middleData);
        middleUnit = typedArray.getString(com.lorsator.emapp.R.styleable.dataThreeUnitView_middleUnit);
        rightData = typedArray.getString(com.lorsator.emapp.R.styleable.dataThreeUnitView_rightData);
        rightUnit = typedArray.getString(com.lorsator.emapp.R.styleable.dataThreeUnitView_rightUnit);

        typedArray.recycle();

        LayoutInflater.from(getContext()).inflate(R.layout.data_three_unit, this, true);
        leftDataView = findViewById(R.id.data_meter_left_data);
        leftUnitView = findViewById(R.id.data_meter_left_unit);
        middleDataView = findViewById(R.id.data_meter_middle_data);
        middleUnitView = findViewById(R.id.data_meter_middle_unit);
        rightDataView = findViewById(R.id.data_meter_right_data);
        rightUnitView = findViewById(R.id.data_meter_right_unit);
        leftIntroView = findViewById(R.id.data_meter_left_introduction);
        middleIntroView = findViewById(R.id.data_meter_middle_introduction);
        rightIntroView = findViewById(R.id.data_meter_right_introduction);
        updateViews();
    }

    /**
     * A null string skips its view, so that view keeps the text from the layout or from an earlier
     * call.
     */
    private void updateViews() {
        if (leftData != null) {
            leftDataView.setText(leftData);
        }
        if (leftUnit != null) {
            leftUnitView.setText(leftUnit);
        }
        if (middleData != null) {
            middleDataView.setText(middleData);
        }
        if (middleUnit != null) {
            middleUnitView.setText(middleUnit);
        }
        if (rightData != null) {
            // A negative value loses its minus sign, for example "-3.2" shows "3.2"; "--" (no
            // value) stays. The field itself is overwritten with the shortened text.
            if (rightData.startsWith("-") && !"--".equals(rightData)) {
                this.rightData = this.rightData.substring(1, this.rightData.length());
            }
            rightDataView.setText(rightData);
        }
        if (rightUnit != null) {
            rightUnitView.setText(rightUnit);
        }
        if (leftIntroduction != null) {
            leftIntroView.setText(leftIntroduction);
        }
        if (middleIntroduction != null) {
            middleIntroView.setText(middleIntroduction);
        }
        if (rightIntroduction != null) {
            rightIntroView.setText(rightIntroduction);
        }
    }

    /**
     * Every argument replaces its field; a null argument leaves the matching view showing its
     * previous text instead of clearing it. Example: setValues("5", null, ...) changes the left
     * number but keeps the old left unit.
     */
    public void setValues(String leftData, String leftUnit, String middleData, String middleUnit, String rightData, String rightUnit, String leftIntroduction, String middleIntroduction, String rightIntroduction) {
        this.leftData = leftData;
        this.leftUnit = leftUnit;
        this.middleData = middleData;
        this.middleUnit = middleUnit;
        this.rightData = rightData;
        this.rightUnit = rightUnit;
        this.leftIntroduction = leftIntroduction;
        this.middleIntroduction = middleIntroduction;
        this.rightIntroduction = rightIntroduction;

        updateViews();
    }

}
