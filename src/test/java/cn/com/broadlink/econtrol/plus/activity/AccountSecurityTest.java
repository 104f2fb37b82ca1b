/*
 * Robolectric tests that walk the account screens through the app's own UI, against a CloudServer
 * started for each test, under a fresh email account registered and signed in beforehand.
 * Background work runs on real threads, so helpers run the main looper in a loop until a condition
 * holds, and click only after moving the clock past the click guard. They also take the activity
 * the app started next, checking its class before building it. Verification codes are read back
 * from the BLAccount log tag. The tests cover opening account and security from the me tab,
 * deleting the account, and changing the password, nickname, email and gesture password.
 */
package cn.com.broadlink.econtrol.plus.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.FacebookSdk;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import cloud.CloudServer;
import cn.com.broadlink.account.BLAccount;
import cn.com.broadlink.base.BLLoginResult;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.account.AccountEmailEditActivity;
import cn.com.broadlink.econtrol.plus.activity.account.AccountEmailShowActivity;
import cn.com.broadlink.econtrol.plus.activity.account.AccountMainActivity;
import cn.com.broadlink.econtrol.plus.activity.account.AccountPasswordChangeActivity;
import cn.com.broadlink.econtrol.plus.activity.account.AccountUserInfoEditNickActivity;
import cn.com.broadlink.econtrol.plus.activity.account.DelAccountActivity;
import cn.com.broadlink.econtrol.plus.activity.account.DelAccountFailedActivity;
import cn.com.broadlink.econtrol.plus.activity.account.DelAccountTipActivity;
import cn.com.broadlink.econtrol.plus.activity.account.DelAccountVCodeActivity;
import cn.com.broadlink.econtrol.plus.activity.set.AccountAndSecurityActivity;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.common.app.AppServiceManager;
import cn.com.broadlink.econtrol.plus.data.BLAppServerInfo;
import cn.com.broadlink.econtrol.plus.view.BLPasswordEditView;
import cn.com.broadlink.econtrol.plus.view.InputTextView;

/** Account and security as the home page's "me" tab opens it, and deleting the account from there. */
@RunWith(RobolectricTestRunner.class)
public class AccountSecurityTest {
    /** A new account per test: the SDK stand-in keeps its accounts for the JVM. */
    private final String EMAIL = "gone" + System.nanoTime() + "@example.com";
    private CloudServer mCloud;
    /**
     * The second entry of the app's server list; account and security must show its name as the
     * current server.
     */
    private BLAppServerInfo mEntry;

    @Before
    public void signedInWithAFamily() throws Exception {
        // Facebook SDK tasks are discarded, so no run reaches its hosts.
        FacebookSdk.setExecutor(command -> { });
        mCloud = CloudServer.start();
        mCloud.trustInThisJvm();
        AppServiceManager manager = AppServiceManager.getInstance();
        // The entry's license, lid and device hosts are copied first; setHost then points only the
        // app server host at CloudServer.
        mEntry = manager.serverList(app()).get(1);
        manager.setLicense(mEntry.getLicense());
        manager.setLid(mEntry.getLid());
        manager.setTcpHost(mEntry.getDeviceTcpServer());
        manager.setHttpHost(mEntry.getDeviceHttpServer());
        manager.setServerName(mEntry.getName());
        manager.setHost(mCloud.host());
        // Registration needs the code this request logs, so this call must come first; lastCode
        // reads the code back.
        BLAccount.sendRegVCode(EMAIL);
        BLAccount.register(EMAIL, "secret1", "Goner", lastCode());
        BLLoginResult login = BLAccount.login(EMAIL, "secret1");
        // Putting the login into AppContents' user info makes the screens opened later start
        // signed in.
        AppContents.getUserInfo().login(login.getUserid(), EMAIL, "secret1", login.getNickname(), null,
                login.getSex(), login.getBirthday(), login.getLoginsession(), login.getPwdflag());
    }

    private DelAccountVCodeActivity mVCode;
    /**
     * Controllers are kept so tests can pause and resume these screens to make them read their
     * data again.
     */
    private ActivityController<HomePageActivity> mHome;
    private ActivityController<AccountAndSecurityActivity> mSecurity;

    @After
    public void stopCloud() throws Exception {
        mCloud.stop();
        if (mVCode != null) {
            // the code screen's 60 s countdown timer is stopped by nothing once the screen is left
            java.lang.reflect.Field timer = DelAccountVCodeActivity.class.getDeclaredField("mVerfiyCodeDelayTimer");
            timer.setAccessible(true);
            java.util.Timer running = (java.util.Timer) timer.get(mVCode);
            // Null when the screen never started its countdown.
            if (running != null) {
                running.cancel();
            }
        }
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The code the account SDK stand-in logged last (its six digits end the line). */
    public static String lastCode() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("BLAccount");
        // Only the last line under the tag is read, so a newer code replaces an older one; with no
        // line at all, get(-1) throws.
        String msg = logs.get(logs.size() - 1).msg;
        return msg.substring(msg.length() - 6);
    }

