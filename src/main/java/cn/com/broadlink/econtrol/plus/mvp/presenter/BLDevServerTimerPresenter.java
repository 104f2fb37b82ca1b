package cn.com.broadlink.econtrol.plus.mvp.presenter;

import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.result.controller.BLDeviceTimeResult;

/**
 * A device's timers run on the device's own clock: the timer screens shift the times they show and
 * send by the difference between that clock and the phone's.
 */
public final class BLDevServerTimerPresenter {

    private BLDevServerTimerPresenter() {
    }

    /**
     * Blocking; call it off the main thread. The device's clock minus the phone's, in milliseconds;
     * 0 when the device does not answer.
     */
    public static long getDevTimeDiff(String did) {
        BLDeviceTimeResult result = BLLet.Controller.queryDeviceTime(did);
        if (result == null || !result.succeed()) {
            return 0;
        }
        return result.getTime() - System.currentTimeMillis();
    }
}
