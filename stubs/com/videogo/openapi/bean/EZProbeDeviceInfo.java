// Stand-in for the EZVIZ camera SDK's EZProbeDeviceInfo bean, for this JVM (Robolectric) build only.
package com.videogo.openapi.bean;

/** What a probed device supports: supportWifi 3 = smart Wi-Fi config, supportAP 2 = access-point config. */
public class EZProbeDeviceInfo {

    private final int supportWifi;
    private final int supportAP;

    public EZProbeDeviceInfo(int supportWifi, int supportAP) {
        this.supportWifi = supportWifi;
        this.supportAP = supportAP;
    }

    public int getSupportWifi() {
        return supportWifi;
    }

    public int getSupportAP() {
        return supportAP;
    }
}
