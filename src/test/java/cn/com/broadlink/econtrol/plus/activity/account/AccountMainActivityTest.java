/*
 * Runs the account screens from a cold start under Robolectric against a local cloud server. Setup
 * takes the second entry of the server list, keeps its license and lid, and swaps in the local
 * server's host. It then runs LoadingActivity until it starts AccountMainActivity, builds that
 * screen and confirms the dialog it shows. Tests fill fields, click through a helper that waits
 * out a click guard, and poll with waitFor, which turns the main looper and sleeps so network
 * calls on real threads can finish. Verification codes are read from the last "BLAccount" log
 * line, and accounts a flow needs are registered directly through BLAccount first.
 */
package cn.com.broadlink.econtrol.plus.activity.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import cloud.CloudServer;
import cn.com.broadlink.account.BLAccount;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.LoadingActivity;
import cn.com.broadlink.econtrol.plus.activity.PrivacyTermActivity;
import cn.com.broadlink.econtrol.plus.activity.SelectServerActivity;
import cn.com.broadlink.econtrol.plus.activity.WelcomeHomePageActivity;
import cn.com.broadlink.econtrol.plus.activity.account.fragment.LoginFragement;
import cn.com.broadlink.econtrol.plus.activity.account.fragment.SignUpByEmailFragmnet;
import cn.com.broadlink.econtrol.plus.activity.account.fragment.SignUpFragment;
import cn.com.broadlink.econtrol.plus.activity.account.fragment.SignUpInfoCompleteFragmnet;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.common.app.AppServiceManager;
import cn.com.broadlink.econtrol.plus.data.BLAppServerInfo;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.okhttp.AppServiceFactory;
import cn.com.broadlink.econtrol.plus.view.BLPasswordEditView;
import cn.com.broadlink.econtrol.plus.view.InputTextView;
import cn.com.broadlink.sdk.BLLet;

/** The account screen from the program's start: log in, sign up, privacy terms, server choice. */
@RunWith(RobolectricTestRunner.class)
public class AccountMainActivityTest {
    /**
     * Started fresh in each setup and stopped in stopCloud.
     */
    private CloudServer mCloud;
    /**
     * The account screen built in setup, which every test drives.
     */
    private Activity mAccount;

    @Before
    public void startAtTheAccountScreen() throws Exception {
        // An executor that drops every task, so the SDK's background work never runs here.
        FacebookSdk.setExecutor(command -> { });
        mCloud = CloudServer.start();
        mCloud.trustInThisJvm();
        AppServiceManager manager = AppServiceManager.getInstance();
        // Index 1 is used so serverChoiceIsStoredAndTheSdkRestartsOnIt can switch to index 0 and
        // see a change.
        BLAppServerInfo entry = manager.serverList(app()).get(1);
        manager.setLicense(entry.getLicense());
        manager.setLid(entry.getLid());
        // Only the host is replaced, so requests go to the local server under the entry's license
        // and lid.
        manager.setHost(mCloud.host());

        Robolectric.buildActivity(LoadingActivity.class).setup();
        // The condition is ignored when waiting for an activity: it returns the first activity
        // LoadingActivity starts.
        Intent next = waitFor(() -> false, true);
        assertEquals(AccountMainActivity.class.getName(), next.getComponent().getClassName());
        // Built from the recorded intent, since Robolectric does not launch it by itself.
        mAccount = Robolectric.buildActivity(AccountMainActivity.class, next).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs anything posted by the dialog's positive button before a test begins.
        idle();
    }

