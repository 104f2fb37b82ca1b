// Stand-in for the EZVIZ camera SDK's APWifiConfig, for this JVM (Robolectric) build only.
package com.videogo.wificonfig;

public final class APWifiConfig {

    private APWifiConfig() {
    }

    /**
     * Progress of an access-point configuration: onInfo carries an EZConfigWifiInfoEnum code,
     * onSuccess means the device joined the Wi-Fi, OnError ends the attempt with an error code.
     */
    public interface APConfigCallback {
        void onSuccess();

        void onInfo(int info, String deviceSerial);

        void OnError(int errorCode);
    }
}
