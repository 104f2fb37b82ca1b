/*
 * Extends the base result with one more field, ruleid, the id string of a linkage rule.
 */
package cn.com.broadlink.econtrol.plus.http.data.linkage;

import cn.com.broadlink.econtrol.plus.http.data.BaseResult;

public class LinkageAddResult extends BaseResult {

    private String ruleid;

    public String getRuleid() {
        return ruleid;
    }

    public void setRuleid(String ruleid) {
        this.ruleid = ruleid;
    }
}
