/*
 * Turns server records into input for a web chart and into a flat record list, and publishes both
 * through LiveData. buildChartData reads only the first record of the list: its time, power,
 * energy and price arrays become a javascript:dataView(...) call string, and its summary fields
 * are copied beside that string into the map posted on chartData. postListData parses every value
 * of every map as a list of maps and posts the concatenation on listData. Both publish with
 * postValue, so they may be called from a background thread.
 */
package com.lorsator.emapp.apStorage.DataFragment;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.util.AppUtils;
import app.util.JsonUtils;

import app.util2.ParseUtils;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EcuChartFragmentByStorageViewModel extends ViewModel {

    /**
     * These four values of type pick the time-label format and a chart type code from 0 to 3; they
     * are final with literal initialisers, which is what lets them serve as case labels.
     */
    private final String powerOnCurrentDayKey = "getPowerOnCurrentDay";//日发电量
    private final String dailyEnergyKey = "getDailyEnergyInPeriod";
    private final String monthlyEnergyKey = "getMonthlyEnergyInPeriod";
    private final String yearlyEnergyKey = "getYearlyEnergyInAll";

    private MutableLiveData<Map<String, String>> chartData = new MutableLiveData<>();
    private List<Map<String, Object>> records = new ArrayList<>();
    private MutableLiveData<List<Map<String, Object>>> listData = new MutableLiveData<>();

    /**
     * 获取ChartData
     */
    public LiveData<Map<String, String>> getChartData() {
        return chartData;
    }

    /**
     * 获取ListData
     */
    public LiveData<List<Map<String, Object>>> getListData() {
        return listData;
    }

    /**
     * 组装ChartData
     */
    @SuppressWarnings({"unchecked", "SwitchIntDef"})
    public void buildChartData(Context context, String type, List<Map<String, Object>> list) {
        List<Long> timeList = new ArrayList<>();
        // The time field is parsed twice: first as an array of strings, then the list's toString
        // output is parsed as longs. Example: ["5","6"] gives a list that prints as [5, 6], which
        // parses to the longs 5 and 6.
        if (!list.isEmpty() && list.get(0).get("time") != null) {
            String timeStamp = String.valueOf(list.get(0).get("time"));
            timeStamp = String.valueOf(JSON.parseArray(timeStamp, String.class));
            timeList = JSON.parseArray(timeStamp, Long.class);
        }
        boolean showPower = true;
        boolean showEnergy = true;
        boolean showPrice = true;
        // An empty list, or a missing or empty time array, posts an empty map, so observers still
        // receive a value.
        if (list.isEmpty() || timeList == null || (timeList.isEmpty())) {
            chartData.postValue(new HashMap<>());
        } else {
            List<String> powerList = ParseUtils.castList(list.get(0).get("power"), String.class);
            List<String> energyList = ParseUtils.castList(list.get(0).get("energy"), String.class);
            List<String> priceList = ParseUtils.castList(list.get(0).get("price"), String.class);
            if (timeList == null || timeList.size() == 0) {
                chartData.postValue(new HashMap<>());
            } else {
                Map<String, String> map = new HashMap<>();
                String timeStrs = "";
                List<String> timeLabels = new ArrayList<>();
                String chartType = "0";
                // chartType is reassigned on each iteration; a type matching none of the keys adds
                // no labels and leaves chartType at "0". Example: dailyEnergyKey turns every time
                // into its day part and sets chartType "1".
                for (Long time : timeList) {
                    String timeStr = AppUtils.formatMillis(time, AppUtils.FORMAT_DATETIME);
                    switch (type) {
                        case powerOnCurrentDayKey:
                            timeLabels.add(AppUtils.extractHour(timeStr) + ":" + AppUtils.extractMinute(timeStr));
                            chartType = "0";
                            break;
                        case dailyEnergyKey:
                            timeLabels.add(AppUtils.extractDay(timeStr));
                            chartType = "1";
                            break;
                        case monthlyEnergyKey:
                            timeLabels.add(AppUtils.extractMonth(timeStr));
                            chartType = "2";
                            break;
                        case yearlyEnergyKey:
                            timeLabels.add(AppUtils.extractYear(timeStr));
                            chartType = "3";
                            break;
                    }
                }
                timeStrs = JsonUtils.toJson(timeLabels);
                String value = "";
                List<String> strs = new ArrayList<>();
                // A null or empty power list sets showPower to false, and value then serialises an
                // empty list.
                if (powerList != null && powerList.size() > 0) {
                    String str;
                    for (String element : powerList) {
                        // Power is rounded to 0 decimals. A null entry stays null in the JSON; a
                        // non-numeric entry makes parseDouble throw, and nothing here catches it.
                        str = element != null ? AppUtils.formatDecimal(Double.parseDouble(element), 0) : null;
                        strs.add(str);
                    }
                } else showPower = false;
                value = JsonUtils.toJson(strs);

                String eValue = "";
                List<Object> strings = new ArrayList<>();
                if (energyList != null && energyList.size() > 0) {
                    Object energyText;

                    for (String kWh : energyList) {
                        // Zero becomes "0". For any type other than the current-day key, values
                        // strictly between -0.01 and 0.01 get 4 fraction digits and all others get
                        // 2, so 0.005 goes to formatDecimal(0.005, 4) and 12.3 to
                        // formatDecimal(12.3, 2). For the current-day type the digit count stays
                        // null. A null entry stays null.
                        Double doubleValue = kWh != null ? Double.parseDouble(kWh) : null;
                        Integer minimumFractionDigits = null;
                        if (kWh != null) {
                            if (doubleValue == 0) {
                                energyText = "0";
                            } else {
                                if (!"getPowerOnCurrentDay".equals(type)) {
                                    if (doubleValue < 0.01 && doubleValue > - 0.01) {
                                        minimumFractionDigits = 4;
                                    } else {
                                        minimumFractionDigits = 2;
                                    }
                                }
                                energyText = AppUtils.formatDecimal(doubleValue, minimumFractionDigits);
                            }
                        } else {
                            energyText = null;
                        }
                        strings.add(energyText);
                    }
                } else {
                    showEnergy = false;
                }
                eValue = JsonUtils.toJson(strings);

                String pValue = "";
                // Prices are not formatted: the list is serialised as received, and showPrice is
                // false when it is null or empty.
                if (priceList == null || priceList.isEmpty()) {
                    showPrice = false;
                }
                pValue = JsonUtils.toJson(priceList);


                // dataView takes the chart type and the time labels first, then, for energy, power
                // and price in turn, a show flag followed by its values.
                String str = "javascript:dataView(" + chartType + "," + timeStrs + "," + showEnergy + "," + eValue + "," + showPower + "," + value + "," + showPrice + "," + pValue + ")";

                map.put("strDataView", str);
                // Summary fields go through String.valueOf, so a missing key is stored as the text
                // "null".
                map.put("total", String.valueOf(list.get(0).get("total")));
                map.put("max", String.valueOf(list.get(0).get("max")));
                map.put("co2", String.valueOf(list.get(0).get("co2")));
                map.put("duration", String.valueOf(list.get(0).get("duration")));
                map.put("average", String.valueOf(list.get(0).get("average")));
                map.put("maxYear", String.valueOf(list.get(0).get("maxYear")));
                chartData.postValue(map);
            }
        }
    }

    /**
     * Each entry value is turned back into text and parsed as a list of maps; the lists are
     * appended in the order in which the outer list and each map iterate.
     */
    public void postListData(Context context, List<Map<String, Object>> mapsInList) {
        List<Map<String, Object>> records = new ArrayList<>();
        for (Map<String, Object> objectMap : mapsInList) {
            for (HashMap.Entry<String, Object> entry : objectMap.entrySet()) {
                List<Map<String, Object>> thisRecords = ParseUtils.parseObjectMapList(String.valueOf(entry.getValue()));
                records.addAll(thisRecords);
            }
        }
        listData.postValue(records);
    }

}
