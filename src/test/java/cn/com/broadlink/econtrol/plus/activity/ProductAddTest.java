/*
 * Robolectric tests that add devices the way a user does, starting from the home page's "Add
 * device". The flow runs through the product page's bridge call, the product's step screens,
 * naming and the home page the flow returns to. Afterwards the tests check what each added device
 * leaves behind: home page texts, panel pages, interface names, voice control, family rooms and
 * product lookups. Before each test, homePageOnWifi starts a fresh cloud, logs a user in, opens a
 * home page and puts the phone on Wi-Fi; stopCloud undoes the shared state afterwards. The static
 * helpers chain productPage, tapProduct, configured and named, and other test classes can call
 * them too. They rely on waitFor and started, which advance the main looper while polling.
 */
package cn.com.broadlink.econtrol.plus.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.facebook.FacebookSdk;
import com.iflytek.cloud.SpeechRecognizer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import cloud.CloudServer;
import cloud.ProductPaths;
import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.family.FamilyRoomListActivity;
import cn.com.broadlink.econtrol.plus.activity.linkage.LinkDevParamSelectActivity;
import cn.com.broadlink.econtrol.plus.activity.linkage.LinkageSelectDevListActivity;
import cn.com.broadlink.econtrol.plus.activity.product.AddModuleCommActivity;
import cn.com.broadlink.econtrol.plus.activity.product.CaptureBXLockActivity;
import cn.com.broadlink.econtrol.plus.activity.product.CaptureCommActivity;
import cn.com.broadlink.econtrol.plus.activity.product.ConfigStepActivity;
import cn.com.broadlink.econtrol.plus.activity.rm.RoomNameEditActivity;
import cn.com.broadlink.econtrol.plus.activity.set.FamilySetActivity;
import cn.com.broadlink.econtrol.plus.base.cordova.BaseCordovaActivity;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.common.app.BLFamilyManager;
import cn.com.broadlink.econtrol.plus.common.app.BLProfileTools;
import cn.com.broadlink.econtrol.plus.common.app.BLStorageUtils;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.http.data.ProductInfoResult;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.param.controller.BLStdControlParam;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLProductManager;

/**
 * Adding a device as a new user does, from the home page's "Add device": the product cloud's page
 * (a Cordova page; Robolectric runs no script, so an entry's tap is the bridge call cordova.js hands
 * over), the product's steps, configuration, its files downloaded, naming and the home page.
 */
@RunWith(RobolectricTestRunner.class)
public class ProductAddTest {
    /**
     * Product id handed to the bridge and to BLProductManager;
     * aProductIsReadFromThePhoneElseFromTheProductCloud expects the cloud to answer it with model
     * "Lamp L1" and a profile whose srvs are ["1.17.1"].
     */
    public static final String LAMP = "000000000000000000000000b1270000";
    /**
     * Second product id, added after LAMP in the first test; its interface list is expected to
     * contain "Temperature".
     */
    static final String SENSOR = "000000000000000000000000b9270000";
    /**
     * Started afresh for each test and stopped in stopCloud;
     * theFamilySettingsListTheRoomsWithTheNewOne also writes a room into it directly.
     */
    private CloudServer mCloud;
    /**
     * Reassigned by each named() call, because finishing a device add starts a new
     * HomePageActivity and the old one is no longer the one shown.
     */
    private HomePageActivity mHome;

    @Before
    public void homePageOnWifi() throws Exception {
        // The cloud is started and pointed at before the login and the home page below, so the
        // family load the home page performs goes to it.
        mCloud = cloudWithNoProductsKnown();
        // "user-pa" is the same user id that ProductPaths.addRoom is given later, so rooms added
        // on the server land in this user's family.
        AppContents.getUserInfo().login("user-pa", "pa@example.com", "secret1", "Pat", null, null, null, "session-pa", 1);
        mHome = HomePageActivityTest.open(HomePageActivityTest.startAppWithFamilies("Home")).get();
        phoneOnHomeWifi();
    }

    @After
    public void stopCloud() {
        // The current family is held in a static field; it is cleared here so a later test in the
        // same class loader does not start with this test's family.
        HomePageActivity.mBlFamilyInfo = null;
        mCloud.stop();
    }

