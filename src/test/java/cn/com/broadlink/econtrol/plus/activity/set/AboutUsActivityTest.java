/*
 * Robolectric tests that drive the About screen the way a user reaches it, against a local
 * CloudServer started before each test and stopped after it. openAbout runs LoadingActivity until
 * it starts its next activity, builds the home page, clicks the me tab and the About row, and
 * builds AboutUsActivity from the intent that click starts. checkUpdate clicks the update row and
 * pumps the main looper until the BLProgressDialog closes. Its outcome is then read from the
 * latest toast, the latest dialog or the shadow DownloadManager. AboutPaths.publishRelease changes
 * what the server offers between two checks in the same test.
 */
package cn.com.broadlink.econtrol.plus.activity.set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.facebook.FacebookSdk;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cloud.AboutPaths;
import cloud.CloudServer;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.activity.LoadingActivity;
import cn.com.broadlink.econtrol.plus.activity.about.AboutAppInfoActivity;
import cn.com.broadlink.econtrol.plus.activity.about.AppFAEActivity;
import cn.com.broadlink.econtrol.plus.base.cordova.BaseCordovaActivity;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.common.app.AppServiceManager;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;

/** The me tab's About: the version, the update check, app info and contact (FAE) info. */
@RunWith(RobolectricTestRunner.class)
public class AboutUsActivityTest {
    /**
     * Started in startCloud and stopped in stopCloud, so each test gets a fresh server; its host
     * is what the app is pointed at and what the expected download URL is built from.
     */
    private CloudServer mCloud;

    @Before
    public void startCloud() throws Exception {
        // Work the Facebook SDK hands to its executor is dropped by this empty lambda, so none of
        // it runs during the test.
        FacebookSdk.setExecutor(command -> { });
        mCloud = CloudServer.start();
        mCloud.trustInThisJvm();
        AppServiceManager.getInstance().setHost(mCloud.host());
        // A signed-in user with a session, set before any activity starts, so LoadingActivity can
        // go on to the home page.
        AppContents.getUserInfo().login("user-about", "about@example.com", "secret1", "nick", null, null, null,
                "session-about", 1);
    }

