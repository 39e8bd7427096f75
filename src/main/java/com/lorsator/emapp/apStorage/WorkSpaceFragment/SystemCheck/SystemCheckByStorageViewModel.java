/*
 * Turns a storage system-check reply into grouped warning entries for the ECU, ESS and switch
 * sections plus a summary flag, and publishes them through LiveData. loadCheckResult first clears
 * every shared list and map. It then picks one of three paths from the work code: a single
 * connection warning for -1, nothing for 0, and otherwise a parse of the first reply record into
 * per-device alarm lists. Each device's alarm string is scanned, every returned position is mapped
 * to a string resource name, and the resolved texts are numbered and joined into title and detail
 * strings. toSuggestionType narrows the reported ESS type to the category that picks the ESS
 * resource names.
 */
package com.lorsator.emapp.apStorage.WorkSpaceFragment.SystemCheck;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.meltato.R;
import com.lorsator.emapp.apStorage.bean.SystemCheckByStorageBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.util2.ParseUtils;
import app.util2.CommUtils;

public class SystemCheckByStorageViewModel extends ViewModel {

    /**
     * Reused list that is cleared and refilled on each load, so after any call it holds exactly
     * one bean; this same instance is what gets posted.
     */
    private List<SystemCheckByStorageBean> results;
    /**
     * Per-section warning entries, each a map with warnTitle, warnInfo and warnSuggest keys,
     * rebuilt on every load.
     */
    private List<Map<String, String>> ecuWarnings;
    private List<Map<String, String>> essWarnings;
    private List<Map<String, String>> switchWarnings;
    /**
     * Holds "flag" ("-1", "0" or "1") and, only on the -1 and 0 paths, "error"; the flag "1" path
     * leaves error unset.
     */
    private Map<String, String> summary;
    private MutableLiveData<List<SystemCheckByStorageBean>> resultLiveData;

    public SystemCheckByStorageViewModel() {
        resultLiveData = new MutableLiveData<>();
        results = new ArrayList<>();
        ecuWarnings = new ArrayList<>();
        essWarnings = new ArrayList<>();
        switchWarnings = new ArrayList<>();
        summary = new HashMap<>();
    }

    public LiveData<List<SystemCheckByStorageBean>> getResultLiveData() {
        return resultLiveData;
    }

