/*
 * Holds data for a screen with a line chart and a bar chart: category labels and series for each,
 * a list of info maps, a free-form map and a flag. Either the map-only constructor or the chart
 * constructor is used, and each leaves the other's fields at their defaults. The no-argument
 * constructor leaves everything at its default.
 */
package com.lorsator.emapp.apStorage.bean;

import com.lorsator.emapp.ecuModel.AAChartCoreLib.AAChartCreator.AASeriesElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataFragmentBean {

    private boolean dataFlag = false;//数据是否空


    /**
     * Defaults hold 300 null categories and 6 null AASeriesElement entries per chart, until the full
     * constructor replaces them.
     */
    private String[] arrayCategoriesLine = new String[300];
    private AASeriesElement[] arraySeriesElementLine = new AASeriesElement[6];
    private String[] arrayCategoriesBar = new String[300];
    private AASeriesElement[] arraySeriesElementBar = new AASeriesElement[6];
    private List<Map<String, Object>> listLineInfo = new ArrayList<Map<String, Object>>();
    private Map<String, Object> mapInfo = new HashMap<String, Object>();


    public DataFragmentBean() {
    }

    /**
     * Keeps mapInfo by reference; the chart arrays stay at their defaults and listLineInfo stays
     * empty.
     */
    public DataFragmentBean(boolean dataFlag, Map<String, Object> mapInfo) {
        this.dataFlag = dataFlag;
        this.mapInfo = mapInfo;
    }

    public DataFragmentBean(boolean dataFlag, String[] arrayCategoriesLine, AASeriesElement[] arraySeriesElementLine, String[] arrayCategoriesBar, AASeriesElement[] arraySeriesElementBar, List<Map<String, Object>> listLineInfo) {
        this.dataFlag = dataFlag;
        this.arrayCategoriesLine = arrayCategoriesLine;
        this.arraySeriesElementLine = arraySeriesElementLine;
        this.arrayCategoriesBar = arrayCategoriesBar;
        this.arraySeriesElementBar = arraySeriesElementBar;
        this.listLineInfo = listLineInfo;
    }

    public String[] getArrayCategoriesBar() {
        return arrayCategoriesBar;
    }

    public String[] getArrayCategoriesLine() {
        return arrayCategoriesLine;
    }

    public AASeriesElement[] getArraySeriesElementBar() {
        return arraySeriesElementBar;
    }

    public AASeriesElement[] getArraySeriesElementLine() {
        return arraySeriesElementLine;
    }

    public boolean getDataFlag() {
        return dataFlag;
    }

    public String getListInfoByKey(String str, String defaultStr) {
        String result = defaultStr;
        // Only the first map of listLineInfo is consulted. The default comes back when the list is
        // null or empty or when the key is missing or maps to null; otherwise the value is turned
        // into text, e.g. a stored 12.5 gives "12.5".
        if (listLineInfo != null && !listLineInfo.isEmpty() && listLineInfo.get(0).get(str) != null) {
            result = String.valueOf(listLineInfo.get(0).get(str));
        }
        return result;
    }

    public List<Map<String, Object>> getListLineInfo() {
        return listLineInfo;
    }

    public Map<String, Object> getMapInfo() {
        return mapInfo;
    }


}
