/*
 * Builds the chart call for a meter view from the first record of a response and publishes it with
 * the production, usage and consumption totals. It also flattens nested chart item lists into a
 * second LiveData. buildDataView reads the "time" values as epoch milliseconds, formats each one
 * as date-time text and keeps only the part the interval key asks for. Intraday series go through
 * formatEnergyValues and period series through formatPowerValues; each yields a JSON array text or
 * null. The call pairs every series with a flag saying whether it exists, and an empty map is
 * posted when there are no time values.
 */
package com.lorsator.emapp.apStorage.DataFragment;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.util.AppUtils;
import app.util.JsonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.util2.ParseUtils;
import com.alibaba.fastjson.JSON;

public class MeterChartFragmentByStorageViewModel extends ViewModel {
    private List<Map<String, Object>> dataList =new ArrayList<>();
    private MutableLiveData<Map<String, String>> result = new MutableLiveData<>();
    /**
     * Filled only by collectChartData, independently of result.
     */
    private MutableLiveData<List<Map<String, Object>>> chartData = new MutableLiveData<>();

    /**
     * The switch below has no default case, so a key that matches none of these four adds no
     * labels and leaves freq at "0".
     */
    private final String powerOnDayKey="getPowerOnCurrentDay";
    private final String  dailyEnergyKey="getDailyEnergyInPeriod";;
    private final String monthlyEnergyKey="getMonthlyEnergyInPeriod";;
    private final String yearlyEnergyKey="getYearlyEnergyInAll";;
    /**
     * Sent to the page with every "/" replaced by "&", so it arrives as
     * file:&&&android_asset&chartImages&question.png inside double quotes.
     */
    private String placeholderImage = "file:///android_asset/chartImages/question.png";

    public MeterChartFragmentByStorageViewModel() {
        dataList =new ArrayList<>();
    }

    public LiveData<Map<String, String>> getResult() {
        return result;
    }

    public LiveData<List<Map<String, Object>>> getChartData()
    {
        return chartData;
    }
    public void buildDataView(Context context, String timeInterval, List<Map<String, Object>> dataResult){

        Map<String, String> returnResult = new HashMap<>();
        List<Long> fatherTimeString=new ArrayList<>();
        if (!dataResult.isEmpty() && dataResult.get(0).get("time") != null)
            fatherTimeString= JSON.parseArray(String.valueOf(JSON.parseArray(String.valueOf(dataResult.get(0).get("time")),String.class)),Long.class);
        boolean isDataExist =(dataResult.size() > 0 && null !=fatherTimeString && fatherTimeString.size() > 0 ) ? true : false;
        if (isDataExist)
        {

            List<String> productionPower = ParseUtils.castList(dataResult.get(0).get("productionPower"), String.class);
            List<String> consumptionPower = ParseUtils.castList(dataResult.get(0).get("consumptionPower"), String.class);
            List<String> usagePower = ParseUtils.castList(dataResult.get(0).get("usagePower"), String.class);
            List<String> productionEnergy = ParseUtils.castList(dataResult.get(0).get("productionEnergy"), String.class);
            List<String> consumptionEnergy = ParseUtils.castList(dataResult.get(0).get("consumptionEnergy"), String.class);
            List<String> usageEnergy = ParseUtils.castList(dataResult.get(0).get("usageEnergy"), String.class);
            boolean isListNull = (null == fatherTimeString || fatherTimeString.size() == 0) ? true : false;
            if (!isListNull)
            {
                List<String> dataStrings = new ArrayList<>();
                String dataString = "";
                String freq = "0"; //default as 0
                String strDataView ="";  //data for charts
                // Each millisecond value is formatted once and then cut down per interval; freq is
                // reassigned on every pass but depends only on the key.
                for (Long timeString : fatherTimeString) {
                    dataString=AppUtils.formatMillis(timeString, AppUtils.FORMAT_DATETIME);
                        switch (timeInterval)
                        {
                            case powerOnDayKey:
                                freq = "0";
                                // Intraday labels are hour and minute joined by a colon, as
                                // returned by AppUtils.
                                dataStrings.add(AppUtils.extractHour(dataString)+":"+AppUtils.extractMinute(dataString));
                               break;
                            case dailyEnergyKey:
                                freq = "1";
                                dataStrings.add(AppUtils.extractDay(dataString));
                                break;
                            case monthlyEnergyKey:
                                freq = "2";
                                dataStrings.add(AppUtils.extractMonth(dataString));
                                break;
                            case yearlyEnergyKey:
                                freq = "3";
                                dataStrings.add(AppUtils.extractYear(dataString));
                                break;
                        }
                }
                boolean hasJsonA;
                boolean hasJsonB;
                boolean hasJsonC;
                String dataJsonA = "";          //json data for production
                String dataJsonB = "";          //json data for consumption
                String dataJsonC = "";          //json data for loadUsage

                // Intraday series keep nulls and use the default precision. Period
                // series keep nulls and use 0, 2 or 4 decimals.
                if (timeInterval.equals(powerOnDayKey))     //realTime
                {
                    //production power
                    dataJsonA = formatEnergyValues(productionPower);
                    // The flag is true only when the series was present and non-empty. When it is
                    // false, dataJsonA is null and string concatenation writes it as null, so the
                    // page receives false,null for that pair.
                    hasJsonA = (dataJsonA !=null) ? true :false;

                    //consumption power
                    dataJsonB = formatEnergyValues(consumptionPower);
                    hasJsonB = (dataJsonB !=null) ? true :false;

                    //load usage power
                    dataJsonC = formatEnergyValues(usagePower);
                    hasJsonC = (dataJsonC !=null) ? true :false;
                }
                else
                {
                    //production energy
                    dataJsonA = formatPowerValues(productionEnergy);
                    hasJsonA = (dataJsonA !=null) ? true :false;

                    //consumption energy
                    dataJsonB = formatPowerValues(consumptionEnergy);
                    hasJsonB = (dataJsonB !=null) ? true :false;

                    //load usage energy
                    dataJsonC = formatPowerValues(usageEnergy);
                    hasJsonC = (dataJsonC !=null) ? true :false;
                }
                // Argument order is frequency, labels, then flag and series for production,
                // consumption and usage, then the quoted image path. Series arrays are inserted as
                // raw JSON, not as quoted strings.
                strDataView = "javascript:dataView("+freq+","+ JsonUtils.toJson(dataStrings) + ","
                        +hasJsonA+","+ dataJsonA + ","
                        +hasJsonB+","+ dataJsonB + ","
                        +hasJsonC+","+ dataJsonC + ","
                        +"\""+placeholderImage.replaceAll("/","&")+"\")";
                returnResult.put("strDataView", strDataView);
                // Missing totals become the text "null" through String.valueOf.
                returnResult.put("productionTotal", String.valueOf(dataResult.get(0).get("productionTotal")));
                returnResult.put("usageTotal", String.valueOf(dataResult.get(0).get("usageTotal")));
                returnResult.put("consumptionTotal", String.valueOf(dataResult.get(0).get("consumptionTotal")));
           }
        }
        // Posted on every call, so an empty map tells observers there were no time values.
        result.postValue (returnResult);
    }

