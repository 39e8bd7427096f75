// Stand-in for the AAChartCore chart library (vendored by the app; not served here): the chart
// view. The real view renders through a WebView with bundled JavaScript, which is not available;
// this plain View only keeps the last model it was given (public field chartModel) and draws
// nothing but its background.
package com.lorsator.emapp.ecuModel.AAChartCoreLib.AAChartCreator;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

public class AAChartView extends View {

    /** The model of the last draw/refresh call, or null before the first. */
    public AAChartModel chartModel;
    public Boolean isClearBackgroundColor;

    public AAChartView(Context context) {
        super(context);
    }

    public AAChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void aa_drawChartWithChartModel(AAChartModel chartModel) {
        this.chartModel = chartModel;
        invalidate();
    }

    public void aa_refreshChartWithChartModel(AAChartModel chartModel) {
        this.chartModel = chartModel;
        invalidate();
    }

    /** true makes the view's background transparent. */
    public void setIsClearBackgroundColor(Boolean isClearBackgroundColor) {
        this.isClearBackgroundColor = isClearBackgroundColor;
        if (isClearBackgroundColor) {
            setBackgroundColor(Color.TRANSPARENT);
        }
    }
}
