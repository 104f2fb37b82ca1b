/*
 * Drives the app end to end under Robolectric against a simulated cloud server. Each test starts
 * with a logged-in user on the home page over home Wi-Fi, then adds devices through the screens a
 * user walks: the "+" menu, the product page's bridge call, the config or capture steps, and
 * naming. It then checks what the new modules lead to. Robolectric only records the Intents an
 * activity starts, so each next screen is built by hand from the Intent fetched with
 * ProductAddTest.started, and results are handed back with receiveResult or callOnActivityResult.
 * State shared across helpers is mCloud, mHome and the module database reached through helper().
 * The last test skips the screens and checks the presenter's and DAO's module-type filters
 * directly.
 */
package cn.com.broadlink.econtrol.plus.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.support.v7.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.altanex.bluetooth.BuletoothTool;
import com.alibaba.fastjson.JSONObject;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.videogo.openapi.EZPlayer;
import com.videogo.openapi.bean.EZCameraInfo;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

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
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import cloud.CloudServer;
import cloud.ProductPaths;
import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.camera.CameraLandscapeActivity;
import cn.com.broadlink.econtrol.plus.activity.camera.EzvizDevConfigActivity;
import cn.com.broadlink.econtrol.plus.activity.linkage.LinkDevParamSelectActivity;
import cn.com.broadlink.econtrol.plus.activity.module.CommonModuleMoreActivity;
import cn.com.broadlink.econtrol.plus.activity.product.AddModuleCommActivity;
import cn.com.broadlink.econtrol.plus.activity.product.BluetoothLockCheckActivity;
import cn.com.broadlink.econtrol.plus.activity.product.CaptureBXLockActivity;
import cn.com.broadlink.econtrol.plus.activity.product.CaptureCommActivity;
import cn.com.broadlink.econtrol.plus.activity.product.ConfigStepActivity;
import cn.com.broadlink.econtrol.plus.activity.scene.DevCmdsTransferStationActivity;
import cn.com.broadlink.econtrol.plus.activity.scene.SceneEditActivity;
import cn.com.broadlink.econtrol.plus.activity.scene.SceneNameEditActivity;
import cn.com.broadlink.econtrol.plus.activity.scene.SceneSelectDevListActivity;
import cn.com.broadlink.econtrol.plus.base.cordova.BaseCordovaActivity;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.common.app.BLConstants;
import cn.com.broadlink.econtrol.plus.data.BLModuleType;
import cn.com.broadlink.econtrol.plus.db.DatabaseHelper;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleDevTableDao;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleDevInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.http.data.BLCutomSceneCmdItemInfo;
import cn.com.broadlink.econtrol.plus.mvp.presenter.DevLinkPresenter;
import cn.com.broadlink.econtrol.plus.mvp.view.DevLinkQueryListener;
import lock.SimulatedLock;

