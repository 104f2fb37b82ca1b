/*
 * Carries a province's code and name between Android components as a Parcelable: writeToParcel
 * writes the two strings, and CREATOR rebuilds the object through the Parcel constructor.
 */
package cn.com.broadlink.econtrol.plus.mvp.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A province (or state) of a country in the address data: its code and name.
 */
public class ProvincesInfo implements Parcelable {

    private String code;

    private String province;

    public ProvincesInfo() {
    }

    /**
     * Reads the fields in the order writeToParcel writes them, code then province; if one side
     * swapped the order, each value would land in the other field.
     */
    protected ProvincesInfo(Parcel in) {
        code = in.readString();
        province = in.readString();
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(code);
        dest.writeString(province);
    }

    /**
     * Android uses this to rebuild single instances and arrays from a Parcel.
     */
    public static final Creator<ProvincesInfo> CREATOR = new Creator<ProvincesInfo>() {
        @Override
        public ProvincesInfo createFromParcel(Parcel in) {
            return new ProvincesInfo(in);
        }

        @Override
        public ProvincesInfo[] newArray(int size) {
            return new ProvincesInfo[size];
        }
    };
}
