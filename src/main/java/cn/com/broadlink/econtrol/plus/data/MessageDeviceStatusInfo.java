package cn.com.broadlink.econtrol.plus.data;

import cn.com.broadlink.sdk.data.controller.BLStdData;

import java.util.List;
import java.util.Map;

/**
 * A device's status, posted on the EventBus when it changes (compared as fastjson text).
 */
public class MessageDeviceStatusInfo {

    /** Device did, sub-device id or (shorter than 32) module id. */
    private String deviceId;

    /** 1 querying, 2 online, 3 offline. */
    private int deviceState;

    /** The status values the device returned. */
    private BLStdData deviceStatus;

    /** Interface name to value, as pushed by the cloud. */
    private Map<String, Object> statusMap;

    /** The power interfaces (pwr, pwr1, ...) the status text was built from. */
    private List<String> pwrParamList;

    /** The status text shown under the module. */
    private String description;

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public int getDeviceState() {
        return deviceState;
    }

    public void setDeviceState(int deviceState) {
        this.deviceState = deviceState;
    }

    public BLStdData getDeviceStatus() {
        return deviceStatus;
    }

    public void setDeviceStatus(BLStdData deviceStatus) {
        this.deviceStatus = deviceStatus;
    }

    public Map<String, Object> getStatusMap() {
        return statusMap;
    }

    public void setStatusMap(Map<String, Object> statusMap) {
        this.statusMap = statusMap;
    }

    public List<String> getPwrParamList() {
        return pwrParamList;
    }

    public void setPwrParamList(List<String> pwrParamList) {
        this.pwrParamList = pwrParamList;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