    /**
     * Formats every value with the default precision and returns them as json, or null when there is no data.
     * @param dataSrc
     * @return
     */
    private String   formatEnergyValues(List<String>dataSrc)
    {
        List<String> listValues = new ArrayList<>();
        String dataView = null;
        // A null or empty list returns null, which the caller turns into a false flag.
        if (null !=dataSrc && dataSrc.size() >0)
        {
            for (String data : dataSrc) {    //map into a list of formatted strings
                // A null element is kept in place as null. Double.parseDouble throws
                // NumberFormatException on non-numeric text, which ends the whole build.
                if (null == data) {
                    listValues.add(null);
                    continue;
                }
                Double dataDouble = Double.parseDouble(data);
                listValues.add(AppUtils.formatDecimal(dataDouble,null));
            }
            dataView = JsonUtils.toJson(listValues);
        }
        return dataView;
    }
    //formats zero as "0", values close to zero with 4 decimals and the rest with 2; returns null when there is no data
    private String  formatPowerValues(List<String>dataSrc)
    {
        List<String> listValues = new ArrayList<>();
        String dataView = null;
        if (null !=dataSrc && dataSrc.size() >0)
        {
            // Zero is compared by value, so "0", "0.0" and "-0.0" all become "0" without decimals.
            Double zeroData = 0.00000000;
            for (String data : dataSrc) {    //map into a list of formatted strings
                Double dataDouble;
                if (null != data) {
                    dataDouble = Double.parseDouble(data);
                    if (dataDouble.doubleValue() == zeroData.doubleValue()) {
                        data = "0";
                        listValues.add(data);
                        continue;
                    }
                    // Values strictly between -0.01 and 0.01 get 4 decimals, so "0.005" gets 4
                    // while "0.01" and "12.3456" get 2.
                    data = AppUtils.formatDecimal(dataDouble, (dataDouble < 0.01 && dataDouble > -0.01) ? 4 : 2);
                }
                // A null element is added unchanged, keeping positions aligned with the labels;
                // non-numeric text makes parseDouble throw NumberFormatException.
                listValues.add(data);
            }
            dataView = JsonUtils.toJson(listValues);
        }
        return dataView;
    }
    /**
     * For every record and every entry in it, the value's text is parsed as a list of maps and
     * appended in entry order. Keys are ignored, so items from all entries end up in one flat
     * list, and an empty dataResult posts an empty list.
     */
    public void collectChartData(Context context,List<Map<String, Object>> dataResult) {
        List<Map<String, Object>> chartDataList  = new ArrayList<>();
        for (Map<String, Object> chartItem : dataResult) {
            for (Map.Entry<String, Object> entry : chartItem.entrySet()) {
                List<Map<String, Object>> mapList = ParseUtils.parseObjectMapList(String.valueOf(entry.getValue()));
                chartDataList.addAll(mapList);
            }
        }
        chartData.postValue (chartDataList);
    }
}