    @After
    public void stopCloud() {
        mCloud.stop();
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static void idle() {
        // Runs only the tasks that are already due; the clock does not move.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper (tasks run on real threads) until the condition holds or, with
     *  nextActivity, until an activity is started, which is returned. */
    private static Intent waitFor(BooleanSupplier done, boolean nextActivity) throws InterruptedException {
        // Up to 300 rounds with a 50 ms sleep each, about 15 s of real time. When nextActivity is
        // set, done is never read, so callers pass null, and the intent found is taken off the
        // recorded list. Otherwise it returns null once done holds.
        for (int i = 0; i < 300; i++) {
            idle();
            if (nextActivity) {
                Intent started = shadowOf(app()).getNextStartedActivity();
                if (started != null) {
                    return started;
                }
            } else if (done.getAsBoolean()) {
                return null;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    /** Clicks past OnSingleClickListener's 500 ms guard. */
    private static void click(View view) {
        // Moves the clock 600 ms, past the 500 ms guard, before each click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // performClick returns true only when a click listener ran, so a click that did nothing
        // fails here.
        assertTrue(view.performClick());
        idle();
    }

    private Fragment shown() {
        // The fragment in the account content container; tests compare its class to see which step
        // is shown.
        return ((android.support.v4.app.FragmentActivity) mAccount).getSupportFragmentManager()
                .findFragmentById(R.id.screens_account_content);
    }

    private <T extends View> T view(int id) {
        // Unchecked cast: a wrong type throws where the view is used, not here.
        return (T) mAccount.findViewById(id);
    }

    private static String lastCode() {
        // Needs at least one log line under the "BLAccount" tag, and takes the last six characters
        // of the latest one as the code.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("BLAccount");
        String msg = logs.get(logs.size() - 1).msg;
        return msg.substring(msg.length() - 6);
    }

    /**
     * Ticks the agreement box each time, since logging in is refused while the terms are not
     * accepted.
     */
    private void logIn(String account, String password) {
        ((InputTextView) view(R.id.account_view)).setText(account);
        ((BLPasswordEditView) view(R.id.pwd_edit)).getEtPwd().setText(password);
        ((CheckBox) view(R.id.cb_agree)).setChecked(true);
        click(view(R.id.btn_login));
    }

    /** Sign-up: the register button opens the privacy terms, whose agreement opens the sign-up fragment. */
    private void agreeToTheTerms() {
        click(view(R.id.btn_register));
        // The terms screen is started for a result; its request is what receiveResult must answer
        // below.
        Intent privacy = shadowOf(mAccount).getNextStartedActivityForResult().intent;
        assertEquals(PrivacyTermActivity.class.getName(), privacy.getComponent().getClassName());
        // The same start is also on the application's list; taking it off here keeps later
        // getNextStartedActivity calls from seeing it.
        assertEquals(privacy, shadowOf(app()).getNextStartedActivity());
        Activity terms = Robolectric.buildActivity(PrivacyTermActivity.class, privacy).setup().get();
        View commit = terms.findViewById(R.id.bt_commit);
        // The commit button stays disabled until the agreement box is ticked.
        assertFalse(commit.isEnabled());
        ((CheckBox) terms.findViewById(R.id.cb_agree)).setChecked(true);
        click(commit);
        assertTrue(terms.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(terms).getResultCode());
        // Robolectric does not carry the result between separately built activities, so it is
        // handed to the account screen here.
        shadowOf(mAccount).receiveResult(privacy, Activity.RESULT_OK, shadowOf(terms).getResultIntent());
        idle();
    }

    @Test
    public void privacyTermsFromTheLogInScreenLeadToSignUp() {
        assertTrue(shown() instanceof LoginFragement);
        agreeToTheTerms();
        // A result of RESULT_OK moves the account screen from the log-in fragment to the sign-up
        // fragment.
        assertTrue(shown() instanceof SignUpFragment);
    }

    @Test
    public void signUpByEmailThenLogInStoresTheUserAndWelcomes() throws Exception {
        agreeToTheTerms();
        click(view(R.id.btn_sign_up_email));
        assertTrue(shown() instanceof SignUpByEmailFragmnet);
        InputTextView email = view(R.id.account_email_view);
        View next = view(R.id.btn_login);
        email.setText("new@example.com");
        click(next);
        // The next step shows once the server has accepted the address and sent a code, which
        // lastCode reads below.
        waitFor(() -> shown() instanceof SignUpInfoCompleteFragmnet, false);

        ((EditText) view(R.id.verify_code)).setText(lastCode());
        ((InputTextView) view(R.id.nick_name_view)).setText("Newbie");
        ((BLPasswordEditView) view(R.id.pwd_edit)).getEtPwd().setText("secret1");
        click(view(R.id.btn_sign_up));
        // Finishing sign-up returns to the log-in fragment; it does not log in by itself.
        waitFor(() -> shown() instanceof LoginFragement, false);

        logIn("new@example.com", "secret1");
        Intent landing = waitFor(null, true);
        assertEquals(WelcomeHomePageActivity.class.getName(), landing.getComponent().getClassName());
        // A successful log-in both starts the welcome page and finishes the account screen.
        assertTrue(mAccount.isFinishing());
        assertEquals("new@example.com", AppContents.getUserInfo().getUserName());
        assertEquals("Newbie", AppContents.getUserInfo().getUserNickName());
        assertFalse(AppContents.getUserInfo().getUserId().isEmpty());
    }

    @Test
    public void signUpChecksTheEmailAndShowsTheServersRefusals() throws Exception {
        // Registers the address up front, so the sign-up below meets one already taken.
        BLAccount.sendRegVCode("taken@example.com");
        BLAccount.register("taken@example.com", "secret1", null, lastCode());
        agreeToTheTerms();
        click(view(R.id.btn_sign_up_email));
        InputTextView email = view(R.id.account_email_view);
        TextView error = view(R.id.err_hint_view);
        View next = view(R.id.btn_login);
        // With the field empty, the next button starts disabled.
        assertFalse(next.isEnabled());
        email.setText("not-an-email");
        assertFalse(next.isEnabled());
        email.setText("taken@example.com");
        click(next);
        // The server's refusal shows as text in the error hint, and the fragment stays.
        waitFor(() -> error.length() > 0, false);
        assertTrue(shown() instanceof SignUpByEmailFragmnet);

        email.setText("other@example.com");
        // Changing the address clears the error hint.
        assertEquals(0, error.length());
        click(next);
        waitFor(() -> shown() instanceof SignUpInfoCompleteFragmnet, false);
        TextView infoError = view(R.id.err_hint_view);
        ((EditText) view(R.id.verify_code)).setText("000000".equals(lastCode()) ? "111111" : "000000");
        ((BLPasswordEditView) view(R.id.pwd_edit)).getEtPwd().setText("abc12");
        click(view(R.id.btn_sign_up));
        // A five-character password is refused on the spot with the hint; no request is made, so
        // no wait is needed.
        assertEquals(app().getString(R.string.str_account_hint_password), infoError.getText().toString());
        ((BLPasswordEditView) view(R.id.pwd_edit)).getEtPwd().setText("abc123");
        click(view(R.id.btn_sign_up));
        // Six characters pass the local check; the wrong code then brings the server's error, and
        // the fragment stays.
        waitFor(() -> !infoError.getText().toString().isEmpty(), false);
        assertTrue(shown() instanceof SignUpInfoCompleteFragmnet);
    }

    @Test
    public void wrongPasswordShowsTheErrorAndStoresNothing() throws Exception {
        BLAccount.sendRegVCode("user@example.com");
        BLAccount.register("user@example.com", "secret1", null, lastCode());
        logIn("user@example.com", "secret2");
        // Waits for the error dialog to be both shown and still showing.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing(), false);
        assertEquals(app().getString(R.string.str_trouble_logging_in),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
        // Either null or empty counts as nothing stored.
        assertTrue(AppContents.getUserInfo().getUserId() == null || AppContents.getUserInfo().getUserId().isEmpty());
        // No activity was started.
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertFalse(mAccount.isFinishing());
    }

    @Test
    public void logInButtonFollowsTheInputRulesAndTheTermsMustBeAccepted() {
        InputTextView account = view(R.id.account_view);
        EditText password = ((BLPasswordEditView) view(R.id.pwd_edit)).getEtPwd();
        View login = view(R.id.btn_login);
        account.setText("user@example.com");
        // Five characters keep the button disabled and six enable it; a non-ASCII character
        // disables it again.
        password.setText("abc12");
        assertFalse(login.isEnabled());
        password.setText("abc123");
        assertTrue(login.isEnabled());
        password.setText("abc123密码");
        assertFalse(login.isEnabled());
        // An account that is not a valid address disables the button, even with a valid password.
        account.setText("not an account");
        password.setText("abc123");
        assertFalse(login.isEnabled());

        account.setText("user@example.com");
        // The agreement box is still unticked here, so the click shows the accept-the-terms
        // dialog.
        click(login);
        assertEquals(app().getString(R.string.terms_accept_first),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }

    @Test
    public void serverChoiceIsStoredAndTheSdkRestartsOnIt() {
        click(view(R.id.tv_select_server));
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals(SelectServerActivity.class.getName(), intent.getComponent().getClassName());
        Activity select = Robolectric.buildActivity(SelectServerActivity.class, intent).setup().get();
        RecyclerView list = (RecyclerView) select.findViewById(R.id.rv);
        // The choice screen lists two servers, whose first entry is checked below.
        assertEquals(2, list.getAdapter().getItemCount());

        // Confirming without picking ends on entry 0, and the dialog's positive button applies it.
        click(select.findViewById(R.id.btn_sure));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        BLAppServerInfo china = AppServiceManager.getInstance().serverList(app()).get(0);
        assertTrue(select.isFinishing());
        // The choice reaches the service manager, the SDK license, the HTTP factory's host and the
        // privacy notice URL.
        assertEquals(china.getHost(), AppServiceManager.getInstance().getHost());
        assertEquals(R.string.str_server_china, AppServiceManager.getInstance().getServerName());
        assertEquals(china.getLicense(), BLLet.getLicense());
        assertEquals(china.getHost(), AppServiceFactory.HSOT);
        assertTrue(BLApiUrls.PRIVACY_NOTICE.contains(china.getHost()));
    }

    @Test
    public void boundEmailPageChecksThePasswordBeforeEditing() throws Exception {
        BLAccount.sendRegVCode("mail@example.com");
        BLAccount.register("mail@example.com", "secret1", null, lastCode());
        logIn("mail@example.com", "secret1");
        // Takes the welcome-page start off the list; that screen is not used further.
        waitFor(null, true);
        // The e-mail page is opened directly, with the address passed in the INTENT_EMAIL extra.
        Intent intent = new Intent(app(), AccountEmailShowActivity.class).putExtra("INTENT_EMAIL", "mail@example.com");
        Activity show = Robolectric.buildActivity(AccountEmailShowActivity.class, intent).setup().get();
        assertEquals("E-mail:mail@example.com", ((TextView) show.findViewById(R.id.email_tv)).getText().toString());

        click(show.findViewById(R.id.btn_bind));
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // The password dialog holds its EditText as the first child of its custom panel.
        findEdit(ask).setText("wrong1");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // the check's progress dialog shows first, then the error
        waitFor(() -> ShadowDialog.getLatestDialog() != ask && ShadowDialog.getLatestDialog() instanceof AlertDialog, false);
        assertEquals(app().getString(R.string.str_settings_safety_error_original_phone_password),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs what the error dialog's button posted, which opens the password dialog again.
        idle();
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        findEdit(again).setText("secret1");
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent edit = waitFor(null, true);
        assertEquals(AccountEmailEditActivity.class.getName(), edit.getComponent().getClassName());
        // The checked password is passed on to the edit screen in the INTENT_PASSWORD extra.
        assertEquals("secret1", edit.getStringExtra("INTENT_PASSWORD"));
    }

    /** The account's e-mail, a code from "Forgot password" and a new password; null when the code is to be wrong. */
    private Activity forgotPassword(String email, boolean rightCode, String password) throws Exception {
        // The forgot-password screen is started from the log-in fragment and then built from that
        // intent.
        click(view(R.id.btn_forget));
        Intent intent = waitFor(null, true);
        assertEquals(AccountForgotPasswordActivity.class.getName(), intent.getComponent().getClassName());
        Activity forgot = Robolectric.buildActivity(AccountForgotPasswordActivity.class, intent).setup().get();
        ((InputTextView) forgot.findViewById(R.id.account_email_view)).setText(email);
        click(forgot.findViewById(R.id.btn_get_code));
        // Waits for the log line about recovering this address, so lastCode reads the recovery
        // code and not the one from registration.
        waitFor(() -> ShadowLog.getLogsForTag("BLAccount").stream().anyMatch(l -> l.msg.contains("recovery of " + email)), false);
        String code = lastCode();
        ((EditText) forgot.findViewById(R.id.verify_code)).setText(rightCode ? code : "000000".equals(code) ? "111111" : "000000");
        ((BLPasswordEditView) forgot.findViewById(R.id.pwd_edit)).getEtPwd().setText(password);
        // Clicks done without waiting; callers poll for its outcome.
        click(forgot.findViewById(R.id.btn_done));
        return forgot;
    }

    @Test
    public void forgotPasswordSetsANewPasswordThatLogsInAndTheOldOneIsRefused() throws Exception {
        // nanoTime makes the address differ on each call.
        String email = "lost" + System.nanoTime() + "@example.com";
        BLAccount.sendRegVCode(email);
        BLAccount.register(email, "secret1", null, lastCode());
        Activity forgot = forgotPassword(email, true, "secret9");
        // The screen finishes once the new password is accepted.
        waitFor(forgot::isFinishing, false);

        logIn(email, "secret1");
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing(), false);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        logIn(email, "secret9");
        assertEquals(WelcomeHomePageActivity.class.getName(), waitFor(null, true).getComponent().getClassName());
    }

    @Test
    public void forgotPasswordRefusesAnUnknownAccountAWrongCodeAndAShortPassword() throws Exception {
        String email = "lost" + System.nanoTime() + "@example.com";
        BLAccount.sendRegVCode(email);
        BLAccount.register(email, "secret1", null, lastCode());
        Activity forgot = forgotPassword(email, false, "secret9");
        TextView error = (TextView) forgot.findViewById(R.id.err_hint_view);
        waitFor(() -> error.length() > 0, false);
        // A wrong code shows the network error string formatted with -1007.
        assertEquals(app().getString(R.string.network_err_code, -1007), error.getText().toString());
        ((BLPasswordEditView) forgot.findViewById(R.id.pwd_edit)).getEtPwd().setText("abc12");
        click(forgot.findViewById(R.id.btn_done));
        // A five-character password is refused on the spot with the hint, and the screen stays
        // open.
        assertEquals(app().getString(R.string.str_account_hint_password), error.getText().toString());
        assertFalse(forgot.isFinishing());
        // The old password still logs in, so nothing was changed.
        assertEquals(0, BLAccount.login(email, "secret1").getError());

        ((InputTextView) forgot.findViewById(R.id.account_email_view)).setText("nobody@example.com");
        click(forgot.findViewById(R.id.btn_get_code));
        // Asking for a code for an address never registered shows the not-registered string.
        waitFor(() -> error.getText().toString().equals(app().getString(R.string.network_err_account_not_registered)), false);
    }

    private static EditText findEdit(AlertDialog dialog) {
        // Assumes the dialog's own view is an EditText placed first in the custom panel.
        return (EditText) ((android.view.ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0);
    }

    @Test
    public void taobaoSignInLoadsTheAuthorizePageAndFollowsOtherLinksInIt() {
        Activity taobao = Robolectric.buildActivity(TaobaoAuthActivity.class).setup().get();
        // The screen loads its page into this WebView on setup.
        WebView web = (WebView) taobao.findViewById(R.id.webview);
        String url = shadowOf(web).getLastLoadedUrl();
        // The first load is the authorize URL, requesting a code, a redirect URI, a client id and
        // the wap view.
        assertTrue(url, url.startsWith("https://oauth.taobao.com/authorize?"));
        assertTrue(url, url.contains("response_type=code") && url.contains("redirect_uri=https://oauth.vendor.example/")
                && url.contains("client_id=") && url.contains("view=wap"));
        // A redirect with "/?code=" would ask oauth.taobao.com for the token: an outside host, not reached here.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://oauth.taobao.com/login");
        // A link without a code is loaded in the same WebView.
        assertEquals("https://oauth.taobao.com/login", shadowOf(web).getLastLoadedUrl());
    }
}
