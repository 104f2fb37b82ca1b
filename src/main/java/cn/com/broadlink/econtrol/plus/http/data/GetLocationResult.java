/*
 * Parsed answer of a location query. The answer holds a single LocateInfo whose three parts come
 * from the mvp.data types imported above. The code flags success only when both of BaseResult's
 * codes are zero.
 */
package cn.com.broadlink.econtrol.plus.http.data;

import cn.com.broadlink.econtrol.plus.mvp.data.CityInfo;
import cn.com.broadlink.econtrol.plus.mvp.data.CountryInfo;
import cn.com.broadlink.econtrol.plus.mvp.data.ProvincesInfo;

/**
 * The app server's answer to "where is this phone": the country, province and city it locates
 * the request in.
 */
public class GetLocationResult extends BaseResult {
    private LocateInfo locateinfo;

    /**
     * Same test as BaseResult.isSuccess: for example, error 0 with status 3 gives false, and only
     * error 0 with status 0 gives true.
     */
    public boolean succeed() {
        return getError() == 0 && getStatus() == 0;
    }

    public LocateInfo getLocateinfo() {
        return locateinfo;
    }

    public void setLocateinfo(LocateInfo locateinfo) {
        this.locateinfo = locateinfo;
    }

    /**
     * Each part may be null when the answer lacks it; nothing here fills defaults.
     */
    public static class LocateInfo {
        private CountryInfo country;
        private ProvincesInfo province;
        /**
         * This CityInfo is the mvp.data class imported above, not the CityInfo of this package, so
         * the two cannot be swapped.
         */
        private CityInfo city;

        public CountryInfo getCountry() {
            return country;
        }

        public void setCountry(CountryInfo country) {
            this.country = country;
        }

        public ProvincesInfo getProvince() {
            return province;
        }

        public void setProvince(ProvincesInfo province) {
            this.province = province;
        }

        public CityInfo getCity() {
            return city;
        }

        public void setCity(CityInfo city) {
            this.city = city;
        }
    }
}
