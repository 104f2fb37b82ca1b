/*
 * Wraps a brand list made of BLRmBrandInfo records from the app's database data package.
 */
package cn.com.broadlink.econtrol.plus.http.data;

import java.util.ArrayList;
import java.util.List;

import cn.com.broadlink.econtrol.plus.db.data.BLRmBrandInfo;

/**
 * The IR code cloud's brands of a device type (BLIRServicePresenter.getBrandList).
 */
public class RmBrandListResult extends BaseResult {

    /**
     * Starts empty, so a result without a list still yields an empty list instead of null;
     * setBrandlist(null) removes that guarantee.
     */
    private List<BLRmBrandInfo> brandlist = new ArrayList<BLRmBrandInfo>();

    public List<BLRmBrandInfo> getBrandlist() {
        return brandlist;
    }

    public void setBrandlist(List<BLRmBrandInfo> brandlist) {
        this.brandlist = brandlist;
    }
}
