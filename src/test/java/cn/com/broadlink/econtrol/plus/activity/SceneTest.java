/*
 * Drives the app's scene screens from its home page scenes tab through Robolectric, against a
 * local HTTPS app server and the BroadLink SDK controller. The setup creates a family whose
 * kitchen holds a kettle and a lamp as modules on the server. Each test may post scenes to the
 * server, then open the tab, which syncs the family into the local database and registers both
 * devices with the SDK. It then works the screens by hand, starting each screen an activity asks
 * for and handing its result back. Checks read the grid, toasts, the local tables, the server and
 * device values read back through the SDK.
 */
package cn.com.broadlink.econtrol.plus.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.os.SystemClock;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.facebook.FacebookSdk;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cloud.CloudServer;
import cloud.LockPaths;
import cloud.ProductPaths;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.linkage.LinkDevParamSelectActivity;
import cn.com.broadlink.econtrol.plus.activity.s1.S1SelectSceneActivity;
import cn.com.broadlink.econtrol.plus.activity.scene.DevCmdsTransferStationActivity;
import cn.com.broadlink.econtrol.plus.activity.scene.RoomSelectActivity;
import cn.com.broadlink.econtrol.plus.activity.scene.SceneEditActivity;
import cn.com.broadlink.econtrol.plus.activity.scene.SceneNameEditActivity;
import cn.com.broadlink.econtrol.plus.activity.scene.SceneSelectDevListActivity;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.common.app.BLFamilyManager;
import cn.com.broadlink.econtrol.plus.common.app.BLStorageUtils;
import cn.com.broadlink.econtrol.plus.db.DatabaseHelper;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleDevTableDao;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleDevInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.http.data.BLCutomSceneCmdItemInfo;
import cn.com.broadlink.econtrol.plus.http.data.S1CloudIftttInfo;
import cn.com.broadlink.econtrol.plus.http.data.S1CommandDevicelInfo;
import cn.com.broadlink.econtrol.plus.http.data.S1CommandSceneInfo;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.data.controller.BLDNADevice;
import cn.com.broadlink.sdk.param.controller.BLStdControlParam;