    private static void idle() {
        // Runs only the tasks due now; delayed tasks wait for idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks past OnSingleClickListener's 500 ms guard. */
    private static void click(View view) {
        // Moving the paused clock 600 ms also runs any task delayed up to that point.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // performClick returns false when the view has no click listener, and that fails the test
        // here.
        assertTrue(view.performClick());
        idle();
    }

    /** Runs the main looper (tasks run on real threads) until the condition holds. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 300 rounds with 50 ms sleeps, about 15 s, giving the real threads time to post
        // their results.
        for (int i = 0; i < 300; i++) {
            idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    /** The next activity started, of the given class, built and set up. */
    private static <T extends Activity> T next(Class<T> type) throws InterruptedException {
        return nextController(type).get();
    }

    private static <T extends Activity> ActivityController<T> nextController(Class<T> type) throws InterruptedException {
        Intent[] started = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so each started activity is taken
        // once; the array lets the lambda keep the intent.
        waitFor(() -> (started[0] = shadowOf(app()).getNextStartedActivity()) != null);
        // The class is checked before building, so an unexpected screen fails here.
        assertEquals(type.getName(), started[0].getComponent().getClassName());
        // setup takes the activity through create, start, post-create, resume and visible.
        return Robolectric.buildActivity(type, started[0]).setup();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** From the start screen to the home page, its "me" tab, and account and security. */
    private AccountAndSecurityActivity openFromTheMeTab() throws Exception {
        mHome = HomePageActivityTest.open(HomePageActivityTest.startAppWithFamilies("Seaside"));
        HomePageActivity home = mHome.get();
        // One second of clock lets tasks the home page delayed by up to that long run before the
        // tab is tapped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        home.findViewById(R.id.me_layout).performClick();
        HomePageActivityTest.settle();
        // The entry is found by its shown text, not by an id.
        click(HomePageActivityTest.byText(home.getWindow().getDecorView(), home.getString(R.string.screens_account_security)));
        mSecurity = nextController(AccountAndSecurityActivity.class);
        AccountAndSecurityActivity security = mSecurity.get();
        // The email showing means the screen has loaded the account's fields.
        waitFor(() -> text(security, R.id.email_address_tv).equals(EMAIL));
        return security;
    }

    @Test
    public void meTabOpensAccountAndSecurityWithTheAccountsFields() throws Exception {
        AccountAndSecurityActivity security = openFromTheMeTab();
        assertEquals("Goner", text(security, R.id.user_nick_view));
        assertEquals(security.getString(mEntry.getName()), text(security, R.id.tv_current_server));
        // Registration set no gender, so the unset text is expected.
        assertEquals(security.getString(R.string.str_settings_safety_unsetting), text(security, R.id.user_gender_view));
    }

    @Test
    public void deleteAccountByEmailCodeRunsTheThreeStepsAndReturnsToTheAccountScreen() throws Exception {
        // The screens follow in order: account and security, the deletion tip, the email code
        // screen, then the deletion steps.
        click(openFromTheMeTab().findViewById(R.id.btn_destroy_account));
        click(next(DelAccountTipActivity.class).findViewById(R.id.btn_email_auth));
        DelAccountVCodeActivity vcode = mVCode = next(DelAccountVCodeActivity.class);
        // Waiting until the latest logged code is the deletion code keeps the registration code
        // from being typed.
        waitFor(() -> BLAccount.isDestroyCode(EMAIL, lastCode()));
        ((EditText) vcode.findViewById(R.id.verify_code)).setText(lastCode());
        click(vcode.findViewById(R.id.btn_next));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        DelAccountActivity delete = next(DelAccountActivity.class);
        // The third step's success mark appearing means all three steps ran; the loops then check
        // the earlier marks and that no loading view is left.
        waitFor(() -> delete.findViewById(R.id.three_step_success).getVisibility() == View.VISIBLE);
        for (int id : new int[] {R.id.one_step_success, R.id.two_step_success, R.id.center_line_one, R.id.center_line_two}) {
            assertEquals(View.VISIBLE, delete.findViewById(id).getVisibility());
        }
        for (int id : new int[] {R.id.one_step_loading, R.id.two_step_loading, R.id.three_step_loading}) {
            assertEquals(View.GONE, delete.findViewById(id).getVisibility());
        }
        // Half a second later, the step view gives way to the success view.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, delete.findViewById(R.id.ll_destroy_suc).getVisibility());
        assertEquals(View.GONE, delete.findViewById(R.id.ll_destory).getVisibility());

        // The account is gone on the server: logging in now returns -1008.
        assertEquals(-1008, BLAccount.login(EMAIL, "secret1").getError());
        // Three more seconds of clock let the screen finish and open the account screen, with the
        // user info cleared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitFor(() -> delete.isFinishing());
        next(AccountMainActivity.class);
        assertTrue(AppContents.getUserInfo().getUserId() == null || AppContents.getUserInfo().getUserId().isEmpty());
    }

    @Test
    public void wrongCodeIsShownAndARefusedDeletionOpensTheFailureScreen() throws Exception {
        AccountAndSecurityActivity security = openFromTheMeTab();
        click(security.findViewById(R.id.btn_destroy_account));
        click(next(DelAccountTipActivity.class).findViewById(R.id.btn_email_auth));
        DelAccountVCodeActivity vcode = mVCode = next(DelAccountVCodeActivity.class);
        waitFor(() -> BLAccount.isDestroyCode(EMAIL, lastCode()));
        // The wrong code is any six digits other than the real one: "000000", unless that was the
        // code sent, then "111111".
        String wrong = "000000".equals(lastCode()) ? "111111" : "000000";
        ((EditText) vcode.findViewById(R.id.verify_code)).setText(wrong);
        click(vcode.findViewById(R.id.btn_next));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TextView error = (TextView) vcode.findViewById(R.id.tv_error);
        // The wrong code shows an error on the code screen, which stays open.
        waitFor(() -> error.getVisibility() == View.VISIBLE && error.length() > 0);
        assertFalse(vcode.isFinishing());

        // the app server refuses the family deletion (a wrong code): step one fails, nothing is deleted
        Intent refused = new Intent(app(), DelAccountActivity.class).putExtra("INTENT_ACCOUNT", EMAIL)
                .putExtra("INTENT_CODE", wrong).putExtra("INTENT_DATA", BLAccount.getUserPhoneAndEmail());
        // Built directly with the wrong code, skipping the code screen, so the server refuses step
        // one.
        Robolectric.buildActivity(DelAccountActivity.class, refused).setup();
        DelAccountFailedActivity failed = next(DelAccountFailedActivity.class);
        assertEquals(failed.getString(R.string.common_account_delete_error_home_data), text(failed, R.id.tv_fail_tip));
        // Login still succeeding shows the account was kept.
        assertEquals(0, BLAccount.login(EMAIL, "secret1").getError());
        // Trying again leads back to the tip screen.
        failed.findViewById(R.id.btn_try_again).performClick();
        assertNotNull(next(DelAccountTipActivity.class));

        // a failure at the account step (two) keeps the user on the screen with the no-quit message
        Activity accountStep = Robolectric.buildActivity(DelAccountFailedActivity.class,
                new Intent(app(), DelAccountFailedActivity.class).putExtra("INTENT_VALUE", 2)).setup().get();
        assertEquals(accountStep.getString(R.string.common_account_delete_error_no_quit), text(accountStep, R.id.tv_fail_tip));
    }

    @Test
    public void theCodeScreenNamesAnAccountWithAPlusOnce() throws Exception {
        String account = "gone+1@example.com";
        // Built directly from an intent; the tip must equal the format string with the account
        // filled in, plus sign and all.
        DelAccountVCodeActivity vcode = mVCode = Robolectric.buildActivity(DelAccountVCodeActivity.class,
                new Intent(app(), DelAccountVCodeActivity.class).putExtra("INTENT_VALUE", account)).setup().get();
        assertEquals(vcode.getString(R.string.common_account_delete_verify_code, account), text(vcode, R.id.tv_tip));
    }

    private static void type(Activity activity, int id, String text) {
        // Each of the app's input views keeps its text in a different place, so the view's type
        // picks the setter; any other view must be an EditText.
        View view = activity.findViewById(id);
        if (view instanceof BLPasswordEditView) {
            ((BLPasswordEditView) view).getEtPwd().setText(text);
        } else if (view instanceof InputTextView) {
            ((InputTextView) view).setText(text);
        } else {
            ((EditText) view).setText(text);
        }
    }

    /** Waits for the code the SDK stand-in logs for this purpose and address. */
    private static String codeFor(String what) throws InterruptedException {
        // The matching line must also be the last one under the tag, because lastCode reads only
        // that line.
        waitFor(() -> ShadowLog.getLogsForTag("BLAccount").stream().anyMatch(l -> l.msg.contains(what)));
        return lastCode();
    }

    @Test
    public void passwordChangeThenLogOutAndTheNewPasswordLogsIn() throws Exception {
        AccountAndSecurityActivity security = openFromTheMeTab();
        click(security.findViewById(R.id.pw_layout));
        AccountPasswordChangeActivity change = next(AccountPasswordChangeActivity.class);
        // The old and new passwords are typed, then done is pressed; the screen finishing marks
        // success.
        type(change, R.id.old_pwd_edit, "secret1");
        type(change, R.id.pwd_edit, "secret2");
        click(change.findViewById(R.id.btn_done));
        waitFor(change::isFinishing);

        // Logging out asks for confirmation, then opens the account screen with the email filled
        // in.
        click(security.findViewById(R.id.btn_loginout));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AccountMainActivity account = next(AccountMainActivity.class);
        assertEquals(EMAIL, ((InputTextView) account.findViewById(R.id.account_view)).getTextString());
        type(account, R.id.pwd_edit, "secret2");
        ((CheckBox) account.findViewById(R.id.cb_agree)).setChecked(true);
        // Login runs with the agreement box checked and must reach the home page under the same
        // user name.
        click(account.findViewById(R.id.btn_login));
        next(HomePageActivity.class);
        assertEquals(EMAIL, AppContents.getUserInfo().getUserName());
    }

    @Test
    public void passwordChangeRefusesAWrongOldPasswordAndAShortNewOne() throws Exception {
        // Built directly, without the UI path; it uses the user signed in by @Before.
        Activity change = Robolectric.buildActivity(AccountPasswordChangeActivity.class).setup().get();
        TextView error = (TextView) change.findViewById(R.id.err_hint_view);
        type(change, R.id.old_pwd_edit, "wrong1");
        type(change, R.id.pwd_edit, "secret2");
        click(change.findViewById(R.id.btn_done));
        // A wrong old password is refused by the server, so its message arrives later.
        waitFor(() -> error.length() > 0);
        assertEquals(app().getString(R.string.network_err_wrong_password), error.getText().toString());
        type(change, R.id.old_pwd_edit, "secret1");
        type(change, R.id.pwd_edit, "abc12");
        click(change.findViewById(R.id.btn_done));
        // A five-character new password is refused by the screen itself: the message is there at
        // once, with no wait.
        assertEquals(app().getString(R.string.str_account_hint_password), error.getText().toString());
        assertFalse(change.isFinishing());
        // Neither attempt changed the password.
        assertEquals(0, BLAccount.login(EMAIL, "secret1").getError());
    }

    @Test
    public void nicknameChangeShowsInAccountAndSecurityAndTheMeTab() throws Exception {
        AccountAndSecurityActivity security = openFromTheMeTab();
        click(security.findViewById(R.id.nick_layout));
        AccountUserInfoEditNickActivity nick = next(AccountUserInfoEditNickActivity.class);
        assertEquals("Goner", ((InputTextView) nick.findViewById(R.id.nick_name_view)).getTextString());
        type(nick, R.id.nick_name_view, "Stayer");
        click(nick.findViewById(R.id.btn_done));
        waitFor(nick::isFinishing);

        // Pause and resume make the screen read the nickname again.
        mSecurity.pause().resume();
        assertEquals("Stayer", text(security, R.id.user_nick_view));
        mHome.pause().resume();
        assertNotNull(HomePageActivityTest.byText(mHome.get().getWindow().getDecorView(), "Stayer"));
        // The server holds the new nickname too.
        assertEquals("Stayer", BLAccount.login(EMAIL, "secret1").getNickname());
    }

    @Test
    public void anEmptyNicknameIsRefused() throws Exception {
        Activity nick = Robolectric.buildActivity(AccountUserInfoEditNickActivity.class).setup().get();
        // A single space counts as empty.
        type(nick, R.id.nick_name_view, " ");
        click(nick.findViewById(R.id.btn_done));
        assertEquals(app().getString(R.string.str_account_nickname_empty), text(nick, R.id.err_hint_view));
        assertFalse(nick.isFinishing());
        // The stored nickname is unchanged.
        assertEquals("Goner", AppContents.getUserInfo().getUserNickName());
    }

    @Test
    public void emailChangeAfterThePasswordCheckIsShownAndLogsIn() throws Exception {
        // A unique address per run, for the same reason as EMAIL.
        String moved = "moved" + System.nanoTime() + "@example.com";
        AccountAndSecurityActivity security = openFromTheMeTab();
        click(security.findViewById(R.id.email_address_layout));
        ActivityController<AccountEmailShowActivity> show = nextController(AccountEmailShowActivity.class);
        click(show.get().findViewById(R.id.btn_bind));
        // The password check comes as a dialog whose custom view holds the EditText as its first
        // child.
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) ask.findViewById(android.R.id.custom)).getChildAt(0)).setText("secret1");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        AccountEmailEditActivity edit = next(AccountEmailEditActivity.class);
        type(edit, R.id.account_email_view, moved);
        click(edit.findViewById(R.id.btn_get_code));
        // The code typed is the one logged for changing to the new address.
        type(edit, R.id.verify_code, codeFor("change of " + moved));
        click(edit.findViewById(R.id.btn_done));
        Intent[] back = new Intent[1];
        // After the change, the edit screen starts the email screen again and finishes.
        waitFor(() -> (back[0] = shadowOf(app()).getNextStartedActivity()) != null);
        assertEquals(AccountEmailShowActivity.class.getName(), back[0].getComponent().getClassName());
        assertTrue(edit.isFinishing());
        // The new intent is delivered to the email screen already open, which then shows the new
        // address.
        show.newIntent(back[0]);
        assertEquals("E-mail:" + moved, text(show.get(), R.id.email_tv));

