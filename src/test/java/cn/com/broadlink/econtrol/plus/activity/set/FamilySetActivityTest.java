/*
 * Robolectric tests of FamilySetActivity, opened from the home page's me tab, each against a fresh
 * CloudServer. Setup runs in this order: it clears the CountryContentProvider singleton through
 * reflection and points the app at the server. It then runs LoadingActivity until it starts
 * AccountMainActivity, registers and logs in a new account through the SDK, and creates one family
 * whose id every test uses. Later screens get their data from places, projects, modules and IR
 * codes that the tests add to the server. The helpers pump the main looper in polls (waitFor),
 * drain started intents looking for one class (started) and pass results between screens by hand
 * with receiveResult. Static state (HomePageActivity.mBlFamilyInfo,
 * EControlApplication.mIsDeliver, the test location) is reset where a test depends on it.
 */
package cn.com.broadlink.econtrol.plus.activity.set;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.facebook.FacebookSdk;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.UUID;
import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import cloud.AboutPaths;
import cloud.CloudServer;
import cn.com.broadlink.econtrol.plus.activity.LoadingActivityTest;
import cn.com.broadlink.econtrol.plus.mvp.presenter.CountryContentProvider;
import cloud.FamilySetPaths;
import cloud.IrCodePaths;
import cloud.LockPaths;
import cloud.ProductPaths;
import cn.com.broadlink.econtrol.plus.activity.AccountSecurityTest;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivityTest;
import cn.com.broadlink.econtrol.plus.activity.ProductAddTest;
import cn.com.broadlink.econtrol.plus.activity.RmRemoteAddTest;
import cn.com.broadlink.econtrol.plus.activity.rm.RMAcTvBrandListActivity;
import cn.com.broadlink.econtrol.plus.activity.rm.RMNewStbMatchActivity;
import cn.com.broadlink.econtrol.plus.activity.rm.RMStbBrandListActivity;
import cn.com.broadlink.econtrol.plus.activity.module.AddRmSubModuleActivity;
import cn.com.broadlink.econtrol.plus.base.cordova.BaseCordovaActivity;
import cn.com.broadlink.econtrol.plus.db.dao.ProvinceCityInfoDao;
import cn.com.broadlink.econtrol.plus.http.data.RmStbProviderInfo;
import cn.com.broadlink.econtrol.plus.weather.WeatherCacheHelper;
import cn.com.broadlink.econtrol.plus.weather.data.GetWeatherResult;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.data.controller.BLDNADevice;
import cn.com.broadlink.account.BLAccount;
import cn.com.broadlink.base.BLLoginResult;
import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.activity.LoadingActivity;
import cn.com.broadlink.econtrol.plus.activity.account.AccountMainActivity;
import cn.com.broadlink.econtrol.plus.activity.authorize.AuthCenterActivity;
import cn.com.broadlink.econtrol.plus.activity.family.CountrySelectActivity;
import cn.com.broadlink.econtrol.plus.activity.family.FamilyNumActivity;
import cn.com.broadlink.econtrol.plus.activity.family.FamilyQrActivity;
import cn.com.broadlink.econtrol.plus.activity.family.FamilyRoomListActivity;
import cn.com.broadlink.econtrol.plus.activity.imagelib.view.ImageLibMainActivity;
import cn.com.broadlink.econtrol.plus.common.BLEncryptUtils;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.db.DatabaseHelper;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.okhttp.service.AppCommonService;

