/*
 * Holds one component's placement and links: position, angle, channel, type, related info ids, a
 * substring count, an ordered power map and a Panel object. connectionLine, mainModule and
 * connect_module carry the same defaults as in Brief (0, true and 1). The class has no logic
 * beyond getters, setters and toString.
 */
package com.lorsator.emapp.po;

import java.util.LinkedHashMap;

public class ComponentDetail {
    private String inverterdevid;
    private String channel;
    private String inverterInfoId;
    /**
     * Grid position as plain ints; no range or sign check is made.
     */
    private int xposition;
    private int yposition;
    private int panelangle;
    private String panelinfoId;
    private String ecuinfoId;
    private String stringinfoId;
    private int substringNum;
    /**
     * Starts as an empty map, so the getter never gives null unless a caller sets null;
     * LinkedHashMap keeps keys in insertion order, and that is the order any reader walking it
     * will see.
     */
    private LinkedHashMap<String, String> powerInfo = new LinkedHashMap<>();

    private int connectionLine = 0;
    private boolean mainModule = true;
    private int connect_module = 1;

    private String type;
    /**
     * Kept apart from panelinfoId; setting one does not update the other, so both must be set to
     * stay consistent.
     */
    private Panel panelInfo;

    public ComponentDetail() {
    }

    public int getConnect_module() {
        return connect_module;
    }

    public int getConnectionLine() {
        return connectionLine;
    }

    public String getEcuinfoId() {
        return ecuinfoId;
    }

    public String getChannel() {
        return channel;
    }

    public String getInverterInfoId() {
        return inverterInfoId;
    }

    public String getInverterdevid() {
        return inverterdevid;
    }

    public Panel getPanelInfo() {
        return panelInfo;
    }

    public int getPanelangle() {
        return panelangle;
    }

    public String getPanelinfoId() {
        return panelinfoId;
    }

    /**
     * Returns the live map, so entries a caller adds or removes change this object.
     */
    public LinkedHashMap<String, String> getPowerInfo() {
        return powerInfo;
    }

    public String getStringinfoId() {
        return stringinfoId;
    }

    public int getSubstringNum() {
        return substringNum;
    }

    public String getType() {
        return type;
    }

    public int getXposition() {
        return xposition;
    }

    public int getYposition() {
        return yposition;
    }

    public boolean isMainModule() {
        return mainModule;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void setConnect_module(int connect_module) {
        this.connect_module = connect_module;
    }

    public void setConnectionLine(int connectionLine) {
        this.connectionLine = connectionLine;
    }

    public void setEcuinfoId(String ecuinfoId) {
        this.ecuinfoId = ecuinfoId;
    }

    public void setInverterInfoId(String inverterInfoId) {
        this.inverterInfoId = inverterInfoId;
    }

    public void setInverterdevid(String inverterdevid) {
        this.inverterdevid = inverterdevid;
    }

    public void setMainModule(boolean mainModule) {
        this.mainModule = mainModule;
    }

    public void setPanelInfo(Panel panelInfo) {
        this.panelInfo = panelInfo;
    }

    public void setPanelangle(int panelangle) {
        this.panelangle = panelangle;
    }

    public void setPanelinfoId(String panelinfoId) {
        this.panelinfoId = panelinfoId;
    }

    /**
     * Replaces the map reference instead of copying its entries.
     */
    public void setPowerInfo(LinkedHashMap<String, String> powerInfo) {
        this.powerInfo = powerInfo;
    }

    public void setStringinfoId(String stringinfoId) {
        this.stringinfoId = stringinfoId;
    }

    public void setSubstringNum(int substringNum) {
        this.substringNum = substringNum;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setXposition(int xposition) {
        this.xposition = xposition;
    }

    public void setYposition(int yposition) {
        this.yposition = yposition;
    }

    @Override
    public String toString() {
        // Leaves out powerInfo, panelInfo, connectionLine, mainModule and connect_module; type is
        // printed without quotes, unlike the other string fields.
        return "ComponentDetail{" +
                "inverterdevid='" + inverterdevid + '\'' +
                ", channel='" + channel + '\'' +
                ", type=" + type +
                ", inverterInfoId='" + inverterInfoId + '\'' +
                ", xposition=" + xposition +
                ", yposition=" + yposition +
                ", panelangle=" + panelangle +
                ", panelinfoId='" + panelinfoId + '\'' +
                ", ecuinfoId='" + ecuinfoId + '\'' +
                ", stringinfoId='" + stringinfoId + '\'' +
                ", substringNum=" + substringNum +
                '}';
    }
}
