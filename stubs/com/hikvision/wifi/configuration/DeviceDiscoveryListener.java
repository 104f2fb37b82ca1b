// Stand-in for the Hikvision Wi-Fi-config library's DeviceDiscoveryListener, for this JVM (Robolectric)
// build only. (The app defines one but hands it to no discovery call, so nothing here calls it.)
package com.hikvision.wifi.configuration;

public interface DeviceDiscoveryListener {
    void onDeviceLost(DeviceInfo deviceInfo);

    void onDeviceFound(DeviceInfo deviceInfo);

    void onError(String errorMsg, int errorCode);
}
