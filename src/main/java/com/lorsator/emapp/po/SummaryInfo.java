/*
 * Plain holder for summary statistics: nine boxed Float values and an int type, read and written
 * only through getters and setters, with no checks or derived values.
 */
package com.lorsator.emapp.po;

public class SummaryInfo {
    // statistics
    private Float power;
    private Float today;
    private Float month;
    private Float year;
    private Float total;
    private Float capacity;
    private Float co2;
    private Float tree;
    private Float duration;
    /**
     * type is a primitive int, so it reads 0 until setType is called and cannot be absent the way
     * the Float fields can.
     */
    private int type;

    public Float getCapacity() {
        return capacity;
    }

    public Float getCo2() {
        return co2;
    }

    public Float getDuration() {
        return duration;
    }

    public Float getMonth() {
        return month;
    }

    public Float getPower() {
        return power;
    }

    public Float getToday() {
        return today;
    }

    public Float getTotal() {
        return total;
    }

    public Float getTree() {
        return tree;
    }

    public int getType() {
        return type;
    }

    public Float getYear() {
        return year;
    }

    public void setCapacity(Float capacity) {
        this.capacity = capacity;
    }

    public void setCo2(Float co2) {
        this.co2 = co2;
    }

    public void setDuration(Float duration) {
        this.duration = duration;
    }

    public void setMonth(Float month) {
        this.month = month;
    }

    public void setPower(Float power) {
        this.power = power;
    }

    public void setToday(Float today) {
        this.today = today;
    }

    public void setTotal(Float total) {
        this.total = total;
    }

    public void setTree(Float tree) {
        this.tree = tree;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setYear(Float year) {
        this.year = year;
    }

    @Override
    public String toString() {
        // Unset Float fields print as null here, which sets them apart from a real 0.0.
        return "SummaryInfo{" +
                "power=" + power +
                ", today=" + today +
                ", month=" + month +
                ", year=" + year +
                ", total=" + total +
                ", capacity=" + capacity +
                ", co2=" + co2 +
                ", tree=" + tree +
                ", duration=" + duration +
                ", type=" + type +
                '}';
    }
}
