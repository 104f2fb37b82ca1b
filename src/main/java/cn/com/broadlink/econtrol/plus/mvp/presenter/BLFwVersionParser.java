/*
 * Answers firmware questions by combining the SDK's device queries with the app server's version
 * list. queryCloudNewFwVersion chains the two: it reads the version the device runs, asks the
 * server for the versions of the device type, keeps those isNewer than the running one and takes
 * the first after sorting newest first. updateDevFirmwareTask upgrades through the SDK and, for a
 * listed version, reads the version back to confirm it.
 */
package cn.com.broadlink.econtrol.plus.mvp.presenter;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;

import cn.com.broadlink.base.BLBaseResult;
import cn.com.broadlink.base.BLConfigParam;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.http.BLHttpPostAccessor;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.http.data.FwVersionInfo;
import cn.com.broadlink.econtrol.plus.http.data.FwVersionListResult;
import cn.com.broadlink.econtrol.plus.mvp.model.BLFwVersionModule;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.result.controller.BLFirmwareVersionResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Firmware versions: the device's own from the SDK, the published ones from the app server.
 * Versions are whole numbers; a higher number is newer.
 */
public class BLFwVersionParser implements BLFwVersionModule {

    @Override
    public BLFirmwareVersionResult queryFwVersion(String did) {
        return BLLet.Controller.queryFirmwareVersion(did);
    }

    @Override
    public BLFirmwareVersionResult querySubDevFwVersion(String did, String sdid) {
        return BLLet.Controller.devSubDevVersion(did, sdid, null);
    }

    @Override
    public ArrayList<FwVersionInfo> queryCloudFwVersion(Context context, String version, int deviceType) {
        ArrayList<FwVersionInfo> newer = new ArrayList<>();
        JSONObject body = new JSONObject();
        body.put("devicetype", deviceType);
        FwVersionListResult result = new BLHttpPostAccessor(context)
                .execute(BLApiUrls.Firmware.VERSION_QUERY(), body.toJSONString(), FwVersionListResult.class);
        // A null result, a failed request or a missing list all leave newer empty, so callers get
        // an empty list rather than null.
        if (result != null && result.isSuccess() && result.getVersions() != null) {
            for (FwVersionInfo info : result.getVersions()) {
                if (isNewer(info.getVersion(), version)) {
                    newer.add(info);
                }
            }
        }
        // Sorts in descending order: versions 12, 15 and 9 become 15, 12, 9, so index 0 is the
        // newest.
        Collections.sort(newer, new Comparator<FwVersionInfo>() {
            @Override
            public int compare(FwVersionInfo a, FwVersionInfo b) {
                return isNewer(a.getVersion(), b.getVersion()) ? -1 : isNewer(b.getVersion(), a.getVersion()) ? 1 : 0;
            }
        });
        return newer;
    }

    @Override
    public FwVersionInfo queryCloudNewFwVersion(Context context, BLDeviceInfo deviceInfo) {
        BLFirmwareVersionResult current = queryFwVersion(deviceInfo.getDid());
        // Without the running version nothing can be compared, so a failed query offers no update.
        if (current == null || !current.succeed()) {
            return null;
        }
        ArrayList<FwVersionInfo> newer = queryCloudFwVersion(context, current.getVersion(), deviceInfo.getDeviceType());
        return newer.isEmpty() ? null : newer.get(0);
    }

    @Override
    public BLBaseResult updateDevFirmwareTask(boolean advanced, String did, String sdid, String ssid, String password,
                                              String url, String version) {
        BLConfigParam config = null;
        // Only a sub-device upgrade sends ssid and password, in a config; a plain device upgrade
        // passes a null config.
        if (!TextUtils.isEmpty(sdid)) {
            config = new BLConfigParam();
            config.put("ssid", ssid);
            config.put("password", password);
        }
        BLBaseResult result = BLLet.Controller.updateFirmware(did, TextUtils.isEmpty(sdid) ? null : sdid, url, config);
        // An advanced upgrade from a user-given url is not checked afterwards, because there is no
        // listed version to compare with.
        if (result != null && result.succeed() && !advanced) {
            // A listed version must be the one the device reports once upgraded.
            BLFirmwareVersionResult now = TextUtils.isEmpty(sdid) ? queryFwVersion(did) : querySubDevFwVersion(did, sdid);
            // The strings must match exactly, so a device that reports 012 for a listed 12 counts
            // as a failure, and error -1 is returned in place of the SDK's success.
            if (now == null || !now.succeed() || !TextUtils.equals(now.getVersion(), version)) {
                return new BLBaseResult(-1, "the device reports version " + (now == null ? null : now.getVersion()));
            }
        }
        return result;
    }

    /** Whether version a is newer than b; a version that is not a whole number is never newer. */
    public static boolean isNewer(String a, String b) {
        try {
            // An empty or null b counts as -1, so isNewer("3", "") is true; a null or non-numeric
            // a, or a non-numeric b, ends in the catch and gives false.
            return Long.parseLong(a.trim()) > (TextUtils.isEmpty(b) ? -1 : Long.parseLong(b.trim()));
        } catch (NumberFormatException | NullPointerException e) {
            return false;
        }
    }
}
