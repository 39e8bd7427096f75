/*
 * Holds fragment slots for the home and chart pages plus an ECU id, and picks one of two home
 * fragments.
 */
package com.lorsator.emapp.apStorage.bean;

import androidx.fragment.app.Fragment;

public class PageShowBean {
    private Fragment homeFragmentByStorage;
    private Fragment homeFragmentByEcu;

    private Fragment storageChartFragmetByEcu;//电池


    private Fragment meterChartFragmetByEcu;//电表


    private Fragment ecuChartFragmentByEcu;//ecu


    private Fragment totalChartFragmentByEcu;//All in one

    private String ecuId;

    public PageShowBean() {
    }

    public PageShowBean(String ecuId) {
        this.ecuId = ecuId;
    }

    private String getEcuIdHome() {
        return "";
    }

    public Fragment getHomeFragment() {
        // getEcuIdHome returns an empty string, which never equals home, so this returns
        // homeFragmentByStorage.
        if ("home".equals(getEcuIdHome())) {
            return homeFragmentByEcu;
        } else {
            return homeFragmentByStorage;
        }
    }
}