    /** The app server stand-in, trusted and pointed at; the products' answers (kept per JVM) start empty. */
    static CloudServer cloudWithNoProductsKnown() throws Exception {
        // Gives the Facebook SDK an executor that drops every task, so none of its background work
        // runs during the tests.
        FacebookSdk.setExecutor(command -> { });
        CloudServer cloud = CloudServer.start();
        cloud.trustInThisJvm();
        LoadingActivityTest.pointAtCloud(cloud);
        // Setting the private static mInstance to null drops any manager an earlier test built, so
        // the next BLProductManager.getInstance() creates a fresh one that talks to this cloud.
        Field instance = BLProductManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        return cloud;
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The phone on the Wi-Fi network "HomeNet", its location on: what the configuring card reads. */
    public static void phoneOnHomeWifi() {
        // A connected, available network of type TYPE_WIFI with subtype 0, made the active network
        // so connectivity checks report Wi-Fi.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
        WifiManager wifiManager = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
        wifiManager.setWifiEnabled(true);
        // The WifiInfo returned here is modified through its shadow and then installed again as
        // the connection info, so later getConnectionInfo() calls report the SSID "HomeNet".
        WifiInfo info = wifiManager.getConnectionInfo();
        shadowOf(info).setSSID("HomeNet");
        shadowOf(wifiManager).setConnectionInfo(info);
        // Turns on the GPS provider; the existing comment names location as something the
        // configuring card reads.
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /**
     * Polls up to 400 times. Each round advances the main looper's clock by 600 ms and sleeps 25
     * ms of real time so background threads can progress. At worst that is 10 s of real time and
     * 240 s of looper time, after which the final assert fails with "timed out".
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            Thread.sleep(25);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /**
     * The one-slot array lets the lambda store its find. Each poll drains the app's queue of
     * started activities until it reaches an intent whose component class is the given type.
     * Intents drained on the way, and intents with no component, are dropped, so a second call
     * cannot see them.
     */
    static Intent started(Class<?> type) throws InterruptedException {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            Intent next;
            while (found[0] == null && (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) {
                    found[0] = next;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * Idles the looper first so the step screen's pending posts have run, then presses the step
     * screen's Next button.
     */
    private static void next(android.app.Activity activity) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        activity.findViewById(R.id.config_next).performClick();
    }

    /** The home page's "Add device" (the empty home's button, else "+" and its first entry): the product page. */
    static ActivityController<BaseCordovaActivity> productPage(HomePageActivity home) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        View welcome = home.findViewById(R.id.btn_add_type_dict_btn);
        if (welcome.isShown()) {
            welcome.performClick();
        } else {
            home.findViewById(R.id.btn_add_type).performClick();
            PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            shadowOf((ListView) menu.getContentView().findViewById(R.id.pop_list)).performItemClick(0);
        }
        Intent page = started(BaseCordovaActivity.class);
        assertEquals(BLApiUrls.PRODUCT_LIST_PAGE, page.getStringExtra("INTENT_URL"));
        return Robolectric.buildActivity(BaseCordovaActivity.class, page).setup();
    }

    /** A product's entry tapped: the page's bridge call, as cordova.js hands it to the plugin. */
    private static void tapProduct(BaseCordovaActivity page, String pid) throws Exception {
        CordovaPlugin bridge = DeviceH5ActivityTest.webView(page).getPluginManager().getPlugin("BLNativeBridge");
        // The single argument is a string that itself holds JSON, with the pid and an empty
        // gatewayDid, e.g. {"pid":"…","gatewayDid":""}.
        JSONArray args = new JSONArray().put("{\"pid\":\"" + pid + "\",\"gatewayDid\":\"\"}");
        // The plugin's execute must return true, meaning it took the action "openProductAddPage";
        // its callbacks go to the Answers context built on the page's web view.
        assertTrue(bridge.execute("openProductAddPage", args, new DeviceH5ActivityTest.Answers(DeviceH5ActivityTest.webView(page))));
    }

    /** A Wi-Fi product never on the phone: chosen, configured on the phone's network, its files fetched, to naming. */
    public static AddModuleCommActivity configured(HomePageActivity home, String pid) throws Exception {
        // The steps follow in this order: product page, tap, then the ConfigStepActivity the tap
        // starts. Next is pressed once, the password "pass1" is typed, and Next is pressed again.
        // The product page is destroyed before the naming screen is picked up from the started
        // intents.
        ActivityController<BaseCordovaActivity> page = productPage(home);
        tapProduct(page.get(), pid);
        ConfigStepActivity steps = Robolectric.buildActivity(ConfigStepActivity.class, started(ConfigStepActivity.class)).setup().get();
        next(steps);
        ((EditText) steps.findViewById(R.id.config_password)).setText("pass1");
        next(steps);
        page.destroy();
        return Robolectric.buildActivity(AddModuleCommActivity.class, started(AddModuleCommActivity.class)).setup().get();
    }

    /** The naming screen's last room cell: a room named on RoomNameEditActivity, handed back and chosen. */
    private static void newRoom(AddModuleCommActivity add, String name) throws InterruptedException {
        GridView rooms = add.findViewById(R.id.location_list);
        // The grid's last cell, at index count - 1, is the one that asks for a new room; it must
        // start an activity for result with request code 5.
        shadowOf(rooms).performItemClick(rooms.getAdapter().getCount() - 1);
        ShadowActivity.IntentForResult asked = shadowOf(add).getNextStartedActivityForResult();
        assertEquals(5, asked.requestCode);
        // RoomNameEditActivity is built from the very intent the naming screen asked with. It is
        // then saved and awaited until finishing, and its result code and intent are handed back
        // through receiveResult as if the system returned them.
        RoomNameEditActivity edit = Robolectric.buildActivity(RoomNameEditActivity.class, asked.intent).setup().get();
        HomePageActivityTest.find(edit.getWindow().getDecorView(), EditText.class).setText(name);
        edit.getRightButton().performClick();
        waitFor(edit::isFinishing);
        shadowOf(add).receiveResult(asked.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
    }

    /** Named and done: the module add, then the home page the flow returns to. */
    public static HomePageActivity named(AddModuleCommActivity add, String name) throws InterruptedException {
        ((EditText) add.findViewById(R.id.name_input)).setText(name);
        // Done must end the add and start HomePageActivity; that intent is opened through
        // HomePageActivityTest.open and the resulting activity is returned.
        add.findViewById(R.id.done_btn).performClick();
        return HomePageActivityTest.open(started(HomePageActivity.class)).get();
    }

    /** The interface names the linkage editor's device list shows for a module (LinkDevParamSelectActivity). */
    private static List<String> interfaceNames(String module) throws InterruptedException {
        // INTENT_TYPE 1 opens the device list the linkage editor uses.
        Intent trigger = new Intent(RuntimeEnvironment.getApplication(), LinkageSelectDevListActivity.class).putExtra("INTENT_TYPE", 1);
        LinkageSelectDevListActivity list = Robolectric.buildActivity(LinkageSelectDevListActivity.class, trigger).setup().get();
        ListView rows = HomePageActivityTest.find(list.getWindow().getDecorView(), ListView.class);
        // Waits for exactly two rows, so this helper only fits the first test once both products
        // are added.
        waitFor(() -> rows.getAdapter().getCount() == 2);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            // The row whose adapter item equals the module's name is clicked; the parameter screen
            // it starts is built, and every text on that screen is returned.
            if (module.equals(rows.getAdapter().getItem(i))) {
                shadowOf(rows).performItemClick(i);
            }
        }
        LinkDevParamSelectActivity params = Robolectric.buildActivity(LinkDevParamSelectActivity.class,
                started(LinkDevParamSelectActivity.class)).setup().get();
        return HomePageActivityTest.texts(params.getWindow().getDecorView());
    }

    /**
     * The zh-rCN qualifier runs this test with Chinese as the device locale.
     */
    @Test
    @Config(qualifiers = "zh-rCN")
    public void twoNewWifiProductsGoIntoANewRoomShowOnTheHomePageAndTheirInterfacesAreFoundByName() throws Exception {
        AddModuleCommActivity lamp = configured(mHome, LAMP);
        // the new family has no room yet: the name is cleared and typed, and Done asks for a room
        lamp.findViewById(R.id.name_clear).performClick();
        ((EditText) lamp.findViewById(R.id.name_input)).setText("Lamp");
        lamp.findViewById(R.id.done_btn).performClick();
        // Done without a room is refused with the "choose a room" toast and the naming screen
        // stays open.
        assertEquals(lamp.getString(R.string.str_appliances_choose_room_please), ShadowToast.getTextOfLatestToast());
        assertFalse(lamp.isFinishing());
        newRoom(lamp, "Study");
        // The name is typed again before Done; the room "Study" chosen by newRoom stays selected.
        mHome = named(lamp, "Lamp");
        // the second product: the room made for the first is there and chosen
        mHome = named(configured(mHome, SENSOR), "Air");
        List<String> home = HomePageActivityTest.texts(mHome.getWindow().getDecorView());
        assertTrue(home.toString(), home.containsAll(Arrays.asList("Study", "Lamp", "Air")));

        // their panels: the pages the SDK downloaded for the products
        for (String[] device : new String[][]{{"Lamp", LAMP}, {"Air", SENSOR}}) {
            // The text view holding the device name has no click listener itself, so the loop
            // climbs parents until it reaches the view that opens the panel.
            View module = HomePageActivityTest.byText(mHome.getWindow().getDecorView(), device[0]);
            while (!module.hasOnClickListeners()) {
                module = (View) module.getParent();
            }
            module.performClick();
            ActivityController<DeviceH5Activity> panel = Robolectric.buildActivity(DeviceH5Activity.class, started(DeviceH5Activity.class)).setup();
            WebView page = HomePageActivityTest.find(panel.get().getWindow().getDecorView(), WebView.class);
            // The panel's web view must have loaded a file: URL under the H5 index path that
            // BLStorageUtils gives for that product id.
            assertTrue(shadowOf(page).getLastLoadedUrl(), shadowOf(page).getLastLoadedUrl().startsWith("file:///" + BLStorageUtils.getH5IndexPath(device[1])));
            // Destroying each panel before the next iteration keeps the second panel's start from
            // being confused with the first.
            panel.destroy();
        }

        // the profile and strings.js downloaded with it name the interfaces
        assertTrue(interfaceNames("Lamp").containsAll(Arrays.asList("Power", "Brightness")));
        assertTrue(interfaceNames("Air").contains("Temperature"));

        // voice control finds the lamp's power interface in its profile (the screen's needs: VoiceControlActivityTest)
        ShadowChoreographer.setPaused(true);
        // Registers the app's raw sound so MediaPlayer can prepare it: MediaInfo(100, 0) gives a
        // 100 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), Uri.parse("android.resource://" + app().getPackageName()
                + "/" + R.raw.vioce)), new ShadowMediaPlayer.MediaInfo(100, 0));
        // Granting RECORD_AUDIO before the click lets the voice button start VoiceControlActivity
        // instead of asking for permission.
        shadowOf(mHome).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        mHome.findViewById(R.id.btn_voice).performClick();
        Robolectric.buildActivity(VoiceControlActivity.class, started(VoiceControlActivity.class)).setup();
        // The recognized phrase "turn on lamp" is fed in; whether the lamp turns on is read back
        // below through the SDK.
        SpeechRecognizer.feedText("turn on lamp");
        String did = null;
        for (BLModuleInfo item : new BLModuleInfoDao(mHome.getHelper()).queryForAll()) {
            // Keeps the did of the last stored module named "Lamp"; did stays null if none has
            // that name.
            did = "Lamp".equals(item.getName()) ? item.getDid() : did;
        }
        // A standard "get" of the "pwr" parameter, which reads the lamp's power state without
        // changing it.
        BLStdControlParam get = new BLStdControlParam();
        get.setAct("get");
        get.getParams().add("pwr");
        // Copied to a local that is never reassigned, so the lambda below can capture it.
        String lampDid = did;
        waitFor(() -> !BLLet.Controller.dnaControl(lampDid, null, get).getData().getVals().isEmpty());
        // The first value of the first parameter must be 1, the lamp's power after the voice
        // command.
        assertEquals(1, BLLet.Controller.dnaControl(lampDid, null, get).getData().getVals().get(0).get(0).getVal());
    }

