/*
 * Holds chart data for one view: a named value with a color, or the category labels, series
 * elements and line-info maps for a chart, plus a flag. Each of the three constructors fills a
 * different subset. Whatever a constructor leaves unset keeps its field default, because Java runs
 * field initializers before every constructor body, even for fields declared below the first
 * constructor.
 */
package com.lorsator.emapp.apStorage.bean;

import com.lorsator.emapp.ecuModel.AAChartCoreLib.AAChartCreator.AASeriesElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.util2.ParseUtils;

public class DataFragmentAllBean {

    private String name  = "";
    private double value = 0;
    private int    color;

    /**
     * Used for a single named value with its color. The array fields keep their defaults of 300
     * categories and 6 AASeriesElement entries, all null.
     */
    public DataFragmentAllBean(String name, double value , int color) {
        this.name = name;
        this.value = value;
        this.color = color;
    }
    private boolean dataFlag = false;//数据是否空
    private String[] arrayCategories = new String[300];
    private AASeriesElement[] arraySeriesElement = new AASeriesElement[6];
    private List<Map<String, String>> listLineInfo = new ArrayList<Map<String, String>>();

    /**
     * Leaves name empty, value 0 and color 0, and keeps the arrays and list passed in by reference
     * without copying them.
     */
    public DataFragmentAllBean(boolean dataFlag, String[] arrayCategories, AASeriesElement[] arraySeriesElement, List<Map<String, String>> listLineInfo) {
        this.dataFlag = dataFlag;
        this.arrayCategories = arrayCategories;
        this.arraySeriesElement = arraySeriesElement;
        this.listLineInfo = listLineInfo;
    }

    /**
     * listLineInfo stays the new empty list from its initializer.
     */
    public DataFragmentAllBean(String name, double value, int color, boolean dataFlag, String[] arrayCategories, AASeriesElement[] arraySeriesElement) {
        this.name = name;
        this.value = value;
        this.color = color;
        this.dataFlag = dataFlag;
        this.arrayCategories = arrayCategories;
        this.arraySeriesElement = arraySeriesElement;
    }

    public String[] getArrayCategories() {
        // Returns the stored array itself, so changes made by the caller show up in this bean.
        return arrayCategories;
    }

    public AASeriesElement[] getArraySeriesElement() {
        return arraySeriesElement;
    }

    public int getColor() {
        return color;
    }

    public boolean getDataFlag()
    {
        return dataFlag;
    }

    public List<Map<String, String>> getListLineInfo() {
        return listLineInfo;
    }

    public String getName() {
        return name;
    }

    public double getValue() {
        return value;
    }

    public String getValueString() {
        return ParseUtils.doubleToPlainString(value);
    }
}
