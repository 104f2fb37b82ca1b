/* Stand-in for the vendor SDK's BLSubDevListResult (not served by any registry), for this JVM build:
 * one page of the sub-devices a gateway holds. */
package cn.com.broadlink.sdk.result.controller;

import java.util.ArrayList;
import java.util.List;

import cn.com.broadlink.sdk.data.controller.BLDNADevice;
import cn.com.broadlink.base.BLBaseResult;

public class BLSubDevListResult extends BLBaseResult {

    private SubDevList data;

    public SubDevList getData() { return data; }
    public void setData(SubDevList data) { this.data = data; }

    public static class SubDevList {

        private int total;
        private int index;
        private List<BLDNADevice> list = new ArrayList<>();

        public int getTotal() { return total; }
        public void setTotal(int total) { this.total = total; }
        public int getIndex() { return index; }
        public void setIndex(int index) { this.index = index; }
        public List<BLDNADevice> getList() { return list; }
        public void setList(List<BLDNADevice> list) { this.list = list; }
    }
}
