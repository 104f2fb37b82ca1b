/*
 * Robolectric tests for the camera flows: Wi-Fi set-up, binding a camera to the family's camera
 * account, the landscape live view and the lifetime of the camera login. Each test starts from a
 * fresh local CloudServer, a newly registered and signed-in user with one family, and a faked
 * connected Wi-Fi network named HomeNet. Set-up screens are built with the same intent extras the
 * add-device flow uses. Background work is awaited by polling: the main looper is advanced in
 * virtual time and the test thread sleeps between checks. Shared static state, such as the home
 * page's family and the server, is reset after each test.
 */
package cn.com.broadlink.econtrol.plus.activity.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.facebook.FacebookSdk;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.videogo.openapi.EZOpenSDK;
import com.videogo.openapi.EZPlayer;
import com.videogo.wificonfig.APWifiConfig;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import cloud.CloudServer;
import cloud.ProductPaths;
import cn.com.broadlink.account.BLAccount;
import cn.com.broadlink.base.BLLoginResult;
import cn.com.broadlink.econtrol.plus.activity.LoadingActivityTest;
import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivityTest;
import cn.com.broadlink.econtrol.plus.activity.LoadingActivity;
import cn.com.broadlink.econtrol.plus.activity.product.AddModuleCommActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonCallback;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.common.camera.CameraAccessTokenHelper;
import cn.com.broadlink.econtrol.plus.data.BLCameraInfo;
import cn.com.broadlink.econtrol.plus.db.DatabaseHelper;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.http.data.ProductInfoResult;
import cn.com.broadlink.sdk.data.controller.BLDNADevice;

/** EZVIZ cameras: Wi-Fi set-up, adding to the family's camera account, the landscape live view and its token. */
@RunWith(RobolectricTestRunner.class)
public class EzvizCameraTest {
    /**
     * Product id of a product that the configuration test expects to use hotspot mode; CAMERA_PID
     * is the product that follows the probe instead.
     */
    private static final String AP_PID = "00000000000000000000000045500000";
    private static final String CAMERA_PID = "0000000000000000000000008d270000";

    private CloudServer mCloud;
    private EControlApplication mApp;

    @Before
    public void signedInWithAFamilyOnWifi() throws Exception {
        // Runs nothing submitted to the Facebook SDK's executor, so its background tasks never run
        // during the tests.
        FacebookSdk.setExecutor(command -> { });
        mCloud = CloudServer.start();
        mCloud.trustInThisJvm();
        mApp = (EControlApplication) RuntimeEnvironment.getApplication();
        LoadingActivityTest.pointAtCloud(mCloud);
        // Running the loading screen once starts the app against the local server before any
        // account calls are made.
        Robolectric.buildActivity(LoadingActivity.class).setup();
        idle();

        // A random address gives each test a new account, so registration never hits an existing
        // user.
        String email = UUID.randomUUID() + "@example.com";
        BLAccount.sendRegVCode(email);
        // The verification code is read from the last log line under the BLAccount tag: the text
        // after its final space.
        String log = ShadowLog.getLogsForTag("BLAccount").get(ShadowLog.getLogsForTag("BLAccount").size() - 1).msg;
        assertEquals(0, BLAccount.register(email, "secret1", "Ann", log.substring(log.lastIndexOf(' ') + 1)).getError());
        BLLoginResult login = BLAccount.login(email, "secret1");
        // Storing the session in the app's user info is what later app calls read as the signed-in
        // user.
        AppContents.getUserInfo().login(login.getUserid(), email, "secret1", "Ann", null, null, null,
                login.getLoginsession(), 1);
        DatabaseHelper helper = OpenHelperManager.getHelper(mApp, DatabaseHelper.class);
        mApp.mBLFamilyManager.init(helper, login.getUserid());
        assertTrue(mApp.mBLFamilyManager.createFamily(helper, "Home"));
        // the family the home page shows
        HomePageActivity.mBlFamilyInfo = mApp.mBLFamilyManager.getFamilyList().get(0);

        // A connected Wi-Fi network plus the SSID HomeNet is what the set-up screen shows in its
        // SSID field, as the first test checks.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf((ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
        WifiManager wifiManager = (WifiManager) mApp.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager.getConnectionInfo();
        shadowOf(info).setSSID("HomeNet");
        shadowOf(wifiManager).setConnectionInfo(info);
    }

