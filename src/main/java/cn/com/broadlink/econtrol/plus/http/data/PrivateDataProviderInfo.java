/*
 * Groups a list of set-top box providers under a province id and a city id.
 */
package cn.com.broadlink.econtrol.plus.http.data;

import java.util.ArrayList;
import java.util.List;

public class PrivateDataProviderInfo {

    /**
     * Primitive long, so an id that was never set reads as 0 and cannot be told apart from a real
     * 0.
     */
    private long provinceInfoId;

    private long cityInfoId;

    /**
     * Starts as an empty list and the getter hands out this same list, so adding to what
     * getProviderList returns changes this object; it is null only after setProviderList(null).
     */
    private List<RmStbProviderInfo> providerList = new ArrayList<RmStbProviderInfo>();

    public long getProvinceInfoId() {
        return provinceInfoId;
    }

    public void setProvinceInfoId(long provinceInfoId) {
        this.provinceInfoId = provinceInfoId;
    }

    public long getCityInfoId() {
        return cityInfoId;
    }

    public void setCityInfoId(long cityInfoId) {
        this.cityInfoId = cityInfoId;
    }

    public List<RmStbProviderInfo> getProviderList() {
        return providerList;
    }

    public void setProviderList(List<RmStbProviderInfo> providerList) {
        this.providerList = providerList;
    }
}
