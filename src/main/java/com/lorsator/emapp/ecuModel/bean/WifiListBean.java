/*
 * Wraps a list of Wi-Fi access point entries, each holding ecn, mac, rssi and ssid as strings.
 */
package com.lorsator.emapp.ecuModel.bean;

import java.util.ArrayList;

public class WifiListBean {
    /**
     * Stays null until setApList is called; no empty list is created.
     */
    private ArrayList<WifiInfo> apList;
    public ArrayList<WifiInfo> getApList() {
        return apList;
    }
    public void setApList(ArrayList<WifiInfo> apList) {
        this.apList = apList;
    }

    /**
     * Fields have no initial values, so each getter returns null until its setter runs. rssi is
     * kept as a string, so any numeric use needs parsing by the caller.
     */
    public static class WifiInfo{
        String ecn;
        String mac;
        String rssi;
        String ssid;

        public String getEcn() {
            return ecn;
        }
        public String getMac() {
            return mac;
        }
        public String getRssi() {
            return rssi;
        }
        public String getSsid() {
            return ssid;
        }

        public void setEcn(String ecn) {
            this.ecn = ecn;
        }

        public void setMac(String mac) {
            this.mac = mac;
        }

        public void setRssi(String rssi) {
            this.rssi = rssi;
        }

        public void setSsid(String ssid) {
            this.ssid = ssid;
        }
    }
}
