// Stand-in for the AAChartCore chart library (vendored by the app; not served here): one chart
// series. The fluent setters store their value in the public field of the same name.
package com.lorsator.emapp.ecuModel.AAChartCoreLib.AAChartCreator;

public class AASeriesElement {

    public String name;
    public Object[] data;

    public AASeriesElement name(String name) {
        this.name = name;
        return this;
    }

    public AASeriesElement data(Object[] data) {
        this.data = data;
        return this;
    }
}
