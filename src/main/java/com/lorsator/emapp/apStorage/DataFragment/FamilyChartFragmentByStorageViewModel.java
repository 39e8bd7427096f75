/*
 * Turns the first record of a storage energy response into two JavaScript call strings for a chart
 * page plus a set of totals, and publishes them through a LiveData. buildDataView reads the time
 * axis from the record's "timeString" JSON array. It picks input and display time formats and a
 * frequency code from the interval key, and converts every label. It then serializes the power
 * series into one call, and the energy series with the totals into the other. When the record is
 * missing or has no labels, an empty map is still posted, so observers receive a value on every
 * call.
 */
package com.lorsator.emapp.apStorage.DataFragment;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.util.JsonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.util2.DateUtils;
import app.util2.ParseUtils;
import com.alibaba.fastjson.JSON;

public class FamilyChartFragmentByStorageViewModel extends ViewModel {

    private List<Map<String, Object>> dataList =new ArrayList<>();

    /**
     * Holds the latest result map. postValue lets buildDataView run off the main thread, and if
     * several maps are posted before delivery, observers see only the last one.
     */
    private MutableLiveData<Map<String, String>> result = new MutableLiveData<>();

    /**
     * Interval keys compared against timeInterval; the first shares its case with default, so any
     * unknown key is treated as the intraday view.
     */
    private final String powerOnDayApi="getStoragePowerOnCurrentDay";
    private final String  dailyEnergyApi="getStorageDailyEnergyInPeriod";;
    private final String monthlyEnergyApi="getStorageMonthlyEnergyInPeriod";;
    private final String yearlyEnergyApi="getStorageYearlyEnergyInAll";;
    public FamilyChartFragmentByStorageViewModel() {
        dataList =new ArrayList<>();
    }

    public LiveData<Map<String, String>> getResult() {
        return result;
    }

