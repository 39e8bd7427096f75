/*
 * Groups the warning data from a storage check: three lists of string maps for system, pcs and
 * switch warnings, plus one map of warning flags, all exposed through getters only.
 */
package com.lorsator.emapp.apStorage.bean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SystemCheckByStorageBean {
    private List<Map<String, String>> listPcsWarningInfo;
    private List<Map<String, String>> listSwitchWarningInfo;
    private List<Map<String, String>> listSystemWarningInfo;
    private Map<String, String> mapWarningFlagInfo;

    /**
     * Starts with empty mutable collections, so the getters never return null for a bean built
     * this way.
     */
    public SystemCheckByStorageBean(){
        this.listSystemWarningInfo = new ArrayList<>();
        this.listPcsWarningInfo = new ArrayList<>();
        this.listSwitchWarningInfo = new ArrayList<>();
        this.mapWarningFlagInfo = new HashMap<>();
    }

    /**
     * The empty collections made first are replaced by the arguments, which are kept by reference,
     * so a null argument gives a null getter and later edits to the caller's collections show up
     * here.
     */
    public SystemCheckByStorageBean(List<Map<String, String>> listSystemWarningInfo, List<Map<String, String>> listPcsWarningInfo, List<Map<String, String>> listSwitchWarningInfo, Map<String, String> mapWarningFlagInfo){
        this.listSystemWarningInfo = new ArrayList<>();
        this.listPcsWarningInfo = new ArrayList<>();
        this.listSwitchWarningInfo = new ArrayList<>();
        this.mapWarningFlagInfo = new HashMap<>();
        this.mapWarningFlagInfo = mapWarningFlagInfo;
        this.listSystemWarningInfo = listSystemWarningInfo;
        this.listPcsWarningInfo = listPcsWarningInfo;
        this.listSwitchWarningInfo = listSwitchWarningInfo;
    }

    /**
     * Each getter returns the stored collection itself, and there are no setters, so editing the
     * returned collections is how the contents change after construction.
     */
    public List<Map<String,String>> getPcsWarningInfo(){
        return this.listPcsWarningInfo;
    }

    public List<Map<String,String>> getSwitchWarningInfo(){
        return this.listSwitchWarningInfo;
    }

    public List<Map<String,String>> getSystemWarningInfo(){
        return this.listSystemWarningInfo;
    }

    public Map<String,String> getWarningFlagInfo(){
        return this.mapWarningFlagInfo;
    }
}
