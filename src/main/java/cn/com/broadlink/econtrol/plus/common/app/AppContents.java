package cn.com.broadlink.econtrol.plus.common.app;

import android.content.Context;

import java.nio.charset.StandardCharsets;

/**
 * The signed-in user and the app's settings, both kept in preferences; init loads them at start.
 */
public final class AppContents {
    private static BLUserInfoUint sUserInfo;
    private static BLSettingInfoUnit sSettingInfo;

    private AppContents() {
    }

    public static void init(Context context) {
        sUserInfo = new BLUserInfoUint(context);
        sSettingInfo = new BLSettingInfoUnit(context);
    }

    public static BLUserInfoUint getUserInfo() {
        return sUserInfo;
    }

    public static BLSettingInfoUnit getSettingInfo() {
        return sSettingInfo;
    }

    /**
     * The app's own bytes that enter the database key.
     */
    public static byte[] getBL() {
        return "APP_DB_KEY_PLACEHOLDER".getBytes(StandardCharsets.UTF_8);
    }
}
