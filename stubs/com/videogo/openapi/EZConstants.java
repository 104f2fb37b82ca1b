// Stand-in for the EZVIZ camera SDK's EZConstants, for this JVM (Robolectric) build only.
package com.videogo.openapi;

public final class EZConstants {

    private EZConstants() {
    }

    /** Progress of a smart Wi-Fi configuration, reported through EZOpenSDKListener.EZStartConfigWifiCallback. */
    public enum EZWifiConfigStatus {
        DEVICE_WIFI_CONNECTING,
        DEVICE_WIFI_CONNECTED,
        DEVICE_PLATFORM_REGISTED,
        TIME_OUT
    }

    public enum EZWiFiConfigMode {
        EZWiFiConfigSmart
    }
}