    @After
    public void stopCloud() {
        mCloud.stop();
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static void click(View view) {
        // The wall clock and the main looper both move a second ahead before every click, so two
        // clicks made in a row are a second apart; the idle afterwards runs what the click posted
        // before the caller checks anything.
        SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + 1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The app's start (for a signed-in user), the me tab of the home page, then its About row. */
    private static Activity openAbout() throws InterruptedException {
        Robolectric.buildActivity(LoadingActivity.class).setup();
        // Polls up to 300 times with 50 ms sleeps (about 15 s of real time).
        // getNextStartedActivity removes the intent it returns, so the loading screen's intent is
        // consumed here and the About intent is the next one read after the clicks.
        for (int i = 0; i < 300 && shadowOf(app()).getNextStartedActivity() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // The home page is built directly rather than from the intent LoadingActivity started;
        // that intent only signals that start-up has finished.
        Activity home = Robolectric.buildActivity(HomePageActivity.class).setup().get();
        click(home.findViewById(R.id.me_layout));
        click(home.findViewById(R.id.me_about_view));
        Intent about = shadowOf(app()).getNextStartedActivity();
        assertEquals(AboutUsActivity.class.getName(), about.getComponent().getClassName());
        return Robolectric.buildActivity(AboutUsActivity.class, about).setup().get();
    }

    private static Intent clickAndFollow(Activity activity, int id) {
        click(activity.findViewById(id));
        return shadowOf(app()).getNextStartedActivity();
    }

    /** Runs the looper until the update check's progress dialog has closed. */
    private static void checkUpdate(Activity about) throws InterruptedException {
        click(about.findViewById(R.id.tv_app_update));
        // Up to 200 rounds of 25 ms. The loop ends as soon as the latest dialog is not a progress
        // dialog or is no longer showing, so a click that shows no progress dialog returns after
        // the first idle.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog progress = ShadowDialog.getLatestDialog();
            if (!(progress instanceof BLProgressDialog) || !progress.isShowing()) {
                return;
            }
            Thread.sleep(25);
        }
        // Reached only when the progress dialog is still showing after every round.
        throw new AssertionError("the update check did not finish");
    }

    @Test
    public void aboutShowsTheVersionAndOffersOnlyANewerReleaseOfTheServer() throws Exception {
        // With the storage permission already granted, the update click goes straight to the
        // check; the second test covers the denied case.
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity about = openAbout();
        assertEquals("1.0.26", ((TextView) about.findViewById(R.id.app_version_view)).getText().toString());

        // No release has been published yet, so the server has nothing newer than the installed
        // 1.0.26.
        checkUpdate(about);
        assertEquals(app().getString(R.string.version_newest), ShadowToast.getTextOfLatestToast());
        // the version row and the update check agree (the manifest's versionName)
        assertEquals("1.0.26", ((TextView) about.findViewById(R.id.tv_app_update)).getText().toString());

        // Version 1.0.27 with code 27 is newer by name, so the next check shows an offer dialog
        // instead of the toast.
        AboutPaths.publishRelease(mCloud, app().getPackageName(), "1.0.27", 27);
        checkUpdate(about);
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(offer.isShowing());
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DownloadManager downloads = (DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        DownloadManager.Request request = shadowOf(downloads).getRequest(0);
        assertEquals("https://" + mCloud.host() + "/app/" + app().getPackageName() + "-1.0.27.apk",
                shadowOf(request).getUri().toString());

        // The privacy row opens the web container, with the page address passed in the INTENT_URL
        // extra.
        Intent privacy = clickAndFollow(about, R.id.siv_privacy_terms);
        assertEquals(BaseCordovaActivity.class.getName(), privacy.getComponent().getClassName());
        assertEquals(BLApiUrls.PRIVACY_NOTICE, privacy.getStringExtra("INTENT_URL"));
        // the vendor's site is a fixed outside host: the run stops at the intent that opens it
        Intent site = clickAndFollow(about, R.id.siv_broadlink_web);
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("www.smarthome-vendor.example", site.getData().getHost());
    }

    @Test
    public void sameVersionNameWithAHigherCodeIsNotOfferedAndADeniedPermissionChecksNothing() throws Exception {
        // The same name as the installed version with a higher code (27); the end of this test
        // checks that it is still reported as the newest.
        AboutPaths.publishRelease(mCloud, app().getPackageName(), "1.0.26", 27);
        Activity about = openAbout();
        click(about.findViewById(R.id.tv_app_update));
        // Without the permission, the update click asks for it with request code 9001. The test
        // then calls onRequestPermissionsResult itself with a denial, because no system prompt
        // answers in Robolectric.
        assertEquals(9001, shadowOf(about).getLastRequestedPermission().requestCode);
        about.onRequestPermissionsResult(9001, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        // The dialog shown after the denial; its negative button closes the About screen.
        AlertDialog denied = (AlertDialog) ShadowDialog.getLatestDialog();
        denied.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(about.isFinishing());

        // A second About screen, opened after the grant, runs the check and gets the
        // newest-version toast.
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        about = openAbout();
        checkUpdate(about);
        assertEquals(app().getString(R.string.version_newest), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void appInfoAndContactPagesShowWhatTheyGather() throws Exception {
        Activity about = openAbout();
        Intent infoIntent = clickAndFollow(about, R.id.siv_app_info);
        Activity info = Robolectric.buildActivity(AboutAppInfoActivity.class, infoIntent).setup().get();
        // The copy button puts a JSON object with a single "App version" key on the clipboard; its
        // value is the manifest's versionName followed by a further suffix.
        click(info.findViewById(R.id.fl_device_info_copy));
        ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("{\"App version\":\"1.0.26.ed5ee75\"}", clipboard.getText().toString());

        Intent faeIntent = clickAndFollow(about, R.id.siv_connect_us);
        Activity fae = Robolectric.buildActivity(AppFAEActivity.class, faeIntent).setup().get();
        // Of the two region blocks checked, the contact page shows the first and hides the second,
        // and it shows the phone row.
        assertEquals(View.VISIBLE, fae.findViewById(R.id.ll_north_america).getVisibility());
        assertEquals(View.GONE, fae.findViewById(R.id.ll_latin_american).getVisibility());
        assertEquals(View.VISIBLE, fae.findViewById(R.id.rl_phone).getVisibility());
        TextView india = fae.findViewById(R.id.tv_india_us_num);
        assertEquals("1800 000 0000 (toll free)", india.getText().toString());
        // Tapping the number opens the dialer with "tel:1800 000 0000": the shown text without its
        // "(toll free)" part.
        Intent dial = clickAndFollow(fae, R.id.tv_india_us_num);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:1800 000 0000", dial.getData().toString());
    }
}