/**
 * Devices added as a new user adds them (home page, "+", Add device, the product page) and what
 * their modules lead to: the scene editor's device list and each product's command picker, the
 * sub-device screen, a camera's live view; and the module type filters these rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceModulesTest {
    /**
     * Product ids passed to the product page's bridge call; the id picks the add flow that
     * follows. Here FAN, SWITCH, PLAYER and HUB go through the Wi-Fi config steps, CAMERA through
     * the camera card and scan, and LOCK through the Bluetooth capture.
     */
    private static final String FAN = "000000000000000000000000bb270000";
    private static final String SWITCH = "000000000000000000000000bc270000";
    private static final String PLAYER = "000000000000000000000000ba270000";
    private static final String HUB = "000000000000000000000000bd270000";
    private static final String LOCK = "00000000000000000000000001a50000";
    private static final String CAMERA = "0000000000000000000000008d270000";
    /**
     * Logged in by homePageOnWifi and sent again as the "userid" header in pairWith, so the server
     * sees both as the same user.
     */
    private static final String USER = "user-dm";
    /**
     * A fresh server for each test, stopped in stopCloud; pairWith posts straight to its host().
     */
    private CloudServer mCloud;
    /**
     * The first home page's controller, kept so addLock can pause and resume that same running
     * instance instead of building a new one.
     */
    private ActivityController<HomePageActivity> mHomePage;
    /**
     * Replaced by name() and after the simulated restart with the newest home page; tile and
     * subDeviceScreen search this window, so it must be the current one.
     */
    private HomePageActivity mHome;

    /**
     * The order matters: the family "Home" must exist before addRoom can look up its id, and the
     * home page opens only after the room is on the server.
     */
    @Before
    public void homePageOnWifi() throws Exception {
        mCloud = ProductAddTest.cloudWithNoProductsKnown();
        AppContents.getUserInfo().login(USER, "dm@example.com", "secret1", "Dee", null, null, null, "session-dm", 1);
        Intent start = HomePageActivityTest.startAppWithFamilies("Home");
        ProductPaths.addRoom(mCloud, USER, HomePageActivityTest.family("Home").getFamilyId(), "Kitchen");
        mHomePage = HomePageActivityTest.open(start);
        mHome = mHomePage.get();
        ProductAddTest.phoneOnHomeWifi();
    }

    /**
     * Runs after each test, even a failing one, so the lock connection, the static family and the
     * server do not leak into the next test.
     */
    @After
    public void stopCloud() throws InterruptedException {
        // what the lock answered last reaches the app (EventBus posts to the main looper), then its connection ends
        for (int i = 0; i < 20; i++) {
            // Idling, then sleeping, lets work that background threads post during the sleep run
            // on the next idle; 20 rounds of 50 ms wait about one second in all.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Closes the simulated BLE link; without this the lock tests' connection would stay open
        // into the next test.
        BuletoothTool.getInstance().deviceAsBLEDevice(app()).close();
        // A static field outlives the activity, so it is cleared here or the next test's home page
        // would start with this test's family.
        HomePageActivity.mBlFamilyInfo = null;
        mCloud.stop();
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static DatabaseHelper helper() {
        return OpenHelperManager.getHelper(app(), DatabaseHelper.class);
    }

    /**
     * Moves the main looper clock 600 ms ahead before clicking, so delayed work from the previous
     * step runs first. The idle afterwards runs what the click posted, so the next step sees its
     * effect.
     */
    private static void tap(View view) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds each row with getView(i, null, list) rather than reading laid-out children, so rows
     * off screen or never drawn are found too. It clicks only the first row that contains the
     * text. With an empty adapter or no match it fails with the row text named.
     */
    private static void tapItem(AdapterView<?> list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (HomePageActivityTest.byText(list.getAdapter().getView(i, null, list), text) != null) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
                // Position and id are both passed as i; listeners that read either one get the
                // same index.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** The home page's "+" menu, its row at position. */
    private void plusMenu(int position) {
        // The "+" menu is a popup, found as the application's latest popup window. Position 0
        // leads on to the product page (chooseProduct) and position 1 to the scene editor.
        tap(mHome.findViewById(R.id.btn_add_type));
        ListView menu = (ListView) shadowOf((android.app.Application) app()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.pop_list);
        menu.performItemClick(null, position, position);
    }

    /** "+", Add device, the product's entry on the product page; the page is closed once the product's screen starts. */
    private Intent chooseProduct(String pid, Class<?> next) throws Exception {
        plusMenu(0);
        // The product page is a Cordova activity, but no web content is loaded; the plugin is
        // called directly with the action name and one JSON string argument, as the page's script
        // would call it.
        ActivityController<BaseCordovaActivity> page = Robolectric.buildActivity(BaseCordovaActivity.class,
                ProductAddTest.started(BaseCordovaActivity.class)).setup();
        // the entry's tap: the page's bridge call, as cordova.js hands it to the plugin
        CordovaPlugin bridge = DeviceH5ActivityTest.webView(page.get()).getPluginManager().getPlugin("BLNativeBridge");
        // execute returns false for an action the plugin does not handle, so a renamed action
        // fails here rather than at the missing next screen.
        assertTrue(bridge.execute("openProductAddPage", new JSONArray().put("{\"pid\":\"" + pid + "\",\"gatewayDid\":\"\"}"),
                new DeviceH5ActivityTest.Answers(DeviceH5ActivityTest.webView(page.get()))));
        // The Intent is fetched before the page is destroyed; destroying it follows the page
        // closing once the product's screen starts.
        Intent started = ProductAddTest.started(next);
        page.destroy();
        return started;
    }

    /** The module named on the naming screen, saved; the home page it returns to. */
    private void name(AddModuleCommActivity add, String name) throws Exception {
        ((EditText) add.findViewById(R.id.name_input)).setText(name);
        // A plain click without tap(): the save's result is read by opening the home page from the
        // Intent it started.
        add.findViewById(R.id.done_btn).performClick();
        mHome = HomePageActivityTest.open(ProductAddTest.started(HomePageActivity.class)).get();
    }

    /** A Wi-Fi product added: chosen, configured on the phone's network, named. */
    private void addWifiDevice(String pid, String name) throws Exception {
        // The first config_next leaves the introduction step; the password is typed only then, and
        // the second config_next submits it on the phone's network.
        ConfigStepActivity steps = Robolectric.buildActivity(ConfigStepActivity.class,
                chooseProduct(pid, ConfigStepActivity.class)).setup().get();
        tap(steps.findViewById(R.id.config_next));
        ((EditText) steps.findViewById(R.id.config_password)).setText("pass1");
        tap(steps.findViewById(R.id.config_next));
        name(Robolectric.buildActivity(AddModuleCommActivity.class, ProductAddTest.started(AddModuleCommActivity.class))
                .setup().get(), name);
    }

    /**
     * Needed for the cast of the picker class to Class<TitleActivity>; every picker passed in must
     * extend TitleActivity or the cast fails at build time of the activity.
     */
    @SuppressWarnings("unchecked")
    /** The editor's add-command button: the device list, the device's row, its own picker; the command handed back. */
    private static void command(SceneEditActivity edit, View button, String device, Class<?> picker, String choice)
            throws Exception {
        // The editor starts the device list for a result; asked keeps its request code so the
        // final result can be routed back to the editor.
        tap(button);
        IntentForResult asked = shadowOf(edit).getNextStartedActivityForResult();
        ActivityController<SceneSelectDevListActivity> list = Robolectric.buildActivity(SceneSelectDevListActivity.class,
                asked.intent).setup();
        ListView rows = (ListView) list.get().findViewById(R.id.dev_listview);
        // Exactly three rows are expected, one per Wi-Fi device the scene test adds first; another
        // device count would time out here.
        ProductAddTest.waitFor(() -> rows.getAdapter().getCount() == 3);
        tapItem(rows, device);
        TitleActivity screen = Robolectric.buildActivity((Class<TitleActivity>) picker,
                ProductAddTest.started(picker)).setup().get();
        // The parameter picker shows a "Power" label inside a row. The loop climbs from the label
        // to the nearest ancestor with a click listener, and that row opens a dialog whose
        // content_list holds the choices.
        if (picker == LinkDevParamSelectActivity.class) {
            View row = HomePageActivityTest.byText(screen.getWindow().getDecorView(), "Power");
            while (!row.hasOnClickListeners()) {
                row = (View) row.getParent();
            }
            tap(row);
            tapItem((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.content_list), choice);
        } else {
            // Other pickers, such as the music player's, list their choices directly in
            // source_listview.
            tapItem((ListView) screen.findViewById(R.id.source_listview), choice);
        }
        tap(screen.getRightButton());
        // The picker's confirm starts the transfer activity, which is run here. It starts the
        // device list again, and delivering that Intent through newIntent makes the list set its
        // result for the editor.
        Robolectric.buildActivity(DevCmdsTransferStationActivity.class, ProductAddTest.started(DevCmdsTransferStationActivity.class))
                .setup();
        list.newIntent(ProductAddTest.started(SceneSelectDevListActivity.class));
        // The list's result code and Intent go to the editor under the original request code, as
        // the system would return them.
        shadowOf(edit).callOnActivityResult(asked.requestCode, shadowOf(list.get()).getResultCode(),
                shadowOf(list.get()).getResultIntent());
    }

    @Test
    public void aSceneTakesACommandOfEachOfThreeProductsTheMusicPlayersFromItsOwnPicker() throws Exception {
        addWifiDevice(FAN, "Desk fan");
        addWifiDevice(SWITCH, "Heater");
        addWifiDevice(PLAYER, "Hall music");

        // Position 1 of the "+" menu opens the scene editor.
        plusMenu(1);
        SceneEditActivity edit = Robolectric.buildActivity(SceneEditActivity.class,
                ProductAddTest.started(SceneEditActivity.class)).setup().get();
        tap(edit.findViewById(R.id.name_layout));
        IntentForResult asked = shadowOf(edit).getNextStartedActivityForResult();
        SceneNameEditActivity nameScreen = Robolectric.buildActivity(SceneNameEditActivity.class, asked.intent).setup().get();
        HomePageActivityTest.find(nameScreen.getWindow().getDecorView(), EditText.class).setText("Evening");
        tap(nameScreen.getRightButton());
        // The name screen's result is handed back so the editor shows "Evening"; the database
        // lookup later finds the scene by this name.
        shadowOf(edit).receiveResult(asked.intent, shadowOf(nameScreen).getResultCode(), shadowOf(nameScreen).getResultIntent());

        // The first command uses the editor's own add button. Once a command exists, later ones
        // use the button in the command list's last row, found by footer().
        command(edit, edit.findViewById(R.id.btn_add_command), "Desk fan", LinkDevParamSelectActivity.class, "On");
        ListView commands = (ListView) edit.findViewById(R.id.dev_listview);
        command(edit, footer(commands), "Heater", LinkDevParamSelectActivity.class, "Off");
        command(edit, footer(commands), "Hall music", cn.com.broadlink.econtrol.plus.activity.Ms1CmdSelectActivity.class, "USB");
        tap(edit.getRightButton());
        // Saving is asynchronous; the editor finishing marks that the scene and its commands are
        // written.
        ProductAddTest.waitFor(edit::isFinishing);

        BLModuleInfo scene = new BLModuleInfoDao(helper()).queryBuilder().where().eq("name", "Evening").queryForFirst();
        List<String> names = new ArrayList<>();
        // Each command row stores its details as JSON in extend, and the expected order is the
        // order the commands were added.
        for (BLModuleDevInfo command : new BLModuleDevTableDao(helper()).queryModuleDevList(scene.getModuleId())) {
            names.add(JSON.parseObject(command.getExtend(), BLCutomSceneCmdItemInfo.class).getName());
        }
        // The parameter picker's names end with a space and the music picker's use "Play" with its
        // source, so the two formats are compared exactly as stored.
        assertEquals(Arrays.asList("Desk fan:Power:On ", "Heater:Power:Off ", "Hall music:Play USB"), names);
    }

    /**
     * Takes the adapter's last row as the footer and builds it fresh to reach its add button; this
     * holds only while the list ends with that row.
     */
    private static View footer(ListView list) {
        return list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).findViewById(R.id.btn_add_command);
    }

    /**
     * A camera added: its product's steps, the camera card (the family's camera token, then the
     * steps started again with no extras), the code a scan reads, its Wi-Fi, named.
     */
    private void addCamera(String serial, String name) throws Exception {
        // For the camera, config_next leads to the camera card, which gets the family's camera
        // token and then starts the steps again with no extras.
        ActivityController<ConfigStepActivity> steps = Robolectric.buildActivity(ConfigStepActivity.class,
                chooseProduct(CAMERA, ConfigStepActivity.class)).setup();
        tap(steps.get().findViewById(R.id.config_next));
        Intent again = ProductAddTest.started(ConfigStepActivity.class);
        // the one instance of the steps takes it (single task), not a new empty one
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, app().getPackageManager().getActivityInfo(again.getComponent(), 0).launchMode);
        steps.newIntent(again);
        // After the new Intent, the steps start the capture screen for a result, typed here in
        // place of a camera scan.
        IntentForResult scan = shadowOf(steps.get()).getNextStartedActivityForResult();
        CaptureCommActivity capture = Robolectric.buildActivity(CaptureCommActivity.class, scan.intent).setup().get();
        View root = capture.getWindow().getDecorView();
        EditText entry = HomePageActivityTest.find(root, EditText.class);
        // the code as a scan reads it: several lines
        assertTrue((entry.getInputType() & InputType.TYPE_TEXT_FLAG_MULTI_LINE) != 0);
        // Four lines with the serial on the second, laid out the way a scan hands the content in.
        entry.setText("www.ys7.com\n" + serial + "\nABCDEF\nCS-C6");
        // The capture's first Button found under its root submits the typed code.
        tap(HomePageActivityTest.find(root, Button.class));
        shadowOf(steps.get()).receiveResult(scan.intent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        EzvizDevConfigActivity config = Robolectric.buildActivity(EzvizDevConfigActivity.class,
                ProductAddTest.started(EzvizDevConfigActivity.class)).setup().get();
        ((EditText) config.findViewById(R.id.password_view)).setText("wifi-pass");
        Button submit = config.findViewById(R.id.btn_submit);
        tap(submit);
        String done = config.getString(R.string.str_devices_configuration_suscess_enter);
        // Configuring runs in the background; the submit button's label changing to the success
        // string marks that it ended, and the second tap goes on to naming.
        ProductAddTest.waitFor(() -> submit.getText().toString().equals(done));
        tap(submit);
        name(Robolectric.buildActivity(AddModuleCommActivity.class, ProductAddTest.started(AddModuleCommActivity.class))
                .setup().get(), name);
    }

    /**
     * getDeclaredField looks only at fields declared in CameraLandscapeActivity itself, not in its
     * superclasses; setAccessible lets the test read a private field.
     */
    private static Object field(CameraLandscapeActivity activity, String name) throws Exception {
        Field field = CameraLandscapeActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(activity);
    }

    private static EZPlayer player(CameraLandscapeActivity activity) throws Exception {
        return (EZPlayer) field(activity, "mEZPlayer");
    }

    /** The module's tile tapped on the home page: the screen it opens (a camera's live view, a lock's screen). */
    private <T extends android.app.Activity> ActivityController<T> tile(String name, Class<T> screen) throws Exception {
        // Idles one second so the home page has drawn its module list. A missing name leaves
        // byText null and fails here; the loop climbs to the tile's clickable ancestor.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View module = HomePageActivityTest.byText(mHome.getWindow().getDecorView(), name);
        while (!module.hasOnClickListeners()) {
            module = (View) module.getParent();
        }
        module.performClick();
        // The tile click only records an Intent, so the target screen is built from it here and
        // taken through setup.
        return Robolectric.buildActivity(screen, ProductAddTest.started(screen)).setup();
    }

    /** The live view a tile opens plays, and leaving stops it. */
    private void watch(String name, String serial) throws Exception {
        ActivityController<CameraLandscapeActivity> live = tile(name, CameraLandscapeActivity.class);
        // Reflection throws checked exceptions, which the wait's lambda cannot throw, so they are
        // rethrown as AssertionError.
        ProductAddTest.waitFor(() -> {
            try {
                return player(live.get()) != null && player(live.get()).isPlaying();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // The player is read before the screen is destroyed so it can still be checked afterwards.
        EZPlayer player = player(live.get());
        // The serial shows the tile opened its own camera, not the other one added.
        assertEquals(serial, ((EZCameraInfo) field(live.get(), "mCameraInfo")).getDeviceSerial());
        live.pause().stop().destroy();
        assertFalse(player.isPlaying());
    }

    @Test
    public void twoCamerasAddedFromTheHomePageEachPlayItsLiveViewAlsoAfterARestart() throws Exception {
        addCamera("C700001", "Hall camera");
        addCamera("C700002", "Door camera");
        // the first live view also logs the app into the family's camera account
        watch("Hall camera", "C700001");
        watch("Door camera", "C700002");

        // a restart: the family's devices come back from the app server
        ((EControlApplication) app()).mBLDeviceManager.clearUserDevDate();
        Robolectric.buildActivity(LoadingActivity.class).setup();
        mHome = HomePageActivityTest.open(ProductAddTest.started(HomePageActivity.class)).get();
        watch("Door camera", "C700002");
        // Played in the opposite order to the first round.
        watch("Hall camera", "C700001");
    }

    /**
     * Returns the first module with that name, or null; callers use its did straight away.
     */
    private static BLModuleInfo moduleNamed(String name) throws Exception {
        return new BLModuleInfoDao(helper()).queryBuilder().where().eq("name", name).queryForFirst();
    }

    /** A device paired with the hub, as the hub reports it to the app server: its module add. */
    private void pairWith(String hubDid, String subDid, String name) throws Exception {
        // The body mirrors a hub's report: one T_DEVICE module whose moduledev names the hub's did
        // and the new sub-device's sdid.
        JSONObject dev = new JSONObject();
        dev.put("did", hubDid);
        dev.put("sdid", subDid);
        JSONObject module = new JSONObject();
        module.put("name", name);
        module.put("moduletype", BLModuleType.T_DEVICE);
        module.put("moduledev", Arrays.asList(dev));
        JSONObject body = new JSONObject();
        // The family's current version is sent with the add; it is taken from the static family
        // info, so the home page must have loaded it first.
        body.put("version", HomePageActivity.mBlFamilyInfo.getVersion());
        body.put("moduleinfo", module);
        // setDoOutput with getOutputStream makes this a POST; the userid and familyid headers tell
        // the server whose family gets the module.
        HttpsURLConnection c = (HttpsURLConnection) new URL("https://" + mCloud.host() + "/appfront/v1/family/module/add").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("userid", USER);
        c.setRequestProperty("familyid", HomePageActivity.mBlFamilyInfo.getFamilyId());
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toJSONString().getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
        ((EControlApplication) app()).mBLFamilyManager.checkFamilyListUpdateState(helper());
    }

    /** The hub's tile, its device page's more menu, its sub-device row: the names listed there. */
    private List<String> subDeviceScreen(String hub) throws Exception {
        // Clicking the hub's tile starts the device web page. That page is not run: its two
        // serializable extras are copied into the Intent for the more menu, which is what the
        // page's menu would open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View tile = HomePageActivityTest.byText(mHome.getWindow().getDecorView(), hub);
        while (!tile.hasOnClickListeners()) {
            tile = (View) tile.getParent();
        }
        tile.performClick();
        Intent page = ProductAddTest.started(DeviceH5Activity.class);
        Intent more = new Intent(app(), CommonModuleMoreActivity.class)
                .putExtra("INTENT_DEVICE", page.getSerializableExtra("INTENT_DEVICE"))
                .putExtra("INTENT_MODEL", page.getSerializableExtra("INTENT_MODEL"));
        CommonModuleMoreActivity menu = Robolectric.buildActivity(CommonModuleMoreActivity.class, more).setup().get();
        tap(menu.findViewById(R.id.ll_sub_device_info));
        DeviceSubInfoActivity screen = Robolectric.buildActivity(DeviceSubInfoActivity.class,
                ProductAddTest.started(DeviceSubInfoActivity.class)).setup().get();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.rlv_dev_list);
        // The list loads in the background, so the wait ends on either the empty-state view or at
        // least one row.
        ProductAddTest.waitFor(() -> screen.findViewById(R.id.tv_no_sub_device).getVisibility() == View.VISIBLE
                || list.getChildCount() > 0);
        List<String> names = new ArrayList<>();
        // getChildCount counts only the rows laid out, which is every row for the short lists used
        // here.
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.tv_dev_name)).getText().toString());
        }
        return names;
    }

    @Test
    public void theSubDeviceScreenOfAHubListsOnlyItsRealSubDevices() throws Exception {
        addWifiDevice(HUB, "Hall hub");
        addWifiDevice(HUB, "Attic hub");
        pairWith(moduleNamed("Hall hub").getDid(), "00000000000000000000a0f1c0de5d01", "Door sensor");
        // The row text includes the name label shown with it. The hub's own module is not listed,
        // and the attic hub lists nothing because the sensor was paired with the other hub.
        assertEquals(Arrays.asList("Name：Door sensor"), subDeviceScreen("Hall hub"));
        assertEquals(Arrays.asList(), subDeviceScreen("Attic hub"));
    }

    /**
     * A lock added from the product page by the QR content its capture hands in (the lock in range
     * answers the check's session), named, then set up with a password; then the user goes back to the home page.
     */
    private void addLock(SimulatedLock lock, String mac, String name, String password) throws Exception {
        // The lock is put in range under its MAC before the capture hands in the QR content, which
        // is that MAC without colons.
        CaptureBXLockActivity capture = Robolectric.buildActivity(CaptureBXLockActivity.class,
                chooseProduct(LOCK, CaptureBXLockActivity.class)).setup().get();
        BluetoothDevice device = BluetoothLockTest.inRange(lock, mac);
        capture.OnDealQR(mac.replace(":", ""));
        BluetoothLockCheckActivity check = Robolectric.buildActivity(BluetoothLockCheckActivity.class,
                ProductAddTest.started(BluetoothLockCheckActivity.class)).setup().get();
        // The check screen's LE scan is answered by feeding the lock's result to each registered
        // callback. The list is copied first, so a callback that stops the scan does not change
        // the list being iterated.
        for (ScanCallback callback : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks())) {
            callback.onScanResult(0, new ScanResult(device, null, -50, 0));
        }
        View action = check.findViewById(R.id.bt_action);
        // Tapping acts only once the check screen has tagged its action button with the Integer 0.
        ProductAddTest.waitFor(() -> Integer.valueOf(0).equals(action.getTag()));
        tap(action);
        Intent naming = ProductAddTest.started(AddModuleCommActivity.class);
        AddModuleCommActivity add = Robolectric.buildActivity(AddModuleCommActivity.class, naming).setup().get();
        ((EditText) add.findViewById(R.id.name_input)).setText(name);
        tap(add.findViewById(R.id.done_btn));
        ProductAddTest.waitFor(add::isFinishing);
        // Naming runs for a result; handing it back to the check screen makes it go on to password
        // setup.
        shadowOf(check).receiveResult(naming, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        InitBluetoothLockActivity init = Robolectric.buildActivity(InitBluetoothLockActivity.class,
                ProductAddTest.started(InitBluetoothLockActivity.class)).setup().get();
        ((EditText) init.findViewById(R.id.et_password)).setText(password);
        ((EditText) init.findViewById(R.id.et_password_confirm)).setText(password);
        tap(init.findViewById(R.id.bt_action));
        // Asserts the lock's control screen was started once the password was set.
        ProductAddTest.started(LockControlActivity.class);
        // back on the home page that was running all along
        mHomePage.pause().resume();
        HomePageActivityTest.settle();
    }

    @Test
    public void twoLocksAddedOneAfterTheOtherAreListedOnTheRunningHomePageEachTileOpeningItsOwnLock() throws Exception {
        AddDeviceTest.bluetoothOn();
        // Both locks use the same default key, so only the MAC address tells them apart.
        SimulatedLock front = new SimulatedLock(BLConstants.default_surper_virtualkey);
        SimulatedLock back = new SimulatedLock(BLConstants.default_surper_virtualkey);
        addLock(front, "C0:FF:EE:00:26:01", "Front door", "123456");
        // the user goes on to the second lock later: the first has ended its idle connection by then
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SimulatedLock.IDLE_MS));
        addLock(back, "C0:FF:EE:00:26:02", "Back door", "654321");
        // Each lock is expected to hold key numbers 1 and 2 of its own.
        assertEquals(Arrays.asList(1, 2), front.keyNumbers());
        assertEquals(Arrays.asList(1, 2), back.keyNumbers());

        // both on the same running home page, each tile opening its own lock
        List<String> shown = HomePageActivityTest.texts(mHome.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Front door", "Back door")));
        for (Object[] door : new Object[][]{{"Front door", front}, {"Back door", back}}) {
            // Waiting out the idle time before each tile lets the previous lock's connection end
            // first.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SimulatedLock.IDLE_MS));
            ActivityController<LockControlActivity> screen = tile((String) door[0], LockControlActivity.class);
            tap(screen.get().findViewById(R.id.iv_lockround));
            ProductAddTest.waitFor(() -> ((SimulatedLock) door[1]).records().size() == 1);
            screen.pause().stop().destroy();
        }
        // Checked after the back door was opened: the front lock still has its single record.
        assertEquals(1, front.records().size());
    }

    /** The modules a query of the presenter lists, by name. */
    private static List<String> linkable(String familyId, int type) throws Exception {
        List<String> names = new ArrayList<>();
        // An array so the anonymous listener can set the flag; a plain local captured there must
        // stay effectively final.
        boolean[] done = {false};
        // The query runs asynchronously and reports through onPostExecute; the wait below returns
        // once that has run.
        new DevLinkPresenter().queryFamilyLinkDevList(new DevLinkQueryListener() {
            @Override
            public void onPreExecute() {
            }

            @Override
            public void onPostExecute(List<BLModuleInfo> list) {
                for (BLModuleInfo module : list) {
                    names.add(module.getName());
                }
                done[0] = true;
            }
        }, helper(), familyId, type);
        ProductAddTest.waitFor(() -> done[0]);
        return names;
    }

    private static void module(String familyId, String name, int type, String did, String subDid) throws Exception {
        BLModuleInfo module = new BLModuleInfo();
        // The id joins the family id and the name, so each name gives one module per family, and
        // createOrUpdate replaces rather than duplicates it.
        module.setModuleId(familyId + name);
        module.setFamilyId(familyId);
        module.setName(name);
        module.setType(type);
        module.setDid(did);
        module.setSubDevId(subDid);
        new BLModuleInfoDao(helper()).createOrUpdate(module);
    }

    @Test
    public void moduleTypeFiltersOfTheSceneListAndTheSubDeviceList() throws Exception {
        String family = HomePageActivityTest.family("Home").getFamilyId();
        module(family, "Hub", BLModuleType.T_DEVICE, "hub-did", null);
        module(family, "Hub lamp", BLModuleType.T_DEVICE, "hub-did", "sub-did");
        module(family, "Remote", BLModuleType.T_DEVICE, "rm-did", null);
        module(family, "Air con", BLModuleType.T_RM_AC, "rm-did", null);
        module(family, "Evening", BLModuleType.T_SCENE, "lamp-did", null);
        module(family, "Channel", BLModuleType.T_CTRL_CENTRE, null, null);
        // the scene editor's type: every module of a device, scenes aside; another type: that type only
        assertEquals(Arrays.asList("Hub", "Hub lamp", "Remote", "Air con"), linkable(family, DevLinkPresenter.ALL_LINKABLE));
        assertEquals(Arrays.asList("Air con"), linkable(family, BLModuleType.T_RM_AC));
        // a device's sub-devices: its own device module is none of them; a sub-device's module and an IR module are
        assertEquals(Arrays.asList("Hub lamp"), subDevices(family, "hub-did"));
        assertEquals(Arrays.asList("Air con"), subDevices(family, "rm-did"));
    }

    private static List<String> subDevices(String familyId, String did) throws Exception {
        List<String> names = new ArrayList<>();
        // The DAO selects by family id and did; the names come back in the order the DAO returns
        // them.
        for (BLModuleInfo module : new BLModuleInfoDao(helper()).queryGetwaySubDevModuleList(familyId, did)) {
            names.add(module.getName());
        }
        return names;
    }
}
