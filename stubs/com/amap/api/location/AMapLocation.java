// Stand-in for the AMap location SDK's AMapLocation, for this JVM (Robolectric) build only.
// A location result: error code 0 with address parts, or a non-zero error code and no address.
// Tests build one with the setters and hand it to AMapLocationClient.setTestLocation.
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {

    /** Stand-in code: no fix is available (no test has set one). The callers treat any non-zero code as failure. */
    public static final int ERROR_CODE_NO_FIX = 1;

    private int errorCode;
    private String country;
    private String province;
    private String city;

    public AMapLocation(String provider) {
        super(provider);
    }

    /** A copy, so that a fix handed to several clients is not shared. */
    public AMapLocation(AMapLocation other) {
        super(other);
        this.errorCode = other.errorCode;
        this.country = other.country;
        this.province = other.province;
        this.city = other.city;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }
}
