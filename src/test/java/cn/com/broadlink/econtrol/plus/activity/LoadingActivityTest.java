/*
 * Robolectric tests drive LoadingActivity from a cold start and check where it sends the user.
 * With nobody signed in it goes to the account screen, whose privacy dialog shows once; with a
 * stored session it goes to the gesture unlock screen or the welcome page. Each test starts a
 * fresh CloudServer in startCloud and stops it in stopCloud. pointAtCloud and signedIn prepare
 * stored state before startApp builds the activity, and nextStarted polls the main looper because
 * the loading screen only moves on after a delay. pointAtCloud is public and static so other test
 * classes reuse it.
 */
package cn.com.broadlink.econtrol.plus.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.facebook.FacebookSdk;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cloud.CloudServer;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.account.AccountMainActivity;
import cn.com.broadlink.econtrol.plus.common.BLEncryptUtils;
import cn.com.broadlink.econtrol.plus.common.PrivacyDialogUtil;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.common.app.AppServiceManager;
import cn.com.broadlink.econtrol.plus.data.BLAppServerInfo;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.sdk.BLLet;

/** The program's start, through LoadingActivity as the application joins it. */
@RunWith(RobolectricTestRunner.class)
public class LoadingActivityTest {
    /**
     * Replaced before every test and stopped after it, so each test talks to a fresh server.
     */
    private static CloudServer sCloud;

    @Before
    public void startCloud() throws Exception {
        // Gives the Facebook SDK an executor that drops every task, so none of its background work
        // runs during a test.
        FacebookSdk.setExecutor(command -> { });
        sCloud = CloudServer.start();
        sCloud.trustInThisJvm();
    }

    @After
    public void stopCloud() {
        sCloud.stop();
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Stores the second server entry, with the cloud stand-in as its host (the other tests start so too). */
    public static void pointAtCloud(CloudServer cloud) {
        AppServiceManager manager = AppServiceManager.getInstance();
        // Index 1 of the app's server list; the cold-start test expects this same entry to be
        // chosen under the default locale.
        BLAppServerInfo entry = manager.serverList(app()).get(1);
        manager.setLicense(entry.getLicense());
        manager.setLid(entry.getLid());
        manager.setTcpHost(entry.getDeviceTcpServer());
        manager.setHttpHost(entry.getDeviceHttpServer());
        // The host is set last and from the CloudServer, so license, lid and device hosts stay
        // those of entry 1 while app-server requests go to the local server; the locale test
        // checks exactly this pair.
        manager.setHost(cloud.host());
    }

    private static void signedIn(String userId) {
        // Stores a session so the loading screen takes the signed-in path; the userId seeds the
        // email and session string, so each caller gets distinct values.
        AppContents.getUserInfo().login(userId, userId + "@example.com", "secret1", "nick", null, null, null,
                "session-" + userId, 1);
    }

    /** Runs the main looper until the app starts another activity (the loading screen waits 1.5 s). */
    private static Intent nextStarted() throws InterruptedException {
        // Up to 300 rounds with a 50 ms sleep each, about 15 seconds of wall time; returns null if
        // nothing started, which startApp turns into a failure.
        for (int i = 0; i < 300; i++) {
            // Idling runs the main-looper tasks that are due, and the sleep lets real threads
            // finish and post their results before the next round.
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app()).getNextStartedActivity();
            if (started != null) {
                return started;
            }
            Thread.sleep(50);
        }
        return null;
    }

    private static Intent startApp() throws InterruptedException {
        Robolectric.buildActivity(LoadingActivity.class).setup();
        Intent next = nextStarted();
        assertNotNull("the loading screen went nowhere", next);
        return next;
    }

    @Test
    public void coldStartChoosesAServerAndShowsTheAccountScreenWithThePrivacyDialogOnce() throws Exception {
        // With no stored session the first screen is the account screen.
        Intent next = startApp();
        assertEquals(AccountMainActivity.class.getName(), next.getComponent().getClassName());
        BLAppServerInfo global = AppServiceManager.getInstance().serverList(app()).get(1);
        assertEquals(global.getHost(), AppServiceManager.getInstance().getHost());
        assertEquals(global.getLicense(), AppServiceManager.getInstance().getLicense());
        // Loading must also leave a non-empty cordova.js and a cordova_plugins.js in the SDK's UI
        // path.
        assertTrue(new File(BLLet.Controller.queryUIPath(), "cordova.js").length() > 0);
        assertTrue(new File(BLLet.Controller.queryUIPath(), "cordova_plugins.js").exists());

        Robolectric.buildActivity(AccountMainActivity.class, next).setup();
        AlertDialog privacy = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(privacy.isShowing());
        privacy.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PrivacyDialogUtil.isHasShowDialog(app()));

        // Once the privacy dialog is accepted, a second account screen must not show another
        // dialog; comparing the shown-dialog counts before and after checks that.
        int shown = ShadowDialog.getShownDialogs().size();
        Robolectric.buildActivity(AccountMainActivity.class).setup();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void serverChoiceFollowsTheLocaleAndKeepsAStoredServer() throws Exception {
        // With a Chinese locale the first entry of the server list is chosen instead of the
        // second.
        RuntimeEnvironment.setQualifiers("zh-rCN");
        startApp();
        List<BLAppServerInfo> servers = AppServiceManager.getInstance().serverList(app());
        assertEquals(servers.get(0).getHost(), AppServiceManager.getInstance().getHost());

        // A server stored before the second launch must be kept rather than chosen again by
        // locale.
        pointAtCloud(sCloud);
        startApp();
        assertEquals(sCloud.host(), AppServiceManager.getInstance().getHost());
        assertEquals(servers.get(1).getLicense(), AppServiceManager.getInstance().getLicense());
    }

    @Test
    public void storedSessionWithGesturePasswordAsksForItFirst() throws Exception {
        pointAtCloud(sCloud);
        signedIn("user-gesture");
        // The stored gesture is the SHA1 of the digit sequence, so drawing "1235" must match and
        // "9876" must not.
        AppContents.getSettingInfo().setGesturePassword(BLEncryptUtils.SHA1("1235"));

        Intent next = startApp();
        assertEquals(GestureUnlockActivity.class.getName(), next.getComponent().getClassName());
        Activity unlock = Robolectric.buildActivity(GestureUnlockActivity.class, next).setup().get();
        View field = unlock.findViewById(R.id.password_lock);
        // Gives the lock view a 300 by 300 area before strokes are drawn on it.
        field.layout(0, 0, 300, 300);

        BluetoothLockTest.draw(field, "9876");
        // A wrong pattern starts nothing, shows a toast and keeps the unlock screen open.
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertNotNull(ShadowToast.getTextOfLatestToast());
        assertFalse(unlock.isFinishing());

        BluetoothLockTest.draw(field, "1235");
        Intent home = shadowOf(app()).getNextStartedActivity();
        assertEquals(HomePageActivity.class.getName(), home.getComponent().getClassName());
    }

    @Test
    public void storedSessionWithoutAFamilyChecksTheCloudThenWelcomes() throws Exception {
        pointAtCloud(sCloud);
        signedIn("user-new");

        Intent next = startApp();
        assertEquals(WelcomeHomePageActivity.class.getName(), next.getComponent().getClassName());
        // The progress dialog is looked for among all dialogs shown, since it may already be
        // closed when the welcome screen starts.
        boolean progressShown = false;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            progressShown |= dialog instanceof BLProgressDialog;
        }
        assertTrue(progressShown);
    }
}
