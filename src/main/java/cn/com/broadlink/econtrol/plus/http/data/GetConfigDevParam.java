/*
 * Request fields that list devices by did and, separately, sub-devices by sdid; both lists stay
 * null until set.
 */
package cn.com.broadlink.econtrol.plus.http.data;

import java.util.List;

public class GetConfigDevParam {

    private List<String> dids;

    private List<String> sdids;

    public List<String> getDids() {
        return dids;
    }

    public void setDids(List<String> dids) {
        this.dids = dids;
    }

    public List<String> getSdids() {
        return sdids;
    }

    public void setSdids(List<String> sdids) {
        this.sdids = sdids;
    }
}
