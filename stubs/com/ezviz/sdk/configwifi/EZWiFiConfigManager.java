// Stand-in for the EZVIZ Wi-Fi-config SDK's EZWiFiConfigManager, for this JVM (Robolectric) build only.
package com.ezviz.sdk.configwifi;

import com.videogo.openapi.EZOpenSDK;

public final class EZWiFiConfigManager {

    private EZWiFiConfigManager() {
    }

    /** Ends the running access-point configuration session (the same one EZOpenSDK started). */
    public static void stopAPConfig() {
        EZOpenSDK.getInstance().stopAPConfigWifiWithSsid();
    }
}
