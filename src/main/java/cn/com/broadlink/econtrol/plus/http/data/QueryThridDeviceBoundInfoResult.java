/*
 * Holds the association entries for a device in quotelist, which starts empty. Unlike the
 * neighbouring result types, it extends no base class.
 */
package cn.com.broadlink.econtrol.plus.http.data;

import java.util.ArrayList;
import java.util.List;

/**
 * 第三方帐号下某设备-关联信息查询
 *
 */
public class QueryThridDeviceBoundInfoResult {
    private List<ThridDeviceBoundInfo> quotelist = new ArrayList<ThridDeviceBoundInfo>();

    public List<ThridDeviceBoundInfo> getQuotelist() {
        return quotelist;
    }

    public void setQuotelist(final List<ThridDeviceBoundInfo> quotelist) {
        this.quotelist = quotelist;
    }
}
