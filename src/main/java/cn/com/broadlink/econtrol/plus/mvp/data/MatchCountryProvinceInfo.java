/*
 * Bundles three place parcelables into one so a picker can pass a whole choice at once.
 * writeToParcel writes country, province and city with writeParcelable, and the Parcel constructor
 * reads them back in the same order. Each read is given its own class's loader so the nested
 * CREATOR can be found.
 */
package cn.com.broadlink.econtrol.plus.mvp.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A chosen place: a country, and when known its province and city. Passed between the place
 * pickers as the INTENT_VALUE extra.
 */
public class MatchCountryProvinceInfo implements Parcelable {

    /**
     * Any of the three may be null. writeParcelable writes a null marker and readParcelable
     * returns null for it, so a country-only choice comes back with province and city still null.
     */
    private CountryInfo countryInfo;

    private ProvincesInfo provincesInfo;

    private CityInfo cityInfo;

    public MatchCountryProvinceInfo() {
    }

    protected MatchCountryProvinceInfo(Parcel in) {
        // The class loader passed must belong to the type being read; the framework uses it to
        // look up that type's CREATOR.
        countryInfo = in.readParcelable(CountryInfo.class.getClassLoader());
        provincesInfo = in.readParcelable(ProvincesInfo.class.getClassLoader());
        cityInfo = in.readParcelable(CityInfo.class.getClassLoader());
    }

    public CountryInfo getCountryInfo() {
        return countryInfo;
    }

    public void setCountryInfo(CountryInfo countryInfo) {
        this.countryInfo = countryInfo;
    }

    public ProvincesInfo getProvincesInfo() {
        return provincesInfo;
    }

    public void setProvincesInfo(ProvincesInfo provincesInfo) {
        this.provincesInfo = provincesInfo;
    }

    public CityInfo getCityInfo() {
        return cityInfo;
    }

    public void setCityInfo(CityInfo cityInfo) {
        this.cityInfo = cityInfo;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // flags are passed on so the nested objects are written with the same flags as this one.
        dest.writeParcelable(countryInfo, flags);
        dest.writeParcelable(provincesInfo, flags);
        dest.writeParcelable(cityInfo, flags);
    }

    public static final Creator<MatchCountryProvinceInfo> CREATOR = new Creator<MatchCountryProvinceInfo>() {
        @Override
        public MatchCountryProvinceInfo createFromParcel(Parcel in) {
            return new MatchCountryProvinceInfo(in);
        }

        @Override
        public MatchCountryProvinceInfo[] newArray(int size) {
            return new MatchCountryProvinceInfo[size];
        }
    };
}