        mSecurity.pause().resume();
        waitFor(() -> text(security, R.id.email_address_tv).equals(moved));
        assertEquals(moved, AppContents.getUserInfo().getUserName());
        // The new address logs in with the same password; the old address no longer does.
        assertEquals(0, BLAccount.login(moved, "secret1").getError());
        assertEquals(-1008, BLAccount.login(EMAIL, "secret1").getError());
    }

    @Test
    public void emailChangeRefusesAWrongCodeAndATakenEmail() throws Exception {
        String other = "other" + System.nanoTime() + "@example.com";
        // Built directly with the email and password that the password check would pass on.
        Activity edit = Robolectric.buildActivity(AccountEmailEditActivity.class, new Intent(app(), AccountEmailEditActivity.class)
                .putExtra("INTENT_EMAIL", EMAIL).putExtra("INTENT_PASSWORD", "secret1")).setup().get();
        TextView error = (TextView) edit.findViewById(R.id.err_hint_view);
        type(edit, R.id.account_email_view, other);
        click(edit.findViewById(R.id.btn_get_code));
        type(edit, R.id.verify_code, "000000".equals(codeFor("change of " + other)) ? "111111" : "000000");
        click(edit.findViewById(R.id.btn_done));
        waitFor(() -> error.length() > 0);
        // The server answers a wrong code with -1007.
        assertEquals(app().getString(R.string.network_err_code, -1007), error.getText().toString());

        // Asking for a code for an address already in use gets -1005 from the server.
        type(edit, R.id.account_email_view, EMAIL);
        click(edit.findViewById(R.id.btn_get_code));
        waitFor(() -> error.getText().toString().equals(app().getString(R.string.network_err_code, -1005)));
        // A malformed address is refused by the screen before any request is sent, so no wait is
        // needed.
        type(edit, R.id.account_email_view, "not-an-email");
        click(edit.findViewById(R.id.btn_get_code));
        assertEquals(app().getString(R.string.str_account_hint_email), error.getText().toString());
        assertFalse(edit.isFinishing());
        assertEquals(0, BLAccount.login(EMAIL, "secret1").getError());
    }

    @Test
    public void aGesturePasswordSetFromAccountAndSecurityIsDrawnToUnlockAfterARestart() throws Exception {
        click(openFromTheMeTab().findViewById(R.id.gesture_layout));
        View field = next(GesturePasswordSetActivity.class).findViewById(R.id.password_lock);
        // Laying the view out at 300 by 300 gives the pattern cells positions that the drawn
        // touches can hit.
        field.layout(0, 0, 300, 300);
        // Drawing the same pattern twice sets it.
        BluetoothLockTest.draw(field, "1478");
        BluetoothLockTest.draw(field, "1478");

        // A new start from the loading screen asks for the pattern before showing the home page.
        Robolectric.buildActivity(LoadingActivity.class).setup();
        GestureUnlockActivity unlock = next(GestureUnlockActivity.class);
        View lock = unlock.findViewById(R.id.password_lock);
        lock.layout(0, 0, 300, 300);
        BluetoothLockTest.draw(lock, "1236");
        // A wrong pattern shows a toast and keeps the unlock screen open.
        assertEquals(app().getString(R.string.screens_unlock_wrong), ShadowToast.getTextOfLatestToast());
        assertFalse(unlock.isFinishing());
        BluetoothLockTest.draw(lock, "1478");
        next(HomePageActivity.class);
    }
}
