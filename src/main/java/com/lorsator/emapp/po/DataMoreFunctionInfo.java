/*
 * Lets a function-list entry travel between Android components in a Parcel. writeToParcel writes
 * id and then name, the Parcel constructor reads them back in that same order, and CREATOR is the
 * static entry point Parcelable requires.
 */
package com.lorsator.emapp.po;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry of the data page's function list (id 0 = ECU, 1 = meter) with its display name.
 */
public class DataMoreFunctionInfo implements Parcelable {
    private int id;
    private String name;

    public DataMoreFunctionInfo() {
    }

    /**
     * The read order must match writeToParcel; changing one without the other swaps or garbles the
     * fields.
     */
    protected DataMoreFunctionInfo(Parcel in) {
        id = in.readInt();
        name = in.readString();
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
    }

    @Override
    public int describeContents() {
        // 0: the contents hold no file descriptors.
        return 0;
    }

    public static final Creator<DataMoreFunctionInfo> CREATOR = new Creator<DataMoreFunctionInfo>() {
        @Override
        public DataMoreFunctionInfo createFromParcel(Parcel in) {
            return new DataMoreFunctionInfo(in);
        }

        @Override
        public DataMoreFunctionInfo[] newArray(int size) {
            return new DataMoreFunctionInfo[size];
        }
    };
}
