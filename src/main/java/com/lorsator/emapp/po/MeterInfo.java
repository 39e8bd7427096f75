/*
 * Holds six String fields for a meter entry and lets Android pass it between components as a
 * Parcelable. writeToParcel writes the fields in a fixed order. The protected Parcel constructor,
 * which CREATOR calls when unparceling, reads them back in that same order. Adding or moving a
 * field means changing both lists in step, or values land in the wrong fields.
 */
package com.lorsator.emapp.po;

import android.os.Parcel;
import android.os.Parcelable;

public class MeterInfo implements Parcelable {
    /**
     * CREATOR must be public, static and named exactly this for Android to rebuild MeterInfo
     * objects from a Parcel; newArray only allocates an empty array of the requested size.
     */
    public static final Parcelable.Creator<MeterInfo> CREATOR = new Parcelable.Creator<MeterInfo>() {
        public MeterInfo createFromParcel(Parcel parcel) {
            return new MeterInfo(parcel);
        }

        public MeterInfo[] newArray(int size) {
            return new MeterInfo[size];
        }
    };
    private String ecuId;
    private String meterFlag;
    private String showEcuId;
    private String systemId;
    private String timezone;
    private String timezone_name;

    /**
     * The no-argument constructor leaves every field null.
     */
    public MeterInfo() {
    }

    public String getEcuId() {
        return this.ecuId;
    }

    public String getMeterFlag() {
        return this.meterFlag;
    }

    public String getShowEcuId() {
        return this.showEcuId;
    }

    public String getSystemId() {
        return this.systemId;
    }

    public String getTimezone() {
        return this.timezone;
    }

    public String getTimezone_name() {
        return this.timezone_name;
    }

    public void setEcuId(String ecuId) {
        this.ecuId = ecuId;
    }

    public void setMeterFlag(String meterFlag) {
        this.meterFlag = meterFlag;
    }

    public void setShowEcuId(String showEcuId) {
        this.showEcuId = showEcuId;
    }

    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public void setTimezone_name(String timezone_name) {
        this.timezone_name = timezone_name;
    }

    public String toString() {
        return "MeterInfo{systemId='" + this.systemId + '\'' + ", ecuId='" + this.ecuId + '\'' + ", timezone='" + this.timezone + '\'' + ", timezone_name='" + this.timezone_name + '\'' + ", showEcuId='" + this.showEcuId + '\'' + ", meterFlag='" + this.meterFlag + '\'' + '}';
    }

    // Reads the fields in the same order writeToParcel writes them.
    protected MeterInfo(Parcel parcel) {
        this.systemId = parcel.readString();
        this.ecuId = parcel.readString();
        this.timezone = parcel.readString();
        this.timezone_name = parcel.readString();
        this.showEcuId = parcel.readString();
        this.meterFlag = parcel.readString();
    }

    /**
     * Returns 0 because no field holds a file descriptor.
     */
    public int describeContents() {
        return 0;
    }

    /**
     * flags is not used; writeString accepts null, so unset fields travel as null and come back as
     * null.
     */
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.systemId);
        parcel.writeString(this.ecuId);
        parcel.writeString(this.timezone);
        parcel.writeString(this.timezone_name);
        parcel.writeString(this.showEcuId);
        parcel.writeString(this.meterFlag);
    }
}
