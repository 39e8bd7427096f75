/*
 * Pairs a battery serial number with one of the four CODE_ status constants. errorCode starts at
 * CODE_NORMAL, and both setters return this so calls can be chained.
 */
package com.lorsator.emapp.apStorage.bean;

public class BatteryBean {
    public static final int CODE_NORMAL = 0;
    public static final int CODE_NULL = 1;
    public static final int CODE_REPEAT = 2;
    public static final int CODE_ERROR = 3;
    private String sn = "";
    private int errorCode = 0;

    public int getErrorCode() {
        return errorCode;
    }

    public String getSn() {
        return sn;
    }

    public BatteryBean setErrorCode(int errorCode) {
        this.errorCode = errorCode;
        return this;
    }

    public BatteryBean setSn(String sn) {
        this.sn = sn;
        return this;
    }
}
