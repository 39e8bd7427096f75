/*
 * Shows a single value, unit and introduction line from an inflated layout. The value and unit
 * come from XML at construction, all three can come from setValues, and each is applied only when
 * it is non-null.
 */
package com.lorsator.emapp.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meltato.R;

public class DataOneUnitView extends RelativeLayout {
    private String rightData;
    private String rightUnit;
    private TextView rightDataView;
    private TextView rightUnitView;
    private TextView rightIntroView;
    private String rightIntro;

    public DataOneUnitView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs, 0);
    }

    private void readAttributes(AttributeSet attrs, int defStyleAttr) {
        // Reuses the dataFourUnitView styleable's bottom-left data and unit. The intro is never
        // read from XML.
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, com.lorsator.emapp.R.styleable.dataFourUnitView, defStyleAttr, 0);
        rightData = typedArray.getString(com.lorsator.emapp.R.styleable.dataFourUnitView_bottomLeftData);
        rightUnit = typedArray.getString(com.lorsator.emapp.R.styleable.dataFourUnitView_bottomLeftUnit);
        typedArray.recycle();

        // Inflated into this view, so the lookups below find its children.
        LayoutInflater.from(getContext()).inflate(R.layout.data_one_unit, this, true);
        rightDataView = (TextView) findViewById(R.id.data_one_right_data);
        rightUnitView = (TextView) findViewById(R.id.data_one_right_unit);
        rightIntroView = (TextView) findViewById(R.id.data_one_right_introduction);
        applyTexts();
    }

    /**
     * Null strings are skipped and the previous text stays, so a field cannot be cleared by
     * passing null.
     */
    private void applyTexts() {
        if (rightData != null){
            rightDataView.setText(rightData);
        }
        if (rightUnit != null){
            rightUnitView.setText(rightUnit);
        }
        if (rightIntro != null){
            rightIntroView.setText(rightIntro);
        }
    }

    /**
     * Overwrites all three fields; a null intro keeps the intro's earlier text.
     */
    public void setValues(String rightData, String rightUnit, String rightIntro){
        this.rightData = rightData;
        this.rightUnit = rightUnit;
        this.rightIntro = rightIntro;
        applyTexts();
    }

}
