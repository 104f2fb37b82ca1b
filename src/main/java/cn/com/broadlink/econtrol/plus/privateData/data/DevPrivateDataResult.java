package cn.com.broadlink.econtrol.plus.privateData.data;

import cn.com.broadlink.econtrol.plus.http.data.BaseResult;

import java.util.List;

/**
 * Answer of a device private data query: the entries of each device asked for.
 */
public class DevPrivateDataResult extends BaseResult {

    private List<DevPrivateData> data;

    public List<DevPrivateData> getData() {
        return data;
    }

    public void setData(List<DevPrivateData> data) {
        this.data = data;
    }
}
