/*
 * Holds one day's meter figures and carries them between Android components as a Parcelable. The
 * totals and maxima are strings, the duration is an int, and the series are lists. writeToParcel
 * flattens every field into a Parcel in a fixed sequence. The Parcel constructor, reached through
 * CREATOR, reads them back in that same sequence, so the two methods must always change together.
 * Getters and setters hand over the stored references directly, with no copying.
 */
package com.lorsator.emapp.po;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class MeterPowerOnCurrentDay  implements Parcelable {
    private String consumptionMax;
    private String co2;
    private String consumptionTotal;
    private String usageTotal;
    /**
     * The only int field: it is written with writeInt and read with readInt, while every other
     * scalar goes through writeString and readString.
     */
    private int duration;
    private String usageMax;
    private String productionTotal;
    private String buyTotal;
    private String sellTotal;
    private String productionMax;
    private List<String> consumptionPower;
    private List<String> productionEnergy;
    private List<String> productionPower;
    private List<String> consumptionEnergy;
    private List<String> usagePower;
    private List<String> usageEnergy;
    /**
     * time is written with writeList and rebuilt element by element using Long's class loader, not
     * handled as a string list like the series above it.
     */
    private List<Long> time;


    /**
     * sellEnergy and buyEnergy are raw ArrayLists, so their element type is unchecked. Whatever
     * writeList can flatten is written, and it is read back with this class's class loader.
     */
    private ArrayList sellEnergy;
    private ArrayList buyEnergy;

    /**
     * Leaves every reference field null and duration at 0, for code that fills the object through
     * setters.
     */
    public MeterPowerOnCurrentDay() {

    }

    // Reads the fields in the same order as writeToParcel writes them
    protected MeterPowerOnCurrentDay(Parcel in) {
        consumptionMax = in.readString();
        co2 = in.readString();
        consumptionTotal = in.readString();
        usageTotal = in.readString();
        // duration sits between usageTotal and usageMax in the stream, so reading it with
        // readString would shift every later field.
        duration = in.readInt();
        usageMax = in.readString();
        productionTotal = in.readString();
        productionMax = in.readString();
        // createStringArrayList returns null when writeStringList was given null, so these six
        // lists can be null after unmarshalling.
        consumptionPower = in.createStringArrayList();
        productionEnergy = in.createStringArrayList();
        productionPower = in.createStringArrayList();
        consumptionEnergy = in.createStringArrayList();
        usagePower = in.createStringArrayList();
        usageEnergy = in.createStringArrayList();
        // readList appends into the list it is given, so a fresh ArrayList is created first. If
        // null was written, nothing is appended and the field ends up an empty list rather than
        // null.
        time = new ArrayList();
        in.readList(time,Long.class.getClassLoader());
        sellEnergy = new ArrayList();
        in.readList(sellEnergy, getClass().getClassLoader());
        buyEnergy = new ArrayList();
        in.readList(buyEnergy, getClass().getClassLoader());
        // sellTotal and buyTotal come last in the stream although they are declared in the middle
        // of the fields. The parcel order, not the declaration order, is what must match
        // writeToParcel.
        sellTotal= in.readString();
        buyTotal= in.readString();


    }


    /**
     * Returns the stored list itself, so a caller that adds to it changes this object.
     */
    public ArrayList getBuyEnergy() {
        return buyEnergy;
    }

    public String getBuyTotal() {
        return buyTotal;
    }

    public String getCo2() {
        return co2;
    }

    public List<String> getConsumptionEnergy() {
        return consumptionEnergy;
    }

    public String getConsumptionMax() {
        return consumptionMax;
    }

    public List<String> getConsumptionPower() {
        return consumptionPower;
    }

    public String getConsumptionTotal() {
        return consumptionTotal;
    }

    public int getDuration() {
        return duration;
    }

    public List<String> getProductionEnergy() {
        return productionEnergy;
    }

    public String getProductionMax() {
        return productionMax;
    }

    public List<String> getProductionPower() {
        return productionPower;
    }

    public String getProductionTotal() {
        return productionTotal;
    }

    public ArrayList getSellEnergy() {
        return sellEnergy;
    }

    public String getSellTotal() {
        return sellTotal;
    }

    public List<Long> getTime() {
        return time;
    }

    public List<String> getUsageEnergy() {
        return usageEnergy;
    }

    public String getUsageMax() {
        return usageMax;
    }

    public List<String> getUsagePower() {
        return usagePower;
    }

    public String getUsageTotal() {
        return usageTotal;
    }

    public void setBuyEnergy(ArrayList buyEnergy) {
        this.buyEnergy = buyEnergy;
    }

    public void setBuyTotal(String buyTotal) {
        this.buyTotal = buyTotal;
    }

    public void setCo2(String co2) {
        this.co2 = co2;
    }

    public void setConsumptionEnergy(List<String> consumptionEnergy) {
        this.consumptionEnergy = consumptionEnergy;
    }

    public void setConsumptionMax(String consumptionMax) {
        this.consumptionMax = consumptionMax;
    }

    public void setConsumptionPower(List<String> consumptionPower) {
        this.consumptionPower = consumptionPower;
    }

    public void setConsumptionTotal(String consumptionTotal) {
        this.consumptionTotal = consumptionTotal;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setProductionEnergy(List<String> productionEnergy) {
        this.productionEnergy = productionEnergy;
    }

    public void setProductionMax(String productionMax) {
        this.productionMax = productionMax;
    }

    public void setProductionPower(List<String> productionPower) {
        this.productionPower = productionPower;
    }

    public void setProductionTotal(String productionTotal) {
        this.productionTotal = productionTotal;
    }

    public void setSellEnergy(ArrayList sellEnergy) {
        this.sellEnergy = sellEnergy;
    }

    public void setSellTotal(String sellTotal) {
        this.sellTotal = sellTotal;
    }

    public void setTime(List<Long> time) {
        this.time = time;
    }

    public void setUsageEnergy(List<String> usageEnergy) {
        this.usageEnergy = usageEnergy;
    }

    public void setUsageMax(String usageMax) {
        this.usageMax = usageMax;
    }

    public void setUsagePower(List<String> usagePower) {
        this.usagePower = usagePower;
    }

    public void setUsageTotal(String usageTotal) {
        this.usageTotal = usageTotal;
    }

    @Override
    public String toString() {
        // Lists are rendered with their own toString, so a null list appears as null and an empty
        // one as [].
        return "MeterPowerOnCurrentDay{" +
                "consumptionMax='" + consumptionMax + '\'' +
                ", co2='" + co2 + '\'' +
                ", consumptionTotal='" + consumptionTotal + '\'' +
                ", usageTotal='" + usageTotal + '\'' +
                ", duration=" + duration +
                ", usageMax='" + usageMax + '\'' +
                ", productionTotal='" + productionTotal + '\'' +
                ", productionMax='" + productionMax + '\'' +
                ", consumptionPower=" + consumptionPower +
                ", productionEnergy=" + productionEnergy +
                ", productionPower=" + productionPower +
                ", consumptionEnergy=" + consumptionEnergy +
                ", usagePower=" + usagePower +
                ", usageEnergy=" + usageEnergy +
                ", time=" + time +
                ", sellEnergy=" + sellEnergy +
                ", buyEnergy=" + buyEnergy +
                ", sellTotal=" + sellTotal +
                ", buyTotal=" + buyTotal +
                '}';
    }

    @Override
    public int describeContents() {
        // Zero means the parcel holds no file descriptors, which fits because only strings, an int
        // and lists are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order is the wire format, and each step must match the read at the same
        // position in the Parcel constructor. For example, swapping productionTotal and
        // productionMax here alone would swap their values on the receiving side with no error
        // raised.
        dest.writeString(consumptionMax);
        dest.writeString(co2);
        dest.writeString(consumptionTotal);
        dest.writeString(usageTotal);
        dest.writeInt(duration);
        dest.writeString(usageMax);
        dest.writeString(productionTotal);

        dest.writeString(productionMax);
        dest.writeStringList(consumptionPower);
        dest.writeStringList(productionEnergy);
        dest.writeStringList(productionPower);
        dest.writeStringList(consumptionEnergy);
        dest.writeStringList(usagePower);
        dest.writeStringList(usageEnergy);

        dest.writeList(time);

        dest.writeList(sellEnergy);
        dest.writeList(buyEnergy);
        dest.writeString(sellTotal);
        dest.writeString(buyTotal);

    }

    /**
     * Android looks up this static field by the name CREATOR when unmarshalling. createFromParcel
     * delegates to the Parcel constructor, and newArray only allocates an array of nulls of the
     * requested size.
     */
    public  static final Creator<MeterPowerOnCurrentDay> CREATOR = new Creator<MeterPowerOnCurrentDay>() {
        @Override
        public MeterPowerOnCurrentDay createFromParcel(Parcel in) {
            return new MeterPowerOnCurrentDay(in);
        }

        @Override
        public MeterPowerOnCurrentDay[] newArray(int size) {
            return new MeterPowerOnCurrentDay[size];
        }
    };
}
