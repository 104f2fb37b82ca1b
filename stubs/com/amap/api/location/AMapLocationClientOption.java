// Stand-in for the AMap location SDK's AMapLocationClientOption, for this JVM (Robolectric) build only.
// Holds the settings the app makes; the stand-in client reports one result per startLocation whatever they say.
package com.amap.api.location;

public class AMapLocationClientOption {

    public enum AMapLocationMode {
        Hight_Accuracy
    }

    public enum AMapLocationProtocol {
        HTTP
    }

    /** Process-wide, as the app's own comment on the static setter says. */
    private static AMapLocationProtocol locationProtocol = AMapLocationProtocol.HTTP;

    private AMapLocationMode locationMode = AMapLocationMode.Hight_Accuracy;
    private boolean gpsFirst;
    private long httpTimeOut = 30000;
    private boolean needAddress = true;
    private boolean onceLocation;
    private boolean onceLocationLatest;
    private boolean sensorEnable;
    private boolean wifiScan = true;
    private boolean locationCacheEnable = true;

    public void setLocationMode(AMapLocationMode mode) {
        this.locationMode = mode;
    }

    public void setGpsFirst(boolean gpsFirst) {
        this.gpsFirst = gpsFirst;
    }

    public void setHttpTimeOut(long httpTimeOut) {
        this.httpTimeOut = httpTimeOut;
    }

    public void setNeedAddress(boolean needAddress) {
        this.needAddress = needAddress;
    }

    public void setOnceLocation(boolean onceLocation) {
        this.onceLocation = onceLocation;
    }

    /** Waiting for the latest Wi-Fi scan implies a single request. */
    public void setOnceLocationLatest(boolean onceLocationLatest) {
        this.onceLocationLatest = onceLocationLatest;
    }

    public static void setLocationProtocol(AMapLocationProtocol protocol) {
        locationProtocol = protocol;
    }

    public void setSensorEnable(boolean sensorEnable) {
        this.sensorEnable = sensorEnable;
    }

    public void setWifiScan(boolean wifiScan) {
        this.wifiScan = wifiScan;
    }

    public void setLocationCacheEnable(boolean locationCacheEnable) {
        this.locationCacheEnable = locationCacheEnable;
    }
}
