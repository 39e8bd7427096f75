/*
 * Holds one day's figures: a duration, string totals such as max, average and co2, a nullable year
 * value, and parallel lists of time stamps, power, energy and price. It implements Parcelable; the
 * Parcel constructor reads the fields in exactly the order writeToParcel writes them, and CREATOR
 * calls that constructor. The lists are not checked for equal length.
 */
package com.lorsator.emapp.po;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class ECUPowerOnCurrentDay implements Parcelable {

    private int duration;
    private String total;
    private String max;
    private String co2;
    private String average;
    /**
     * Boxed Long so it can be null; writeValue and readValue carry a type tag, which lets a null
     * survive the parcel.
     */
    private Long maxYear;
    /**
     * Time stamps are Longs, while the matching power, energy and price values are strings.
     */
    private List<Long> time;
    private List<String> power;
    private List<String> energy;
    private List<String> price;

    public ECUPowerOnCurrentDay() {
    }

    /**
     * The reads must follow the write order in writeToParcel: an int, four strings, the tagged
     * maxYear, the time list, then three string lists.
     */
    protected ECUPowerOnCurrentDay(Parcel in) {
        duration = in.readInt();
        total = in.readString();
        max = in.readString();
        co2 = in.readString();
        average = in.readString();
        maxYear = (Long) in.readValue(Long.class.getClassLoader());
        // readList appends into an existing list, so time has to be created before the call.
        time = new ArrayList<>();
        in.readList(time,Long.class.getClassLoader());
        // createStringArrayList builds a new list from what writeStringList wrote.
        power = in.createStringArrayList();
        energy = in.createStringArrayList();
        price = in.createStringArrayList();
    }

    public static final Creator<ECUPowerOnCurrentDay> CREATOR = new Creator<ECUPowerOnCurrentDay>() {
        @Override
        public ECUPowerOnCurrentDay createFromParcel(Parcel in) {
            return new ECUPowerOnCurrentDay(in);
        }

        @Override
        public ECUPowerOnCurrentDay[] newArray(int size) {
            return new ECUPowerOnCurrentDay[size];
        }
    };

    public String getAverage() {
        return average;
    }

    public String getCo2() {
        return co2;
    }

    public int getDuration() {
        return duration;
    }

    public List<String> getEnergy() {
        return energy;
    }

    public String getMax() {
        return max;
    }

    public Long getMaxYear() {
        return maxYear;
    }

    public List<String> getPower() {
        return power;
    }

    public List<String> getPrice() {
        return price;
    }

    public List<Long> getTime() {
        return time;
    }

    public void setTime(List<Long> time) {
        this.time = time;
    }

    public String getTotal() {
        return total;
    }

    public void setAverage(String average) {
        this.average = average;
    }

    public void setCo2(String co2) {
        this.co2 = co2;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setEnergy(List<String> energy) {
        this.energy = energy;
    }

    public void setMax(String max) {
        this.max = max;
    }

    public void setMaxYear(Long maxYear) {
        this.maxYear = maxYear;
    }

    public void setPower(List<String> power) {
        this.power = power;
    }

    public void setPrice(List<String> price) {
        this.price = price;
    }

    public void setTotal(String total) {
        this.total = total;
    }

    @Override
    public String toString() {
        // Prints every field, the lists included, so the text grows with the number of entries.
        return "ECUPowerOnCurrentDay{" +
                "duration=" + duration +
                ", total='" + total + '\'' +
                ", max='" + max + '\'' +
                ", co2='" + co2 + '\'' +
                ", average='" + average + '\'' +
                ", maxYear=" + maxYear +
                ", time=" + time +
                ", power=" + power +
                ", energy=" + energy +
                ", price=" + price +
                '}';
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Any change to this sequence must be mirrored in the Parcel constructor, or later fields
        // will be read from the wrong position.
        dest.writeInt(duration);
        dest.writeString(total);
        dest.writeString(max);
        dest.writeString(co2);
        dest.writeString(average);
        dest.writeValue(maxYear);
        dest.writeList(time);
        dest.writeStringList(power);
        dest.writeStringList(energy);
        dest.writeStringList(price);
    }
}
