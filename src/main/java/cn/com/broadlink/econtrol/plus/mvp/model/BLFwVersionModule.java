package cn.com.broadlink.econtrol.plus.mvp.model;

import android.content.Context;

import cn.com.broadlink.base.BLBaseResult;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.http.data.FwVersionInfo;
import cn.com.broadlink.sdk.result.controller.BLFirmwareVersionResult;

import java.util.ArrayList;

/**
 * A device's firmware: the version it runs, the versions published for it, the upgrade.
 * Every method blocks; call it off the main thread.
 */
public interface BLFwVersionModule {

    BLFirmwareVersionResult queryFwVersion(String did);

    BLFirmwareVersionResult querySubDevFwVersion(String did, String sdid);

    /** The published versions newer than the given one, newest first; empty when none or on failure. */
    ArrayList<FwVersionInfo> queryCloudFwVersion(Context context, String version, int deviceType);

    /** The newest published version if it is newer than the one the device runs, otherwise null. */
    FwVersionInfo queryCloudNewFwVersion(Context context, BLDeviceInfo deviceInfo);

    /**
     * Upgrades a device (sdid null) or a gateway's sub-device from the firmware at url.
     *
     * @param advanced the user gave the url; otherwise version is the listed version the device
     *                 must report afterwards
     */
    BLBaseResult updateDevFirmwareTask(boolean advanced, String did, String sdid, String ssid, String password,
                                       String url, String version);
}
