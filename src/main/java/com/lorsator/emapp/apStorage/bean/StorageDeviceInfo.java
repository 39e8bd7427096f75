package com.lorsator.emapp.apStorage.bean;

import android.bluetooth.BluetoothDevice;

public class StorageDeviceInfo {
    private String ecuDevId;
    /**
     * Only the first constructor or setBluetoothDevice sets this field; the other two constructors
     * leave it null, so callers must null-check it.
     */
    private BluetoothDevice bluetoothDevice;
    private String bltName;
    private String btMac;
    private boolean bltFunction;
    private int storageFunction;
    private int pvFunction;
    private String ip;
    private String version;
    private String model;
    private String systemId;
    private String ecuCfgOrderId;
    private String timezone;
    private String timezoneId;
    private String id;
    private String ecuInfoId;

    private String wfMac;
    private String dcmIP;
    private String ssid;
    private String wfm;
    private int bltRssi;

    // The rssi argument is not stored; bltRssi starts at -200 and is set through setBltRssi.
    public StorageDeviceInfo(String ecuDevId, BluetoothDevice bluetoothDevice, String bltName, String btMac, int bltRssi, boolean bltFunction, int storageFunction, int pvFunction) {
        this.ip = "0.0.0.0";
        this.version = "";
        this.model = "";
        this.systemId = "";
        this.ecuCfgOrderId = "";
        this.timezone = "";
        this.timezoneId = "";
        this.id = "";
        this.ecuInfoId = "";
        this.wfMac = "";
        this.dcmIP = "";
        this.ssid = "";
        this.wfm = "";
        this.bltRssi = -200;
        this.ecuDevId = ecuDevId;
        this.bluetoothDevice = bluetoothDevice;
        this.bltName = bltName;
        this.btMac = btMac;
        this.bltFunction = bltFunction;
        this.storageFunction = storageFunction;
        this.pvFunction = pvFunction;
    }

    /**
     * Builds a device from a system record: the ids and timezone come from the arguments, the
     * Bluetooth name and MAC become "", bltFunction is false, and bluetoothDevice stays null.
     */
    public StorageDeviceInfo(String ecuDevId, String systemId, String ecuCfgOrderId, String timezone, String timezoneId, String id, String ecuInfoId) {
        this.ip = "0.0.0.0";
        this.version = "";
        this.model = "";
        this.storageFunction = 0;
        this.pvFunction = 0;
        this.bltName = "";
        this.btMac = "";
        this.wfMac = "";
        this.dcmIP = "";
        this.ssid = "";
        this.wfm = "";
        this.bltRssi = -200;
        this.bltFunction = false;
        this.ecuDevId = ecuDevId;
        this.systemId = systemId;
        this.ecuCfgOrderId = ecuCfgOrderId;
        this.timezone = timezone;
        this.timezoneId = timezoneId;
        this.id = id;
        this.ecuInfoId = ecuInfoId;
    }

    /**
     * Builds a device from a known ip, version and model: the system ids, timezone and Bluetooth
     * fields become "", bltFunction is false, and bluetoothDevice stays null.
     */
    public StorageDeviceInfo(String ecuDevId, String ip, String version, String model, int storageFunction, int pvFunction) {
        this.systemId = "";
        this.ecuCfgOrderId = "";
        this.timezone = "";
        this.timezoneId = "";
        this.id = "";
        this.ecuInfoId = "";
        this.bltName = "";
        this.btMac = "";
        this.wfMac = "";
        this.dcmIP = "";
        this.ssid = "";
        this.wfm = "";
        this.bltRssi = -200;
        this.bltFunction = false;
        this.ecuDevId = ecuDevId;
        this.ip = ip;
        this.version = version;
        this.model = model;
        this.storageFunction = storageFunction;
        this.pvFunction = pvFunction;
    }

    public boolean getBltFunction() {
        return this.bltFunction;
    }

    public String getBltName() {
        return this.bltName;
    }

    public int getBltRssi() {
        return this.bltRssi;
    }

    public BluetoothDevice getBluetoothDevice() {
        return this.bluetoothDevice;
    }

    public String getBtMac() {
        return this.btMac;
    }

    public String getDcmIP() {
        return this.dcmIP;
    }

    public String getEcuCfgOrderId() {
        return this.ecuCfgOrderId;
    }

    public String getEcuDevId() {
        return this.ecuDevId;
    }

    public String getEcuInfoId() {
        return this.ecuInfoId;
    }

    public String getId() {
        return this.id;
    }

    public String getIp() {
        return this.ip;
    }

    public String getModel() {
        return this.model;
    }

    public int getPvFunction() {
        return this.pvFunction;
    }

    public String getSsid() {
        return this.ssid;
    }

    public int getStorageFunction() {
        return this.storageFunction;
    }

    public String getSystemId() {
        return this.systemId;
    }

    public String getTimezone() {
        return this.timezone;
    }

    public String getTimezoneId() {
        return this.timezoneId;
    }

    public String getVersion() {
        return this.version;
    }

    public String getWfMac() {
        return this.wfMac;
    }

    public String getWfm() {
        return this.wfm;
    }

    public void setBltFunction(boolean bltFunction) {
        this.bltFunction = bltFunction;
    }

    public void setBltName(String bltName) {
        this.bltName = bltName;
    }

    public void setBltRssi(int bltRssi) {
        this.bltRssi = bltRssi;
    }

    public void setBluetoothDevice(BluetoothDevice bluetoothDevice) {
        this.bluetoothDevice = bluetoothDevice;
    }

    public void setBtMac(String btMac) {
        this.btMac = btMac;
    }

    public void setDcmIP(String dcmIP) {
        this.dcmIP = dcmIP;
    }

    public void setEcuCfgOrderId(String ecuCfgOrderId) {
        this.ecuCfgOrderId = ecuCfgOrderId;
    }

    public void setEcuDevId(String ecuDevId) {
        this.ecuDevId = ecuDevId;
    }

    public void setEcuInfoId(String ecuInfoId) {
        this.ecuInfoId = ecuInfoId;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public void setTimezoneId(String timezoneId) {
        this.timezoneId = timezoneId;
    }

    public void setWfMac(String wfMac) {
        this.wfMac = wfMac;
    }

    public void setWfm(String wfm) {
        this.wfm = wfm;
    }

    /**
     * Concatenates with no separator and shows no other field, so ecuDevId "A1" prints as
     * "ecuDevIdA1" and a null id prints as "ecuDevIdnull".
     */
    @Override
    public String toString() {
        return "ecuDevId" + this.ecuDevId;
    }
}