    @Test
    public void theLockAndTheCameraProductsReachTheirSetUp() throws Exception {
        ActivityController<BaseCordovaActivity> page = productPage(mHome);
        // The first tap must start CaptureBXLockActivity, whose INTENT_OBJECT extra is the
        // product's info with the name "Bluetooth lock". It must also finish the product page.
        tapProduct(page.get(), "00000000000000000000000001a50000");
        assertEquals("Bluetooth lock", ((ProductInfoResult.ProductDninfo) started(CaptureBXLockActivity.class)
                .getSerializableExtra("INTENT_OBJECT")).getName());
        assertTrue(page.get().isFinishing());
        page.destroy();

        page = productPage(mHome);
        // The second product's tap leads to the step screens instead of a capture screen.
        tapProduct(page.get(), "0000000000000000000000008d270000");
        ActivityController<ConfigStepActivity> steps = Robolectric.buildActivity(ConfigStepActivity.class,
                started(ConfigStepActivity.class)).setup();
        page.destroy();
        // the camera's steps fetch the camera account's token, come back to themselves and open the camera's QR scan
        next(steps.get());
        // Next must start ConfigStepActivity again. That intent is delivered to the existing step
        // screen through newIntent, and it must then start CaptureCommActivity.
        steps.newIntent(started(ConfigStepActivity.class));
        assertTrue(started(CaptureCommActivity.class) != null);
    }

