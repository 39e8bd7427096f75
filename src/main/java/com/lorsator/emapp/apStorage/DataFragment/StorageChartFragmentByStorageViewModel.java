/*
 * Builds a storage chart call from the first record of a response, and loads the storage device
 * list into both application-wide state and a LiveData. buildDataView converts the "timeString"
 * labels with a format chosen by the interval key. It passes the charge energy, discharge energy,
 * power and soc series to the page together with the frequency code. loadDeviceList turns the
 * "list" entry of the first record into StorageDeviceInfo objects, one per parsed map.
 */
package com.lorsator.emapp.apStorage.DataFragment;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.apStorage.bean.StorageDeviceInfo;

import app.util.JsonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.util2.DateUtils;
import app.util2.ParseUtils;
import com.alibaba.fastjson.JSON;

public class StorageChartFragmentByStorageViewModel extends ViewModel {
    private List<Map<String, Object>> dataList =new ArrayList<>();
    private MutableLiveData<Map<String, String>> result = new MutableLiveData<>();
    /**
     * Posted by loadDeviceList after the same list is stored on BaseApplication's storage info.
     */
    private MutableLiveData<List<StorageDeviceInfo>> deviceList = new MutableLiveData<>();
    /**
     * Matched against timeInterval; the first shares its case with default, so an unknown key
     * yields HH:mm labels and frequency 0.
     */
    private final String powerOnDayKey="getPowerOnCurrentDay";
    private final String  dailyEnergyKey="getDailyEnergyInPeriod";;
    private final String monthlyEnergyKey="getMonthlyEnergyInPeriod";;
    private final String yearlyEnergyKey="getYearlyEnergyInAll";;

    public StorageChartFragmentByStorageViewModel() {
        dataList =new ArrayList<>();
    }
    public LiveData<Map<String, String>> getResult() {
        return result;
    }
    public LiveData<List<StorageDeviceInfo>> getDeviceList()
    {
        return deviceList;
    }
    public void buildDataView(Context context, String timeInterval, List<Map<String, Object>> dataResult){

        Map<String, String> returnResult = new HashMap<>();
        List<String> fatherTimeString=new ArrayList<>();
        if (!dataResult.isEmpty() && dataResult.get(0).get("timeString") != null)
            fatherTimeString= JSON.parseArray(String.valueOf(dataResult.get(0).get("timeString")),String.class);
        // Nothing is built unless the first record has at least one label; the empty map is still
        // posted at the end.
        boolean isDataExist =(dataResult.size() > 0 && null !=fatherTimeString && fatherTimeString.size() > 0) ? true : false;
        if (isDataExist)
        {
            List<String> power = ParseUtils.castList(dataResult.get(0).get("power"), String.class);
            List<String> energy = ParseUtils.castList(dataResult.get(0).get("energy"), String.class);
            List<String> chargeEnergy = ParseUtils.castList(dataResult.get(0).get("chargeEnergy"), String.class);
            List<String> dischargeEnergy = ParseUtils.castList(dataResult.get(0).get("dischargeEnergy"), String.class);
            List<String> soc = ParseUtils.castList(dataResult.get(0).get("soc"), String.class);

            List<String> timeStrings = new ArrayList<>();
            String orginalTimeFormat = "";
            String targetTmeForamt = "";
            String timeString = "";
            String dataView ="";  //data for charts
            int freqType = 0;

            // Intraday turns "10:30:28" into "10:30" with code 0. Daily (1), monthly (2) and
            // yearly (3) convert yyyyMMdd, yyyyMM and yyyy into MM-dd, yyyy-MM and yyyy.
            switch (timeInterval) {
                case powerOnDayKey:
                default:
                    orginalTimeFormat="HH:mm:ss";
                    targetTmeForamt="HH:mm";
                    freqType = 0;
                    break;
                case dailyEnergyKey:
                    orginalTimeFormat="yyyyMMdd";
                    targetTmeForamt="MM-dd";
                    freqType = 1;
                    break;
                case monthlyEnergyKey:
                    orginalTimeFormat="yyyyMM";
                    targetTmeForamt="yyyy-MM";
                    freqType = 2;
                    break;
                case yearlyEnergyKey:
                    orginalTimeFormat="yyyy";
                    targetTmeForamt="yyyy";
                    freqType = 3;
                    break;
            }
            // One display label per input label, in input order.
            for (String timeString1 : fatherTimeString) {
                timeString = DateUtils.convertDate(timeString1, orginalTimeFormat, targetTmeForamt);
                timeStrings.add(timeString);
            }


            // Positional arguments for the page: frequency, labels, charge energy, discharge
            // energy, power, soc.
            dataView = "javascript:dataView(" + freqType + "," +
                    JsonUtils.toJson(timeStrings) + "," +
                    JsonUtils.toJson(chargeEnergy) + "," +
                    JsonUtils.toJson(dischargeEnergy) + "," +
                    JsonUtils.toJson(power) + "," +
                    JsonUtils.toJson(soc) +
                    ")";
            returnResult.put("strDataView", dataView);
            // A missing total becomes the text "null" rather than a fallback number.
            returnResult.put("chargeTotal", String.valueOf(dataResult.get(0).get("chargeTotal")));
            returnResult.put("dischargeTotal", String.valueOf(dataResult.get(0).get("dischargeTotal")));
        }
        result.postValue (returnResult);
    }

    /**
     * dataResult must hold at least one record, since get(0) on an empty list throws
     * IndexOutOfBoundsException. The "list" value is stringified and parsed as a list of maps, one
     * device per map.
     */
    public void loadDeviceList(Context context, List<Map<String, Object>> dataResult)
    {
        List<StorageDeviceInfo> listStorageDeviceInfo = new ArrayList<>();
        List<Map<String, Object>> tempList= ParseUtils.parseObjectMapList(String.valueOf(dataResult.get(0).get("list")));
        for (Map<String, Object> map:tempList) {
            // Fields are passed by position, and each missing key becomes the text "null", not a
            // Java null.
            StorageDeviceInfo storageDeviceInfo = new StorageDeviceInfo(
                            String.valueOf(map.get("ecuDevId")),
                            String.valueOf(map.get("systemId")),
                            String.valueOf(map.get("ecuCfgOrderId")),
                            String.valueOf(map.get("timezone")),
                            String.valueOf(map.get("timezoneId")),
                            String.valueOf(map.get("id")),
                            String.valueOf(map.get("ecuInfoId"))
            );
            listStorageDeviceInfo.add(storageDeviceInfo);
        }
        // The shared info is replaced before posting, so code reading it from BaseApplication sees
        // the new list even before observers run.
        BaseApplication.getApStorageInfo().setListStorageDeviceInfo(listStorageDeviceInfo);
        deviceList.postValue(listStorageDeviceInfo);
    }
}
