/*
 * Turns raw ECU query results into display rows and a status map, and publishes both through
 * LiveData to the activity. processProgress copies each raw progress row into strings with a
 * placeholder level of 0. matchUids joins progress rows with signal-level rows by uid and keeps a
 * row's level only when it has a positive short address. Both methods clear and refill the same
 * list and map instances before posting them, so observers receive the same objects each time. An
 * empty status map means success, and errors are reported as an errorInfo key with continueFlag
 * "false".
 */
package com.lorsator.emapp.ecuModel.setting.InverterProgress;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InverterProgressViewModel  extends ViewModel {
    private List<Map<String, Object>> progressList = new ArrayList<>();
    private List<Map<String, Object>> matchedList = new ArrayList<>();
    private Map<String, Object> statusMap = new HashMap<>();
    /**
     * Counts null progress results across the ViewModel's lifetime and is never reset by a
     * successful result.
     */
    private int retryCount = 0;

    private MutableLiveData<List<Map<String, Object>>> progressLiveData = new MutableLiveData<>();
    private MutableLiveData<Map<String, Object>> statusLiveData = new MutableLiveData<>();
    private MutableLiveData<List<Map<String, Object>>> matchedLiveData = new MutableLiveData<>();

    public InverterProgressViewModel() {
        progressList = new ArrayList<>();
        matchedList = new ArrayList<>();
    }

    public LiveData<Map<String, Object>> getStatus(){
        return statusLiveData;
    }

    public LiveData<List<Map<String, Object>>> getMatchedList(){
        return matchedLiveData;
    }

    public LiveData<List<Map<String, Object>>> getProgressList() {
        return progressLiveData;
    }

    public void matchUids(List<Map<String, Object>> uidList, List<Map<String, Object>> pendingList){
        // Cleared first, so a successful match posts an empty map, which the activity's status
        // observer ignores.
        statusMap.clear();
        if(pendingList != null){
            if(!pendingList.isEmpty()){
                // A first row whose uid is "error_ecuid", in any letter case, marks the whole
                // response as an ECU error rather than data.
                if("error_ecuid".equalsIgnoreCase(String.valueOf(pendingList.get(0).get("uid")))){
                    statusMap.put("errorInfo", "ecu_ssid_error");
                    statusMap.put("continueFlag", "false");
                } else {
                    List<Map<String, Object>> tempList = new ArrayList<>();
                    for(int i = 0; i < uidList.size(); i++) {
                        for(Map<String, Object> pendingMap : pendingList){
                            // The raw uid is turned into a string, but the pending uid is compared
                            // as stored, so it only matches if it is an equal String. The break
                            // keeps the first matching pending row per uid. A uid with no pending
                            // row is left out, so [A, B] matched against [B] gives [B].
                            if(String.valueOf(uidList.get(i).get("uid")).equals(pendingMap.get("uid"))){
                                // A short address that is not an integer string makes parseInt
                                // throw, and a null or non-positive one falls to the else branch
                                // with level 0.
                                if (uidList.get(i).get("short_address") != null && !String.valueOf(uidList.get(i).get("short_address")).isEmpty() && Integer.parseInt(String.valueOf(uidList.get(i).get("short_address"))) > 0) {
                                    Map<String, Object> map = new HashMap<>();
                                    map.put("network_progress", String.valueOf(uidList.get(i).get("network_progress")));
                                    map.put("uid", String.valueOf(uidList.get(i).get("uid")));
                                    map.put("short_address", String.valueOf(uidList.get(i).get("short_address")));
                                    map.put("level", pendingMap.get("level"));
                                    tempList.add(map);
                                } else {
                                    Map<String, Object> map = new HashMap<>();
                                    map.put("network_progress", String.valueOf(uidList.get(i).get("network_progress")));
                                    map.put("uid", String.valueOf(uidList.get(i).get("uid")));
                                    map.put("short_address", String.valueOf(uidList.get(i).get("short_address")));
                                    map.put("level", 0);
                                    tempList.add(map);
                                }
                                break;
                            }
                        }
                    }
                    // Only replaced on this path; on error paths matchedList keeps its previous
                    // contents and is still posted below.
                    matchedList.clear();
                    matchedList.addAll(tempList);
                }
            } else {
                statusMap.put("errorInfo", "ecu_no_uid");
                statusMap.put("continueFlag", "false");
            }
        } else {
            statusMap.put("errorInfo", "get_failed");
            statusMap.put("continueFlag", "false");
        }
        // Both values are posted on every call, including error paths, and each observer returns
        // early when its value is empty.
        statusLiveData.postValue(statusMap);
        matchedLiveData.postValue(matchedList);

    }

    public void processProgress(List<Map<String, Object>> uidList){
        // Cleared up front, so every error path posts an empty list and the progress observer
        // schedules no further poll.
        progressList.clear();
        statusMap.clear();
        if(uidList != null){
            if(!uidList.isEmpty()){
                if("error_ecuid".equalsIgnoreCase(String.valueOf(uidList.get(0).get("uid")))){
                    statusMap.put("errorInfo", "ecu_ssid_error");
                    statusMap.put("continueFlag", "false");
                } else {
                    for(int i = 0; i < uidList.size(); i++){
                        Map<String, Object> map = new HashMap<>();
                        map.put("network_progress", String.valueOf(uidList.get(i).get("network_progress")));
                        map.put("uid", String.valueOf(uidList.get(i).get("uid")));
                        map.put("short_address", String.valueOf(uidList.get(i).get("short_address")));
                        // Integer 0 is a placeholder until matchUids supplies real levels, and the
                        // adapter draws it as signal_1.
                        map.put("level",0);
                        progressList.add(map);
                    }
                }
            } else {
                statusMap.put("errorInfo", "ecu_no_uid");
                statusMap.put("continueFlag", "false");
            }

        } else {

            // A null result is retried twice before giving up. With retryCount 0 it asks again and
            // becomes 1; with 1 it asks again and becomes 2; with 2 it reports get_failed and
            // stops polling.
            if(retryCount >= 2){
                statusMap.put("errorInfo", "get_failed");
                statusMap.put("continueFlag", "false");
            } else {
                statusMap.put("errorInfo", "get_again");
                statusMap.put("continueFlag", "true");
            }
            retryCount ++;
        }
        statusLiveData.postValue(statusMap);
        progressLiveData.postValue(progressList);

    }
}
