/*
 * Robolectric tests of CommonModuleMoreActivity, each checking that a menu action reaches the
 * local database, the CloudServer and the home page. Before each test, familyWithRooms passes the
 * loading screen, signs a random user in, creates a family and adds two rooms on the server.
 * addDevice registers a device with the SDK, adds its module on the server with the current family
 * version, reloads the family and caches the device, so more can open the menu with both extras.
 * post and familyOnTheServer read the server's state back, and waitFor polls the main looper and
 * real threads until a condition holds.
 */
package cn.com.broadlink.econtrol.plus.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.facebook.FacebookSdk;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import cloud.CloudServer;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;
import org.robolectric.shadows.ShadowActivity;
import cloud.LockPaths;
import cloud.ModulePaths;
import cloud.ProductPaths;
import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.account.AccountMainActivity;
import cn.com.broadlink.econtrol.plus.activity.imagelib.view.ImageLibMainActivity;
import cn.com.broadlink.econtrol.plus.activity.module.CommonModuleEditNameActivity;
import cn.com.broadlink.econtrol.plus.activity.module.CommonModuleMoreActivity;
import cn.com.broadlink.econtrol.plus.activity.module.EditModuleRoomActivity;
import cn.com.broadlink.econtrol.plus.activity.module.NotificationManagerActivity;
import cn.com.broadlink.econtrol.plus.activity.product.DevGroupsActivity;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.common.app.BLStorageUtils;
import cn.com.broadlink.econtrol.plus.common.app.FamilyDataUpdateSingleTask;
import cn.com.broadlink.econtrol.plus.data.BLModuleType;
import cn.com.broadlink.econtrol.plus.db.DatabaseHelper;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.websocket.BLEndpointStatusManager;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.data.controller.BLDNADevice;

/**
 * A device module's "more" menu, opened as the device page's "more" button opens it (the device and
 * its module), on devices added to the user's family.
 */
@RunWith(RobolectricTestRunner.class)
public class ModuleMoreMenuTest {
    /** The product data's Wi-Fi hub, whose first service is the sub-device host's. */
    private static final String PID = "000000000000000000000000bd270000";
    /** The product data's two-gang switch: two appliance groups. */
    private static final String TWO_GANG = "000000000000000000000000be270000";
    /**
     * Started once and kept for the whole class; it is never stopped here, so every test reuses
     * one server and the data earlier tests left on it.
     */
    private static CloudServer sCloud;
    private EControlApplication mApp;
    private DatabaseHelper mHelper;
    private String mUserId;
    private String mFamilyId;
    private String mKitchen;
    private String mHall;

    @Before
    public void familyWithRooms() throws Exception {
        FacebookSdk.setExecutor(command -> { });
        // Only the first test starts the server; later tests reuse it, which is why each test
        // signs in with a fresh random user id.
        if (sCloud == null) {
            sCloud = CloudServer.start();
        }
        sCloud.trustInThisJvm();
        mApp = (EControlApplication) RuntimeEnvironment.getApplication();
        LoadingActivityTest.pointAtCloud(sCloud);
        Robolectric.buildActivity(LoadingActivity.class).setup();
        // The account screen is the expected next screen because no user is signed in yet; waiting
        // for it makes sure loading has finished before the login below.
        waitFor(() -> {
            Intent next = shadowOf(mApp).getNextStartedActivity();
            return next != null && AccountMainActivity.class.getName().equals(next.getComponent().getClassName());
        });
        // A random id without dashes keeps tests apart on the shared server.
        mUserId = UUID.randomUUID().toString().replace("-", "");
        AppContents.getUserInfo().login(mUserId, mUserId + "@example.com", "secret1", "nick", null, null, null, "s-" + mUserId, 1);
        mHelper = OpenHelperManager.getHelper(mApp, DatabaseHelper.class);
        // The family manager is initialised with this helper and user before createFamily, which
        // must succeed.
        mApp.mBLFamilyManager.init(mHelper, mUserId);
        assertTrue(mApp.mBLFamilyManager.createFamily(mHelper, "Home"));
        Robolectric.buildActivity(HomePageActivity.class).setup();
        // mBlFamilyInfo is a static field the home page fills once its family is loaded; the
        // family id is read from it because createFamily returns only a boolean.
        waitFor(() -> HomePageActivity.mBlFamilyInfo != null);
        mFamilyId = HomePageActivity.mBlFamilyInfo.getFamilyId();
        // Rooms are created directly on the server and their ids are kept; Kitchen is where
        // addDevice puts every module, and Hall is the target of the room move.
        mKitchen = ProductPaths.addRoom(sCloud, mUserId, mFamilyId, "Kitchen");
        mHall = ProductPaths.addRoom(sCloud, mUserId, mFamilyId, "Hall");
        // the hub's files, as the product's add left them on the phone
        mApp.mBLSDKUtils.downLoadDevUiScriptSync(PID);
    }

