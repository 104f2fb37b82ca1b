/*
 * Robolectric tests of the home page, run against a local CloudServer that each test starts and
 * repoints the app at, as a user logged in with a session. startAppWithFamilies creates families
 * through the app's own family manager, then runs the start screen until it starts the home page,
 * and returns that intent. room() writes rooms and modules straight into the app's ORMLite
 * database. Other tests instead place data on the server and poll until it appears. The tests
 * cover rooms and modules per family, family switching, drag reordering, the tabs, push
 * registration and message tips, weather, scenes, module taps and live device status on tiles.
 * Background work finishes on real threads, so helpers like idle and settle alternate looper idles
 * with short real sleeps.
 */
package cn.com.broadlink.econtrol.plus.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.app.Dialog;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.FacebookSdk;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cloud.CloudServer;
import cloud.LockPaths;
import cloud.ProductPaths;
import cloud.PushPaths;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.family.MyFamilyListActivity;
import cn.com.broadlink.econtrol.plus.adapter.RoomFragmentAdapter;
import cn.com.broadlink.econtrol.plus.base.cordova.BaseCordovaActivity;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.common.app.AppServiceManager;
import cn.com.broadlink.econtrol.plus.common.app.BLFamilyManager;
import cn.com.broadlink.econtrol.plus.common.app.BLStorageUtils;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.db.DatabaseHelper;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleDevTableDao;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.BLRoomInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.FamilyRoomRelationDao;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleDevInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;
import cn.com.broadlink.econtrol.plus.db.data.FamilyRoomRelation;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.DragGridView;
import cn.com.broadlink.econtrol.plus.weather.WeatherCacheHelper;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.data.controller.BLStdData;
import cn.com.broadlink.sdk.param.controller.BLStdControlParam;

/** The home page as a signed-in user with families reaches it from the start screen. */
@RunWith(RobolectricTestRunner.class)
public class HomePageActivityTest {
    /**
     * Created fresh for each test in startCloud and stopped in stopCloud, so no server state
     * carries over between tests.
     */
    private CloudServer mCloud;

    @Before
    public void startCloud() throws Exception {
        FacebookSdk.setExecutor(command -> { });
        mCloud = CloudServer.start();
        // These calls must come before login and before any screen is built, so that the app's
        // HTTP traffic reaches this server and is accepted.
        mCloud.trustInThisJvm();
        LoadingActivityTest.pointAtCloud(mCloud);
        AppContents.getUserInfo().login("user-home", "home@example.com", "secret1", "Homer", null, null, null,
                "session-home", 1);
    }

