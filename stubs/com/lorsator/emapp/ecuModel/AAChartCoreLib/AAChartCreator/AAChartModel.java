// Stand-in for the AAChartCore chart library (vendored by the app; not served here): the chart
// model. Each fluent setter stores its value in the public field of the same name and returns this.
package com.lorsator.emapp.ecuModel.AAChartCoreLib.AAChartCreator;

/**
 * Each fluent setter stores its argument in the public field of the same name and returns this,
 * and there is no constructor, so every field starts null, unlike AAChartCore, whose AAChartModel
 * constructor presets defaults such as legendEnabled true; with AAChartView here, a legend appears
 * only after legendEnabled(true).
 */
public class AAChartModel {

    public String title;
    public String subtitle;
    public String yAxisTitle;
    public String tooltipValueSuffix;
    public String axesTextColor;
    public String chartType;
    public String markerSymbol;
    public String stacking;
    public Float yAxisGridLineWidth;
    public Float xAxisGridLineWidth;
    public Float markerRadius;
    public Float borderRadius;
    public String[] categories;
    public Boolean dataLabelsEnabled;
    public Boolean legendEnabled;
    public Boolean gradientColorEnable;
    public Object[] colorsTheme;
    public Object backgroundColor;
    public Object[] series;

    public AAChartModel title(String title) {
        this.title = title;
        return this;
    }

    public AAChartModel subtitle(String subtitle) {
        this.subtitle = subtitle;
        return this;
    }

    public AAChartModel yAxisTitle(String yAxisTitle) {
        this.yAxisTitle = yAxisTitle;
        return this;
    }

    public AAChartModel tooltipValueSuffix(String tooltipValueSuffix) {
        this.tooltipValueSuffix = tooltipValueSuffix;
        return this;
    }

    public AAChartModel axesTextColor(String axesTextColor) {
        this.axesTextColor = axesTextColor;
        return this;
    }

    public AAChartModel chartType(String chartType) {
        this.chartType = chartType;
        return this;
    }

    public AAChartModel markerSymbol(String markerSymbol) {
        this.markerSymbol = markerSymbol;
        return this;
    }

    public AAChartModel stacking(String stacking) {
        this.stacking = stacking;
        return this;
    }

    public AAChartModel yAxisGridLineWidth(Float yAxisGridLineWidth) {
        this.yAxisGridLineWidth = yAxisGridLineWidth;
        return this;
    }

    public AAChartModel xAxisGridLineWidth(Float xAxisGridLineWidth) {
        this.xAxisGridLineWidth = xAxisGridLineWidth;
        return this;
    }

    public AAChartModel markerRadius(Float markerRadius) {
        this.markerRadius = markerRadius;
        return this;
    }

    public AAChartModel borderRadius(Float borderRadius) {
        this.borderRadius = borderRadius;
        return this;
    }

    public AAChartModel categories(String[] categories) {
        this.categories = categories;
        return this;
    }

    public AAChartModel dataLabelsEnabled(Boolean dataLabelsEnabled) {
        this.dataLabelsEnabled = dataLabelsEnabled;
        return this;
    }

    public AAChartModel legendEnabled(Boolean legendEnabled) {
        this.legendEnabled = legendEnabled;
        return this;
    }

    public AAChartModel gradientColorEnable(Boolean gradientColorEnable) {
        this.gradientColorEnable = gradientColorEnable;
        return this;
    }

    /** Colours as "#RRGGBB" strings or AAGradientColor maps. */
    public AAChartModel colorsTheme(Object[] colorsTheme) {
        this.colorsTheme = colorsTheme;
        return this;
    }

    /** A colour string or, as the app passes it, a colour resource id. */
    public AAChartModel backgroundColor(Object backgroundColor) {
        this.backgroundColor = backgroundColor;
        return this;
    }

    /** AASeriesElement entries. */
    public AAChartModel series(Object[] series) {
        this.series = series;
        return this;
    }
}
