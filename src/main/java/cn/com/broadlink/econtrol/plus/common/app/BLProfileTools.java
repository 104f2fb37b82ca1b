package cn.com.broadlink.econtrol.plus.common.app;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.util.List;

import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.common.BLLog;
import cn.com.broadlink.econtrol.plus.data.BLDevProfileInfo;
import cn.com.broadlink.econtrol.plus.data.BLDevProfileInftsValueInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.sdk.data.controller.BLDNADevice;

/**
 * Product profiles: the JSON that names a product's services (srvs) and its interfaces with their
 * value ranges. A product's profile is the file {@code <pid>.profile} in the folder of the
 * products' control scripts ({@link BLStorageUtils#getScriptAbsolutePath}), delivered with the
 * script.
 */
public final class BLProfileTools {
    private static final String TAG = "BLProfileTools";

    private BLProfileTools() {
    }

    /** The profile text of a product; null when it is not held. */
    public static String queryProfileStrByPid(String pid) {
        if (pid == null) {
            return null;
        }
        File script = new File(BLStorageUtils.getScriptAbsolutePath(pid));
        return BLFileIOUtils.readFile2String(new File(script.getParentFile(), pid + ".profile"));
    }

    /** The parsed profile of a product; null when it is not held or does not parse. */
    public static BLDevProfileInfo queryProfileInfoByPid(String pid) {
        String text = queryProfileStrByPid(pid);
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        try {
            return JSON.parseObject(text, BLDevProfileInfo.class);
        } catch (RuntimeException e) {
            BLLog.e(TAG, "the profile of " + pid + " does not parse: " + e);
            return null;
        }
    }

    /** The profile of a device of the current family or of one found on the network. */
    public static BLDevProfileInfo queryProfileInfoByDid(String did) {
        String pid = null;
        EControlApplication app = EControlApplication.getInstance();
        if (app != null && app.mBLDeviceManager != null) {
            BLDeviceInfo device = app.mBLDeviceManager.queryDeivceFromCache(did);
            pid = device == null ? null : device.getPid();
        }
        if (pid == null) {
            BLDNADevice device = BLDeviceManager.mLocalDeviceList.get(did);
            pid = device == null ? null : device.getPid();
        }
        return queryProfileInfoByPid(pid);
    }

    /**
     * The "in" values (the range or the list of allowed values) of the profile's interface key;
     * null when the profile does not have it.
     */
    public static List<Integer> checkOutIn(BLDevProfileInfo profile, String key) {
        if (profile == null || profile.getSuids() == null || profile.getSuids().isEmpty()) {
            return null;
        }
        List<BLDevProfileInftsValueInfo> values = profile.getSuids().get(0).getIntfValue(key);
        return values == null || values.isEmpty() ? null : values.get(0).getIn();
    }
}
