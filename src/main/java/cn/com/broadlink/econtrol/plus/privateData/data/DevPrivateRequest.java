package cn.com.broadlink.econtrol.plus.privateData.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Body of a device private data query or delete: the devices and, for each, the keys.
 */
public class DevPrivateRequest {

    private List<DevPrivateReqData> devList = new ArrayList<DevPrivateReqData>();

    public List<DevPrivateReqData> getDevList() {
        return devList;
    }

    public void setDevList(List<DevPrivateReqData> devList) {
        this.devList = devList;
    }
}
