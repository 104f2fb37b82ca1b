/*
 * Keeps a per-device status cache that background queries fill in. queryAsync starts at most one
 * query task per device id, and queryCachedInfo returns whatever the last finished task stored. A
 * task first reads the device's profile. If the profile declares battery percent or battery level,
 * the task asks the device for its status and stores a BLDeviceBatterInfo. Otherwise, for one
 * fixed product id only, it asks EZOpenSDK for the device status and stores an EZCamStatusInfo, no
 * more often than every 30 seconds. Each map is guarded by synchronizing on that map, and a task
 * removes its own entry when it ends so the next queryAsync can start a new one.
 */
package cn.com.broadlink.econtrol.plus.common.app;

import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.common.BLLog;
import cn.com.broadlink.econtrol.plus.data.BLDevProfileInfo;
import cn.com.broadlink.econtrol.plus.data.BLDevSrvConstans;
import cn.com.broadlink.econtrol.plus.data.BLDeviceBatterInfo;
import cn.com.broadlink.econtrol.plus.data.EZCamStatusInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.sdk.param.controller.BLStdControlParam;
import cn.com.broadlink.sdk.result.controller.BLStdControlResult;

import com.alibaba.fastjson.JSON;
import com.videogo.exception.BaseException;
import com.videogo.openapi.EZOpenSDK;
import com.videogo.openapi.bean.EZDeviceInfo;

import java.util.HashMap;
import java.util.List;

public class BLDevStatusUtils {
    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully built object to
     * other threads.
     */
    private static volatile BLDevStatusUtils instance;
    /**
     * Maps a device id to its last status object, which is a BLDeviceBatterInfo or an
     * EZCamStatusInfo depending on which query ran; entries are overwritten and never removed.
     */
    private HashMap<String, Object> mCacheDevState = new HashMap();
    /**
     * Maps a device id to its running query task; an entry here is what makes queryAsync skip a
     * second request for the same device.
     */
    private HashMap<String, QueryBatteryStateThead> mQueryThreadMap = new HashMap();
    /**
     * 距最后一次查询超过30秒才重新查询
     */
    private static final int EZ_CAM_REFRESH_GAP = 30000;

    BLDevStatusUtils() {
    }

    public static final BLDevStatusUtils getInstance() {
        if (instance == null) {
            synchronized (BLDevStatusUtils.class) {
                if (instance == null) {
                    instance = new BLDevStatusUtils();
                }
            }
        }

        return instance;
    }

    public void queryAsync(BLDeviceInfo device) {

        synchronized (mQueryThreadMap) {
            // Checking and inserting under one lock means two concurrent calls for the same did
            // start only one task; a call made while a task runs is dropped, not queued.
            QueryBatteryStateThead thread = mQueryThreadMap.get(device.getDid());
            if (thread == null) {
                thread = new QueryBatteryStateThead(device);
                mQueryThreadMap.put(device.getDid(), thread);
                // The Thread subclass is handed to the executor as a Runnable, so it runs on a
                // pool thread and is never started on its own.
                EControlApplication.FULL_TASK_EXECUTOR.execute(thread);
            }
        }
    }

    public Object queryCachedInfo(BLDeviceInfo device) {
        synchronized (mCacheDevState) {
            // Returns null until a query for this did has finished; callers must check the runtime
            // type of the result.
            return mCacheDevState.get(device.getDid());
        }
    }

    private boolean isSurpportBattery(BLDeviceInfo deviceInfo) {
        BLDevProfileInfo profile = BLProfileTools.queryProfileInfoByPid(deviceInfo.getPid());
        // A device with no known profile is treated as having no battery and falls through to the
        // product id check in run.
        if (profile == null) {
            return false;
        }
        boolean isBatterPer = BLDevSrvConstans.isSupportBatteryPercent(profile);
        boolean isBatteryLevel = BLDevSrvConstans.isSupportBatteryLevel(profile);
        return isBatterPer || isBatteryLevel;
    }