    //builds data views for storage home, adjusting displayed values based on the selected time interval (production, charge, export, consume, discharge, import, price).
    public void buildDataView(Context context,String timeInterval, List<Map<String, Object>> dataResult){

        Map<String, String> returnResult = new HashMap<>();
        List<String> fatherTimeString=new ArrayList<>();
        // Only the first record is read. Its "timeString" value is turned into text and parsed as
        // a JSON array of strings, so a missing key leaves the axis empty and skips the chart
        // build.
        if (!dataResult.isEmpty() && dataResult.get(0).get("timeString") != null)
            fatherTimeString= JSON.parseArray(String.valueOf(dataResult.get(0).get("timeString")),String.class);
        // The chart strings are built only when at least one label exists; otherwise the empty map
        // falls through to the post at the end.
        boolean isDataExist =(dataResult.size() > 0 && null !=fatherTimeString && fatherTimeString.size() > 0) ? true : false;
        if (isDataExist) { //builds chart data for display by extracting and formatting relevant fields from the provided data list.
            List<String> producedEnergy = ParseUtils.castList(dataResult.get(0).get("producedEnergy"), String.class);
            List<String> consumedEnergy = ParseUtils.castList(dataResult.get(0).get("consumedEnergy"), String.class);
            List<String> selfUsedEnergy = ParseUtils.castList(dataResult.get(0).get("selfUsedEnergy"), String.class);
            List<String> exportedEnergy = ParseUtils.castList(dataResult.get(0).get("exportedEnergy"), String.class);
            List<String> importedEnergy = ParseUtils.castList(dataResult.get(0).get("importedEnergy"), String.class);
            List<String> chargeEnergy = ParseUtils.castList(dataResult.get(0).get("chargeEnergy"), String.class);
            List<String> dischargeEnergy = ParseUtils.castList(dataResult.get(0).get("dischargeEnergy"), String.class);
            List<String> producedPower = ParseUtils.castList(dataResult.get(0).get("producedPower"), String.class);
            List<String> consumedPower = ParseUtils.castList(dataResult.get(0).get("consumedPower"), String.class);
            List<String> exportedPower = ParseUtils.castList(dataResult.get(0).get("exportedPower"), String.class);
            List<String> importedPower = ParseUtils.castList(dataResult.get(0).get("importedPower"), String.class);
            List<String> dischargePower = ParseUtils.castList(dataResult.get(0).get("dischargePower"), String.class);
            List<String> chargePower = ParseUtils.castList(dataResult.get(0).get("chargePower"), String.class);
            List<String> price = ParseUtils.castList(dataResult.get(0).get("price"), String.class);
            List<String> gridPower = ParseUtils.castList(dataResult.get(0).get("gridPower"), String.class);
            List<String> power = ParseUtils.castList(dataResult.get(0).get("power"), String.class);
            List<String> timeStrings = new ArrayList<>();
            List<String> totalData = new ArrayList<>();

            //the time format of the incoming time strings, like "10:30:28"
            String orginalTimeFormat = "";
            //the time format shown on chart
            String dateFormat = "";

            String dataView=""; // data for charts
            String particleView="";

            int freqType = 0;

            // Chooses how labels are converted and which frequency code the page gets. Intraday
            // (0) turns "10:30:28" into "10:30", daily (1) goes from yyyyMMdd to MM-dd, monthly
            // (2) from yyyyMM to yyyy-MM, and yearly (3) keeps yyyy.
            switch (timeInterval) {
                case powerOnDayApi:
                default:
                    orginalTimeFormat="HH:mm:ss";
                    dateFormat="HH:mm";
                    break;
                case dailyEnergyApi:
                    orginalTimeFormat="yyyyMMdd";
                    dateFormat="MM-dd";
                    freqType = 1;
                    break;
                case monthlyEnergyApi:
                    orginalTimeFormat="yyyyMM";
                    dateFormat="yyyy-MM";
                    freqType = 2;
                    break;
                case yearlyEnergyApi:
                    orginalTimeFormat="yyyy";
                    dateFormat="yyyy";
                    freqType = 3;
                    break;
            }
            // One display label is added per input label, so the axis keeps the input order and
            // length.
            for (String timeString : fatherTimeString) {
                timeString = DateUtils.convertDate(timeString, orginalTimeFormat, dateFormat);
                timeStrings.add(timeString);
            }

            // Six totals go to the page as one array in a fixed order: produced, charge, exported,
            // consumed, discharge, imported. "0" is given as the fallback for a missing total.
            totalData.add(ParseUtils.toPlainNumberStringOr(dataResult.get(0).get("producedTotal"), "0"));
            totalData.add(ParseUtils.toPlainNumberStringOr(dataResult.get(0).get("chargeTotal"), "0"));
            totalData.add(ParseUtils.toPlainNumberStringOr(dataResult.get(0).get("exportedTotal"), "0"));
            totalData.add(ParseUtils.toPlainNumberStringOr(dataResult.get(0).get("consumedTotal"), "0"));
            totalData.add(ParseUtils.toPlainNumberStringOr(dataResult.get(0).get("dischargeTotal"), "0"));
            totalData.add(ParseUtils.toPlainNumberStringOr(dataResult.get(0).get("importedTotal"), "0"));
            // The page reads arguments by position: frequency, labels, then produced, charge,
            // exported, consumed, discharge and imported power, then price, grid power and power.
            // Reordering these concatenations changes which series the chart draws where.
            dataView = "javascript:dataView("+ freqType  +"," +
                    JsonUtils.toJson(timeStrings) + "," +
                    JsonUtils.toJson(producedPower) + "," +
                    JsonUtils.toJson(chargePower) + "," +
                    JsonUtils.toJson(exportedPower) + "," +
                    JsonUtils.toJson(consumedPower) + "," +
                    JsonUtils.toJson(dischargePower) + "," +
                    JsonUtils.toJson(importedPower) + "," +
                    JsonUtils.toJson(price) + "," +
                    JsonUtils.toJson(gridPower) + "," +
                    JsonUtils.toJson(power) +
                    ")";
            // Calls the same page function with the energy series instead. After the imported
            // series its argument list differs from the power call, with the totals array placed
            // before price.
            particleView ="javascript:dataView("+freqType +"," +
                JsonUtils.toJson(timeStrings) + "," +
                JsonUtils.toJson(producedEnergy) + "," +
                JsonUtils.toJson(chargeEnergy) + "," +
                JsonUtils.toJson(exportedEnergy) + "," +
                JsonUtils.toJson(consumedEnergy) + "," +
                JsonUtils.toJson(dischargeEnergy) + "," +
                JsonUtils.toJson(importedEnergy) + "," +
                JsonUtils.toJson(totalData) + "," +
                JsonUtils.toJson(price) +
                ")";
            // The power call is stored as the upper view and the energy call as the lower view.
            returnResult.put("strDataViewUp", dataView);
            returnResult.put("strDataViewDown", particleView);

            // These raw totals are stringified without a fallback, so a missing key yields the
            // text "null" here, while the totals array above holds "0". Charge and discharge
            // totals are stored under "chargedTotal" and "dischargedTotal".
            returnResult.put("producedTotal", String.valueOf(dataResult.get(0).get("producedTotal")));
            returnResult.put("selfUsedTotal", String.valueOf(dataResult.get(0).get("selfUsedTotal")));
            returnResult.put("exportedTotal", String.valueOf(dataResult.get(0).get("exportedTotal")));
            returnResult.put("consumedTotal", String.valueOf(dataResult.get(0).get("consumedTotal")));
            returnResult.put("importedTotal", String.valueOf(dataResult.get(0).get("importedTotal")));
            returnResult.put("chargedTotal", String.valueOf(dataResult.get(0).get("chargeTotal")));
            returnResult.put("dischargedTotal", String.valueOf(dataResult.get(0).get("dischargeTotal")));
        }
        // Posted whether or not the chart strings were built; an empty map means there was no
        // data.
        result.postValue (returnResult);
    }

}
