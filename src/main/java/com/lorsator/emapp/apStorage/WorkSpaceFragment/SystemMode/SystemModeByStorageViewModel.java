/*
 * Converts the first record of a storage mode reply into a map of display-ready values and posts
 * it through LiveData. Time ranges arrive as a JSON array of digit strings, and only the first
 * entry of each is formatted as HH:MM-HH:MM, with defaults when none are present. Numeric settings
 * are normalised with fallback values, and the raw mode is also stored on the application-wide
 * storage info.
 */
package com.lorsator.emapp.apStorage.WorkSpaceFragment.SystemMode;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.meltato.R;
import com.lorsator.emapp.BaseApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.util2.ParseUtils;
import app.util2.CommUtils;
import com.alibaba.fastjson.JSON;
public class SystemModeByStorageViewModel extends ViewModel {


    private Map<String, String> settings;
    private MutableLiveData<Map<String, Object>> modeLiveData;

    public SystemModeByStorageViewModel() {
        modeLiveData = new MutableLiveData<>();
        settings = new HashMap<>();
    }

    public LiveData<Map<String, Object>> getModeLiveData() {
        return modeLiveData;
    }

    /**
     * Can be called off the main thread since results are posted. Only list.get(0) is read, so
     * extra records are ignored.
     */
    public void buildModeSettings(Context context, List<Map<String, Object>> list) {
        // An empty reply posts an empty map, which leaves the mode screen as it is.
        if (list.isEmpty()) {
            modeLiveData.postValue(new HashMap<>());
            return;
        }
        List<Map<String, Object>> mode = new ArrayList<>();
        List<String> peakPrice = new ArrayList<>();
        List<String> valleyPrice = new ArrayList<>();

        mode.addAll(list);

        Map<String, Object> map = new HashMap<>();
        // "-1" is the fallback value passed for mode.
        map.put("mode", ParseUtils.toPlainNumberStringOr(mode.get(0).get("mode"), String.valueOf(-1)));

        // A null parse result is treated as an empty list.
        List<String> peakTime = JSON.parseArray(String.valueOf(mode.get(0).get("peakTime")), String.class);
        if (peakTime == null) peakTime = new ArrayList<>();
        List<String> parseTime_peak = new ArrayList<>();
        for (String item : peakTime) {
            // Left-padding to 12 digits restores leading zeros lost from numeric values, so
            // 80000220000 becomes 080000220000. Characters 0-3 are the start hour and minute, and
            // characters 6-9 are the end.
            while (item.length() < 12) {
                item = "0" + item;
            }
            parseTime_peak.add(item);
        }
        if (parseTime_peak.size() > 0) {
            // If the start HHMM exceeds the end, the range crosses midnight and the next-day label
            // is placed before the end time. So 220000080000 gives 22:00- plus that label plus
            // 08:00, while 080000220000 gives 08:00-22:00.
            if (Double.parseDouble(parseTime_peak.get(0).substring(0, 4)) > Double.parseDouble(parseTime_peak.get(0).substring(6, 10))) {
                peakPrice.add(parseTime_peak.get(0).substring(0, 2) + ":" + parseTime_peak.get(0).substring(2, 4) + "-" + context.getResources().getString(R.string.ess_time_next_day));
            } else {
                peakPrice.add(parseTime_peak.get(0).substring(0, 2) + ":" + parseTime_peak.get(0).substring(2, 4) + "-");
            }

            peakPrice.set(0, peakPrice.get(0)
                    + parseTime_peak.get(0).substring(6, 8) + ":"
                    + parseTime_peak.get(0).substring(8, 10));
            map.put("peak", peakPrice.get(0));
            // peakTime keeps the raw reply value when present, but holds a one-item list of the
            // default string otherwise, so readers must accept either type.
            map.put("peakTime", mode.get(0).get("peakTime"));
        } else {
            // With no peak entry, the defaults are 08:00 to 22:00.
            parseTime_peak.add("080000220000");
            map.put("peak", "08:00-22:00");
            map.put("peakTime", parseTime_peak);
        }

        List<String> valleyTime = JSON.parseArray(String.valueOf(mode.get(0).get("valleyTime")), String.class);
        if (valleyTime == null) valleyTime = new ArrayList<>();
        List<String> parseTime_valley = new ArrayList<>();
        for (String item : valleyTime) {
            while (item.length() < 12) {
                item = "0" + item;
            }
            parseTime_valley.add(item);
        }
        if (parseTime_valley.size() > 0) {
            if (Double.parseDouble(parseTime_valley.get(0).substring(0, 4)) > Double.parseDouble(parseTime_valley.get(0).substring(6, 10))) {
                valleyPrice.add(parseTime_valley.get(0).substring(0, 2) + ":" + parseTime_valley.get(0).substring(2, 4) + "-" + context.getResources().getString(R.string.ess_time_next_day));
            } else {
                valleyPrice.add(parseTime_valley.get(0).substring(0, 2) + ":" + parseTime_valley.get(0).substring(2, 4) + "-");
            }

            valleyPrice.set(0, valleyPrice.get(0)
                    + parseTime_valley.get(0).substring(6, 8) + ":"
                    + parseTime_valley.get(0).substring(8, 10));
            map.put("valley", valleyPrice.get(0));
            map.put("valleyTime", mode.get(0).get("valleyTime"));
        } else {
            // The valley default is the overnight complement of the peak default: 22:00 to 08:00
            // the next day.
            map.put("valley", "22:00-" + CommUtils.getResStringOrDefault(R.string.ess_time_next_day, "") + "08:00");
            parseTime_valley.add("220000080000");
            map.put("valleyTime", parseTime_valley);
        }

        // Reply keys maxChargePower and maxDischargePower are stored under the map keys
        // maxChangePower and maxDischangePower. Each field has its own fallback, such as 5000 for
        // peakPower.
        map.put("maxChangePower", ParseUtils.toPlainNumberStringOr(mode.get(0).get("maxChargePower"), "0"));
        map.put("maxDischangePower", ParseUtils.toPlainNumberStringOr(mode.get(0).get("maxDischargePower"), "0"));
        map.put("essStatus", ParseUtils.toPlainNumberStringOr(mode.get(0).get("essStatus"), "2"));
        // Battery count comes from reply key B, falling back to "1"; valleycharge is always "1".
        map.put("batteryNum", ParseUtils.toPlainNumberStringOr(mode.get(0).get("B"), "1"));
        map.put("valleycharge", "1");
        map.put("backupSOC", ParseUtils.toPlainNumberStringOr(mode.get(0).get("backupSOC"), "0"));
        map.put("peakPower", ParseUtils.toPlainNumberStringOr(mode.get(0).get("peakPower"), "5000"));
        map.put("sellingFirst", ParseUtils.toPlainNumberStringOr(mode.get(0).get("sellingFirst"), "0"));
        // area and income are copied unconverted and may be null.
        map.put("area", mode.get(0).get("area"));
        map.put("income", mode.get(0).get("income"));

        // Uses the raw mode value, so a missing mode is stored as the text "null" rather than the
        // "-1" placed in the map.
        BaseApplication.getApStorageInfo().setStorageOperatingMode(String.valueOf(mode.get(0).get("mode")));

        modeLiveData.postValue(map);
    }


}
