// Stand-in for the EZVIZ camera SDK's EZOpenSDKListener, for this JVM (Robolectric) build only.
package com.videogo.openapi;

public final class EZOpenSDKListener {

    private EZOpenSDKListener() {
    }

    /** Receives the progress of EZOpenSDK.startConfigWifi for the device with the given serial. */
    public interface EZStartConfigWifiCallback {
        void onStartConfigWifiCallback(String deviceSerial, EZConstants.EZWifiConfigStatus status);
    }
}
