/*
 * Keeps two observable lists of string-keyed maps for a screen: one that callers set directly, and
 * one of ECU ids built from a reply. Both are published with postValue, so callers may update them
 * from a background thread and observers get the latest value on the main thread.
 */
package com.lorsator.emapp.apStorage.WorkSpaceFragment.EcuConnectionNetworkSetting;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.util2.ParseUtils;

public class EcuConnectionByStorageViewModel extends ViewModel {
    private MutableLiveData<List<Map<String,Object>>> listData = new MutableLiveData<>();
    private MutableLiveData<List<Map<String,Object>>> ecuIdListData = new MutableLiveData<>();

    public LiveData<List<Map<String,Object>>> getListData() {
        return listData;
    }

    public LiveData<List<Map<String,Object>>> getEcuIdListData() {
        return ecuIdListData;
    }

    public void setListData(List<Map<String, Object>> data) {
        listData.postValue(data);
    }

    /**
     * A false result ignores list and posts an empty list, which clears observers. A true result
     * reads only the "list" entry of the first element, so list must then be non-empty. Each
     * parsed id becomes its own map under key "ecuId".
     */
    public void parseEcuIds(boolean result, List<Map<String, Object>> list) {
        List<Map<String, Object>> newList = new ArrayList<>();
        if(result){
            String ecuIds = String.valueOf(list.get(0).get("list"));
            String[] ids = ParseUtils.parseStringArrayOrDefault(ecuIds,"");
            for(String id:ids){
                Map<String,Object> newMap = new HashMap<>();
                newMap.put("ecuId",id);
                newList.add(newMap);
            }
        }
        ecuIdListData.postValue(newList);

    }


}