/** Scenes as a user reaches them from the home page's scenes tab, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class SceneTest {
    /**
     * Product id given to both devices and used to name the profile, script folder and page folder
     * that openScenesTab writes, so the parameter screen can find the power interface and its
     * texts for either device.
     */
    private static final String PID = "00000000000000000000000025270000";
    private static final String USER = "user-scene";
    /**
     * Device ids of the kettle and the lamp; a device module stores them as "did", and value reads
     * device state by them.
     */
    private static final String KETTLE = "00000000000000000000a0f1c0de0011";
    private static final String LAMP = "00000000000000000000a0f1c0de0012";
    /**
     * Started anew for each test in the setup and stopped in stopCloud.
     */
    private CloudServer mCloud;
    private Intent mHomeIntent;
    /**
     * Set only by openScenesTab, so any helper that reads the home page or its grid needs that
     * call first.
     */
    private ActivityController<HomePageActivity> mHome;
    private BLFamilyInfo mFamily;
    /**
     * Room id the server returns for "Kitchen"; device modules and SDK devices are placed in it.
     */
    private String mKitchen;

    /** A family whose kitchen holds a kettle and a lamp, as the app's module add leaves them on the app server. */
    @Before
    public void aKitchenWithAKettleAndALamp() throws Exception {
        // Gives the Facebook SDK an executor that drops every task it is handed, so none of its
        // queued work runs in these tests.
        FacebookSdk.setExecutor(command -> { });
        mCloud = CloudServer.start();
        mCloud.trustInThisJvm();
        LoadingActivityTest.pointAtCloud(mCloud);
        AppContents.getUserInfo().login(USER, "scene@example.com", "secret1", "Sam", null, null, null,
                "session-scene", 1);
        // The family must exist before the room and modules are added, since every server request
        // carries its id in the "familyid" header.
        mHomeIntent = HomePageActivityTest.startAppWithFamilies("Seaside");
        mFamily = HomePageActivityTest.family("Seaside");
        mKitchen = ProductPaths.addRoom(mCloud, USER, mFamily.getFamilyId(), "Kitchen");
        // Type 3 device modules whose content is empty; the text after the colon in "did:" becomes
        // the content.
        addModule("Kettle", 3, mKitchen, KETTLE + ":");
        addModule("Lamp", 3, mKitchen, LAMP + ":");
    }

    /** One request to the app server as the user; its answer. */
    private JSONObject post(String path, JSONObject body) throws Exception {
        // Each call opens a new connection to the server's host; the path selects the operation.
        HttpsURLConnection c = (HttpsURLConnection) new URL("https://" + mCloud.host() + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("userid", USER);
        c.setRequestProperty("familyid", mFamily.getFamilyId());
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toJSONString().getBytes(StandardCharsets.UTF_8));
        }
        // Reading the input stream sends the request; the answer must be a JSON object, or
        // parseObject fails.
        try (InputStream in = c.getInputStream()) {
            return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** A module as the app's module add posts it (CreateModuleParam); devices "did:content"; its id. */
    private String addModule(String name, int type, String roomId, String... devices) throws Exception {
        // Each device string is cut at its first colon only, so content that holds colons itself,
        // as the scene JSON from addScene does, stays whole.
        JSONArray devs = new JSONArray();
        for (String device : devices) {
            JSONObject dev = new JSONObject();
            dev.put("did", device.substring(0, device.indexOf(':')));
            dev.put("content", device.substring(device.indexOf(':') + 1));
            devs.add(dev);
        }
        JSONObject module = new JSONObject();
        module.put("name", name);
        module.put("moduletype", type);
        module.put("roomid", roomId);
        module.put("moduledev", devs);
        JSONObject body = new JSONObject();
        // The add request carries the family's current version, read first from the version query,
        // taking the first entry of "familyinfo"; the module add therefore costs two round trips.
        body.put("version", post("/appfront/v1/family/version/query", new JSONObject())
                .getJSONArray("familyinfo").getJSONObject(0).getString("version"));
        body.put("moduleinfo", module);
        return post("/appfront/v1/family/module/add", body).getString("moduleid");
    }

    /** A scene on the app server: commands "device:param:value:delay" (device Kettle or Lamp) in their order. */
    private String addScene(String name, String... commands) throws Exception {
        // One device entry per command, in the order given, so the stored order is the run order.
        String[] devices = new String[commands.length];
        for (int i = 0; i < commands.length; i++) {
            // Example: "Kettle:pwr:1:0" splits into part[0] "Kettle", part[1] "pwr", part[2] "1"
            // and part[3] "0"; fewer than four parts throws.
            String[] part = commands[i].split(":");
            // Any device name other than "Kettle" maps to the lamp. For "Kettle:pwr:1:1500" the
            // content is
            // {"name":"Kettle:pwr:1:1500","delay":1500,"cmdParamList":[{"params":["pwr"],"vals":[[{"idx":1,"val":1}]]}]},
            // so the whole command string becomes the command's name.
            devices[i] = ("Kettle".equals(part[0]) ? KETTLE : LAMP) + ":{\"name\":\"" + commands[i] + "\",\"delay\":" + part[3]
                    + ",\"cmdParamList\":[{\"params\":[\"" + part[1] + "\"],\"vals\":[[{\"idx\":1,\"val\":" + part[2] + "}]]}]}";
        }
        // Type 5 with no room; aSceneNeedsANameAndACommand counts type 5 modules as the family's
        // scenes.
        return addModule(name, 5, null, devices);
    }

    /** The home page with the family data as the app server has it, on its scenes tab; the devices on the SDK stand-in. */
    private void openScenesTab() throws Exception {
        // the product's profile (beside its script) and its page folder with the interface texts
        File script = new File(BLStorageUtils.getScriptAbsolutePath(PID));
        // The profile sits beside the script, so the script's parent folder is created first.
        script.getParentFile().mkdirs();
        // The profile declares one interface, pwr, at index 1; these are the param and index that
        // addScene writes.
        Files.write(new File(script.getParentFile(), PID + ".profile").toPath(),
                "{\"suids\":[{\"suid\":\"u\",\"intfs\":{\"pwr\":[{\"idx\":1,\"act\":3,\"in\":[1,0,1]}]}}]}".getBytes(StandardCharsets.UTF_8));
        new File(BLStorageUtils.getH5Folder(PID)).mkdirs();
        // The interface texts name pwr "Power" with values "Off" and "On"; command finds its row
        // and values by these words, and commands picked in the editor are named with them.
        Files.write(new File(BLStorageUtils.uiStringJSPath(PID)).toPath(),
                "var strings = {\"intfs\":{\"pwr\":{\"name\":\"Power\",\"values\":{\"0\":\"Off\",\"1\":\"On\"}}}};".getBytes(StandardCharsets.UTF_8));
        // Syncs the family from the server into the local database before the home page opens;
        // module then reads the did from the local tables, so it depends on this step.
        BLFamilyManager.getInstance(app()).checkFamilyListUpdateState(helper());
        mHome = HomePageActivityTest.open(mHomeIntent);
        for (String name : new String[]{"Kettle", "Lamp"}) {
            BLDNADevice device = new BLDNADevice();
            device.setDid(module(name).getDid());
            device.setPid(PID);
            device.setName(name);
            // The last MAC digit is the name's length: the kettle gets "aa:bb:cc:00:00:06" and the
            // lamp "aa:bb:cc:00:00:04"; the S1 test expects the kettle's.
            device.setMac("aa:bb:cc:00:00:0" + name.length());
            mHome.get().mApplication.mBLDeviceManager.insterDevice(device, mKitchen, mFamily.getFamilyId());
        }
        // Switches to the scenes tab, then lets pending work finish so the grid holds the scenes.
        tap(mHome.get().findViewById(R.id.scene_layout));
        HomePageActivityTest.settle();
    }

    @After
    public void stopCloud() {
        // Stops the server that the setup started.
        mCloud.stop();
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static DatabaseHelper helper() {
        return OpenHelperManager.getHelper(app(), DatabaseHelper.class);
    }

    private BLModuleInfo module(String name) throws Exception {
        return new BLModuleInfoDao(helper()).queryBuilder().where().eq("familyId", mFamily.getFamilyId()).and()
                .eq("name", name).queryForFirst();
    }

    /**
     * Polls the condition on the real clock while running the main looper, since the app's work
     * may finish on other threads.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        boolean ok = false;
        // Up to 300 rounds; the condition is checked before each idle and sleep, so a condition
        // already true returns at once, and the last result is kept in ok.
        for (int i = 0; i < 300 && !(ok = done.getAsBoolean()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // After 300 failed rounds of 20 ms sleep, about six seconds plus looper work, the test
        // fails with "timed out".
        assertTrue("timed out", ok);
    }

    /** A tap, half a second or more after the last one (single-click listeners drop quicker ones). */
    private static void tap(View view) {
        // Advancing the main looper clock by a second covers the half-second gap, as does the same
        // step in tapItem.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tapItem(AdapterView<?> list, int position) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A fresh row view is built for the click, and the position doubles as the row id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Index of the first row whose freshly built view shows the text anywhere in it; no match
     * throws an AssertionError that names the text.
     */
    private static int position(Adapter adapter, String text) {
        for (int i = 0; i < adapter.getCount(); i++) {
            if (HomePageActivityTest.byText(adapter.getView(i, null, null), text) != null) {
                return i;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** The last activity started (earlier ones are dropped), which must be of that class. */
    private static Intent started(String className) {
        // Taking one start and then draining the rest leaves the queue empty, so a later call sees
        // only starts made after this one.
        Intent last = shadowOf(app()).getNextStartedActivity();
        while (shadowOf(app()).getNextStartedActivity() != null) {
            // older starts
        }
        assertNotNull(last);
        assertEquals(className, last.getComponent().getClassName());
        return last;
    }

    private GridView grid() {
        return (GridView) mHome.get().findViewById(R.id.scene_listview);
    }

    /** Back on the home page, which reloads the scenes. */
    private void back() throws InterruptedException {
        // Pausing and resuming the home page makes it reload the scenes; the looper is settled
        // afterwards so the grid holds them.
        mHome.pause().resume();
        HomePageActivityTest.settle();
    }

    /**
     * Each entry is "name@room" as the cell's two text views show it, for example
     * "Evening@Kitchen".
     */
    private List<String> scenesShown() throws InterruptedException {
        back();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid().getAdapter().getCount(); i++) {
            BLModuleInfo scene = (BLModuleInfo) grid().getAdapter().getItem(i);
            // Cells whose item is null hold no scene and are left out.
            if (scene != null) {
                View cell = grid().getAdapter().getView(i, null, grid());
                names.add(((TextView) cell.findViewById(R.id.scene_name_view)).getText() + "@"
                        + ((TextView) cell.findViewById(R.id.scene_room_view)).getText());
            }
        }
        return names;
    }

    /**
     * The cell's tap must start SceneEditActivity; the editor is then built from that intent and
     * brought through create, start and resume.
     */
    private SceneEditActivity openEditor(int cell) {
        tapItem(grid(), cell);
        // The editor is driven as a separate Robolectric activity, so its results come back only
        // through the receiveResult or callOnActivityResult calls in the helpers.
        return Robolectric.buildActivity(SceneEditActivity.class, started(SceneEditActivity.class.getName())).setup().get();
    }

    /** The tab's edit switch: in edit mode a tapped scene opens its editor. */
    private void switchEditMode() {
        // Walks up from the grid one parent at a time until a subtree shows either label, so the
        // same call turns edit mode on or off.
        View tab = grid();
        View edit = null;
        while (edit == null) {
            tab = (View) tab.getParent();
            edit = HomePageActivityTest.byText(tab, mHome.get().getString(R.string.str_common_edit));
            edit = edit != null ? edit : HomePageActivityTest.byText(tab, mHome.get().getString(R.string.str_done));
        }
        tap(edit);
    }

    private static void name(SceneEditActivity edit, String name) {
        tap(edit.findViewById(R.id.name_layout));
        // The name screen is started for a result; the request is taken from the editor's queue so
        // its intent can build that screen.
        IntentForResult asked = shadowOf(edit).getNextStartedActivityForResult();
        SceneNameEditActivity screen = Robolectric.buildActivity(SceneNameEditActivity.class, asked.intent).setup().get();
        HomePageActivityTest.find(screen.getWindow().getDecorView(), EditText.class).setText(name);
        tap(screen.getRightButton());
        // Hands the name screen's result code and data back to the editor as the answer to that
        // request.
        shadowOf(edit).receiveResult(asked.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /** A photo (the camera writes a PNG to the file the editor hands it), then the crop screen. */
    private static void icon(SceneEditActivity edit) throws Exception {
        // Both permissions are granted first so the editor goes straight to its dialog instead of
        // asking for them.
        shadowOf(edit).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tap(edit.findViewById(R.id.icon_layout));
        // Item 0 of the dialog must start the camera, as the next assertion checks.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        IntentForResult camera = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // the provider's cache folder is BLStorageUtils.CACHE_PATH (the JVM cannot open the Uri's descriptor)
        Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The photo is an empty 64 by 64 RGB image; its content does not matter, only that the
        // crop screen has a file to read.
        ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), "png",
                new File(BLStorageUtils.CACHE_PATH, photo.getLastPathSegment()));
        // The camera's result carries no data, so the editor must take the photo from the file it
        // handed out.
        shadowOf(edit).receiveResult(camera.intent, Activity.RESULT_OK, null);
        // After the photo the editor starts the crop screen for a result; its save must return
        // RESULT_OK before that result is passed back.
        IntentForResult crop = shadowOf(edit).getNextStartedActivityForResult();
        Activity cropper = Robolectric.buildActivity(CropActivity.class, crop.intent).setup().get();
        tap(cropper.findViewById(R.id.btn_save));
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
        shadowOf(edit).receiveResult(crop.intent, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());
    }

    private static void room(SceneEditActivity edit, String room) {
        tap(edit.findViewById(R.id.room_layout));
        IntentForResult asked = shadowOf(edit).getNextStartedActivityForResult();
        RoomSelectActivity screen = Robolectric.buildActivity(RoomSelectActivity.class, asked.intent).setup().get();
        ListView rooms = (ListView) screen.findViewById(R.id.lv_room);
        // Picks the room by its row text, then confirms with the screen's right button.
        tapItem(rooms, position(rooms.getAdapter(), room));
        tap(screen.getRightButton());
        shadowOf(edit).receiveResult(asked.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /**
     * A command for a device, asked for from the button given (or already asked for by the
     * command's menu when null): the device's row in the device list opens the parameter screen,
     * whose power row and value ("On"/"Off") are picked and saved; its relay hands the command
     * back to the device list, which returns it to the editor.
     */
    private static void command(SceneEditActivity edit, View button, String device, boolean on)
            throws InterruptedException {
        if (button != null) {
            tap(button);
        }
        // This request is the editor's ask for a command; its request code is used at the end to
        // return the command.
        IntentForResult asked = shadowOf(edit).getNextStartedActivityForResult();
        ActivityController<SceneSelectDevListActivity> list = Robolectric.buildActivity(SceneSelectDevListActivity.class,
                asked.intent).setup();
        ListView rows = (ListView) list.get().findViewById(R.id.dev_listview);
        // The device list fills after setup, so this waits until it shows exactly the kettle and
        // the lamp.
        waitFor(() -> rows.getAdapter().getCount() == 2);
        tapItem(rows, position(rows.getAdapter(), device));
        LinkDevParamSelectActivity params = Robolectric.buildActivity(LinkDevParamSelectActivity.class,
                started(LinkDevParamSelectActivity.class.getName())).setup().get();
        View row = HomePageActivityTest.byText(params.getWindow().getDecorView(), "Power");
        // The "Power" text view is not clickable itself, so the walk climbs to the first ancestor
        // with a click listener.
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        tap(row);
        // The value dialog's list shows the interface texts, so "On" or "Off" are found as written
        // in the page folder.
        ListView values = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.content_list);
        tapItem(values, position(values.getAdapter(), on ? "On" : "Off"));
        tap(params.getRightButton());
        // Building the relay from the started intent runs its create, which starts the device list
        // again with the command.
        Robolectric.buildActivity(DevCmdsTransferStationActivity.class, started(DevCmdsTransferStationActivity.class.getName()))
                .setup();
        // The device list takes the relay's intent as a new intent and sets its result from it.
        list.newIntent(started(SceneSelectDevListActivity.class.getName()));
        // by request code: the relay's start of the device list is an intent equal to the editor's request
        shadowOf(edit).callOnActivityResult(asked.requestCode, shadowOf(list.get()).getResultCode(),
                shadowOf(list.get()).getResultIntent());
    }

    /**
     * Row views are built fresh, so a row must be fetched again after any change to see the
     * change.
     */
    private static View commandRow(SceneEditActivity edit, int index) {
        ListView list = (ListView) edit.findViewById(R.id.dev_listview);
        return list.getAdapter().getView(index, null, list);
    }

    /**
     * The last row of the command list holds the add button; the first test adds its first command
     * through the editor's own button and its second through this one.
     */
    private static View footerButton(SceneEditActivity edit) {
        ListView list = (ListView) edit.findViewById(R.id.dev_listview);
        return list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).findViewById(R.id.btn_add_command);
    }

    /**
     * Saving finishes asynchronously, so this waits until the editor is finishing, which happens
     * only when the save went through.
     */
    private static void save(SceneEditActivity edit) throws InterruptedException {
        tap(edit.getRightButton());
        waitFor(edit::isFinishing);
    }

    /**
     * Reads the scene's commands from the local database, in the order the DAO returns them.
     */
    private List<BLModuleDevInfo> commands(String moduleId) throws Exception {
        return new BLModuleDevTableDao(helper()).queryModuleDevList(moduleId);
    }

    /**
     * Joins the command's name and delay with "/". A command picked in the editor is named from
     * the interface texts, for example "Lamp:Power:On " followed by a space, giving "Lamp:Power:On
     * /0".
     */
    private static String commandName(BLModuleDevInfo command) {
        BLCutomSceneCmdItemInfo item = JSON.parseObject(command.getExtend(), BLCutomSceneCmdItemInfo.class);
        return item.getName() + "/" + item.getDelay();
    }

    /**
     * Reads one parameter from a device through the SDK controller with act "get", returning the
     * first value of the first parameter.
     */
    private static Object value(String did, String param) {
        BLStdControlParam get = new BLStdControlParam();
        get.setAct("get");
        get.getParams().add(param);
        return BLLet.Controller.dnaControl(did, null, get).getData().getVals().get(0).get(0).getVal();
    }

    @Test
    public void createASceneWithANameIconRoomAndTwoCommandsThenEditAndDeleteIt() throws Exception {
        openScenesTab();
        // The grid's last cell opens an editor for a new scene.
        SceneEditActivity edit = openEditor(grid().getAdapter().getCount() - 1);
        name(edit, "Evening");
        icon(edit);
        room(edit, "Kitchen");
        // Both commands are added in this order, so the kettle's command is stored first.
        command(edit, edit.findViewById(R.id.btn_add_command), "Kettle", true);
        // The second command must have come after the first for the footer button to be the list's
        // last row.
        command(edit, footerButton(edit), "Lamp", true);
        save(edit);

        assertEquals(Arrays.asList("Evening@Kitchen"), scenesShown());
        BLModuleInfo scene = (BLModuleInfo) grid().getAdapter().getItem(0);
        // The icon was uploaded during save, so its path names the server's picture path rather
        // than the local file.
        assertTrue(scene.getIconPath(), scene.getIconPath().contains("/appfront/v1/family/pic/"));
        assertEquals("Evening", LockPaths.module(mCloud, USER, mFamily.getFamilyId(), scene.getModuleId()).getString("name"));
        List<BLModuleDevInfo> commands = commands(scene.getModuleId());
        assertEquals(Arrays.asList("Kettle:Power:On /0", "Lamp:Power:On /0"),
                Arrays.asList(commandName(commands.get(0)), commandName(commands.get(1))));

        // edit mode: the scene opens in its editor; renamed, its second command deleted
        switchEditMode();
        // In edit mode, tapping the only scene opens its editor instead of running it.
        edit = openEditor(0);
        assertEquals("Kitchen", ((TextView) edit.findViewById(R.id.scene_room_view)).getText().toString());
        name(edit, "Night");
        // Tapping a command's name opens its menu; item 2 deletes that command.
        tap(commandRow(edit, 1).findViewById(R.id.cmd_name_view));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        save(edit);
        assertEquals(Arrays.asList("Night@Kitchen"), scenesShown());
        assertEquals("Night", LockPaths.module(mCloud, USER, mFamily.getFamilyId(), scene.getModuleId()).getString("name"));
        assertEquals(1, commands(scene.getModuleId()).size());

        // its delete button, confirmed
        tap(grid().getAdapter().getView(0, null, grid()).findViewById(R.id.sene_delete_view));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits for the grid to empty, after which the scene must be gone from the local table and
        // from the server.
        waitFor(() -> grid().getAdapter().getCount() == 0);
        assertNull(new BLModuleInfoDao(helper()).queryForId(scene.getModuleId()));
        assertNull(LockPaths.module(mCloud, USER, mFamily.getFamilyId(), scene.getModuleId()));
    }

    @Test
    public void runningASceneSetsItsDevicesAndShowsTheResult() throws Exception {
        // Both commands carry delay 0 and set pwr to 1.
        addScene("Evening", "Kettle:pwr:1:0", "Lamp:pwr:1:0");
        openScenesTab();
        tapItem(grid(), 0);
        // Running a scene shows a progress dialog until all its commands have been sent; the test
        // waits for it to close before reading values.
        assertTrue(ShadowDialog.getLatestDialog() instanceof BLProgressDialog);
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, value(KETTLE, "pwr"));
        assertEquals(1, value(LAMP, "pwr"));
        assertEquals(app().getString(R.string.str_add_scene_finish), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void commandsRunInTheirOrderEachAfterItsDelayAndAnUntakenOneIsShown() throws Exception {
        addScene("Tea", "Kettle:pwr:1:0", "Kettle:pwr:0:1500", "Lamp:pwr:1:0");
        openScenesTab();
        // Removing the lamp from the SDK makes its command fail, which must show up as a toast
        // naming the command.
        BLLet.Controller.removeDevice(LAMP);
        // Clears the half-second gap from the last tap, so the direct item click below is not
        // dropped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        long start = SystemClock.uptimeMillis();
        // Clicks the item directly instead of through tapItem, whose one-second idle would advance
        // the clock after start was taken and inflate the elapsed time.
        grid().performItemClick(grid().getAdapter().getView(0, null, grid()), 0, 0);
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        // Elapsed time at least 1500 ms shows that the second kettle command waited for its delay.
        assertTrue(SystemClock.uptimeMillis() - start >= 1500);
        assertEquals(0, value(KETTLE, "pwr"));
        // The toast names the failed command by its name as stored, "Lamp:pwr:1:0".
        assertEquals(app().getString(R.string.scene_cmd_failed, "Lamp:pwr:1:0"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theEditorKeepsTheFirstCommandUndelayedAndAnEditedCommandItsDelay() throws Exception {
        // The first command has a delay of 1500 ms and the second 90000 ms.
        String scene = addScene("Tea", "Kettle:pwr:1:1500", "Kettle:pwr:0:90000");
        openScenesTab();
        switchEditMode();
        SceneEditActivity edit = openEditor(0);
        // The first command's delay button is hidden, and its delay is saved as 0, as the final
        // check shows.
        assertEquals(View.GONE, commandRow(edit, 0).findViewById(R.id.delay_btn).getVisibility());
        // A delay of 90000 ms is shown as "1m".
        assertEquals("1m", ((TextView) commandRow(edit, 1).findViewById(R.id.delay_btn)).getText().toString());

        // the second command replaced by the lamp's keeps its delay; one inserted before the first
        tap(commandRow(edit, 1).findViewById(R.id.cmd_name_view));
        // Item 1 replaces the command; the following command call answers the request the menu
        // already started.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        command(edit, null, "Lamp", true);
        assertEquals("1m", ((TextView) commandRow(edit, 1).findViewById(R.id.delay_btn)).getText().toString());
        tap(commandRow(edit, 0).findViewById(R.id.cmd_name_view));
        // Item 0 inserts a new command before the first one, moving the kettle's command to row 1
        // and the lamp's to row 2.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        command(edit, null, "Lamp", false);
        // the delay wheel on the last command
        tap(commandRow(edit, 2).findViewById(R.id.delay_btn));
        AlertDialog wheel = ShadowAlertDialog.getLatestAlertDialog();
        // Wheel value 3 turns into the "1.5s" checked below and into 1500 ms on the saved command.
        HomePageActivityTest.find(wheel.getWindow().getDecorView(), NumberPicker.class).setValue(3);
        wheel.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1.5s", ((TextView) commandRow(edit, 2).findViewById(R.id.delay_btn)).getText().toString());
        save(edit);

        // the kettle's command lost its 1.5 s when it was drawn first
        List<String> saved = new ArrayList<>();
        for (BLModuleDevInfo command : commands(scene)) {
            saved.add(commandName(command));
        }
        // Saved order is the Lamp off command inserted first with delay 0, then the kettle's
        // command with delay 0 though its name still holds 1500, then the lamp's replacement with
        // 1500.
        assertEquals(Arrays.asList("Lamp:Power:Off /0", "Kettle:pwr:1:1500/0", "Lamp:Power:On /1500"), saved);
    }

    @Test
    public void aSceneNeedsANameAndACommand() throws Exception {
        openScenesTab();
        SceneEditActivity edit = openEditor(grid().getAdapter().getCount() - 1);
        // Saving with no name shows a toast and leaves the editor open.
        tap(edit.getRightButton());
        assertEquals(app().getString(R.string.str_settings_enter_place_name), ShadowToast.getTextOfLatestToast());
        name(edit, "Evening");
        tap(edit.getRightButton());
        assertEquals(app().getString(R.string.scene_null_content), ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());
        // a command saved with nothing picked: the parameter screen closes and hands nothing on
        tap(edit.findViewById(R.id.btn_add_command));
        // The device list here is driven by hand without a relay, since the parameter screen must
        // start nothing.
        ActivityController<SceneSelectDevListActivity> list = Robolectric.buildActivity(SceneSelectDevListActivity.class,
                shadowOf(edit).getNextStartedActivityForResult().intent).setup();
        ListView rows = (ListView) list.get().findViewById(R.id.dev_listview);
        waitFor(() -> rows.getAdapter().getCount() == 2);
        tapItem(rows, position(rows.getAdapter(), "Kettle"));
        LinkDevParamSelectActivity params = Robolectric.buildActivity(LinkDevParamSelectActivity.class,
                started(LinkDevParamSelectActivity.class.getName())).setup().get();
        // With no value picked, the right button only closes the parameter screen.
        tap(params.getRightButton());
        assertTrue(params.isFinishing());
        // The empty start queue shows no relay was started, so no command reaches the editor.
        assertNull(shadowOf(app()).getNextStartedActivity());

        // The name screen is opened directly with "Evening" as its current name to test blank
        // input.
        SceneNameEditActivity blank = Robolectric.buildActivity(SceneNameEditActivity.class,
                new Intent(app(), SceneNameEditActivity.class).putExtra("INTENT_NAME", "Evening")).setup().get();
        // Two spaces count as blank: the name screen refuses them with a toast and stays open.
        HomePageActivityTest.find(blank.getWindow().getDecorView(), EditText.class).setText("  ");
        tap(blank.getRightButton());
        assertEquals(app().getString(R.string.screens_scene_name_empty), ShadowToast.getTextOfLatestToast());
        assertFalse(blank.isFinishing());
        // None of these steps stored a scene locally.
        assertEquals(0, new BLModuleInfoDao(helper()).queryFamilyAllModuleList(mFamily.getFamilyId(), 5).size());
    }

    /** An S1 rule's command part with one device command (order 2), as the rule screen hands it over. */
    private static S1SelectSceneActivity s1Screen(String... scenesInRule) {
        // The device command has order 2, so a scene chosen here must come after it.
        S1CloudIftttInfo rule = new S1CloudIftttInfo();
        S1CommandDevicelInfo device = new S1CommandDevicelInfo();
        // Each module id given is added as a scene already in the rule; the selection screen
        // leaves those out.
        device.setOrder(2);
        rule.getCommandInfo().getDeviceCommandList().add(device);
        for (String moduleId : scenesInRule) {
            S1CommandSceneInfo scene = new S1CommandSceneInfo();
            scene.setModuleId(moduleId);
            rule.getCommandInfo().getSceneCommandList().add(scene);
        }
        // The rule is handed over as a serializable extra under "INTENT_ACTION", and the result
        // comes back under the same key.
        return Robolectric.buildActivity(S1SelectSceneActivity.class,
                new Intent(app(), S1SelectSceneActivity.class).putExtra("INTENT_ACTION", rule)).setup().get();
    }

    @Test
    public void aSceneChosenForAnS1RuleFollowsTheRulesCommands() throws Exception {
        // One kettle command with a delay of 1500 ms.
        addScene("Morning", "Kettle:pwr:1:1500");
        openScenesTab();
        S1SelectSceneActivity screen = s1Screen();
        ListView scenes = (ListView) screen.findViewById(R.id.scene_lsit);
        tapItem(scenes, position(scenes.getAdapter(), "Morning"));
        // The chosen scene leaves the list, which held only "Morning", so the count drops to 0.
        assertEquals(0, scenes.getAdapter().getCount());
        tap(screen.getRightButton());

        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        S1CloudIftttInfo rule = (S1CloudIftttInfo) shadowOf(screen).getResultIntent().getSerializableExtra("INTENT_ACTION");
        S1CommandSceneInfo chosen = rule.getCommandInfo().getSceneCommandList().get(0);
        assertEquals("Morning", chosen.getName());
        // Order 3 follows the device command's order 2.
        assertEquals(3, chosen.getOrder());
        S1CommandDevicelInfo command = chosen.getContent().get(0);
        // The kettle's MAC from openScenesTab without its colons, ending in 06 from the length of
        // "Kettle".
        assertEquals("aabbcc000006", command.getMac());
        // The rule's delay for this command is 3, read from the scene's 1500 ms command.
        assertEquals(3, command.getDelay());
        assertNotNull(command.getCommand());
    }

    @Test
    public void anS1RuleIsNotGivenASceneOfMoreThanEightCommandsNorOfferedOneItHolds() throws Exception {
        // Nine copies of the same kettle command.
        String[] nine = new String[9];
        Arrays.fill(nine, "Kettle:pwr:1:0");
        addScene("Party", nine);
        String morning = addScene("Morning", "Kettle:pwr:1:0");
        openScenesTab();
        // "Morning" is already in the rule, so only "Party" should be offered.
        S1SelectSceneActivity screen = s1Screen(morning);
        ListView scenes = (ListView) screen.findViewById(R.id.scene_lsit);
        // One row shows "Morning" is not offered.
        assertEquals(1, scenes.getAdapter().getCount());
        tapItem(scenes, position(scenes.getAdapter(), "Party"));
        assertEquals(app().getString(R.string.scene_content_too_much), ShadowToast.getTextOfLatestToast());
        // The refused scene stays in the list and is not added to the rule.
        assertEquals(1, scenes.getAdapter().getCount());
    }
}
