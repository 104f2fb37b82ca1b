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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import cloud.CloudServer;
import cn.com.broadlink.account.BLAccount;
import cn.com.broadlink.base.BLLoginResult;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.account.AccountMainActivity;
import cn.com.broadlink.econtrol.plus.activity.account.DelAccountActivity;
import cn.com.broadlink.econtrol.plus.activity.account.DelAccountFailedActivity;
import cn.com.broadlink.econtrol.plus.activity.account.DelAccountTipActivity;
import cn.com.broadlink.econtrol.plus.activity.account.DelAccountVCodeActivity;
import cn.com.broadlink.econtrol.plus.activity.set.AccountAndSecurityActivity;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.common.app.AppServiceManager;
import cn.com.broadlink.econtrol.plus.data.BLAppServerInfo;

/** Account and security as the home page's "me" tab opens it, and deleting the account from there. */
@RunWith(RobolectricTestRunner.class)
public class AccountSecurityTest {
    /** A new account per test: the SDK stand-in keeps its accounts for the JVM. */
    private final String EMAIL = "gone" + System.nanoTime() + "@example.com";
    private CloudServer mCloud;
    private BLAppServerInfo mEntry;

    @Before
    public void signedInWithAFamily() throws Exception {
        FacebookSdk.setExecutor(command -> { });
        mCloud = CloudServer.start();
        mCloud.trustInThisJvm();
        AppServiceManager manager = AppServiceManager.getInstance();
        mEntry = manager.serverList(app()).get(1);
        manager.setLicense(mEntry.getLicense());
        manager.setLid(mEntry.getLid());
        manager.setTcpHost(mEntry.getDeviceTcpServer());
        manager.setHttpHost(mEntry.getDeviceHttpServer());
        manager.setServerName(mEntry.getName());
        manager.setHost(mCloud.host());
        BLAccount.sendRegVCode(EMAIL);
        BLAccount.register(EMAIL, "secret1", "Goner", lastCode());
        BLLoginResult login = BLAccount.login(EMAIL, "secret1");
        AppContents.getUserInfo().login(login.getUserid(), EMAIL, "secret1", login.getNickname(), null,
                login.getSex(), login.getBirthday(), login.getLoginsession(), login.getPwdflag());
    }

    private DelAccountVCodeActivity mVCode;

    @After
    public void stopCloud() throws Exception {
        mCloud.stop();
        if (mVCode != null) {
            // the code screen's 60 s countdown timer is stopped by nothing once the screen is left
            java.lang.reflect.Field timer = DelAccountVCodeActivity.class.getDeclaredField("mVerfiyCodeDelayTimer");
            timer.setAccessible(true);
            java.util.Timer running = (java.util.Timer) timer.get(mVCode);
            if (running != null) {
                running.cancel();
            }
        }
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static String lastCode() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("BLAccount");
        String msg = logs.get(logs.size() - 1).msg;
        return msg.substring(msg.length() - 6);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks past OnSingleClickListener's 500 ms guard. */
    private static void click(View view) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(view.performClick());
        idle();
    }

    /** Runs the main looper (tasks run on real threads) until the condition holds. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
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
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(app()).getNextStartedActivity()) != null);
        assertEquals(type.getName(), started[0].getComponent().getClassName());
        return Robolectric.buildActivity(type, started[0]).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** From the start screen to the home page, its "me" tab, and account and security. */
    private AccountAndSecurityActivity openFromTheMeTab() throws Exception {
        HomePageActivity home = HomePageActivityTest.open(HomePageActivityTest.startAppWithFamilies("Seaside")).get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        home.findViewById(R.id.me_layout).performClick();
        HomePageActivityTest.settle();
        click(HomePageActivityTest.byText(home.getWindow().getDecorView(), home.getString(R.string.screens_account_security)));
        AccountAndSecurityActivity security = next(AccountAndSecurityActivity.class);
        waitFor(() -> text(security, R.id.email_address_tv).equals(EMAIL));
        return security;
    }

    @Test
    public void meTabOpensAccountAndSecurityWithTheAccountsFields() throws Exception {
        AccountAndSecurityActivity security = openFromTheMeTab();
        assertEquals("Goner", text(security, R.id.user_nick_view));
        assertEquals(security.getString(mEntry.getName()), text(security, R.id.tv_current_server));
        assertEquals(security.getString(R.string.str_settings_safety_unsetting), text(security, R.id.user_gender_view));
    }

    @Test
    public void deleteAccountByEmailCodeRunsTheThreeStepsAndReturnsToTheAccountScreen() throws Exception {
        click(openFromTheMeTab().findViewById(R.id.btn_destroy_account));
        click(next(DelAccountTipActivity.class).findViewById(R.id.btn_email_auth));
        DelAccountVCodeActivity vcode = mVCode = next(DelAccountVCodeActivity.class);
        waitFor(() -> BLAccount.isDestroyCode(EMAIL, lastCode()));
        ((EditText) vcode.findViewById(R.id.verify_code)).setText(lastCode());
        click(vcode.findViewById(R.id.btn_next));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        DelAccountActivity delete = next(DelAccountActivity.class);
        waitFor(() -> delete.findViewById(R.id.three_step_success).getVisibility() == View.VISIBLE);
        for (int id : new int[] {R.id.one_step_success, R.id.two_step_success, R.id.center_line_one, R.id.center_line_two}) {
            assertEquals(View.VISIBLE, delete.findViewById(id).getVisibility());
        }
        for (int id : new int[] {R.id.one_step_loading, R.id.two_step_loading, R.id.three_step_loading}) {
            assertEquals(View.GONE, delete.findViewById(id).getVisibility());
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, delete.findViewById(R.id.ll_destroy_suc).getVisibility());
        assertEquals(View.GONE, delete.findViewById(R.id.ll_destory).getVisibility());

        assertEquals(-1008, BLAccount.login(EMAIL, "secret1").getError());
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
        String wrong = "000000".equals(lastCode()) ? "111111" : "000000";
        ((EditText) vcode.findViewById(R.id.verify_code)).setText(wrong);
        click(vcode.findViewById(R.id.btn_next));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TextView error = (TextView) vcode.findViewById(R.id.tv_error);
        waitFor(() -> error.getVisibility() == View.VISIBLE && error.length() > 0);
        assertFalse(vcode.isFinishing());

        // the app server refuses the family deletion (a wrong code): step one fails, nothing is deleted
        Intent refused = new Intent(app(), DelAccountActivity.class).putExtra("INTENT_ACCOUNT", EMAIL)
                .putExtra("INTENT_CODE", wrong).putExtra("INTENT_DATA", BLAccount.getUserPhoneAndEmail());
        Robolectric.buildActivity(DelAccountActivity.class, refused).setup();
        DelAccountFailedActivity failed = next(DelAccountFailedActivity.class);
        assertEquals(failed.getString(R.string.common_account_delete_error_home_data), text(failed, R.id.tv_fail_tip));
        assertEquals(0, BLAccount.login(EMAIL, "secret1").getError());
        failed.findViewById(R.id.btn_try_again).performClick();
        assertNotNull(next(DelAccountTipActivity.class));

        // a failure at the account step (two) keeps the user on the screen with the no-quit message
        Activity accountStep = Robolectric.buildActivity(DelAccountFailedActivity.class,
                new Intent(app(), DelAccountFailedActivity.class).putExtra("INTENT_VALUE", 2)).setup().get();
        assertEquals(accountStep.getString(R.string.common_account_delete_error_no_quit), text(accountStep, R.id.tv_fail_tip));
    }
}