    @Test
    public void anUnknownProductOpensNothingAndAnEmptyRoomNameIsRefused() throws Exception {
        ActivityController<BaseCordovaActivity> page = productPage(mHome);
        tapProduct(page.get(), "0000000000000000000000000dea0000");
        // The tap shows a progress dialog; the test waits until it hides before checking that
        // nothing was started.
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(() -> !progress.isShowing());
        // The queue of started activities must be empty, and the product page must stay open.
        assertNull(shadowOf((android.app.Application) app()).getNextStartedActivity());
        assertFalse(page.get().isFinishing());
        page.destroy();

        // the naming screen's new room, saved without a name
        Intent intent = new Intent(app(), RoomNameEditActivity.class).putExtra("INTENT_FAMILY_ID", HomePageActivity.mBlFamilyInfo.getFamilyId())
                .putExtra("INTENT_TYPE", 1).putExtra("INTENT_POSITION", 0);
        RoomNameEditActivity edit = Robolectric.buildActivity(RoomNameEditActivity.class, intent).setup().get();
        // A name of only spaces counts as empty: the "room name empty" toast appears and the
        // screen does not finish.
        HomePageActivityTest.find(edit.getWindow().getDecorView(), EditText.class).setText("  ");
        edit.getRightButton().performClick();
        assertEquals(edit.getString(R.string.str_room_name_empty), ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());
    }