    /**
     * work selects the path: -1 for a failed ECU connection, 0 for nothing to report, and any
     * other value for parsing list. On that last path list must hold at least one record, as only
     * list.get(0) is read. Clearing first matters because these field collections are handed to
     * the new bean, so entries from an earlier call would otherwise carry over.
     */
    public void loadCheckResult(Context context, int work, List<Map<String, Object>> list) {
        results.clear();
        ecuWarnings.clear();
        essWarnings.clear();
        switchWarnings.clear();
        summary.clear();

        int ecuIndex;
        int essIndex;
        int switchIndex;
        if (-1 == work) { //ECU连接异常
            summary.put("flag", "-1");
            summary.put("error", "-1");

            Map<String, String> map = new HashMap<>();
            String string = context.getResources().getString(R.string.ecu_connect_status);
            map.put("warnTitle", string);
            map.put("warnInfo", context.getString(R.string.ecu_connect_status));
            map.put("warnSuggest", context.getResources().getString(R.string.check_ecu_ap_reminder));
            ecuWarnings.add(map);

        } else if (0 != work) {
            summary.put("flag", "1");

            List<Map<String, Object>> ecuInfos = new ArrayList<>();
            List<Map<String, Object>> mEssInfos = new ArrayList<>();
            List<Map<String, Object>> switchInfos = new ArrayList<>();

            if (null != list.get(0).get("APecu")) {
                ecuInfos = ParseUtils.parseObjectMapList(String.valueOf(list.get(0).get("APecu")));
            }
            if (null != list.get(0).get("APpcs")) {
                mEssInfos = ParseUtils.parseObjectMapList(String.valueOf(list.get(0).get("APpcs")));
            }
            if (null != list.get(0).get("APSwitch")) {
                switchInfos = ParseUtils.parseObjectMapList(String.valueOf(list.get(0).get("APSwitch")));
            }

            // A missing key becomes the text "null" here, which toSuggestionType treats like an
            // empty type.
            String essType = String.valueOf(list.get(0).get("essType"));

            //ECU & Inverter
            ecuIndex = 1;
            // ecuIndex is set once before the loop, not per device, so numbering runs on across
            // devices: two alarms on the first ECU are 1 and 2, and the next ECU's first alarm is
            // 3.
            for (Map<String, Object> pramas : ecuInfos) {
                String alarmSum = "";
                String alarmSum1 = "";

                // Each entry returned for the alarm string is parsed as an int index. ECU resource
                // names are one-based, so index 0 resolves to ess_ecu_alarm_1 and index 4 to
                // ess_ecu_alarm_5. Every ECU alarm shares the same generic suggestion text.
                List<String> allAlarms = CommUtils.findSubstringPositions(String.valueOf(pramas.get("alarm")), "1");
                for (String rawAlarm : allAlarms) {
                    int _ind = Integer.parseInt(rawAlarm);
                    int sourceId = CommUtils.getResourceId("ess_ecu_alarm_" + (_ind + 1), "string");
                    int sourceId1 = CommUtils.getResourceId("check_ecu_inverter_other_reminder", "string");
                    // For each alarm, alarmSum gets a detail line plus a suggestion line ending in
                    // a blank line. alarmSum1 gets only the numbered texts on one line, separated
                    // by two spaces.
                    alarmSum += ecuIndex + "." + context.getResources().getString(sourceId) + "\n";
                    alarmSum += context.getResources().getString(R.string.system_check_suggest) + ":" + context.getResources().getString(sourceId1) + "\n\n";
                    alarmSum1 += ecuIndex + "." + context.getResources().getString(sourceId) + "  ";
                    ecuIndex += 1;
                }
                // A device with no alarms produces no entry.
                if (TextUtils.isEmpty(alarmSum1) || TextUtils.isEmpty(alarmSum)) {
                    continue;
                }

                String warnTitle = pramas.get("ID") + "   " + alarmSum1;
                // Trimming the last two characters drops the trailing "\n\n" of the final alarm;
                // the check above ensures at least one block was appended.
                String warnInfo = pramas.get("time") + "\n" + alarmSum.substring(0, alarmSum.length() - 2);

                // Stored as: warnTitle is the device ID alone, warnInfo is the ID followed by the
                // one-line alarm list, and warnSuggest is the time followed by the detailed text.
                Map<String, String> map = new HashMap<>();
                map.put("warnTitle", String.valueOf(pramas.get("ID")));
                map.put("warnInfo", warnTitle);
                map.put("warnSuggest", warnInfo);
                ecuWarnings.add(map);
            }

            //ESS
            essIndex = 1;
            for (Map<String, Object> pramas : mEssInfos) {
                String cate = toSuggestionType(essType);
                String alarmSum = "";
                String alarmSum1 = "";

                List<String> allAlarms = CommUtils.findSubstringPositions(String.valueOf(pramas.get("alarm")), "1");
                for (String el : allAlarms) {
                    // Certain codes are skipped per category: 49 in category "1", 31 in "2", and
                    // 3, 95, 29 and 121 in "3". Category "-1" skips none.
                    if (("1".equalsIgnoreCase(cate) && 49 == Integer.parseInt(el))
                            || ("2".equalsIgnoreCase(cate) && 31 == Integer.parseInt(el))
                            || ("3".equalsIgnoreCase(cate) && 3 == Integer.parseInt(el))
                            || ("3".equalsIgnoreCase(cate) && 95 == Integer.parseInt(el))
                            || ("3".equalsIgnoreCase(cate) && 29 == Integer.parseInt(el))
                            || ("3".equalsIgnoreCase(cate) && 121 == Integer.parseInt(el))) {
                        continue;
                    }

                    int code = Integer.parseInt(el);
                    String essAlarmByNum = "ess_alarm_";
                    String essSuggestByNum = "ess_suggestion_";
                    // Categories "1" and "-1" use the plain name and the others add the category,
                    // so code 7 gives ess_alarm_7 for "1" but ess_alarm_2_7 for "2". Unlike the
                    // ECU and switch sections, the index is used as is, not plus one.
                    if ("1".equalsIgnoreCase(cate)) {
                        essAlarmByNum += Integer.parseInt(el);
                        essSuggestByNum += Integer.parseInt(el);
                    } else if ("-1".equalsIgnoreCase(cate)) {
                        essAlarmByNum += Integer.parseInt(el);
                        essSuggestByNum += Integer.parseInt(el);
                    } else {
                        essAlarmByNum += cate + "_" + Integer.parseInt(el);
                        essSuggestByNum += cate + "_" + Integer.parseInt(el);
                    }
                    // If resolving either name fails, the exception is logged and that alarm is
                    // dropped without advancing essIndex, so numbering has no gaps.
                    try {
                        int idi = CommUtils.getResourceId(essAlarmByNum, "string");
                        int idi1 = CommUtils.getResourceId(essSuggestByNum, "string");

                        alarmSum += essIndex + "." + CommUtils.getResString(idi) + "\n";
                        alarmSum += CommUtils.getResString(R.string.system_check_suggest) + ":" + CommUtils.getResString(idi1) + "\n\n";
                        alarmSum1 += essIndex + "." + CommUtils.getResString(idi) + "  ";
                        essIndex += 1;
                    } catch (Exception e) {
                        Log.e("CheckViewModel", e.toString());
                    }
                }
                if (TextUtils.isEmpty(alarmSum1) || TextUtils.isEmpty(alarmSum)) {
                    continue;
                }

                String warnTitle = pramas.get("ID") + "   " + alarmSum1;
                String warnInfo = pramas.get("time") + "\n" + alarmSum.substring(0, alarmSum.length() - 2);

                Map<String, String> map = new HashMap<>();
                map.put("warnTitle", String.valueOf(pramas.get("ID")));
                map.put("warnInfo", warnTitle);
                map.put("warnSuggest", warnInfo);
                essWarnings.add(map);
            }

            //Switch
            switchIndex = 1;
            // Switch alarms follow the ECU pattern: one-based names, so index 2 gives
            // ess_switch_alarm_3, with the same generic suggestion. Failures are logged and
            // skipped as in the ESS section.
            for (Map<String, Object> pramas : switchInfos) {
                String alarmSum = "";
                String alarmSum1 = "";
                List<String> allAlarms = CommUtils.findSubstringPositions(String.valueOf(pramas.get("alarm")), "1");
                for (String el : allAlarms) {
                    int _ind = Integer.parseInt(el);
                    String _str = "ess_switch_alarm_" + (_ind + 1);
                    try {
                        int idi = CommUtils.getResourceId(_str, "string");
                        int idi1 = CommUtils.getResourceId("check_ecu_inverter_other_reminder", "string");

                        alarmSum += switchIndex + "." + context.getResources().getString(idi) + "\n";
                        alarmSum += context.getResources().getString(R.string.system_check_suggest) + ":" + context.getResources().getString(idi1) + "\n\n";
                        alarmSum1 += switchIndex + "." + context.getResources().getString(idi) + "  ";
                        switchIndex += 1;
                    } catch (Exception e) {
                        Log.e("CheckViewModel", e.toString());
                    }
                }
                if (TextUtils.isEmpty(alarmSum1) || TextUtils.isEmpty(alarmSum)) {
                    continue;
                }

                String warnTitle = pramas.get("ID") + "   " + alarmSum1;
                String warnInfo = pramas.get("time") + "\n" + alarmSum.substring(0, alarmSum.length() - 2);

                Map<String, String> map = new HashMap<>();
                map.put("warnTitle", String.valueOf(pramas.get("ID")));
                map.put("warnInfo", warnTitle);
                map.put("warnSuggest", warnInfo);
                switchWarnings.add(map);
            }

        } else {
            summary.put("flag", "0");
            summary.put("error", "0");
        }

        // Exactly one bean, built from the freshly filled field collections, is added; postValue
        // lets this run off the main thread.
        SystemCheckByStorageBean bean = new SystemCheckByStorageBean(ecuWarnings, essWarnings, switchWarnings, summary);
        results.add(bean);
        resultLiveData.postValue(results);
    }

    /**
     * Collapses the ESS type into a suggestion category. Empty or "null" counts as "1"; types 1-2
     * give "1", 3-5 give "2", 6-9 give "3", and anything else gives "-1". For example "4" returns
     * "2" and "12" returns "-1".
     */
    private String toSuggestionType(String essType) {
        String type=essType;
        if (TextUtils.isEmpty(essType) || "null".equalsIgnoreCase(essType)) {
            type="1";
        }
        switch (type) {
            case "1":
            case "2":
                type = "1";
                break;
            case "3":
            case "4":
            case "5":
                type = "2";
                break;
            case "6":
            case "7":
            case "8":
            case "9":
                type = "3";
                break;
            default:
                type = "-1";
        }
        return type;
    }
}
