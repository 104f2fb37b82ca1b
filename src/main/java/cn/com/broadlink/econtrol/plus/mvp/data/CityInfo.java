/*
 * Parcels a city as two strings: writeToParcel writes code then city, and the Parcel constructor,
 * reached through CREATOR, reads them back in that order.
 */
package cn.com.broadlink.econtrol.plus.mvp.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A city of a province in the address data: its code and name.
 */
public class CityInfo implements Parcelable {

    private String code;

    private String city;

    public CityInfo() {
    }

    /**
     * Both fields are strings, so swapping these reads would fail silently, putting the name in
     * code and the code in city.
     */
    protected CityInfo(Parcel in) {
        code = in.readString();
        city = in.readString();
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    @Override
    public int describeContents() {
        // 0 because the object holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(code);
        dest.writeString(city);
    }

    public static final Creator<CityInfo> CREATOR = new Creator<CityInfo>() {
        @Override
        public CityInfo createFromParcel(Parcel in) {
            return new CityInfo(in);
        }

        @Override
        public CityInfo[] newArray(int size) {
            return new CityInfo[size];
        }
    };
}
