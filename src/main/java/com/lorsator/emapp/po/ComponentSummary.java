/*
 * Holds four strings (power, time, detail, energy) with plain getters and setters. No value is
 * parsed or checked, so any number format is the caller's concern.
 */
package com.lorsator.emapp.po;

public class ComponentSummary {
    private String power;
    private String time;
    private String detail;
    private String energy;



    public ComponentSummary() {
    }

    @Override
    public String toString() {
        // energy is not included in this text, so two summaries that differ only in energy print
        // the same.
        return "ComponentSummary{" +
                "detail='" + detail + '\'' +
                ", power='" + power + '\'' +
                ", time='" + time + '\'' +
                '}';
    }

    public String getDetail() {
        return detail;
    }

    public String getEnergy() {
        return energy;
    }

    public String getPower() {
        return power;
    }

    public String getTime() {
        return time;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public void setEnergy(String energy) {
        this.energy = energy;
    }

    public void setPower(String power) {
        this.power = power;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