    @After
    public void stopCloud() {
        // The field is static, so it would otherwise carry this test's family into the next test
        // in the same JVM.
        HomePageActivity.mBlFamilyInfo = null;
        mCloud.stop();
    }

    /**
     * Advances the main looper by 600 ms of virtual time, running any tasks that become due.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    /**
     * Polls up to 300 times, each round idling the looper and sleeping 25 ms of real time, so a
     * test waits at least about 7.5 s before failing. The condition is checked once more after the
     * loop, and the test fails with "timed out" if it is still false.
     */
    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(25);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /**
     * Drains every started activity intent on each poll and keeps the last one whose component
     * class is the requested type. Intents for other activities are consumed and lost, so later
     * calls cannot see them.
     */
    private Intent started(Class<?> type) throws InterruptedException {
        // A one-element array lets the lambda set the result, because captured locals must be
        // effectively final.
        Intent[] found = new Intent[1];
        waitFor(() -> {
            Intent next;
            while ((next = shadowOf(mApp).getNextStartedActivity()) != null) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) {
                    found[0] = next;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The camera account's token, as the product steps fetch it before the camera set-up (configCamera). */
    private void cameraToken() throws InterruptedException {
        boolean[] done = new boolean[1];
        // The false argument is passed unchanged to the helper; only success is awaited.
        CameraAccessTokenHelper.getInstance().getAccessTokenAsync(mApp, false, new BLCommonCallback<String>() {
            @Override
            public void onSucc(String token) {
                done[0] = true;
            }

            // A failure leaves done false, so the waitFor below times out and fails the test.
            @Override
            public void onFail(String msg) {
            }
        });
        waitFor(() -> done[0]);
    }

    /** The set-up screen as the add-device flow opens it for a scanned camera (serial, code, the product). */
    private EzvizDevConfigActivity configScreen(String serial, String code, String pid) {
        ProductInfoResult.ProductDninfo product = new ProductInfoResult.ProductDninfo();
        product.setPid(pid);
        product.setName("Camera");
        // The extras mirror a scanned camera: product, MAC address, serial, verify code and device
        // type.
        Intent intent = new Intent(mApp, EzvizDevConfigActivity.class)
                .putExtra("INTENT_OBJECT", product)
                .putExtra("INTENT_ID", "AA:BB:CC:DD:EE:01")
                .putExtra("com.videogo.EXTRA_DEVICE_ID", serial)
                .putExtra("com.videogo.EXTRA_DEVICE_CODE", code)
                .putExtra("com.videogo.EXTRA_DEVICE_TYPE", "CS-C6");
        // setup() takes the activity through create, start and resume, so its views are ready to
        // use.
        return Robolectric.buildActivity(EzvizDevConfigActivity.class, intent).setup().get();
    }

    private static void click(View view) {
        // Runs queued main-looper tasks before the click, so the screen's posted work has run when
        // the click arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        view.performClick();
    }

    /** Wi-Fi password in, start: the probe, the configuration and the camera's registration. */
    private Button configure(EzvizDevConfigActivity activity) throws InterruptedException {
        Button submit = activity.findViewById(R.id.btn_submit);
        ((EditText) activity.findViewById(R.id.password_view)).setText("wifi-pass");
        // The submit button's label changes to the success text once set-up ends, and that change
        // is what is awaited; the same button is then returned for a second click.
        click(submit);
        String done = activity.getString(R.string.str_devices_configuration_suscess_enter);
        waitFor(() -> submit.getText().toString().equals(done));
        return submit;
    }

    @Test
    public void configureACameraAddsItToTheFamilysCameraAccount() throws Exception {
        cameraToken();
        EzvizDevConfigActivity activity = configScreen("C100001", "ABCDEF", CAMERA_PID);
        assertEquals("HomeNet", ((android.widget.TextView) activity.findViewById(R.id.ssid_view)).getText().toString());
        click(configure(activity));

        Intent next = started(AddModuleCommActivity.class);
        BLDNADevice device = next.getParcelableExtra("INTENT_DEVICE");
        // The expected did is the INTENT_ID MAC without colons, AABBCCDDEE01, left-padded with
        // zeros to 32 characters.
        assertEquals("00000000000000000000AABBCCDDEE01", device.getDid());
        assertEquals(CAMERA_PID, device.getPid());
        // The camera's serial must travel in the device's extend JSON as ezCameraSn.
        assertTrue(device.getExtend().contains("\"ezCameraSn\":\"C100001\""));
        assertEquals("ABCDEF", AppContents.getSettingInfo().getHikVerifyCode("C100001"));
        assertEquals(0, EZOpenSDK.getInstance().getDeviceInfo("C100001").getIsEncrypt());
        // bound to this family's camera account: a second add is refused as already added
        assertEquals("20017", CameraAccessTokenHelper.getInstance().addDevSync(mApp, "C100001", "ABCDEF", null).code);

        // named and placed in the family's room: the camera's module shows on the home page
        ProductPaths.addRoom(mCloud, AppContents.getUserInfo().getUserId(), HomePageActivity.mBlFamilyInfo.getFamilyId(), "Hall");
        // Reloads the family list so the room just added on the server is known locally before the
        // module is placed.
        mApp.mBLFamilyManager.checkFamilyListUpdateState(OpenHelperManager.getHelper(mApp, DatabaseHelper.class));
        HomePageActivity.mBlFamilyInfo = mApp.mBLFamilyManager.getFamilyList().get(0);
        // Earlier launches are cleared so that started() below can only match a home page launched
        // by the done button.
        shadowOf(mApp).clearNextStartedActivities();
        AddModuleCommActivity add = Robolectric.buildActivity(AddModuleCommActivity.class, next).setup().get();
        ((EditText) add.findViewById(R.id.name_input)).setText("Hall camera");
        click(add.findViewById(R.id.done_btn));
        // The home page is opened from the intent the done button produced, and the test reads
        // every text on its window.
        View page = HomePageActivityTest.open(started(HomePageActivity.class)).get().getWindow().getDecorView();
        assertTrue(HomePageActivityTest.texts(page).toString(), HomePageActivityTest.texts(page).contains("Hall camera"));
    }

    @Test
    public void theProductChoosesTheConfigurationMode() throws Exception {
        // this product always takes the hotspot mode, which hands the camera its verify code
        configure(configScreen("C200001", "QWERTY", AP_PID));
        // A value of 1 means the SDK holds the camera's verify code.
        assertEquals(1, EZOpenSDK.getInstance().getDeviceInfo("C200001").getIsEncrypt());
        // any other product follows the probe: smart configuration, the code stays with the app
        configure(configScreen("C200002", "QWERTY", CAMERA_PID));
        assertEquals(0, EZOpenSDK.getInstance().getDeviceInfo("C200002").getIsEncrypt());
    }

    @Test
    public void addingFailsOnAnUnknownCameraOrAWrongCode() throws Exception {
        cameraToken();
        EzvizDevConfigActivity activity = configScreen("C300001", "GOODCD", AP_PID);
        // Configuring C300001 in hotspot mode makes GOODCD the code that camera holds.
        configure(activity);
        // a camera that never joined a network: the camera account refuses it
        EzvizDevConfigActivity unknown = configScreen("C399999", "GOODCD", CAMERA_PID);
        click(unknown.findViewById(R.id.btn_add));
        // The refusal is shown as a toast with the server's error code.
        waitFor(() -> "Error code:20002".equals(ShadowToast.getTextOfLatestToast()));
        // a wrong verify code (the camera took GOODCD in the hotspot mode): asked for again
        EzvizDevConfigActivity wrong = configScreen("C300001", "BADCOD", CAMERA_PID);
        click(wrong.findViewById(R.id.btn_add));
        // Only the presence of a showing dialog is checked, not its text.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    /** The live view of a camera set up with its verify code, the app keeping storedCode for it; logged in and back on the page. */
    private ActivityController<CameraLandscapeActivity> liveView(String serial, String storedCode) throws Exception {
        // Configuring through the SDK's hotspot call creates a camera holding LIVE01. The code
        // stored in the app may differ from it, which is how the wrong-code test is set up. The
        // callback ignores every outcome.
        EZOpenSDK.getInstance().startAPConfigWifiWithSsid("HomeNet", "wifi-pass", serial, "LIVE01",
                new NoApCallback());
        AppContents.getSettingInfo().setHikVerifyCode(serial, storedCode);
        // Starting logged out makes the page fetch the token itself, which is what the wait below
        // checks.
        AppContents.getSettingInfo().setHikLogin(false);
        BLDeviceInfo device = new BLDeviceInfo();
        device.setDid("00000000000000000000AABBCCDDEE04");
        device.setPid(CAMERA_PID);
        device.setName("Hall camera");
        // The page finds the camera's serial in the extend JSON, just as it does for a device
        // added through set-up.
        device.setExtend("{\"ezCameraSn\":\"" + serial + "\",\"protocol\":8}");
        ActivityController<CameraLandscapeActivity> controller = Robolectric.buildActivity(CameraLandscapeActivity.class,
                new Intent(mApp, CameraLandscapeActivity.class).putExtra("INTENT_DEVICE", device)).setup();
        // not logged in yet: the family's camera token comes from the app server and logs the SDK in
        waitFor(() -> AppContents.getSettingInfo().hikLogin());
        assertNotNull(AppContents.getSettingInfo().hikToken());
        // back to the page: the camera is looked up and plays
        return controller.pause().resume();
    }

    @Test
    public void landscapeLiveViewLogsInPlaysAndLeavesOnDoubleTap() throws Exception {
        ActivityController<CameraLandscapeActivity> controller = liveView("C400001", "LIVE01");
        CameraLandscapeActivity activity = controller.get();
        waitFor(() -> player(activity) != null && player(activity).isPlaying());
        idle();
        // Once playing, the loading overlay must be hidden, not just invisible.
        assertEquals(View.GONE, activity.findViewById(R.id.realplay_loading_rl).getVisibility());
        // The player is captured now because the page drops or replaces its field when it stops.
        EZPlayer player = player(activity);
        // a double tap on the picture leaves the page and stops the stream
        View video = activity.findViewById(R.id.realplay_sv);
        // Two clicks in a row stand in for the double tap on the picture.
        video.performClick();
        video.performClick();
        // Pausing is what stops the stream, so stopRealPlay is recorded after the two clicks.
        controller.pause();
        assertTrue(activity.isFinishing());
        // The recorded calls must come in exactly this order, with openSound between start and
        // stop and nothing else.
        assertEquals(Arrays.asList("startRealPlay", "openSound", "stopRealPlay"), player.getRecordedCalls());
    }

    @Test
    public void aWrongVerifyCodeIsShownAndTheRightOnePlaysOnReturn() throws Exception {
        // The app keeps WRONG1 while the camera holds LIVE01, so the first play attempt must fail
        // on the verify code.
        ActivityController<CameraLandscapeActivity> controller = liveView("C400002", "WRONG1");
        CameraLandscapeActivity activity = controller.get();
        android.widget.TextView tip = activity.findViewById(R.id.realplay_tip_tv);
        waitFor(() -> tip.getVisibility() == View.VISIBLE
                && activity.getString(R.string.realplay_password_error_title).equals(tip.getText().toString()));
        // Storing the right code and returning to the page makes the lookup use LIVE01, and
        // playback starts.
        AppContents.getSettingInfo().setHikVerifyCode("C400002", "LIVE01");
        controller.pause().resume();
        waitFor(() -> player(activity) != null && player(activity).isPlaying());
    }

    @Test
    public void aCameraLoginOlderThanAWeekIsDropped() {
        EZOpenSDK.getInstance().setAccessToken("at.old");
        AppContents.getSettingInfo().setHikLogin(true);
        // A login one minute younger than BLCameraInfo.expire is kept by login(); one that is
        // expire plus 1 ms old is dropped, and its time is reset to 0.
        AppContents.getSettingInfo().setHikLoginTime(System.currentTimeMillis() - BLCameraInfo.expire + 60_000);
        BLCameraInfo.login();
        assertTrue(AppContents.getSettingInfo().hikLogin());
        AppContents.getSettingInfo().setHikLoginTime(System.currentTimeMillis() - BLCameraInfo.expire - 1);
        BLCameraInfo.login();
        assertFalse(AppContents.getSettingInfo().hikLogin());
        assertEquals(0, AppContents.getSettingInfo().hikLoginTime());
    }

    /**
     * Reads the page's private player field by reflection; a missing field turns into an
     * AssertionError, so the test fails.
     */
    private static EZPlayer player(CameraLandscapeActivity activity) {
        try {
            Field field = CameraLandscapeActivity.class.getDeclaredField("mEZPlayer");
            field.setAccessible(true);
            return (EZPlayer) field.get(activity);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Hotspot-configuration callback that ignores success, progress info and errors; the tests
     * check the result through the SDK's device info instead.
     */
    private static final class NoApCallback implements APWifiConfig.APConfigCallback {
        @Override
        public void onSuccess() {
        }

        @Override
        public void onInfo(int info, String deviceSerial) {
        }

        @Override
        public void OnError(int errorCode) {
        }
    }
}