    @Test
    public void theFamilySettingsListTheRoomsWithTheNewOne() throws Exception {
        String familyId = HomePageActivity.mBlFamilyInfo.getFamilyId();
        // Same extras as in anUnknownProductOpensNothingAndAnEmptyRoomNameIsRefused; this time
        // "Study" is saved and the screen finishes.
        Intent intent = new Intent(app(), RoomNameEditActivity.class).putExtra("INTENT_FAMILY_ID", familyId)
                .putExtra("INTENT_TYPE", 1).putExtra("INTENT_POSITION", 0);
        RoomNameEditActivity edit = Robolectric.buildActivity(RoomNameEditActivity.class, intent).setup().get();
        HomePageActivityTest.find(edit.getWindow().getDecorView(), EditText.class).setText("Study");
        edit.getRightButton().performClick();
        waitFor(edit::isFinishing);
        // another phone adds a room: the family is reloaded from the app server, which kept the new one
        ProductPaths.addRoom(mCloud, "user-pa", familyId, "Kitchen");
        // The update check runs against the app's database helper, so the family list is checked
        // against the server that now holds "Kitchen".
        BLFamilyManager.getInstance(app()).checkFamilyListUpdateState(mHome.getHelper());

        mHome.findViewById(R.id.me_layout).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // The "family settings" row is found by its text. The loop then climbs to the first
        // ancestor with a click listener, as in the panel loop of the first test.
        View row = HomePageActivityTest.byText(mHome.getWindow().getDecorView(), app().getString(R.string.screens_family_settings));
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        row.performClick();
        FamilySetActivity set = Robolectric.buildActivity(FamilySetActivity.class, started(FamilySetActivity.class)).setup().get();
        // the settings screen fetches the family again (deliver mode), rewriting its rooms: let that end
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) EControlApplication.FULL_TASK_EXECUTOR;
        waitFor(() -> tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // The count shown must be 2, one for "Study" and one for "Kitchen".
        assertEquals(app().getString(R.string.str_settings_place_number_of_room, "2"),
                ((android.widget.TextView) set.findViewById(R.id.room_count_view)).getText().toString());
        set.findViewById(R.id.room_list_layout).performClick();
        FamilyRoomListActivity rooms = Robolectric.buildActivity(FamilyRoomListActivity.class, started(FamilyRoomListActivity.class)).setup().get();
        assertTrue(HomePageActivityTest.texts(rooms.getWindow().getDecorView()).containsAll(Arrays.asList("Study", "Kitchen")));
    }

