package cn.com.broadlink.econtrol.plus.http.data.linkage;

import cn.com.broadlink.econtrol.plus.http.data.BaseResult;

import java.util.ArrayList;
import java.util.List;

/**
 * A family's linkages, from the app server or read back from a device's private linkage list.
 */
public class QueryLinkageListResult extends BaseResult {

    private List<LinkageInfo> linkages = new ArrayList<LinkageInfo>();

    public List<LinkageInfo> getLinkages() {
        return linkages;
    }

    public void setLinkages(List<LinkageInfo> linkages) {
        this.linkages = linkages;
    }
}