    @After
    public void stopCloud() {
        mCloud.stop();
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Each round idles the main looper and then sleeps 20 ms of real time, so background threads
     * can post their results for the next round to run. For example, 40 rounds give at least 800
     * ms.
     */
    static void idle(int rounds) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static DatabaseHelper helper() {
        return OpenHelperManager.getHelper(app(), DatabaseHelper.class);
    }

    /** Families made on the app server by the app's own call, then the start screen, which leads here. */
    static Intent startAppWithFamilies(String... names) throws Exception {
        // The API URLs must be built from the host the app now points at before the family manager
        // makes its server calls.
        BLApiUrls.init(AppServiceManager.getInstance().getHost());
        BLFamilyManager manager = BLFamilyManager.getInstance(app());
        manager.init(helper(), AppContents.getUserInfo().getUserId());
        for (String name : names) {
            assertTrue(manager.createFamily(helper(), name));
        }
        Robolectric.buildActivity(LoadingActivity.class).setup();
        // Polls up to 300 times, 50 ms apart (about 15 s), because the start screen decides where
        // to go only after background work. The first activity it starts has to be the home page.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app()).getNextStartedActivity();
            if (started != null) {
                assertEquals(HomePageActivity.class.getName(), started.getComponent().getClassName());
                return started;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the start screen went nowhere");
    }

    static BLFamilyInfo family(String name) {
        // Returns the first family in the manager's current list with that exact name, and fails
        // when there is none.
        for (BLFamilyInfo info : BLFamilyManager.getInstance(app()).getFamilyList()) {
            if (name.equals(info.getName())) {
                return info;
            }
        }
        throw new AssertionError("no family " + name);
    }

    /** A room of the family with its modules (in this order), as the family data puts them in the database. */
    static BLRoomInfo room(BLFamilyInfo family, String name, String... modules) throws Exception {
        BLRoomInfo room = new BLRoomInfo();
        // Room and module ids are built as familyId-room and familyId-room-module, so tests can
        // later look a module up by id.
        room.setRoomId(family.getFamilyId() + "-" + name);
        room.setName(name);
        new BLRoomInfoDao(helper()).createOrUpdate(room);
        FamilyRoomRelation relation = new FamilyRoomRelation();
        relation.setFamilyId(family.getFamilyId());
        relation.setRoomInfo(room);
        new FamilyRoomRelationDao(helper()).create(relation);
        BLModuleInfoDao moduleDao = new BLModuleInfoDao(helper());
        // Order indexes continue from the number of modules already stored, so modules get
        // increasing indexes across calls. Kitchen's Kettle and Oven get 0 and 1, and a later
        // Hall's Lamp gets 2.
        int order = (int) moduleDao.countOf();
        for (String moduleName : modules) {
            BLModuleInfo module = new BLModuleInfo();
            module.setModuleId(room.getRoomId() + "-" + moduleName);
            module.setFamilyId(family.getFamilyId());
            module.setRoomId(room.getRoomId());
            module.setName(moduleName);
            // The did is the module id's hash taken as an unsigned 32-bit number and printed as 32
            // zero-padded hex digits. A hash of -1 gives 24 zeros followed by ffffffff.
            module.setDid(String.format("%032x", (long) module.getModuleId().hashCode() & 0xffffffffL));
            module.setOrderIndex(order++);
            moduleDao.createOrUpdate(module);
        }
        return room;
    }

    static <T extends View> T find(View root, Class<T> type) {
        // Searches depth-first in pre-order, with the root itself checked first, and returns null
        // when no view of that type exists.
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        // isShown is true only if the view and all its ancestors are visible in an attached
        // window, so hidden tabs and pages add nothing. Texts come in pre-order, which the indexOf
        // order checks rely on.
        if (root instanceof TextView && root.isShown()) {
            out.add(((TextView) root).getText().toString());
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) root).getChildAt(i)));
            }
        }
        return out;
    }

    public static ActivityController<HomePageActivity> open(Intent intent) throws InterruptedException {
        ActivityController<HomePageActivity> controller = Robolectric.buildActivity(HomePageActivity.class, intent).setup();
        settle();
        return controller;
    }

    static void settle() throws InterruptedException {
        // Alternates real-time idling with a 200 ms step of the looper clock, so delayed posts in
        // between get run too.
        idle(40);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        idle(40);
    }

    @Test
    public void showsTheFamilyRoomsAndModulesAndSwitchesFamily() throws Exception {
        Intent home = startAppWithFamilies("Seaside", "Mountain");
        room(family("Seaside"), "Kitchen", "Kettle", "Oven");
        room(family("Seaside"), "Hall", "Lamp");
        room(family("Mountain"), "Cabin", "Stove");
        // Marks Seaside as the family to show for this user, so the home page opens on it.
        AppContents.getSettingInfo().setShowFamilyId(AppContents.getUserInfo().getUserId(), family("Seaside").getFamilyId(), null);

        ActivityController<HomePageActivity> controller = open(home);
        List<String> shown = texts(controller.get().getWindow().getDecorView());
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Seaside", "Kitchen", "Hall", "Kettle", "Oven")));
        assertFalse(shown.toString(), shown.contains("Stove"));
        // Kettle was stored before Oven, so its index is lower and it comes first.
        assertTrue(shown.toString(), shown.indexOf("Kettle") < shown.indexOf("Oven"));
        // The first room page, under the first room's name, holds that room's modules only.
        RoomFragmentAdapter pages = (RoomFragmentAdapter) ((ViewPager) controller.get().findViewById(R.id.room_viewpager)).getAdapter();
        assertEquals("Kitchen", pages.getPageTitle(0));
        List<String> firstRoom = texts(find(pages.getFragment(0).getView(), DragGridView.class));
        assertTrue(firstRoom.toString(), firstRoom.containsAll(Arrays.asList("Kettle", "Oven")) && !firstRoom.contains("Lamp"));

        // A room only shows with a module the home page shows; modules come in their stored order.
        room(family("Seaside"), "Attic");
        BLModuleInfoDao moduleDao = new BLModuleInfoDao(helper());
        BLModuleInfo kettle = moduleDao.queryForId(family("Seaside").getFamilyId() + "-Kitchen-Kettle");
        // Moving Kettle's index to 99 puts it after Oven once the page reloads its data on resume.
        kettle.setOrderIndex(99);
        moduleDao.update(kettle);
        controller.pause().resume();
        settle();
        shown = texts(controller.get().getWindow().getDecorView());
        assertFalse(shown.toString(), shown.contains("Attic"));
        assertTrue(shown.toString(), shown.indexOf("Oven") < shown.indexOf("Kettle"));

        // A family id the user does not have switches nothing.
        controller.newIntent(new Intent().putExtra("INTENT_FAMILY_ID", "no-such-family"));
        settle();
        // The unknown id leaves the page on Seaside, which is read from the static field the
        // activity keeps.
        assertEquals(family("Seaside").getFamilyId(), HomePageActivity.mBlFamilyInfo.getFamilyId());

        // The family list (opened from the family name) starts the home page again with the family chosen.
        ListView families = find(Robolectric.buildActivity(MyFamilyListActivity.class).setup().get()
                .getWindow().getDecorView(), ListView.class);
        Intent chosen = null;
        for (int i = 0; i < families.getCount(); i++) {
            // The family list's items are compared with the name directly. The tap starts the home
            // page with the chosen family, and that intent is captured here.
            if ("Mountain".equals(families.getItemAtPosition(i))) {
                families.performItemClick(null, i, i);
                chosen = shadowOf(app()).getNextStartedActivity();
            }
        }
        assertNotNull(chosen);
        // The captured intent is delivered to the open home page as a new intent, in place of
        // starting a second one.
        controller.newIntent(chosen);
        settle();
        shown = texts(controller.get().getWindow().getDecorView());
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Mountain", "Cabin", "Stove")));
        assertFalse(shown.toString(), shown.contains("Kettle"));

        // The family name's drop-down lists the families; the one picked is shown with its rooms.
        click(controller.get(), R.id.drawer_layout);
        // The drop-down is a popup window whose list items are BLFamilyInfo objects, so the check
        // compares their names.
        ListView drop = (ListView) shadowOf(app()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.pop_list);
        for (int i = 0; i < drop.getCount(); i++) {
            if ("Seaside".equals(((BLFamilyInfo) drop.getItemAtPosition(i)).getName())) {
                drop.performItemClick(null, i, i);
            }
        }
        settle();
        shown = texts(controller.get().getWindow().getDecorView());
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Seaside", "Kitchen", "Kettle")));
        assertFalse(shown.toString(), shown.contains("Stove"));
    }

    private static void click(HomePageActivity activity, int id) throws InterruptedException {
        // Advances the looper one second before the click, then settles, so the work the click
        // starts has finished.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        activity.findViewById(id).performClick();
        settle();
    }

    static View byText(View root, String text) {
        // Matches exact text in pre-order, whatever the visibility.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = byText(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void touch(View view, int action, View at) {
        long now = SystemClock.uptimeMillis();
        // The touch point is the centre of the target child, taken from its left and top inside
        // the grid, so it lands on that cell in the grid's own coordinates.
        MotionEvent event = MotionEvent.obtain(now, now, action, at.getLeft() + at.getWidth() / 2f,
                at.getTop() + at.getHeight() / 2f, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void longPressDragsAModuleToANewPlaceKeptOnTheServerAndInTheDatabase() throws Exception {
        Intent home = startAppWithFamilies("Seaside");
        String familyId = family("Seaside").getFamilyId();
        // This room and its modules are created on the server, all with order index 0, and reach
        // the page only through its sync, hence the poll for Toaster below.
        String kitchen = ProductPaths.addRoom(mCloud, "user-home", familyId, "Kitchen");
        String[] ids = new String[3];
        String[] names = {"Kettle", "Oven", "Toaster"};
        for (int i = 0; i < 3; i++) {
            ids[i] = LockPaths.addModule(mCloud, "user-home", familyId, kitchen, "00000000000000000000000000dd000" + i, names[i], 0);
        }
        HomePageActivity activity = open(home).get();
        View root = activity.getWindow().getDecorView();
        for (int i = 0; i < 100 && byText(root, "Toaster") == null; i++) {
            settle();
        }
        DragGridView grid = find(root, DragGridView.class);
        assertEquals(3, grid.getChildCount());

        // Kettle is held until the long press picks it up, then carried onto Toaster's place.
        touch(grid, MotionEvent.ACTION_DOWN, grid.getChildAt(0));
        // One second of looper time lets the long-press callback fire, which puts the grid in drag
        // mode.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertTrue(grid.isDrag());
        // The move is sent twice onto Toaster's cell, then released there.
        touch(grid, MotionEvent.ACTION_MOVE, grid.getChildAt(2));
        touch(grid, MotionEvent.ACTION_MOVE, grid.getChildAt(2));
        touch(grid, MotionEvent.ACTION_UP, grid.getChildAt(2));
        // Back leaves drag mode and saves the order.
        activity.onBackPressed();
        for (int i = 0; i < 100 && grid.isDrag(); i++) {
            idle(1);
        }
        assertFalse(grid.isDrag());
        BLModuleInfoDao moduleDao = new BLModuleInfoDao(helper());
        // Kettle was carried from first to last place, so Oven moves to 0, Toaster to 1 and Kettle
        // to 2. The server and the local database must both agree.
        int[] expected = {2, 0, 1};
        for (int i = 0; i < 3; i++) {
            assertEquals(names[i], expected[i], LockPaths.module(mCloud, "user-home", familyId, ids[i]).getIntValue("orderIndex"));
            assertEquals(names[i], expected[i], moduleDao.queryForId(ids[i]).getOrderIndex());
        }
        List<String> shown = texts(grid);
        assertTrue(shown.toString(), shown.indexOf("Oven") < shown.indexOf("Toaster") && shown.indexOf("Toaster") < shown.indexOf("Kettle"));
    }

    @Test
    public void devicesTabListsModulesByRoomAndMeTabOpensItsScreensWithTheBadge() throws Exception {
        Intent home = startAppWithFamilies("Seaside");
        room(family("Seaside"), "Kitchen", "Kettle");
        room(family("Seaside"), "Hall", "Lamp");
        HomePageActivity activity = open(home).get();
        View root = activity.getWindow().getDecorView();

        // The devices tab groups modules under their room names.
        click(activity, R.id.dev_layout);
        List<String> shown = texts(root);
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Kitchen", "Hall", "Kettle")));

        click(activity, R.id.me_layout);
        shown = texts(root);
        assertTrue(shown.toString(), shown.contains("Homer"));
        assertFalse(shown.toString(), shown.contains(activity.getString(R.string.screens_unread_messages)));
        // The unread-message tip follows each call to changeShowMessageTip, whichever value it is
        // given.
        activity.changeShowMessageTip(true);
        assertTrue(texts(root).contains(activity.getString(R.string.screens_unread_messages)));
        activity.changeShowMessageTip(false);
        assertFalse(texts(root).contains(activity.getString(R.string.screens_unread_messages)));

        // The account-and-security row found by its label opens its own screen.
        byText(root, activity.getString(R.string.screens_account_security)).performClick();
        assertEquals(cn.com.broadlink.econtrol.plus.activity.set.AccountAndSecurityActivity.class.getName(),
                shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void homePageRegistersForPushAndTipsAnUnreadMessageWithoutAnErrorToast() throws Exception {
        Intent home = startAppWithFamilies("Seaside");
        room(family("Seaside"), "Kitchen", "Kettle");
        // The flag in the last argument marks the message unread, which is why the me tab shows
        // the tip.
        PushPaths.of(mCloud).putMessage("user-home", "Filter due", false);
        // Toasts are counted from here, so the count of zero shows the home page raised no error
        // toast.
        ShadowToast.reset();
        HomePageActivity activity = open(home).get();
        View root = activity.getWindow().getDecorView();
        assertEquals(0, ShadowToast.shownToastCount());
        // Opening the home page registers this user for push with the server.
        assertNotNull(PushPaths.of(mCloud).registration("user-home"));
        click(activity, R.id.me_layout);
        assertTrue(texts(root).contains(activity.getString(R.string.screens_unread_messages)));

        // The newest message read: no tip on the next home page.
        PushPaths.of(mCloud).putMessage("user-home", "Welcome", true);
        activity = open(home).get();
        click(activity, R.id.me_layout);
        assertFalse(activity.getShowMessageTip());
        assertFalse(texts(activity.getWindow().getDecorView()).contains(activity.getString(R.string.screens_unread_messages)));
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void aPushForAFamilyArrivingWhileTheHomePageStartsOpensItsPage() throws Exception {
        Intent home = startAppWithFamilies("Seaside");
        String url = "https://" + mCloud.host() + "/push.html?familyId=" + family("Seaside").getFamilyId();
        // the start switches to the family 100 ms after creation; the push comes before that
        Robolectric.buildActivity(HomePageActivity.class, home).setup().newIntent(new Intent().putExtra("INTENT_URL", url));
        // The push URL for the family opens the Cordova page with that URL unchanged.
        Intent page = shadowOf(app()).getNextStartedActivity();
        assertEquals(BaseCordovaActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(url, page.getStringExtra("INTENT_URL"));
    }

    @Test
    public void weatherShowsForTheFamilyCityAndTheSetUpPromptWithoutALocation() throws Exception {
        Intent home = startAppWithFamilies("Seaside");
        room(family("Seaside"), "Kitchen", "Kettle");
        HomePageActivity activity = open(home).get();
        TextView setView = (TextView) activity.findViewById(R.id.tv_weather_set);
        TextView detailView = (TextView) activity.findViewById(R.id.tv_weather_detail);
        // A family with no location shows the set-weather prompt.
        assertEquals(activity.getString(R.string.common_general_set_weather), setView.getText().toString());
        assertEquals(View.VISIBLE, setView.getVisibility());

        BLFamilyInfo family = family("Seaside");
        family.setLocation("{\"country\":\"1\",\"province\":\"440000\",\"city\":\"440300\"}");
        // The page reads the family from this static field, so it is set before weather is
        // requested.
        HomePageActivity.mBlFamilyInfo = family;
        WeatherCacheHelper.getInstance().updateWeatherInfo(activity, family);
        // Polls until the weather cache holds an entry for the family, then settles so the page
        // can show it.
        for (int i = 0; i < 100 && WeatherCacheHelper.getInstance().getCacheWeatherInfo(family) == null; i++) {
            idle(1);
        }
        settle();
        assertTrue(detailView.getText().toString(), detailView.getText().toString().contains("℃"));
        assertEquals(View.GONE, setView.getVisibility());
    }

    @Test
    public void scenesTabListsScenesAndRunningOneSetsItsDevice() throws Exception {
        Intent home = startAppWithFamilies("Seaside");
        BLFamilyInfo seaside = family("Seaside");
        BLRoomInfo kitchen = room(seaside, "Kitchen", "Kettle");
        BLModuleInfo scene = new BLModuleInfo();
        scene.setModuleId("scene-wake");
        scene.setFamilyId(seaside.getFamilyId());
        scene.setRoomId(kitchen.getRoomId());
        scene.setName("Wake up");
        // Type 5 with an empty did is how this test stores a scene module. Its command row below
        // points it at the kettle's did.
        scene.setType(5);
        scene.setDid("");
        new BLModuleInfoDao(helper()).createOrUpdate(scene);
        String did = new BLModuleInfoDao(helper()).queryForId(kitchen.getRoomId() + "-Kettle").getDid();
        BLModuleDevInfo command = new BLModuleDevInfo();
        command.setModuleId(scene.getModuleId());
        command.setDid(did);
        // The command sets the parameter pwr with idx 1 and val 1 on the device.
        command.setExtend("{\"cmdParamList\":[{\"params\":[\"pwr\"],\"vals\":[[{\"idx\":1,\"val\":1}]]}]}");
        new BLModuleDevTableDao(helper()).create(command);
        HomePageActivity activity = open(home).get();
        BLDeviceInfo kettle = new BLDeviceInfo();
        kettle.setDid(did);
        kettle.setName("Kettle");
        kettle.setPid("00000000000000000000000025270000");
        // The device is put in the app's device manager so the scene can find the kettle by did
        // when it runs.
        activity.mApplication.mBLDeviceManager.insterDeviceList(kettle, seaside.getFamilyId());

        click(activity, R.id.scene_layout);
        View root = activity.getWindow().getDecorView();
        assertTrue(texts(root).toString(), texts(root).containsAll(Arrays.asList("Wake up", "Kitchen")));
        GridView scenes = (GridView) activity.findViewById(R.id.scene_listview);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        scenes.performItemClick(scenes.getChildAt(0), 0, 0);
        Dialog alert = ShadowDialog.getLatestDialog();
        // Running a scene shows a progress dialog until the command finishes.
        assertTrue(alert instanceof BLProgressDialog);
        for (int i = 0; i < 100 && alert.isShowing(); i++) {
            idle(1);
        }
        assertFalse(alert.isShowing());
        BLStdControlParam get = new BLStdControlParam();
        get.setAct("get");
        // A get with no named parameters lists pwr among the device's parameters, which shows the
        // scene's set reached it.
        assertEquals("[pwr]", BLLet.Controller.dnaControl(did, null, get).getData().getParams().toString());
    }

    @Test
    public void moduleTapOpensTheDevicePageAndVoiceButtonTheVoiceScreen() throws Exception {
        // The zh-rCN qualifier is set before any screen is built.
        RuntimeEnvironment.setQualifiers("zh-rCN");
        Intent home = startAppWithFamilies("Seaside");
        BLFamilyInfo seaside = family("Seaside");
        BLRoomInfo kitchen = room(seaside, "Kitchen", "Kettle");
        HomePageActivity activity = open(home).get();
        BLDeviceInfo kettle = new BLDeviceInfo();
        kettle.setDid(new BLModuleInfoDao(helper()).queryForId(kitchen.getRoomId() + "-Kettle").getDid());
        kettle.setName("Kettle");
        kettle.setPid("00000000000000000000000025270000");
        activity.mApplication.mBLDeviceManager.insterDeviceList(kettle, seaside.getFamilyId());
        View root = activity.getWindow().getDecorView();

        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        View module = byText(root, "Kettle");
        // Walks up from the name's text view to the first ancestor with a click listener, the view
        // that opens the device.
        while (!module.hasOnClickListeners()) {
            module = (View) module.getParent();
        }
        module.performClick();
        Intent device = shadowOf(app()).getNextStartedActivity();
        assertEquals("cn.com.broadlink.econtrol.plus.activity.DeviceH5Activity", device.getComponent().getClassName());
        assertEquals(kettle.getDid(), ((BLDeviceInfo) device.getSerializableExtra("INTENT_DEVICE")).getDid());

        // The voice button needs record-audio permission to start the voice screen.
        shadowOf(activity).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        click(activity, R.id.btn_voice);
        assertEquals(VoiceControlActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }

    /** The values set on the simulated device, as its own buttons set them. */
    private static void setOnDevice(String did, Object... values) {
        BLStdControlParam set = new BLStdControlParam();
        set.setAct("set");
        // Values come in name, value pairs, so a list of odd length runs past its end. Each
        // parameter gets a one-element value list.
        for (int i = 0; i < values.length; i += 2) {
            BLStdData.Value value = new BLStdData.Value();
            value.setVal(values[i + 1]);
            set.getParams().add((String) values[i]);
            set.getVals().add(new ArrayList<>(Arrays.asList(value)));
        }
        BLLet.Controller.dnaControl(did, null, set);
    }

    /** The home page's tile of a module: its cell in the room's grid. */
    private static View tile(HomePageActivity home, String name) {
        View cell = byText(home.getWindow().getDecorView(), name);
        // Climbs parents until the next one up is a GridView; the view reached is that grid's cell
        // for the module.
        while (!(cell.getParent() instanceof GridView)) {
            cell = (View) cell.getParent();
        }
        return cell;
    }

    private static String status(View tile) {
        return ((TextView) tile.findViewById(R.id.module_status)).getText().toString();
    }

    @Test
    public void twoDevicesAddedFromTheHomePageShowTheirPushedStateOnTheirTilesWhoseSwitchSetsTheDevice() throws Exception {
        Intent start = startAppWithFamilies("Lakeside");
        String familyId = family("Lakeside").getFamilyId();
        ProductPaths.addRoom(mCloud, "user-home", familyId, "Kitchen");
        HomePageActivity home = open(start).get();
        ProductAddTest.phoneOnHomeWifi();
        home = ProductAddTest.named(ProductAddTest.configured(home, ProductAddTest.LAMP), "Lamp");
        home = ProductAddTest.named(ProductAddTest.configured(home, "000000000000000000000000bb270000"), "Fan");
        String lamp = null, fan = null;
        // The dids come from the family's stored modules, matched by the names given when the
        // devices were added.
        for (BLModuleInfo module : new BLModuleInfoDao(helper()).queryFamilyAllModuleList(familyId)) {
            lamp = "Lamp".equals(module.getName()) ? module.getDid() : lamp;
            fan = "Fan".equals(module.getName()) ? module.getDid() : fan;
        }

        // each device changed on itself: the pushed values on its tile, its switch on
        setOnDevice(lamp, "pwr", 1, "brightness", 40);
        setOnDevice(fan, "pwr", 1, "gear", 3);
        View lampTile = tile(home, "Lamp"), fanTile = tile(home, "Fan");
        // The status shows the pushed values joined by "|": pwr 1 with brightness 40 reads
        // "On|40", and gear 3 reads "High".
        ProductAddTest.waitFor(() -> "On|40".equals(status(lampTile)) && "On|High".equals(status(fanTile)));
        CheckBox lampSwitch = lampTile.findViewById(R.id.module_power_switch);
        assertTrue(lampSwitch.isShown() && lampSwitch.isChecked());
        // With power 0 the fan's status shows only "Off", and its switch unchecks.
        setOnDevice(fan, "pwr", 0, "gear", 3);
        ProductAddTest.waitFor(() -> "Off".equals(status(fanTile)));
        assertFalse(((CheckBox) fanTile.findViewById(R.id.module_power_switch)).isChecked());

        // the lamp's switch tapped: the lamp is off, and so is its tile
        lampSwitch.setPressed(true);
        lampSwitch.performClick();
        BLStdControlParam get = new BLStdControlParam();
        get.setAct("get");
        get.getParams().add("pwr");
        String lampDid = lamp;
        // Polls the device itself until its pwr value is 0, then waits for the tile to show it.
        ProductAddTest.waitFor(() -> Integer.valueOf(0).equals(BLLet.Controller.dnaControl(lampDid, null, get).getData().getVals().get(0).get(0).getVal()));
        ProductAddTest.waitFor(() -> "Off".equals(status(lampTile)));
    }

    @Test
    public void aTileReadsTheInterfaceTextsOfAStringsFileWithoutItsLastSemicolon() throws Exception {
        Intent start = startAppWithFamilies("Hillside");
        String familyId = family("Hillside").getFamilyId();
        ProductPaths.addRoom(mCloud, "user-home", familyId, "Kitchen");
        HomePageActivity home = open(start).get();
        ProductAddTest.phoneOnHomeWifi();
        String pid = "000000000000000000000000bb270000";
        home = ProductAddTest.named(ProductAddTest.configured(home, pid), "Fan");
        Path strings = Paths.get(BLStorageUtils.uiStringJSPath(pid));
        String js = new String(Files.readAllBytes(strings), "UTF-8");
        // Cuts the file at its last semicolon, dropping it and anything after it, before the tile
        // reads it.
        Files.write(strings, js.substring(0, js.lastIndexOf(';')).getBytes("UTF-8"));
        View fanTile = tile(home, "Fan");
        // The family holds only the fan, so the first stored module is the fan.
        setOnDevice(new BLModuleInfoDao(helper()).queryFamilyAllModuleList(familyId).get(0).getDid(), "pwr", 1, "gear", 3);
        ProductAddTest.waitFor(() -> "On|High".equals(status(fanTile)));
    }
}
