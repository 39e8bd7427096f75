/*
 * Pairs a date-time string with a double value so it can travel between Android components as a
 * Parcelable. writeToParcel writes the string and then the double. Both the private Parcel
 * constructor and CREATOR read them back in that same order, so changing one order without the
 * others would swap or corrupt fields.
 */
package com.lorsator.emapp.apStorage.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class PowerBean implements Parcelable {
    private String dateTime = "";
    private double value = 0;

    public PowerBean() {
    }

    /**
     * The Double argument is unboxed into value, so passing null throws NullPointerException.
     */
    public PowerBean(String str, Double insValue) {
        dateTime = str;
        value = insValue;
    }

    private PowerBean(Parcel parcel) {
        dateTime = parcel.readString();

        value = parcel.readDouble();
    }

    @Override
    public int describeContents() {
        // 0 means the parcel carries no file descriptors.
        return 0;
    }

    public String getDateTime() {
        return dateTime;
    }

    public double getValue() {
        return value;
    }

    public void setDateTime(String str) {
        dateTime = str;
    }

    public void setValue(double value) {
        this.value = value;
    }

    @Override
    public String toString() {
        // Only the value is printed, e.g. 1.5 gives "1.5", and the date-time is left out.
        String valueString = String.valueOf(value);

        return valueString;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(dateTime);
        parcel.writeDouble(value);
    }

    /**
     * 如果需要序列化实体类，则需要将该实体类实现Parcelable接口。
     * 该接口需要根据当前类的内容手动进行序列化以及反序列化操作，要求重写writeToParcel及
     * describeContents（默认即可）方法，如果一个类中包括List等数据，则需调用List的 readList函数进行反序列化，及writeList函数进行序列化。在writeToParcel及readFromParcel中操作的变量数据类型及顺序应保持一致，否则会导致反序列化后得到的属性值不正确。
     * 同时该实现类必须有名为CREATOR的 public static final接口对象，该对象会从一个 Parcel中创建其实现的类的对象.
     */
    public static final Parcelable.Creator<PowerBean> CREATOR = new Creator<PowerBean>() {
        @Override
        public PowerBean createFromParcel(Parcel source) {
            PowerBean bean = new PowerBean();
            bean.setDateTime(source.readString());

            bean.setValue(source.readDouble());
            return bean;
        }

        @Override
        public PowerBean[] newArray(
                int size) {
            return new PowerBean[size];
        }

    };
}
