package cn.com.broadlink.econtrol.plus.mvp.presenter;

import android.content.Context;

import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.common.app.BLUserInfoUint;
import cn.com.broadlink.econtrol.plus.http.BLHttpPostAccessor;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.http.data.RequestTimestampResult;
import cn.com.broadlink.econtrol.plus.http.data.UserHeadParam;

/**
 * Asks the app server for the current timestamp and the AES key that signed family requests use:
 * the caller encrypts its JSON body with {@code getKey()} and signs it with {@code getTimestamp()}
 * (in seconds).
 */
public final class BLFamilyTimestampPresenter {

    /** Path of the timestamp request on the app server. */
    public static final String TIMESTAMP_PATH = "/appfront/v1/family/timestamp";

    private BLFamilyTimestampPresenter() {
    }

    /**
     * Blocking; call it off the main thread. The signed-in user's id and session travel as
     * headers. Returns null when the request fails; a result whose error is not 0 when the server
     * refuses it. Failures are not shown to the user: the callers decide.
     */
    public static RequestTimestampResult getTimestamp(Context context) {
        UserHeadParam headParam = new UserHeadParam();
        BLUserInfoUint userInfo = AppContents.getUserInfo();
        if (userInfo != null) {
            headParam.setUserid(userInfo.getUserId());
            headParam.setLoginsession(userInfo.getSession());
        }
        BLHttpPostAccessor accessor = new BLHttpPostAccessor(context);
        accessor.setToastError(false);
        return accessor.execute(BLApiUrls.BASE_APP_MANAGE + TIMESTAMP_PATH, headParam, "{}", RequestTimestampResult.class);
    }
}
