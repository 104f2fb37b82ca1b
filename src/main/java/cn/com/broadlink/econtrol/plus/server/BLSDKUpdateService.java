package cn.com.broadlink.econtrol.plus.server;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;

import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.common.BLLog;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Brings the device scripts and UI packages of the family shown up to date. The home page starts
 * it with {@link #SDKUPATEACTION} each time it switches to a family; each product of the family's
 * devices is fetched once per start, on the service's worker thread.
 */
public class BLSDKUpdateService extends IntentService {

    public static final String SDKUPATEACTION = "cn.com.broadlink.econtrol.plus.action.SDK_UPDATE";

    private static final String TAG = "BLSDKUpdateService";

    public BLSDKUpdateService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !SDKUPATEACTION.equals(intent.getAction())) {
            return;
        }
        EControlApplication application = EControlApplication.getInstance();
        if (application == null || application.mBLDeviceManager == null || application.mBLSDKUtils == null) {
            return;
        }

        Set<String> pids = new HashSet<>();
        List<BLDeviceInfo> devices = new ArrayList<>(application.mBLDeviceManager.getDevList());
        for (BLDeviceInfo device : devices) {
            if (!TextUtils.isEmpty(device.getPid())) {
                pids.add(device.getPid());
            }
        }
        for (String pid : pids) {
            Boolean result = application.mBLSDKUtils.downLoadDevUiScriptSync(pid);
            BLLog.i(TAG, "update of " + pid + ": " + result);
        }
    }
}
