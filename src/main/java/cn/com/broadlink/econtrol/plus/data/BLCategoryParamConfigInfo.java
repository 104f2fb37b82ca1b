/*
 * Plain holder pairing service strings and product ids with one params string, with getters and
 * setters only.
 */
package cn.com.broadlink.econtrol.plus.data;

import java.util.ArrayList;
import java.util.List;

public class BLCategoryParamConfigInfo {

    private List<String> srvs = new ArrayList<String>();

    private List<String> pids = new ArrayList<String>();

    private String params;

    public List<String> getSrvs() {
        return srvs;
    }

    /**
     * Keeps the caller's list, not a copy, so null replaces the empty default.
     */
    public void setSrvs(List<String> srvs) {
        this.srvs = srvs;
    }

    public List<String> getPids() {
        return pids;
    }

    public void setPids(List<String> pids) {
        this.pids = pids;
    }

    public String getParams() {
        return params;
    }

    public void setParams(String params) {
        this.params = params;
    }
}
