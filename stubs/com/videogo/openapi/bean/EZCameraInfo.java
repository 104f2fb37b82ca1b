// Stand-in for the EZVIZ camera SDK's EZCameraInfo bean, for this JVM (Robolectric) build only.
package com.videogo.openapi.bean;

/** One camera channel of a device: the device serial, the channel number and its name. */
public class EZCameraInfo {

    private String deviceSerial;
    private int cameraNo;
    private String cameraName;

    public String getDeviceSerial() {
        return deviceSerial;
    }

    public void setDeviceSerial(String deviceSerial) {
        this.deviceSerial = deviceSerial;
    }

    public int getCameraNo() {
        return cameraNo;
    }

    public void setCameraNo(int cameraNo) {
        this.cameraNo = cameraNo;
    }

    public String getCameraName() {
        return cameraName;
    }

    public void setCameraName(String cameraName) {
        this.cameraName = cameraName;
    }
}
