/*
 * Result type holding postcode location entries in locatelist. It extends BLBaseResult, and the
 * list starts empty until setLocatelist replaces it.
 */
package cn.com.broadlink.econtrol.plus.http.data;

import cn.com.broadlink.base.BLBaseResult;

import java.util.ArrayList;
import java.util.List;

public class QueryPostcodeResult extends BLBaseResult {
    private List<PostCodeLocateInfo> locatelist = new ArrayList<PostCodeLocateInfo>();

    public List<PostCodeLocateInfo> getLocatelist() {
        return locatelist;
    }

    public void setLocatelist(final List<PostCodeLocateInfo> locatelist) {
        this.locatelist = locatelist;
    }
}
