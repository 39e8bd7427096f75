/*
 * Holds identifying and display data for one unit (system id, ids, name, time zone) plus flags for
 * pv, meter and storage. It implements Parcelable so it can travel between Android components:
 * writeToParcel writes six strings and CREATOR reads them back in the same order. pvFlag,
 * meterFlag, storageFlag and storageName are not written, so after a parcel round trip they come
 * back null.
 */
package com.lorsator.emapp.po;

import android.os.Parcel;
import android.os.Parcelable;

public class ECUInfo implements Parcelable {

    private String systemId;
    private String showEcuId;
    private String timezone;
    private String timezone_name;

    private String ecuId;
    private String ecuName;

    private String pvFlag;
    private String meterFlag;

    private String storageFlag;
    private String storageName;

    public ECUInfo() {
    }

    public String getEcuId() {
        return ecuId;
    }

    public String getMeterFlag() {
        return meterFlag;
    }

    public String getPvFlag() {
        return pvFlag;
    }

    public String getShowEcuId() {
        return showEcuId;
    }

    public String getStorageFlag() {
        return storageFlag;
    }

    public String getStorageName() {
        return storageName;
    }

    public String getSystemId() {
        return systemId;
    }

    public String getTimezone() {
        return timezone;
    }

    public String getTimezone_name() {
        return timezone_name;
    }

    public void setEcuId(String ecuId) {
        this.ecuId = ecuId;
    }

    public void setMeterFlag(String meterFlag) {
        this.meterFlag = meterFlag;
    }

    public void setPvFlag(String pvFlag) {
        this.pvFlag = pvFlag;
    }

    public void setShowEcuId(String showEcuId) {
        this.showEcuId = showEcuId;
    }

    public void setStorageFlag(String storageFlag) {
        this.storageFlag = storageFlag;
    }

    public void setStorageName(String storageName) {
        this.storageName = storageName;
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




    public String getEcuName() {
        return ecuName;
    }

    public void setEcuName(String ecuName) {
        this.ecuName = ecuName;
    }

    @Override
    public String toString() {
        // Omits ecuName and every flag and storage field.
        return "ECUInfo{" +
                "systemId='" + systemId + '\'' +
                ", showEcuId='" + showEcuId + '\'' +
                ", timezone='" + timezone + '\'' +
                ", timezone_name='" + timezone_name + '\'' +
                ", ecuId='" + ecuId + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors, which is true since only strings are
        // written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in CREATOR exactly; Parcel has no field
        // names, so moving or adding a line on one side only shifts every later value into the
        // wrong field.
        dest.writeString(this.systemId);
        dest.writeString(this.showEcuId);
        dest.writeString(this.timezone);
        dest.writeString(this.timezone_name);
        dest.writeString(this.ecuId);
        dest.writeString(this.ecuName);
    }

    /**
     * Rebuilds an object through the setters, reading the six strings in the order writeToParcel
     * wrote them; fields not in the parcel keep their defaults, which are null.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator(){

        @Override
        public ECUInfo createFromParcel(Parcel source) {
            ECUInfo ecuInfo = new ECUInfo();
            ecuInfo.setSystemId(source.readString());
            ecuInfo.setShowEcuId(source.readString());
            ecuInfo.setTimezone(source.readString());
            ecuInfo.setTimezone_name(source.readString());
            ecuInfo.setEcuId(source.readString());
            ecuInfo.setEcuName(source.readString());
            return ecuInfo;
        }

        @Override
        public ECUInfo[] newArray(int size) {
            // Gives an empty array of the requested length, as Parcelable.Creator requires.
            return new ECUInfo[size];
        }
    };


}