    private void obtainDevbatteryInfo(BLDeviceInfo deviceInfo) {
        BLDevProfileInfo profile = BLProfileTools.queryProfileInfoByPid(deviceInfo.getPid());
        boolean isWifi = BLDevSrvConstans.isWiFi(profile);
        // 电量百分比的取值范围
        List<Integer> listSetJsonValues = BLProfileTools.checkOutIn(profile, "battery");
        // 电池档位的取值列表，最后一个档位为满格
        List<Integer> listSetJsonBLValues = BLProfileTools.checkOutIn(profile, "batterylevel");

        BLStdControlParam stdControlParam = BLDevCtrDataUtils.getDevStatus();
        BLStdControlResult result = BLLetWrapperUtil.dnaCtrl(deviceInfo.getPid(), deviceInfo.getDid(), null, stdControlParam);
        BLLog.d("电量", String.format("设备：%s[%s], 查询结果：%s", deviceInfo.getName(),deviceInfo.getDid(), JSON.toJSONString(result, true)));
        // -1 means no level could be read; it stays -1 when the control call fails or returns
        // neither battery field.
        int batterLevel = -1;
        boolean charging = false;
        if (result != null && result.succeed()) {
            Object batteryLevel = BLDevCtrDataUtils.checkOutItfValue(result.getData(), "batterylevel");
            if (batteryLevel != null) {
                int battery = (Integer) batteryLevel;
                // The highest index in the level list means full: for a five-entry list diff is 4,
                // so a reported 4 becomes 5 bars.
                int diff = listSetJsonBLValues.size() - 1;
                if (battery == diff) {
                    batterLevel = 5;
                } else {
                    // Other levels scale to 1–4 bars with integer division before floor: with diff
                    // 4, level 2 gives 2*4/4+1 = 3 and level 0 gives 1; with diff 2, level 1 gives
                    // 3.
                    batterLevel = (int) Math.floor(battery * 4 / diff) + 1;
                }
            }

            Object battery = BLDevCtrDataUtils.checkOutItfValue(result.getData(), "battery");
            if (battery != null) {
                // 电量百分比按取值范围五等分，向上取整换算为格数
                batterLevel = (int) Math.ceil((Integer) battery / ((listSetJsonValues.get(2) - listSetJsonValues.get(1)) / 5F));
            }
            Object chargingB = BLDevCtrDataUtils.checkOutItfValue(result.getData(), "chargingstate");
            if (chargingB != null) {
                // Any nonzero charging state counts as charging.
                charging = (Integer) chargingB != 0 ? true : false;
            }
        }
        synchronized (mCacheDevState) {
            // Stored even on failure, with level -1 and charging false, so the cache holds the
            // outcome of the latest attempt.
            mCacheDevState.put(deviceInfo.getDid(), new BLDeviceBatterInfo(isWifi, batterLevel, charging, System.currentTimeMillis()));
        }
    }

    private void obtainEZCamInfo(BLDeviceInfo device) {
        try {
            String extendSn = BLConstants.EZCameraConstants.getExtendSn(device.getDid(), device.getExtend());
            // The serial passed to EZOpenSDK is built from the did and the extend field; a null
            // device info leaves any earlier cache entry unchanged.
            EZDeviceInfo deviceInfo = EZOpenSDK.getInstance().getDeviceInfo(extendSn);
            if (deviceInfo != null) {
                synchronized (mCacheDevState) {
                    mCacheDevState.put(device.getDid(), new EZCamStatusInfo(deviceInfo.getStatus(), System.currentTimeMillis()));
                }
            }
        } catch (BaseException e) {
            e.printStackTrace();
        }
    }

    private class QueryBatteryStateThead extends Thread {
        private BLDeviceInfo deviceInfo;

        public QueryBatteryStateThead(BLDeviceInfo device) {
            this.deviceInfo = device;
        }

        @Override
        public void run() {
            super.run();
            if (isSurpportBattery(deviceInfo)) {
                obtainDevbatteryInfo(deviceInfo);
            } else {
                /*
                 * 萤石摄像头需要查询实时状态
                 * 距上次查询超过30秒才重新请求设备状态
                 * 过滤掉 短时间 重复多次查询
                 */
                if ((deviceInfo.getPid()).equals("0000000000000000000000008d270000")) {
                    EZCamStatusInfo info = (EZCamStatusInfo) queryCachedInfo(deviceInfo);
                    // Re-queries when there is no cached status or when the cached one is older
                    // than EZ_CAM_REFRESH_GAP; for example, a status cached 31 s ago is refreshed
                    // and one cached 10 s ago is kept.
                    if ((info != null && System.currentTimeMillis() - info.timeStamp > EZ_CAM_REFRESH_GAP)
                            || info == null) {
                        obtainEZCamInfo(deviceInfo);
                    }
                }
            }
            synchronized (mQueryThreadMap) {
                // Removing the entry last releases the per-device guard, so the next queryAsync
                // for this did starts a fresh task.
                mQueryThreadMap.remove(deviceInfo.getDid());
            }
        }
    }
}
