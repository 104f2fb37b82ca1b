// Stand-in for the Hikvision Wi-Fi-config library's DeviceInfo, for this JVM (Robolectric) build only.
package com.hikvision.wifi.configuration;

/** A device seen on the local network, identified by its serial. */
public class DeviceInfo {

    private final String serialNo;

    public DeviceInfo(String serialNo) {
        this.serialNo = serialNo;
    }

    public String getSerialNo() {
        return serialNo;
    }
}
