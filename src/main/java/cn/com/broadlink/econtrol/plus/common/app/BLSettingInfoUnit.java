/*
 * Each instance reads and writes the same preferences file, so values set through one are seen by
 * any other. Keys for values held per user, family, camera serial or device are a fixed prefix
 * plus that id. Writes use commit, which stores to disk before returning, so the setters block the
 * calling thread. The peak time info is kept as a fastjson string and parsed back on read.
 */
package cn.com.broadlink.econtrol.plus.common.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSON;

import cn.com.broadlink.econtrol.plus.http.data.UserPeakTimeInfo;

/**
 * The app's settings that outlive a session, in the "eControlSettingFile" preferences: the
 * gesture password, the family and room last shown per user, the camera account's token and the
 * one-off hints.
 */
public class BLSettingInfoUnit {
    private final SharedPreferences mPreferences;

    public BLSettingInfoUnit(Context context) {
        mPreferences = context.getSharedPreferences("eControlSettingFile", Context.MODE_PRIVATE);
    }

    private void put(String key, String value) {
        mPreferences.edit().putString(key, value).commit();
    }

    public String getGesturePassword() {
        return mPreferences.getString("gesture_password", null);
    }

    public void setGesturePassword(String password) {
        put("gesture_password", password);
    }

    public String getIemi() {
        return mPreferences.getString("iemi", null);
    }

    public void putIemi(String iemi) {
        put("iemi", iemi);
    }

    public int getLastVersionCode() {
        return mPreferences.getInt("last_version_code", 0);
    }

    public void setLastVersionCode(int versionCode) {
        mPreferences.edit().putInt("last_version_code", versionCode).commit();
    }

    /**
     * A null userId builds the key "show_family_null", which is shared by every call made with
     * null.
     */
    public String getShowFamilyId(String userId) {
        return mPreferences.getString("show_family_" + userId, null);
    }

    /**
     * Rooms are keyed by family, not by user, so all users of one family read the same shown room.
     */
    public String getShowRoomId(String familyId) {
        return mPreferences.getString("show_room_" + familyId, null);
    }

    /**
     * Keeps the family shown for the user and, when the family is given, the room shown in it.
     */
    public void setShowFamilyId(String userId, String familyId, String roomId) {
        // Both keys go through one editor, so they reach the file together in a single commit.
        SharedPreferences.Editor editor = mPreferences.edit().putString("show_family_" + userId, familyId);
        // With a null familyId the family key is put as null, which removes it, and no room key is
        // touched.
        if (familyId != null) {
            editor.putString("show_room_" + familyId, roomId);
        }
        editor.commit();
    }

    /**
     * Defaults to true, so the hint shows until it is set false.
     */
    public boolean getShowSkillHint() {
        return mPreferences.getBoolean("show_skill_hint", true);
    }

    public void setShowSkillHint(boolean show) {
        mPreferences.edit().putBoolean("show_skill_hint", show).commit();
    }

    public void setIsOverseas(boolean overseas) {
        mPreferences.edit().putBoolean("is_overseas", overseas).commit();
    }

    public boolean rmIsVibrate() {
        return mPreferences.getBoolean("rm_vibrate", true);
    }

    public UserPeakTimeInfo getPeakTimeInfo() {
        String json = mPreferences.getString("peak_time", null);
        // Null when nothing was stored; otherwise fastjson builds the object from the stored text.
        return json == null ? null : JSON.parseObject(json, UserPeakTimeInfo.class);
    }

    public void setPeakTimeInfo(UserPeakTimeInfo info) {
        put("peak_time", JSON.toJSONString(info));
    }

    public String getHikVerifyCode(String serial) {
        return mPreferences.getString("hik_verify_" + serial, null);
    }

    public void setHikVerifyCode(String serial, String code) {
        put("hik_verify_" + serial, code);
    }

    /**
     * False until CameraLoginTask records a result.
     */
    public boolean hikLogin() {
        return mPreferences.getBoolean("hik_login", false);
    }

    public void setHikLogin(boolean login) {
        mPreferences.edit().putBoolean("hik_login", login).commit();
    }

    /**
     * Milliseconds since the epoch, as CameraLoginTask stores them; 0 when no login was recorded.
     */
    public long hikLoginTime() {
        return mPreferences.getLong("hik_login_time", 0);
    }

    public void setHikLoginTime(long time) {
        mPreferences.edit().putLong("hik_login_time", time).commit();
    }

    public String hikToken() {
        return mPreferences.getString("hik_token", null);
    }

    public void setHikToken(String token) {
        put("hik_token", token);
    }

    public String hikAccountId() {
        return mPreferences.getString("hik_account_id", null);
    }

    public void setHikAccountId(String accountId) {
        put("hik_account_id", accountId);
    }

    public void setHikTokenExpire(long expire) {
        mPreferences.edit().putLong("hik_token_expire", expire).commit();
    }

    /** The firmware version last recorded for an MS1 device; 0 when none was recorded. */
    public int ms1FwVersion(String did) {
        // Keyed per device: did "abc" reads "ms1_fw_version_abc".
        return mPreferences.getInt("ms1_fw_version_" + did, 0);
    }
}
