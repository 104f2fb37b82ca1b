/*
 * Result type whose loadlist holds appliance entries. The list starts empty, so getLoadlist
 * returns an empty list until setLoadlist replaces it.
 */
package cn.com.broadlink.econtrol.plus.http.data;

import cn.com.broadlink.econtrol.plus.data.BLDevApplianceInfo;

import java.util.ArrayList;
import java.util.List;

public class QueryDevApplianceInfoResult extends BaseResult {

    private List<BLDevApplianceInfo> loadlist = new ArrayList<BLDevApplianceInfo>();

    public List<BLDevApplianceInfo> getLoadlist() {
        return loadlist;
    }

    public void setLoadlist(final List<BLDevApplianceInfo> loadlist) {
        this.loadlist = loadlist;
    }
}
