package cn.com.broadlink.econtrol.plus.common.app;

import cn.com.broadlink.econtrol.plus.common.BLLog;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.param.controller.BLStdControlParam;
import cn.com.broadlink.sdk.result.controller.BLStdControlResult;

/**
 * Calls into the vendor SDK's device control, in one place.
 */
public final class BLLetWrapperUtil {
    private static final String TAG = "BLLetWrapperUtil";

    private BLLetWrapperUtil() {
    }

    /**
     * A standard control ("get"/"set") of the device did, or of its sub-device subDid. pid names
     * the product, for the log; it may be null. Blocking: call it off the main thread.
     */
    public static BLStdControlResult dnaCtrl(String pid, String did, String subDid, BLStdControlParam param) {
        BLStdControlResult result = BLLet.Controller.dnaControl(did, subDid, param);
        if (result != null && !result.succeed()) {
            BLLog.d(TAG, String.format("control of %s (%s) failed: %d %s", did, pid, result.getStatus(), result.getMsg()));
        }
        return result;
    }
}
