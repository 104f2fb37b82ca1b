// Stand-in for the EZVIZ camera SDK's EZDeviceInfo bean, for this JVM (Robolectric) build only.
// A snapshot of one simulated camera device; changing it changes only this object.
package com.videogo.openapi.bean;

import java.util.ArrayList;
import java.util.List;

public class EZDeviceInfo {

    private String deviceSerial;
    private String deviceName;
    /** 1 online, 2 offline (the app treats 1 as "can play"). */
    private int status;
    /** 1 when the stream is encrypted with the device's verify code, else 0. */
    private int isEncrypt;
    private List<EZCameraInfo> cameraInfoList = new ArrayList<>();

    public String getDeviceSerial() {
        return deviceSerial;
    }

    public void setDeviceSerial(String deviceSerial) {
        this.deviceSerial = deviceSerial;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getIsEncrypt() {
        return isEncrypt;
    }

    public void setIsEncrypt(int isEncrypt) {
        this.isEncrypt = isEncrypt;
    }

    /** The device's camera channels (for the app's EZUtils.getCameraInfoFromDevice(info, index)). */
    public int getCameraNum() {
        return cameraInfoList.size();
    }

    public List<EZCameraInfo> getCameraInfoList() {
        return cameraInfoList;
    }

    public void setCameraInfoList(List<EZCameraInfo> cameraInfoList) {
        this.cameraInfoList = cameraInfoList != null ? cameraInfoList : new ArrayList<EZCameraInfo>();
    }
}
