/*
 * Answer whose cities come in a list under "data".
 */
package cn.com.broadlink.econtrol.plus.http.data;

import java.util.ArrayList;
import java.util.List;

public class CityInfoNewResult extends BaseResult {

    /**
     * Starts as an empty list rather than null, so callers can iterate it even when no setter has
     * run.
     */
    private List<CityInfo> data = new ArrayList<CityInfo>();

    public List<CityInfo> getData() {
        return data;
    }

    public void setData(List<CityInfo> data) {
        this.data = data;
    }
}
