/*
 * Pairs a did with that device's private data entries. No defaults are set, so either field stays
 * null unless a value is given.
 */
package cn.com.broadlink.econtrol.plus.privateData.data;

import java.util.List;

/**
 * One device's private data entries in a query answer.
 */
public class DevPrivateData {

    private String did;
    private List<DevPrivateDataInfo> dataList;

    public String getDid() {
        return did;
    }

    public void setDid(String did) {
        this.did = did;
    }

    public List<DevPrivateDataInfo> getDataList() {
        return dataList;
    }

    public void setDataList(List<DevPrivateDataInfo> dataList) {
        this.dataList = dataList;
    }
}