    @Test
    public void onlyTheFamilysAdministratorIsOfferedTheProductPage() throws Exception {
        // the home page's own sync would give the family back its admin: let it end first
        waitFor(() -> ((ThreadPoolExecutor) EControlApplication.FULL_TASK_EXECUTOR).getActiveCount() == 0);
        HomePageActivity.mBlFamilyInfo.setAdminId("someone-else");
        mHome.findViewById(R.id.btn_add_type_dict_btn).performClick();
        // A dialog with the "no permission to add devices" text must appear, and no activity may
        // start.
        assertTrue(HomePageActivityTest.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(app().getString(R.string.managers_no_perm_to_add_dev)));
        assertNull(shadowOf((android.app.Application) app()).getNextStartedActivity());
    }

    @Test
    public void aProductIsReadFromThePhoneElseFromTheProductCloud() throws Exception {
        // A product id never given to the cloud; its profile is written under the directory the
        // script path for that id lies in.
        String held = "000000000000000000000000aa770000";
        File script = new File(BLStorageUtils.getScriptAbsolutePath(held));
        script.getParentFile().mkdirs();
        // The file is named after the pid plus ".profile", with srvs ["1.77.1"], and must come
        // back verbatim as the local result's profile.
        Files.write(new File(script.getParentFile(), held + ".profile").toPath(), "{\"srvs\":[\"1.77.1\"]}".getBytes(StandardCharsets.UTF_8));
        ProductInfoResult local = BLProductManager.getInstance().queryProducInfo(mHome, held);
        assertTrue(local.isSuccess());
        assertEquals("{\"srvs\":[\"1.77.1\"]}", local.getProductinfo().getProfile());

        // not on the phone: the product cloud's answer, whose profile the phone then holds
        ProductInfoResult cloud = BLProductManager.getInstance().queryProducInfo(mHome, LAMP);
        assertTrue(cloud.isSuccess());
        assertEquals("Lamp L1", cloud.getProductinfo().getModel());
        // After the cloud lookup, the profile for LAMP can be read through BLProfileTools, with
        // srvs ["1.17.1"].
        assertEquals(Arrays.asList("1.17.1"), BLProfileTools.queryProfileInfoByPid(LAMP).getSrvs());

        ProductInfoResult unknown = BLProductManager.getInstance().queryProducInfo(mHome, "0000000000000000000000000dea0000");
        // An id known neither locally nor to the cloud gives status -1 and no product info.
        assertEquals(-1, unknown.getStatus());
        assertNull(unknown.getProductinfo());
    }
}
