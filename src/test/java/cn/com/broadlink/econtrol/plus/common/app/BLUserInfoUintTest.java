/*
 * Runs the stored user record through a login, a reload by a second instance and a logout. It
 * checks which fields persist in shared preferences and which are cleared, and how the password
 * flag follows whether the account has a phone or an email.
 */
package cn.com.broadlink.econtrol.plus.common.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import cn.com.broadlink.account.result.BLGetUserPhoneAndEmailResult;

/** The signed-in user's stored fields: what a restart reads back and what logging out clears. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BLUserInfoUintTest {

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    @Test
    public void loginIsReadBackAfterARestartExceptThePasswordAndLogOutKeepsOnlyTheName() {
        // AppContents is set up first because the logout below clears the gesture password held in
        // its setting info.
        AppContents.init(context());
        BLUserInfoUint user = new BLUserInfoUint(context());
        user.login("u1", "a@example.com", "secret1", "Nick", "/icon.png", "male", "1990-01-02 00:00:00", "s1", 0, "+1");
        assertTrue(user.isPwdSetted());

        // A fresh instance reads only what login wrote to storage, which stands in for an app
        // restart.
        BLUserInfoUint restarted = new BLUserInfoUint(context());
        assertEquals("u1", restarted.getUserId());
        assertEquals("a@example.com", restarted.getUserName());
        assertEquals("Nick", restarted.getUserNickName());
        assertEquals("/icon.png", restarted.getUserIconPath());
        assertEquals("s1", restarted.getSession());
        // The password itself is not written to the user file, yet the flag below still survives
        // the reload.
        assertNull(context().getSharedPreferences("eControlUserInfoFile", Context.MODE_PRIVATE)
                .getString("user_password", null));
        assertTrue(restarted.isPwdSetted());

        // An all-zero birthday is read back as an empty string.
        user.setBirthday("0000-00-00 00:00:00");
        assertEquals("", user.getBirthday());

        // A gesture password is set so that its clearing by loginOut can be seen.
        AppContents.getSettingInfo().setGesturePassword("1235");
        user.loginOut();
        assertNull(user.getUserId());
        assertFalse(user.isPwdSetted());
        // Logout clears the id, the session and the flag but keeps the user name, both in memory
        // and in storage.
        assertEquals("a@example.com", user.getUserName());
        restarted = new BLUserInfoUint(context());
        assertNull(restarted.getSession());
        assertEquals("a@example.com", restarted.getUserName());
        assertTrue(AppContents.getSettingInfo().getGesturePassword() == null
                || AppContents.getSettingInfo().getGesturePassword().isEmpty());
    }

    @Test
    public void passwordFlagFollowsWhetherTheAccountHasAPhoneOrEmail() {
        BLUserInfoUint user = new BLUserInfoUint(context());
        BLGetUserPhoneAndEmailResult none = new BLGetUserPhoneAndEmailResult();
        user.modifyPwdFlag(none);
        assertFalse(user.isPwdSetted());
        BLGetUserPhoneAndEmailResult email = new BLGetUserPhoneAndEmailResult();
        email.setEmail("a@example.com");
        user.modifyPwdFlag(email);
        assertTrue(user.isPwdSetted());
        // A null result leaves the flag as it was instead of clearing it.
        user.modifyPwdFlag(null);
        assertTrue(user.isPwdSetted());
    }
}