    @After
    public void leave() {
        // Destroying the endpoint status manager and clearing the app's data cache keeps this
        // test's state from leaking into the next one.
        BLEndpointStatusManager.getInstance().destroy();
        mApp.clearDataCache();
    }

    /**
     * Writes a file named after the pid with a .profile suffix beside the pid's script file,
     * creating the directory first; tests use it to give a device a chosen service and group
     * layout.
     */
    private static void profile(String pid, String profile) throws Exception {
        File script = new File(BLStorageUtils.getScriptAbsolutePath(pid));
        script.getParentFile().mkdirs();
        Files.write(new File(script.getParentFile(), pid + ".profile").toPath(), profile.getBytes(StandardCharsets.UTF_8));
    }

    /** POSTs a JSON body to the app server as this user, in this family. */
    private JSONObject post(String path, JSONObject body) throws Exception {
        // Goes to the CloudServer host over HTTPS; the userid and familyid headers pick the
        // account and family, and any status other than 200 fails the test.
        HttpsURLConnection c = (HttpsURLConnection) new URL("https://" + sCloud.host() + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("userid", mUserId);
        c.setRequestProperty("familyid", mFamilyId);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toJSONString().getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
        // The whole response body is read as UTF-8 and parsed as one JSON object.
        return JSONObject.parseObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** The family as the app server holds it: whole family data asked with a version it never had. */
    private JSONObject familyOnTheServer() throws Exception {
        JSONObject asked = new JSONObject();
        asked.put("familyid", mFamilyId);
        asked.put("version", "0");
        JSONObject body = new JSONObject();
        body.put("familyinfo", new JSONArray(Arrays.<Object>asList(asked)));
        // The allinfo array holds one entry per asked family, so index 0 is this family; callers
        // read its familyinfo version, moduleinfo and deviceinfo from it.
        return post("/appfront/v1/family/allinfo/query", body).getJSONArray("allinfo").getJSONObject(0);
    }

    /**
     * A device in the Kitchen as the add flow leaves it: the simulated device, its module (module
     * add, CreateModuleParam's shape), the family data loaded, the device in the device list.
     */
    private BLModuleInfo addDevice(String name, String pid, int moduleType) throws Exception {
        BLDNADevice device = new BLDNADevice();
        device.setDid(UUID.randomUUID().toString().replace("-", ""));
        device.setPid(pid);
        device.setMac("b4:43:0d:00:00:02");
        device.setType(20000);
        device.setName(name);
        // The device is made known to the SDK before the module refers to its did.
        BLLet.Controller.addDevice(device);
        JSONObject dev = new JSONObject();
        dev.put("did", device.getDid());
        JSONObject module = new JSONObject();
        module.put("name", name);
        module.put("moduletype", moduleType);
        module.put("roomid", mKitchen);
        module.put("moduledev", new JSONArray(Arrays.<Object>asList(dev)));
        JSONObject body = new JSONObject();
        // The version is read from the server right before the add, so it matches the family as
        // the server holds it now, with the rooms and any earlier modules included.
        body.put("version", familyOnTheServer().getJSONObject("familyinfo").getString("version"));
        body.put("moduleinfo", module);
        String moduleId = post("/appfront/v1/family/module/add", body).getString("moduleid");
        // A one-element array lets the listener lambda set a flag that waitFor then polls.
        boolean[] loaded = {false};
        // The task loads the family from the server into the local database, using a freshly built
        // home page; only after its listener fires is the module stored locally, so queryForId
        // below finds it.
        FamilyDataUpdateSingleTask task = new FamilyDataUpdateSingleTask(Robolectric.buildActivity(HomePageActivity.class).setup().get(),
                mApp.mBLFamilyManager);
        task.setOnLoadListener(() -> loaded[0] = true);
        task.execute(mFamilyId);
        waitFor(() -> loaded[0]);
        // The static family info is refreshed by hand, so screens that read it see the new module.
        HomePageActivity.mBlFamilyInfo = mApp.mBLFamilyManager.queryFamilyInfo(mFamilyId);
        // Caching the device here is what lets more(module) find it again by did.
        mApp.mBLDeviceManager.insterDevice(device, null, mFamilyId);
        return new BLModuleInfoDao(mHelper).queryForId(moduleId);
    }

    /** The more menu as the device page's "more" button starts it; its template query answered. */
    private ActivityController<CommonModuleMoreActivity> more(BLModuleInfo module) throws Exception {
        // The device comes from the device manager's cache, as addDevice left it.
        return more(module, mApp.mBLDeviceManager.queryDeivceFromCache(module.getDid()));
    }

    private ActivityController<CommonModuleMoreActivity> more(BLModuleInfo module, BLDeviceInfo device) throws Exception {
        Intent intent = new Intent(mApp, CommonModuleMoreActivity.class);
        intent.putExtra("INTENT_DEVICE", device);
        intent.putExtra("INTENT_MODEL", module);
        ActivityController<CommonModuleMoreActivity> controller = Robolectric.buildActivity(CommonModuleMoreActivity.class, intent).setup();
        HomePageActivityTest.settle();
        return controller;
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        boolean ok = false;
        // At most 300 rounds, each advancing the looper clock 100 ms and sleeping 50 ms for real
        // threads, so up to 30 s of looper time. The condition is checked before each round, so an
        // already-true one costs no waiting; otherwise the assertion fails with "timed out".
        for (int i = 0; i < 300 && !(ok = done.getAsBoolean()); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        assertTrue("timed out", ok);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Clicks an item of the screen and gives the screen it starts. */
    private Intent open(Activity activity, int id) {
        // One second of looper time first lets pending work finish, so the item's visibility is
        // final; an item that is not visible fails the test instead of being clicked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View item = activity.findViewById(id);
        assertEquals(View.VISIBLE, item.getVisibility());
        item.performClick();
        // Returns null if the click started nothing; callers then fail when they call
        // getComponent.
        return shadowOf(mApp).getNextStartedActivity();
    }

    /**
     * Texts shown on a home page opened for this family, used to check that a change reached it.
     */
    private java.util.List<String> homePage() throws Exception {
        Intent intent = new Intent(mApp, HomePageActivity.class).putExtra("INTENT_FAMILY_ID", mFamilyId);
        return HomePageActivityTest.texts(HomePageActivityTest.open(intent).get().getWindow().getDecorView());
    }

    @Test
    public void aModuleIconPickedFromThePhotosShowsAfterARestart() throws Exception {
        BLModuleInfo lamp = addDevice("Lamp", PID, BLModuleType.T_DEVICE);
        CommonModuleMoreActivity more = more(lamp).get();
        Intent libIntent = open(more, R.id.iv_icon);
        Activity lib = Robolectric.buildActivity(ImageLibMainActivity.class, libIntent).setup().get();
        // The photo item is found by its string and clicked; it must ask for ACTION_PICK.
        HomePageActivityTest.byText(lib.getWindow().getDecorView(), lib.getString(R.string.screens_pick_photo)).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(lib).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // An 8 by 8 PNG in a temp file serves as the picked photo.
        File photo = File.createTempFile("lamp", ".png");
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", photo);
        // Results are handed back by hand: the picker's result to the library, then the library's
        // result intent to the menu, as Android would deliver them.
        shadowOf(lib).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        shadowOf(more).receiveResult(libIntent, Activity.RESULT_OK, shadowOf(lib).getResultIntent());
        // The server must come to store the photo's path as the module's iconPath.
        waitFor(() -> photo.getPath().equals(LockPaths.module(sCloud, mUserId, mFamilyId, lamp.getModuleId()).getString("iconPath")));

        // a restart: the home page reloads the changed family; the menu shows the photo
        waitFor(() -> ((java.util.concurrent.ThreadPoolExecutor) EControlApplication.FULL_TASK_EXECUTOR).getActiveCount() == 0);
        // The full task executor must have no active threads before the restart, so the icon save
        // has finished; with the session still stored, the loading screen then goes to the home
        // page.
        Robolectric.buildActivity(LoadingActivity.class).setup();
        waitFor(() -> {
            Intent next = shadowOf(mApp).getNextStartedActivity();
            return next != null && next.getComponent() != null
                    && HomePageActivity.class.getName().equals(next.getComponent().getClassName());
        });
        // Clearing the static family info makes the new home page load it again; the wait ends
        // only once getVersion equals getFamilyVersion.
        HomePageActivity.mBlFamilyInfo = null;
        Robolectric.buildActivity(HomePageActivity.class).setup();
        waitFor(() -> HomePageActivity.mBlFamilyInfo != null
                && HomePageActivity.mBlFamilyInfo.getVersion().equals(HomePageActivity.mBlFamilyInfo.getFamilyVersion()));
        BLModuleInfo reloaded = new BLModuleInfoDao(mHelper).queryForId(lamp.getModuleId());
        assertEquals(photo.getPath(), reloaded.getIconPath());
        ImageView icon = more(reloaded).get().findViewById(R.id.iv_icon);
        assertTrue(icon.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void theMenuShowsTheModulesItemsAndEachOpensItsScreen() throws Exception {
        // The template is published before the menu opens, so the notification item appears and
        // its screen lists the template under the module's name.
        ModulePaths.publishTemplate(sCloud, "115.101", "Door left open");
        BLModuleInfo lamp = addDevice("Lamp", PID, BLModuleType.T_DEVICE);
        Activity more = more(lamp).get();
        // The notification row shows only after the template query returns, so the other checks
        // wait for it.
        waitFor(() -> more.findViewById(R.id.ll_notification).getVisibility() == View.VISIBLE);
        assertEquals("Lamp", text(more, R.id.tv_name));
        assertEquals("Kitchen", text(more, R.id.tv_room));

        // Each pair is an item view id and the activity its click must start; every screen is then
        // built with that intent and must stay open.
        Object[][] items = {{R.id.iv_icon, ImageLibMainActivity.class}, {R.id.ll_name, CommonModuleEditNameActivity.class},
                {R.id.ll_room, EditModuleRoomActivity.class},
                {R.id.ll_device_info, DeviceInfoActivity.class}, {R.id.ll_sub_device_info, DeviceSubInfoActivity.class},
                {R.id.ll_update, DevFirmwareVersionActivity.class}, {R.id.ll_notification, NotificationManagerActivity.class}};
        for (Object[] item : items) {
            Intent started = open(more, (Integer) item[0]);
            assertEquals(((Class<?>) item[1]).getName(), started.getComponent().getClassName());
            @SuppressWarnings("unchecked")
            Activity screen = Robolectric.buildActivity((Class<Activity>) item[1], started).setup().get();
            assertFalse(screen.isFinishing());
            java.util.List<String> shown = HomePageActivityTest.texts(screen.getWindow().getDecorView());
            if (item[1] == NotificationManagerActivity.class) {
                // The notification screen's text joins the module name and the template name with
                // a newline.
                assertTrue(shown.toString(), shown.contains("Lamp\nDoor left open"));
            }
        }

        // the home page switch: off is flag 2, stored on the app server
        more.findViewById(R.id.iv_homepage_enable).performClick();
        // The flag is written asynchronously, so the database is polled; the SQLException from
        // queryForId is rethrown as an AssertionError because the lambda cannot throw checked
        // exceptions.
        waitFor(() -> {
            try {
                return new BLModuleInfoDao(mHelper).queryForId(lamp.getModuleId()).getFlag() == 2;
            } catch (java.sql.SQLException e) {
                throw new AssertionError(e);
            }
        });
        assertEquals(2, LockPaths.module(sCloud, mUserId, mFamilyId, lamp.getModuleId()).getIntValue("flag"));
    }

    /** The appliance rows of the group list, as the more menu's appliance row opens it. */
    private java.util.List<Object> groups(BLModuleInfo module, ActivityController<?>[] opened) throws Exception {
        // The group list's controller goes back through the one-slot array so the caller can
        // pause, resume and read its ListView; only the first two rows are returned, one per gang.
        ActivityController<DevGroupsActivity> groups = Robolectric.buildActivity(DevGroupsActivity.class,
                open(more(module).get(), R.id.select_appliance_layout)).setup();
        opened[0] = groups;
        ListView rows = HomePageActivityTest.find(groups.get().getWindow().getDecorView(), ListView.class);
        return Arrays.asList(rows.getItemAtPosition(0), rows.getItemAtPosition(1));
    }

    @Test
    public void aGroupsApplianceIsSetFromTheGroupListAndShownAfterAReload() throws Exception {
        // the two-gang switch added from the home page's product page
        HomePageActivity home = HomePageActivityTest.open(new Intent(mApp, HomePageActivity.class).putExtra("INTENT_FAMILY_ID", mFamilyId)).get();
        // The switch is added through the product add flow from the home page, with the phone on
        // the home Wi-Fi, and then named Lamp.
        ProductAddTest.phoneOnHomeWifi();
        ProductAddTest.named(ProductAddTest.configured(home, TWO_GANG), "Lamp");
        BLModuleInfo lamp = null;
        // Keeps the last module named Lamp; if none matches, lamp stays null.
        for (BLModuleInfo module : new BLModuleInfoDao(mHelper).queryFamilyAllModuleList(mFamilyId)) {
            lamp = "Lamp".equals(module.getName()) ? module : lamp;
        }
        ActivityController<?>[] opened = new ActivityController<?>[1];
        assertEquals(Arrays.asList("Left: Not chosen", "Right: Not chosen"), groups(lamp, opened));
        ListView rows = HomePageActivityTest.find(((Activity) opened[0].get()).getWindow().getDecorView(), ListView.class);
        // Clicking the first row must open the group setter for the Left group.
        shadowOf(rows).performItemClick(0);
        Intent set = shadowOf(mApp).getNextStartedActivity();
        assertEquals("Left", ((cn.com.broadlink.econtrol.plus.data.BLDevParamsGroupInfo) set.getParcelableExtra("INTENT_PARAM")).getName());
        DeviceGroupSetActivity edit = Robolectric.buildActivity(DeviceGroupSetActivity.class, set).setup().get();
        HomePageActivityTest.find(edit.getWindow().getDecorView(), EditText.class).setText("Ceiling light");
        edit.getRightButton().performClick();
        waitFor(edit::isFinishing);
        // The list is paused and resumed before its first row is read again, which must then show
        // the new name.
        opened[0].pause().resume();
        assertEquals("Left: Ceiling light", rows.getItemAtPosition(0));
        // The name is also stored in the module's extend field on the server.
        assertTrue(LockPaths.module(sCloud, mUserId, mFamilyId, lamp.getModuleId()).getString("extend").contains("Ceiling light"));

        // the family reloaded from the app server into a cleared database
        new BLModuleInfoDao(mHelper).deleteById(lamp.getModuleId());
        boolean[] loaded = {false};
        FamilyDataUpdateSingleTask task = new FamilyDataUpdateSingleTask(Robolectric.buildActivity(HomePageActivity.class).setup().get(),
                mApp.mBLFamilyManager);
        task.setOnLoadListener(() -> loaded[0] = true);
        task.execute(mFamilyId);
        waitFor(() -> loaded[0]);
        assertEquals(Arrays.asList("Left: Ceiling light", "Right: Not chosen"),
                groups(new BLModuleInfoDao(mHelper).queryForId(lamp.getModuleId()), opened));
    }

    @Test
    public void renamedInTheDatabaseOnTheServerAndOnTheHomePage() throws Exception {
        BLModuleInfo lamp = addDevice("Lamp", PID, BLModuleType.T_DEVICE);
        ActivityController<CommonModuleMoreActivity> more = more(lamp);
        CommonModuleEditNameActivity edit = Robolectric.buildActivity(CommonModuleEditNameActivity.class,
                open(more.get(), R.id.ll_name)).setup().get();
        EditText name = HomePageActivityTest.find(edit.getWindow().getDecorView(), EditText.class);
        assertEquals("Lamp", name.getText().toString());
        name.setText("Reading lamp");
        edit.getRightButton().performClick();
        // Saving is asynchronous and the edit screen finishes once it is done; after that, server,
        // database, menu and home page must all show the new name.
        waitFor(edit::isFinishing);

        assertEquals("Reading lamp", LockPaths.module(sCloud, mUserId, mFamilyId, lamp.getModuleId()).getString("name"));
        assertEquals("Reading lamp", new BLModuleInfoDao(mHelper).queryForId(lamp.getModuleId()).getName());
        more.pause().resume();
        assertEquals("Reading lamp", text(more.get(), R.id.tv_name));
        java.util.List<String> home = homePage();
        // The old name must appear nowhere on the home page.
        assertTrue(home.toString(), home.contains("Reading lamp") && !home.contains("Lamp"));
    }

    @Test
    public void movedToAnotherRoom() throws Exception {
        BLModuleInfo lamp = addDevice("Lamp", PID, BLModuleType.T_DEVICE);
        ActivityController<CommonModuleMoreActivity> more = more(lamp);
        Intent pick = open(more.get(), R.id.ll_room);
        EditModuleRoomActivity rooms = Robolectric.buildActivity(EditModuleRoomActivity.class, pick).setup().get();
        ListView list = (ListView) rooms.findViewById(R.id.lv_room);
        // Rooms are listed in creation order with the current room, Kitchen, checked; clicking
        // Hall saves the move and closes the picker.
        assertEquals(Arrays.asList("Kitchen", "Hall"), Arrays.asList(list.getItemAtPosition(0), list.getItemAtPosition(1)));
        assertTrue(list.isItemChecked(0));
        list.performItemClick(null, 1, 1);
        waitFor(rooms::isFinishing);

        assertEquals(mHall, LockPaths.module(sCloud, mUserId, mFamilyId, lamp.getModuleId()).getString("roomId"));
        assertEquals(mHall, new BLModuleInfoDao(mHelper).queryForId(lamp.getModuleId()).getRoomId());
        // The picker's result is delivered to the menu by hand before the menu resumes.
        shadowOf(more.get()).receiveResult(pick, Activity.RESULT_OK, shadowOf(rooms).getResultIntent());
        more.pause().resume();
        assertEquals("Hall", text(more.get(), R.id.tv_room));
        java.util.List<String> home = homePage();
        assertTrue(home.toString(), home.contains("Hall") && !home.contains("Kitchen"));
    }

    @Test
    public void deletedAndGoneFromTheFamily() throws Exception {
        BLModuleInfo lamp = addDevice("Lamp", PID, BLModuleType.T_DEVICE);
        Activity more = more(lamp).get();
        // A plain device's delete asks with the appliance delete message, unlike a gateway's.
        more.findViewById(R.id.btn_delete).performClick();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(more.getString(R.string.str_appliances_device_delete), shadowOf(alert).getMessage().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(more::isFinishing);

        // After the delete the menu starts the home page for this family.
        Intent home = shadowOf(mApp).getNextStartedActivity();
        assertEquals(HomePageActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(mFamilyId, home.getStringExtra("INTENT_FAMILY_ID"));
        assertNull(new BLModuleInfoDao(mHelper).queryForId(lamp.getModuleId()));
        JSONObject family = familyOnTheServer();
        // Both the module and the device must be gone from the server's family.
        assertTrue(family.getJSONArray("moduleinfo").isEmpty());
        assertTrue(family.getJSONArray("deviceinfo").isEmpty());
        assertFalse(homePage().contains("Lamp"));
    }

    @Test
    public void aDeleteRefusedForAChangedFamilyReloadsItAndTheNextDeleteGoesThrough() throws Exception {
        BLModuleInfo lamp = addDevice("Lamp", PID, BLModuleType.T_DEVICE);
        // A room added on the server changes the server's family after the app loaded it, so the
        // first delete, made against the older family, is refused and the module stays.
        ProductPaths.addRoom(sCloud, mUserId, mFamilyId, "Attic");
        Activity more = more(lamp, mApp.mBLDeviceManager.queryDeivceFromCache(lamp.getDid())).get();
        more.findViewById(R.id.btn_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(more::isFinishing);
        Intent home = shadowOf(mApp).getNextStartedActivity();
        assertEquals(HomePageActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(1, familyOnTheServer().getJSONArray("moduleinfo").size());
        // Opening the home page reloads the family from the server, so the second menu gets the
        // module and device as reloaded.
        HomePageActivityTest.open(home);

        // the device as the family reloaded from the app server holds it
        Activity again = more(new BLModuleInfoDao(mHelper).queryForId(lamp.getModuleId()),
                mApp.mBLDeviceManager.queryDeivceFromCache(lamp.getDid())).get();
        again.findViewById(R.id.btn_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(again::isFinishing);
        assertTrue(familyOnTheServer().getJSONArray("moduleinfo").isEmpty());
    }

    @Test
    public void theItemsFollowTheProfileAndTheModuleTypeAndAGatewaysDeleteWarnsOfItsDevices() throws Exception {
        // a gateway with one appliance group: the appliance row stands for the name
        String gatewayPid = "000000000000000000000000a1620000";
        // The profile gives one service and one group named Only; with a single group the
        // appliance row replaces the name row, the sub-device and notification rows stay hidden,
        // and delete warns with the device hint.
        profile(gatewayPid, "{\"srvs\":[\"1.3.1\"],\"groups\":[{\"name\":\"Only\",\"params\":[\"pwr\"]}]}");
        Activity hub = more(addDevice("Hub", gatewayPid, BLModuleType.T_DEVICE)).get();
        assertEquals(View.GONE, hub.findViewById(R.id.ll_name).getVisibility());
        assertEquals(View.VISIBLE, hub.findViewById(R.id.select_appliance_layout).getVisibility());
        assertEquals(hub.getString(R.string.str_unselected), text(hub, R.id.tv_appliance_name));
        assertEquals(View.GONE, hub.findViewById(R.id.ll_sub_device_info).getVisibility());
        assertEquals(View.GONE, hub.findViewById(R.id.ll_notification).getVisibility());
        assertEquals(View.VISIBLE, hub.findViewById(R.id.ll_homepage_enable).getVisibility());
        hub.findViewById(R.id.btn_delete).performClick();
        assertEquals(hub.getString(R.string.str_delete_device_hint),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // an IR remote's module: no groups, no appliance row; no home page switch
        String rmPid = "000000000000000000000000a1630000";
        // A profile with one service and no groups, paired with module type T_RM_AC.
        profile(rmPid, "{\"srvs\":[\"1.2.1\"]}");
        Activity remote = more(addDevice("TV", rmPid, BLModuleType.T_RM_AC)).get();
        assertEquals(View.VISIBLE, remote.findViewById(R.id.ll_name).getVisibility());
        assertEquals(View.GONE, remote.findViewById(R.id.select_appliance_layout).getVisibility());
        assertEquals(View.GONE, remote.findViewById(R.id.ll_homepage_enable).getVisibility());
    }
}
