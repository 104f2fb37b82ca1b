// Stand-in for the EZVIZ Wi-Fi-config SDK's EZConfigWifiInfoEnum, for this JVM (Robolectric) build only.
package com.ezviz.sdk.configwifi;

/** Steps of an access-point configuration; {@link #code} is what APWifiConfig.APConfigCallback.onInfo carries. */
public enum EZConfigWifiInfoEnum {
    CONNECTING_TO_WIFI(1),
    CONNECTED_TO_WIFI(2),
    CONNECTED_TO_PLATFORM(3);

    public final int code;

    EZConfigWifiInfoEnum(int code) {
        this.code = code;
    }
}
