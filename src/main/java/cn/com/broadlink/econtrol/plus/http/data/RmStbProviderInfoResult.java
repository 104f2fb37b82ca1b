/*
 * Result holding the provider list; it starts as an empty list, so getProviderinfo returns null
 * only after setProviderinfo(null).
 */
package cn.com.broadlink.econtrol.plus.http.data;

import java.util.ArrayList;
import java.util.List;

public class RmStbProviderInfoResult extends BaseResult {

    private List<RmStbProviderInfo> providerinfo = new ArrayList<RmStbProviderInfo>();

    public List<RmStbProviderInfo> getProviderinfo() {
        return providerinfo;
    }

    public void setProviderinfo(List<RmStbProviderInfo> providerinfo) {
        this.providerinfo = providerinfo;
    }
}
