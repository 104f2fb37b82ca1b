package cn.com.broadlink.econtrol.plus.privateData.data;

import java.util.List;

/**
 * The "data" object of a private data query's answer: the entries found.
 */
public class PrivateDataResult {

    private List<PrivateDataInfo> dataList;

    public List<PrivateDataInfo> getDataList() {
        return dataList;
    }

    public void setDataList(List<PrivateDataInfo> dataList) {
        this.dataList = dataList;
    }
}
