/*
 * Parcels a country as two strings: writeToParcel writes code then country, and the Parcel
 * constructor, reached through CREATOR, reads them back in that same order.
 */
package cn.com.broadlink.econtrol.plus.mvp.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A country of the address data: its code and its name in the app's language.
 */
public class CountryInfo implements Parcelable {

    private String code;

    private String country;

    public CountryInfo() {
    }

    /**
     * Both fields are strings, so a change of order on one side only would not fail; it would
     * silently swap the code and the name.
     */
    protected CountryInfo(Parcel in) {
        code = in.readString();
        country = in.readString();
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    @Override
    public int describeContents() {
        // 0 because the object holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(code);
        dest.writeString(country);
    }

    public static final Creator<CountryInfo> CREATOR = new Creator<CountryInfo>() {
        @Override
        public CountryInfo createFromParcel(Parcel in) {
            return new CountryInfo(in);
        }

        @Override
        public CountryInfo[] newArray(int size) {
            return new CountryInfo[size];
        }
    };
}
