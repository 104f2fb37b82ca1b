/*
 * Keeps process-wide static fields and a login helper that opens the EZOpenSDK login page. When
 * the saved login time is over a week old, the helper first logs out and clears the stored login
 * flag and time.
 */
package cn.com.broadlink.econtrol.plus.data;

import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;

import com.videogo.openapi.EZOpenSDK;

public class BLCameraInfo {

    public static boolean isFromConfig;
    public static Type toType;
    public static BLRoomInfo mChooseRoom;
    public static BLDeviceInfo deviceInfo;

    public static enum Type {
        TO_CAMERA_DETAIL,
        TO_ADD_PRODUCT
    }

    /**
     * One week in milliseconds is 7*24*60*60*1000 = 604,800,000. This fits in int before widening
     * to long, and a stored time of 0 therefore always counts as expired.
     */
    public static long expire = 7 * 24 * 60 * 60 * 1000;

    public static void login() {
        // 判断是否过期，过期后需要重新登录
        if (AppContents.getSettingInfo().hikLoginTime() + expire < System.currentTimeMillis()) {
            EZOpenSDK.getInstance().logout();
            AppContents.getSettingInfo().setHikLogin(false);
            AppContents.getSettingInfo().setHikLoginTime(0);
            EZOpenSDK.getInstance().openLoginPage();
        } else {
            EZOpenSDK.getInstance().openLoginPage();
        }
    }
}