/** The family settings, opened from the home page's me tab, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class FamilySetActivityTest {
    /**
     * Device id of the family's RM, used as the set-top box's gateway: added to the SDK and as a
     * module on the server in the set-top box test, and passed to setTopBoxAdd.
     */
    private static final String RM = "00000000000000000000a0f1c0de0031";
    private CloudServer mCloud;
    private EControlApplication mApp;
    /**
     * Id of the only family that exists after setup, read as element 0 of the list right after
     * createFamily.
     */
    private String mFamilyId;
    /**
     * The latest home page; openFromMeTab replaces it, and flows that end on a new home page
     * assign it again.
     */
    private HomePageActivity mHome;

    @Before
    public void signedInWithAFamily() throws Exception {
        FacebookSdk.setExecutor(command -> { });
        // the address data is loaded once per process; this test's server holds its own places
        java.lang.reflect.Field provider = CountryContentProvider.class.getDeclaredField("mInstance");
        provider.setAccessible(true);
        // Setting the static to null makes the next use load the address data from this test's
        // server instead of an earlier test's.
        provider.set(null, null);
        mCloud = CloudServer.start();
        mCloud.trustInThisJvm();
        mApp = (EControlApplication) RuntimeEnvironment.getApplication();
        LoadingActivityTest.pointAtCloud(mCloud);
        // The app's start (SDK set-up), then a sign-up and log-in and a family made by the app.
        Robolectric.buildActivity(LoadingActivity.class).setup();
        // The login happens after this wait, so LoadingActivity sees no user and leads to the
        // account screen; the wait also lets start-up finish before the BLAccount calls.
        started(AccountMainActivity.class);

        // A new random address each time, so the registration always meets an unused account.
        String email = UUID.randomUUID() + "@example.com";
        BLAccount.sendRegVCode(email);
        // lastCode reads the verification code the server issued for the address; an error of 0
        // means the registration went through.
        assertEquals(0, BLAccount.register(email, "secret1", "Ann", AccountSecurityTest.lastCode()).getError());
        BLLoginResult login = BLAccount.login(email, "secret1");
        // The SDK's user id and session are handed to the app's user info, so the app's own
        // requests act as this user.
        AppContents.getUserInfo().login(login.getUserid(), email, "secret1", "Ann", null, null, null,
                login.getLoginsession(), 1);

        DatabaseHelper helper = OpenHelperManager.getHelper(mApp, DatabaseHelper.class);
        // The family manager is bound to this user's id before createFamily; stored() and the
        // other lookups read through it.
        mApp.mBLFamilyManager.init(helper, login.getUserid());
        assertTrue(mApp.mBLFamilyManager.createFamily(helper, "Home"));
        mFamilyId = mApp.mBLFamilyManager.getFamilyList().get(0).getFamilyId();
        // The address data the server holds (the place pickers load it once per run); China is "1", as the
        // weather and the set-top box read it.
        FamilySetPaths.of(mCloud).addPlace("1", "China", "GD", "Guangdong", "SZ", "Shenzhen");
        FamilySetPaths.of(mCloud).addPlace("SG", "Singapore", null, null, null, null);
    }

    @After
    public void stopCloud() {
        // Deliver mode and the test location are statics, so they are cleared here to keep them
        // from reaching the next test.
        EControlApplication.mIsDeliver = false;
        AMapLocationClient.setTestLocation(null);
        mCloud.stop();
    }

    /** The family made a vendor's project (the app's sync, as the home page runs it, loads it); its settings in deliver mode. */
    private FamilySetActivity openProjectFamily() throws InterruptedException {
        // The server marks the family as project p9 in space s9, and the family list sync pulls
        // that into the local record before the screen opens in deliver mode.
        FamilySetPaths.setProject(mCloud, mFamilyId, "p9", "s9");
        mApp.mBLFamilyManager.checkFamilyListUpdateState(OpenHelperManager.getHelper(mApp, DatabaseHelper.class));
        EControlApplication.mIsDeliver = true;
        return openFromMeTab();
    }

    /** Waits until none of the app's tasks is running. */
    private static void waitForTasks() throws InterruptedException {
        // Only running tasks are counted; queued ones are not, which is why the set-top box test
        // also checks that the queue is empty.
        waitFor(() -> ((java.util.concurrent.ThreadPoolExecutor) EControlApplication.FULL_TASK_EXECUTOR).getActiveCount() == 0);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Runs the looper (and the app's worker threads) until the condition holds. */
    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Up to 800 rounds, each idling the looper a second of virtual time and sleeping 25 ms of
        // real time, so the worker threads get about 20 s. The condition is asserted once more at
        // the end, and the "timed out" message shows when it still fails.
        for (int i = 0; i < 800 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(25);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    private Intent started(Class<?> type) throws InterruptedException {
        // One-element array, so the lambda can hand the found intent out.
        Intent[] found = new Intent[1];
        waitFor(() -> {
            Intent next;
            // Each round drains every started intent and keeps the last one of the wanted class.
            // Intents of other classes are discarded, so a later started() call cannot find them.
            while ((next = shadowOf(mApp).getNextStartedActivity()) != null) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) {
                    found[0] = next;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * Depth-first search for the first TextView whose text equals the given string exactly; null
     * when none matches.
     */
    private static View withText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The home page, its me tab, then "Family settings". */
    private FamilySetActivity openFromMeTab() throws InterruptedException {
        // the family shown is kept in a static field: let this home page choose it afresh
        HomePageActivity.mBlFamilyInfo = null;
        mHome = Robolectric.buildActivity(HomePageActivity.class).setup().get();
        // The home page chooses the shown family on its own; the wait lasts until it has done so.
        waitFor(() -> HomePageActivity.mBlFamilyInfo != null);
        return fromMeTab();
    }

    private FamilySetActivity fromMeTab() throws InterruptedException {
        mHome.findViewById(R.id.me_layout).performClick();
        idle();
        // The settings row is found by its text, not by id; a missing text makes this a
        // NullPointerException.
        withText(mHome.getWindow().getDecorView(), mApp.getString(R.string.screens_family_settings)).performClick();
        Intent intent = started(FamilySetActivity.class);
        assertEquals(mFamilyId, intent.getStringExtra("INTENT_FAMILY_ID"));
        // Built from the intent the home page started, so the screen gets the family id the app
        // chose.
        FamilySetActivity set = Robolectric.buildActivity(FamilySetActivity.class, intent).setup().get();
        idle();
        return set;
    }

    private BLFamilyInfo stored() {
        return mApp.mBLFamilyManager.queryFamilyInfo(mFamilyId);
    }

    /** The icon row, then a photo picked from the phone's photos in the image library. */
    private void pickIcon(FamilySetActivity set, File photo) throws InterruptedException {
        // The chain runs: icon row, image library, its pick-photo entry, an ACTION_PICK result
        // carrying the file's URI, the library's result with the path in INTENT_PHONE, and finally
        // that result handed to the settings screen.
        set.findViewById(R.id.icon_layout).performClick();
        Intent libIntent = started(ImageLibMainActivity.class);
        Activity lib = Robolectric.buildActivity(ImageLibMainActivity.class, libIntent).setup().get();
        withText(lib.getWindow().getDecorView(), lib.getString(R.string.screens_pick_photo)).performClick();
        IntentForResult pick = shadowOf(lib).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(lib).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        assertEquals(photo.getPath(), shadowOf(lib).getResultIntent().getStringExtra("INTENT_PHONE"));
        shadowOf(set).receiveResult(libIntent, Activity.RESULT_OK, shadowOf(lib).getResultIntent());
    }

    /** The app started again: the loading screen, then the home page, whose sync reloads a changed family. */
    private HomePageActivity restart() throws InterruptedException {
        // Waits for running tasks first, so writes from the earlier screens have finished before
        // start-up reads the family.
        waitForTasks();
        Robolectric.buildActivity(LoadingActivity.class).setup();
        started(HomePageActivity.class);
        // The family shown is a static from the previous home page; clearing it makes the new one
        // choose again after its sync.
        HomePageActivity.mBlFamilyInfo = null;
        HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class).setup().get();
        waitFor(() -> HomePageActivity.mBlFamilyInfo != null);
        return home;
    }

    @Test
    public void locationAndPickedIconStayAfterARestartAndASecondFamilyKeepsItsOwn() throws Exception {
        FamilySetActivity set = openFromMeTab();
        // The three rows picked in turn; the shown text is their names joined with single spaces.
        assertEquals("China Guangdong Shenzhen", picked(set, "China", "Guangdong", "Shenzhen"));
        File photo = File.createTempFile("icon", ".png");
        // An 8×8 RGB PNG written to a temp file serves as the picked photo.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", photo);
        pickIcon(set, photo);
        // The upload to the server and the local path are checked together, since either can end
        // first.
        waitFor(() -> FamilySetPaths.of(mCloud).icon(mFamilyId) != null && stored().getIconPath() != null);
        // The server holds exactly the photo's bytes.
        assertArrayEquals(Files.readAllBytes(photo.toPath()), FamilySetPaths.of(mCloud).icon(mFamilyId));
        String iconPath = stored().getIconPath();
        // back on the home page, the family's new icon shows at once
        backHome(set);
        waitFor(() -> iconPath.equals(mHome.findViewById(R.id.family_icon_view).getTag()));

        // a second family with its own location, set on its own settings screen
        assertTrue(mApp.mBLFamilyManager.createFamily(OpenHelperManager.getHelper(mApp, DatabaseHelper.class), "Cabin"));
        String cabin = null;
        // Keeps the id of the family named "Cabin"; other families leave the value as it was.
        for (BLFamilyInfo family : mApp.mBLFamilyManager.getFamilyList()) {
            cabin = "Cabin".equals(family.getName()) ? family.getFamilyId() : cabin;
        }
        String cabinId = cabin;
        Intent cabinIntent = new Intent(mApp, FamilySetActivity.class).putExtra("INTENT_FAMILY_ID", cabinId);
        // The second family's own settings screen, opened with its id; a country alone gives the
        // whole text "Singapore".
        assertEquals("Singapore", picked(Robolectric.buildActivity(FamilySetActivity.class, cabinIntent).setup().get(), "Singapore"));

        // the icon's new version makes the restarted home page reload the family from the server
        HomePageActivity home = restart();
        // The restarted home page's sync has finished for this family once its version and its
        // family version are equal.
        waitFor(() -> stored().getVersion().equals(stored().getFamilyVersion()));
        assertEquals(iconPath, stored().getIconPath());
        // The stored location holds the codes, so the result is "1 GD SZ" rather than the names
        // shown on screen.
        assertEquals("1 GD SZ", stored().getLocationObject().getCountry() + " "
                + stored().getLocationObject().getProvince() + " " + stored().getLocationObject().getCity());
        assertEquals("SG", mApp.mBLFamilyManager.queryFamilyInfo(cabinId).getCountry());
        // The second family has its own country and no icon, so the first family's icon did not
        // reach it.
        assertNull(mApp.mBLFamilyManager.queryFamilyInfo(cabinId).getIconPath());
        // the home page shows the family's icon, downloaded from the app server, and its city's weather
        waitFor(() -> iconPath.equals(home.findViewById(R.id.family_icon_view).getTag()));
        TextView weather = home.findViewById(R.id.tv_weather_detail);
        // The weather text must contain the temperature unit character that backHome also appends.
        waitFor(() -> weather.getText().toString().contains("\u2103"));
    }

    @Test
    public void aProjectFromTheVendorLetsTheAdminSendAndChangeAMaintenanceRequestAndStaysAfterARestart() throws Exception {
        FamilySetActivity set = openProjectFamily();
        TextView state = set.findViewById(R.id.maintenance_desc_view);
        // Before any request, the state row shows the not-yet-applied text; the first sendRequest
        // below is the only one that expects nothing to be sent.
        waitFor(() -> "\u672a\u7533\u8bf7".equals(state.getText().toString()));
        sendRequest(set, "", false);
        sendRequest(set, "The hall light flickers", true);
        // After the first request is sent, the state row changes to the server's status for it.
        waitFor(() -> "\u672a\u5904\u7406".equals(state.getText().toString()));
        sendRequest(set, "The hall light flickers twice", true);
        // The server holds one entry under "Familyreq_p9", and it has the text of the latest
        // change.
        assertEquals("The hall light flickers twice", JSON.parseObject(
                AboutPaths.privateData(mCloud, AppContents.getUserInfo().getUserId(), "Familyreq_p9").getString("data")).getString("message"));

        restart();
        // The project id in the family's extend survives the restart's sync.
        assertEquals("p9", JSON.parseObject(stored().getExtend()).getString("projectid"));
        // A new screen from the same intent reads the state again from the server and shows the
        // same status.
        FamilySetActivity again = Robolectric.buildActivity(FamilySetActivity.class, set.getIntent()).setup().get();
        TextView stateAgain = again.findViewById(R.id.maintenance_desc_view);
        waitFor(() -> "\u672a\u5904\u7406".equals(stateAgain.getText().toString()));
    }

    /** The maintenance row, the request's text and save: sent (the screen closes) or kept back. */
    private void sendRequest(FamilySetActivity set, String text, boolean sent) throws InterruptedException {
        idle();
        set.findViewById(R.id.apply_maintenance_layout).performClick();
        // The maintenance screen is started for a result; its intent carries the request and the
        // family.
        IntentForResult asked = shadowOf(set).getNextStartedActivityForResult();
        Activity apply = Robolectric.buildActivity(ApplyMaintenanceActivity.class, asked.intent).setup().get();
        ((EditText) apply.findViewById(R.id.et_maintenance_content)).setText(text);
        idle();
        apply.findViewById(R.id.btn_save).performClick();
        if (!sent) {
            // When nothing is expected to be sent there is no finish to wait for, so a fixed 300
            // ms passes. The check then requires no server entry, which only holds while no
            // request for p9 exists yet.
            Thread.sleep(300);
            idle();
            assertTrue(!apply.isFinishing() && AboutPaths.privateData(mCloud, AppContents.getUserInfo().getUserId(), "Familyreq_p9") == null);
            return;
        }
        waitFor(apply::isFinishing);
        // The maintenance screen's result is passed back to the settings screen, which then
        // refreshes its state row.
        shadowOf(set).receiveResult(asked.intent, shadowOf(apply).getResultCode(), shadowOf(apply).getResultIntent());
    }

    /** Taps the row with that text in the list the activity shows. */
    private static void tapRow(Activity activity, String text) throws InterruptedException {
        ListView[] list = new ListView[1];
        waitFor(() -> {
            list[0] = (ListView) findType(activity.getWindow().getDecorView(), ListView.class);
            if (list[0] != null) {
                // The list is measured and laid out at a fixed 1000×4000 so it creates child views
                // for withText to search, even though no window draws it.
                list[0].measure(0, 0);
                list[0].layout(0, 0, 1000, 4000);
            }
            return list[0] != null && withText(list[0], text) != null;
        });
        // The matching position is found by asking the adapter for each row's view in turn; the
        // click passes that position as both position and id.
        for (int i = 0; i < list[0].getAdapter().getCount(); i++) {
            View row = list[0].getAdapter().getView(i, null, list[0]);
            if (withText(row, text) != null) {
                list[0].performItemClick(row, i, i);
                idle();
                return;
            }
        }
    }

    private String picked(FamilySetActivity set, String... rows) throws InterruptedException {
        set.findViewById(R.id.btn_family_address).performClick();
        Intent intent = started(CountrySelectActivity.class);
        // The picker gets the same family id as the settings screen.
        assertEquals(set.getIntent().getStringExtra("INTENT_FAMILY_ID"), intent.getStringExtra("INTENT_FAMILY_ID"));
        Activity picker = Robolectric.buildActivity(CountrySelectActivity.class, intent).setup().get();
        for (String row : rows) {
            tapRow(picker, row);
        }
        // The picker closes itself after the last level picked; its result is passed back to the
        // settings screen.
        waitFor(picker::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        shadowOf(set).receiveResult(intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        idle();
        return ((TextView) set.findViewById(R.id.country_view)).getText().toString();
    }

    /** Back from the family settings to the home page's home tab: its weather, once it is the stored place's. */
    private String backHome(FamilySetActivity set) throws InterruptedException {
        // The back press sets the settings screen's result, which is passed to the home page by
        // hand.
        set.onBackPressed();
        shadowOf(mHome).receiveResult(set.getIntent(), shadowOf(set).getResultCode(), shadowOf(set).getResultIntent());
        idle();
        mHome.findViewById(R.id.home_layout).performClick();
        TextView weather = mHome.findViewById(R.id.tv_weather_detail);
        waitFor(() -> {
            // The expected text is built from the weather cached for the stored family. The
            // temperature and humidity are cast to int, so 23.7 and 40.0 give "23" with the unit
            // and "40%". The loop ends only when the shown text is the stored place's weather.
            GetWeatherResult.WeatherInfo info = WeatherCacheHelper.getInstance().getCacheWeatherInfo(stored());
            return info != null && weather.getText().toString().equals(mApp.getString(R.string.common_weather_show,
                    (int) info.getMain().getTemp() + "\u2103", (int) info.getMain().getHumidity() + "%"));
        });
        return weather.getText().toString();
    }

    /** The home page's Add device: a set-top box with the family's RM as gateway, its brand picked. */
    private RMStbBrandListActivity setTopBoxAdd() throws Exception {
        // The add flow picks a product with the RM as gateway; the web page is destroyed once the
        // brand list has started.
        ActivityController<BaseCordovaActivity> page = RmRemoteAddTest.choose(mHome, "000000000000000000000000b6270000", RM);
        Activity brands = Robolectric.buildActivity(RMAcTvBrandListActivity.class, started(RMAcTvBrandListActivity.class)).setup().get();
        page.destroy();
        // "Skybox" is the brand added on the server in the set-top box test.
        tapRow(brands, "Skybox");
        return Robolectric.buildActivity(RMStbBrandListActivity.class, started(RMStbBrandListActivity.class)).setup().get();
    }

    @Test
    public void aPlaceChangedTwiceReachesTheWeatherAndTheSetTopBoxAddAndTheNextDeviceIsSavedWithoutARestart() throws Exception {
        // the family's RM, a set-top box brand and Nanjing's provider; the phone is in Nanjing
        BLDNADevice rm = new BLDNADevice();
        // The RM is known both to the SDK locally and as a module of the family on the server.
        rm.setDid(RM);
        rm.setPid("000000000000000000000000b4270000");
        BLLet.Controller.addDevice(rm);
        LockPaths.addModule(mCloud, AppContents.getUserInfo().getUserId(), mFamilyId, null, RM, "RM", 10164);
        // Brand 25/31 with one code, one area and one provider in that area: the provider list for
        // that city has exactly one entry.
        IrCodePaths.of(mCloud).addBrand(25, 31, "Skybox");
        IrCodePaths.of(mCloud).addArea("32", "\u6c5f\u82cf", "3201", "\u5357\u4eac");
        IrCodePaths.of(mCloud).addProvider("32", "3201", "Purple Cable");
        IrCodePaths.of(mCloud).addCode(25, 31, "hotircode", "601", java.util.Collections.singletonMap("power", "26000a01"));
        ProductPaths.addRoom(mCloud, AppContents.getUserInfo().getUserId(), mFamilyId, "Bedroom");
        // The cached province and city table is emptied, so it is loaded again with the areas
        // added above.
        new ProvinceCityInfoDao(OpenHelperManager.getHelper(mApp, DatabaseHelper.class)).deleteBuilder().delete();
        AMapLocation fix = new AMapLocation("test");
        fix.setProvince("\u6c5f\u82cf\u7701");
        fix.setCity("\u5357\u4eac\u5e02");
        // The phone's location is set to the area just added, so the set-top box screen starts
        // from the phone's city.
        AMapLocationClient.setTestLocation(fix);
        FamilySetPaths.of(mCloud).addPlace("1", "China", "32", "Jiangsu", "3201", "Nanjing");
        FamilySetPaths.of(mCloud).addPlace("PT", "Portugal", "LIS", "Lisbon", null, null);

        FamilySetActivity set = openFromMeTab();
        // the home page's sync of the family (with its RM) ends first
        java.util.concurrent.ThreadPoolExecutor tasks = (java.util.concurrent.ThreadPoolExecutor) EControlApplication.FULL_TASK_EXECUTOR;
        // Both running and queued tasks must be done, so the sync that writes the family with its
        // RM cannot overwrite the place picked next.
        waitFor(() -> tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty());
        picked(set, "China", "Jiangsu", "Nanjing");
        String nanjing = backHome(set);
        ListView providers = setTopBoxAdd().findViewById(R.id.brand_listview);
        // The provider list for the picked city has exactly the one provider added on the server.
        waitFor(() -> providers.getAdapter() != null && providers.getAdapter().getCount() == 1
                && "Purple Cable".equals(((RmStbProviderInfo) providers.getAdapter().getItem(0)).getProvidername()));
        // Nanjing's provider, its code and a name: the remote is saved with the family's version after the change
        idle();
        providers.performItemClick(null, 0, 0);
        RMNewStbMatchActivity match = Robolectric.buildActivity(RMNewStbMatchActivity.class, started(RMNewStbMatchActivity.class)).setup().get();
        idle();
        match.findViewById(R.id.btn_match_positive).performClick();
        // Naming the remote and choosing the room ends on a new home page, which replaces mHome.
        mHome = RmRemoteAddTest.nameAndPlace(Robolectric.buildActivity(AddRmSubModuleActivity.class,
                started(AddRmSubModuleActivity.class)).setup().get(), "Bedroom box", "Bedroom");

        // moved to Lisbon while the phone is still in Nanjing: no provider list, the not-supported text
        set = fromMeTab();
        picked(set, "Portugal", "Lisbon");
        // The weather text changes with the new place.
        assertNotEquals(nanjing, backHome(set));
        RMStbBrandListActivity lisbon = setTopBoxAdd();
        // The address button shows the area names added on the server, that is the phone's
        // location, not the family's new city.
        waitFor(() -> "\u6c5f\u82cf   \u5357\u4eac".equals(((Button) lisbon.findViewById(R.id.btn_address)).getText().toString()));
        // No condition shows when the provider query for the phone's city has ended, so the looper
        // runs a fixed 40 rounds.
        for (int i = 0; i < 40; i++) { // the phone's city's provider query ends
            idle();
            Thread.sleep(25);
        }
        assertTrue(HomePageActivityTest.texts(lisbon.getWindow().getDecorView())
                .contains(mApp.getString(R.string.str_stb_not_supported)));
        // a Wi-Fi device added after the second change is saved and listed too
        ProductAddTest.phoneOnHomeWifi();
        // A Wi-Fi lamp is configured and named through the shared add flow, then found by its name
        // on the home page.
        mHome = ProductAddTest.named(ProductAddTest.configured(mHome, ProductAddTest.LAMP), "Lamp");
        assertTrue(HomePageActivityTest.texts(mHome.getWindow().getDecorView()).contains("Lamp"));
    }

    @Test
    public void locationIsPickedCountryProvinceCityStoredAndShown() throws Exception {
        FamilySetActivity set = openFromMeTab();
        assertEquals("China Guangdong Shenzhen", picked(set, "China", "Guangdong", "Shenzhen"));
        // Country, province and city are stored as their codes.
        assertEquals("1", stored().getCountry());
        assertEquals("GD", stored().getProvince());
        assertEquals("SZ", stored().getCity());

        // Opened again, the text is built from the stored codes; a country alone is the whole text.
        FamilySetActivity again = Robolectric.buildActivity(FamilySetActivity.class, set.getIntent()).setup().get();
        // The text on a freshly opened screen is built from the stored codes, so it matches the
        // names picked before.
        waitFor(() -> "China Guangdong Shenzhen".equals(((TextView) again.findViewById(R.id.country_view)).getText().toString()));
        assertEquals("Singapore", picked(again, "Singapore"));
        assertEquals("SG", stored().getCountry());
    }

    @Test
    public void membersCountQrScreenAndRoomsList() throws Exception {
        FamilySetActivity set = openFromMeTab();
        // The family starts with no rooms, so the count is formatted with "0".
        assertEquals(mApp.getString(R.string.str_settings_place_number_of_room, "0"),
                ((TextView) set.findViewById(R.id.room_count_view)).getText().toString());

        set.findViewById(R.id.btn_family_num).performClick();
        Intent members = started(FamilyNumActivity.class);
        Activity num = Robolectric.buildActivity(FamilyNumActivity.class, members).setup().get();
        // The members screen shows the family name, the member count and the member on one text,
        // separated by line breaks.
        assertNotNull(withText(num.getWindow().getDecorView(), "Family: Home\n1 members\nAnn"));

        // the QR code and authorisation screens name the family
        set.findViewById(R.id.family_qr_layout).performClick();
        Activity qr = Robolectric.buildActivity(FamilyQrActivity.class, started(FamilyQrActivity.class)).setup().get();
        assertNotNull(withText(qr.getWindow().getDecorView(), "Family: Home"));
        // authCenter is called directly with a null view instead of through a click.
        set.authCenter(null);
        Activity auth = Robolectric.buildActivity(AuthCenterActivity.class, started(AuthCenterActivity.class)).setup().get();
        assertNotNull(withText(auth.getWindow().getDecorView(), "Family: Home"));
        idle();
        set.findViewById(R.id.room_list_layout).performClick();
        // The room list gets the family id.
        assertEquals(mFamilyId, started(FamilyRoomListActivity.class).getStringExtra("INTENT_FAMILY_ID"));
    }

    @Test
    public void deliverAndMaintenanceShowOnlyForTheAdminInDeliverMode() throws Exception {
        // Set before the home page opens, because the rows' visibility is decided when the
        // settings screen is built.
        EControlApplication.mIsDeliver = true;
        FamilySetActivity set = openFromMeTab();
        assertEquals(View.VISIBLE, set.findViewById(R.id.btn_deliver).getVisibility());
        assertEquals(View.VISIBLE, set.findViewById(R.id.apply_maintenance_layout).getVisibility());
        // This family has no project, so the code refuses the maintenance request.
        set.findViewById(R.id.apply_maintenance_layout).performClick();
        // With no project in the family's extend, tapping the maintenance row shows this refusal
        // toast.
        assertEquals("\u5f53\u524d\u5bb6\u5ead\u6682\u4e0d\u652f\u6301\u7533\u8bf7\u7ef4\u62a4",
                org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

        // the home page's cloud sync would give the family back its admin: let it end first
        waitForTasks();
        BLFamilyInfo notMine = stored();
        // Only the local record is changed to another admin; the reopened screen then hides both
        // rows.
        notMine.setAdminId("someone-else");
        mApp.mBLFamilyManager.updateFamilyInfo(OpenHelperManager.getHelper(mApp, DatabaseHelper.class), notMine);
        FamilySetActivity other = Robolectric.buildActivity(FamilySetActivity.class, set.getIntent()).setup().get();
        assertEquals(View.GONE, other.findViewById(R.id.btn_deliver).getVisibility());
        assertEquals(View.GONE, other.findViewById(R.id.apply_maintenance_layout).getVisibility());
    }

    @Test
    public void aFamilyRemovedOnTheServerClosesItsSettingsInDeliverMode() throws Exception {
        EControlApplication.mIsDeliver = true;
        FamilySetActivity set = openFromMeTab();
        waitForTasks();
        // the admin removes the family data from another phone (the account removal's first step)
        String email = AppContents.getUserInfo().getUserName();
        // A destroy code is requested for the account, and its code authorises deleting all family
        // data on the server.
        BLAccount.sendDestroyCode(email, null);
        // The body is base64 of a JSON object with the email, the code and the code type;
        // blockingFirst waits for the response.
        AppCommonService.Creater.newService(false).deleteAllFamilyData(BLEncryptUtils.base64Encode("{\"email\":\"" + email
                + "\",\"code\":\"" + AccountSecurityTest.lastCode() + "\",\"codetype\":\"destroycode\"}"), "r").blockingFirst();
        FamilySetActivity again = Robolectric.buildActivity(FamilySetActivity.class, set.getIntent()).setup().get();
        // The reopened screen finds the family gone on the server and finishes; the wait lasts up
        // to about 20 s.
        waitFor(again::isFinishing);
    }

    @Test
    public void aMaintenanceStateThatCouldNotBeReadIsANetworkErrorNotAnotherFamilysRequest() throws Exception {
        FamilySetActivity set = openProjectFamily();
        // The project sync must end before the server stops, so the family keeps its project id
        // locally.
        waitForTasks();
        mCloud.stop();
        FamilySetActivity offline = Robolectric.buildActivity(FamilySetActivity.class, set.getIntent()).setup().get();
        // A fixed 500 ms lets the failed state read finish, since no condition marks its end.
        Thread.sleep(500);
        idle();
        offline.findViewById(R.id.apply_maintenance_layout).performClick();
        // The tap gives the network error toast, not the refusal shown for a family without a
        // project.
        assertEquals(mApp.getString(R.string.err_network), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    private static View findType(View root, Class<?> type) {
        // Depth-first search for the first view of the given type, the root included; null when
        // none is found.
        if (type.isInstance(root)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findType(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
