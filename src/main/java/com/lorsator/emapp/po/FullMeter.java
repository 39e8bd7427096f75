/*
 * Groups two insertion-ordered maps from String keys to MeterInfo with an int flag; the maps stay
 * null until set, while the flag starts at 0.
 */
package com.lorsator.emapp.po;

import java.util.LinkedHashMap;

public class FullMeter {
    private int flag;
    /**
     * LinkedHashMap keeps entries in the order they were put, so iterating yields that order
     * rather than a sorted one.
     */
    private LinkedHashMap<String, MeterInfo> meter;
    private LinkedHashMap<String, MeterInfo> thirdMeter;

    public FullMeter() {
        this.flag = 0;
    }

    public int getFlag() {
        return this.flag;
    }

    public LinkedHashMap<String, MeterInfo> getMeter() {
        return this.meter;
    }

    public LinkedHashMap<String, MeterInfo> getThirdMeter() {
        return this.thirdMeter;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public void setMeter(LinkedHashMap<String, MeterInfo> meter) {
        this.meter = meter;
    }

    public void setThirdMeter(LinkedHashMap<String, MeterInfo> thirdMeter) {
        this.thirdMeter = thirdMeter;
    }

    /**
     * Prints flag and meter only; thirdMeter is left out.
     */
    public String toString() {
        return "FullMeter{flag=" + this.flag + ", meter=" + this.meter + '}';
    }
}
