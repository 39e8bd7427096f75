/*
 * Shows four quadrants, each with a value, a unit and an introduction line, in an inflated layout.
 * The constructor reads the eight value and unit strings from XML attributes, inflates the layout
 * into this view, caches its twelve TextViews and pushes the texts. setValues later replaces all
 * twelve strings and pushes them again through the same applyTexts step.
 */
package com.lorsator.emapp.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meltato.R;

public class DataFourUnitView extends RelativeLayout{
    /**
     * Cached strings; applyTexts writes each non-null one to the TextView with the matching name.
     */
    private String topLeftData;
    private String topLeftUnit;
    private String topRightData;
    private String topRightUnit;
    private String bottomLeftData;
    private String bottomLeftUnit;
    private String bottomRightData;
    private String bottomRightUnit;
    private String topLeftIntro;
    private String topRightIntro;
    private String bottomLeftIntro;
    private String bottomRightIntro;
    /**
     * Looked up once after inflation; applyTexts and setValues depend on these being set before
     * they run.
     */
    private TextView topLeftDataView;
    private TextView topLeftUnitView;
    private TextView topRightDataView;
    private TextView topRightUnitView;
    private TextView bottomLeftDataView;
    private TextView bottomLeftUnitView;
    private TextView bottomRightDataView;
    private TextView bottomRightUnitView;
    private TextView topLeftIntroView;
    private TextView topRightIntroView;
    private TextView bottomLeftIntroView;
    private TextView bottomRightIntroView;

    public DataFourUnitView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Runs from the only constructor, before any setValues call, because it inflates the
        // layout and finds the views.
        readAttributes(attrs,0);
    }

    private void readAttributes(AttributeSet attrs, int defStyleAttr) {
        // Intros are never read from XML and start null.
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, com.lorsator.emapp.R.styleable.dataFourUnitView, defStyleAttr, 0);
        // getString returns null when an attribute is absent, and applyTexts then skips that
        // field.
        topLeftData = typedArray.getString(com.lorsator.emapp.R.styleable.dataFourUnitView_topLeftData);
        topLeftUnit = typedArray.getString(com.lorsator.emapp.R.styleable.dataFourUnitView_topLeftUnit);
        topRightData = typedArray.getString(com.lorsator.emapp.R.styleable.dataFourUnitView_topRightData);
        topRightUnit = typedArray.getString(com.lorsator.emapp.R.styleable.dataFourUnitView_topRightUnit);
        bottomLeftData = typedArray.getString(com.lorsator.emapp.R.styleable.dataFourUnitView_bottomLeftData);
        bottomLeftUnit = typedArray.getString(com.lorsator.emapp.R.styleable.dataFourUnitView_bottomLeftUnit);
        bottomRightData = typedArray.getString(com.lorsator.emapp.R.styleable.dataFourUnitView_bottomRightData);
        bottomRightUnit = typedArray.getString(com.lorsator.emapp.R.styleable.dataFourUnitView_bottomRightUnit);
        // Recycled once every string has been copied out, so the array is not read after this.
        typedArray.recycle();

        // Attached to this RelativeLayout, so the findViewById calls below search the inflated
        // children.
        LayoutInflater.from(getContext()).inflate(R.layout.data_four_unit, this, true);
        topLeftDataView = (TextView) findViewById(R.id.data_meter_top_left_data);
        topLeftUnitView = (TextView) findViewById(R.id.data_meter_top_left_unit);
        topRightDataView = (TextView) findViewById(R.id.data_meter_top_right_data);
        topRightUnitView = (TextView) findViewById(R.id.data_meter_top_right_unit);
        bottomLeftDataView = (TextView) findViewById(R.id.data_meter_bottom_left_data);
        bottomLeftUnitView = (TextView) findViewById(R.id.data_meter_bottom_left_unit);
        bottomRightDataView = (TextView) findViewById(R.id.data_meter_bottom_right_data);
        bottomRightUnitView = (TextView) findViewById(R.id.data_meter_bottom_right_unit);
        topLeftIntroView = (TextView) findViewById(R.id.data_meter_top_left_introduction);
        topRightIntroView = (TextView) findViewById(R.id.data_meter_top_right_introduction);
        bottomLeftIntroView = (TextView) findViewById(R.id.data_meter_bottom_left_introduction);
        bottomRightIntroView = (TextView) findViewById(R.id.data_meter_bottom_right_introduction);

        // Applies the XML texts; the intros are still null here, so their layout defaults stay.
        applyTexts();
    }

    /**
     * A null string is skipped rather than cleared, so its TextView keeps what it showed before,
     * from the layout or an earlier call.
     */
    private void applyTexts() {
        if (topLeftData != null){
            topLeftDataView.setText(topLeftData);
        }
        if (topLeftUnit != null){
            topLeftUnitView.setText(topLeftUnit);
        }
        if (topRightData != null){
            topRightDataView.setText(topRightData);
        }
        if (topRightUnit != null){
            topRightUnitView.setText(topRightUnit);
        }
        if (bottomLeftData != null){
            bottomLeftDataView.setText(bottomLeftData);
        }
        if (bottomLeftUnit != null){
            bottomLeftUnitView.setText(bottomLeftUnit);
        }
        if (bottomRightData != null){
            bottomRightDataView.setText(bottomRightData);
        }
        if (bottomRightUnit != null){
            bottomRightUnitView.setText(bottomRightUnit);
        }
        if (topLeftIntro != null){
            topLeftIntroView.setText(topLeftIntro);
        }
        if (topRightIntro != null){
            topRightIntroView.setText(topRightIntro);
        }
        if (bottomLeftIntro != null){
            bottomLeftIntroView.setText(bottomLeftIntro);
        }
        if (bottomRightIntro != null){
            bottomRightIntroView.setText(bottomRightIntro);
        }
    }

    /**
     * Replaces all twelve strings at once. Passing null for one leaves its TextView's previous
     * text in place, while an empty string blanks it.
     */
    public void setValues(String topLeftData, String topLeftUnit, String topRightData, String topRightUnit, String bottomLeftData,
                          String bottomLeftUnit, String bottomRightData, String bottomRightUnit, String topLeftIntro, String topRightIntro, String bottomLeftIntro, String bottomRightIntro){
        this.topLeftData = topLeftData;
        this.topLeftUnit = topLeftUnit;
        this.topRightData = topRightData;
        this.topRightUnit = topRightUnit;
        this.bottomLeftData = bottomLeftData;
        this.bottomLeftUnit = bottomLeftUnit;
        this.bottomRightData = bottomRightData;
        this.bottomRightUnit = bottomRightUnit;
        this.topLeftIntro = topLeftIntro;
        this.topRightIntro = topRightIntro;
        this.bottomLeftIntro = bottomLeftIntro;
        this.bottomRightIntro = bottomRightIntro;
        applyTexts();
    }

}
