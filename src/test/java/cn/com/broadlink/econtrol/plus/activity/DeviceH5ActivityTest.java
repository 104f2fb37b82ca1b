/*
 * Robolectric tests that open a device's H5 control panel from the home page against a local
 * CloudServer, then drive the panel's Cordova plugins directly. Setup logs a user in, opens the
 * home page with a "Heater" module, registers a simulated SDK device and cached device info under
 * that module's did, clicks the module and builds DeviceH5Activity from the intent the click
 * started. The helpers fetch the activity's CordovaWebView by reflection, look up a plugin by name
 * and call execute with an Answers context that records results while pumping the main looper.
 * Each test checks a bridge's answer or the activity it starts, and teardown destroys the panel,
 * clears the static family and stops the server.
 */
package cn.com.broadlink.econtrol.plus.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.facebook.FacebookSdk;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cloud.CloudServer;
import cn.com.broadlink.econtrol.plus.activity.module.CommonModuleMoreActivity;
import cn.com.broadlink.econtrol.plus.activity.product.CaptureCommActivity;
import cn.com.broadlink.econtrol.plus.activity.scene.DevCmdsTransferStationActivity;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.common.app.AppServiceManager;
import cn.com.broadlink.econtrol.plus.common.app.BLStorageUtils;
import cn.com.broadlink.econtrol.plus.data.BLAppServerInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleDevInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;
import cn.com.broadlink.econtrol.plus.plugin.unify.IRAcCodeFileManager;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.data.controller.BLDNADevice;

/**
 * A device's control panel: tapping its module on the home page opens DeviceH5Activity on the page
 * the SDK keeps for the device, and the page's calls reach the app's bridge. Robolectric's WebView
 * runs no JavaScript, so a page's call is made as cordova.js hands it over: the plugin Cordova
 * registered for the name (res/xml/config.xml), initialized with the activity's CordovaInterface,
 * gets execute(action, args, callbackContext).
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceH5ActivityTest {
    /**
     * Product id given to both the simulated device and the cached device info; the page path
     * checked in the first test is derived from it through BLStorageUtils.getH5IndexPath.
     */
    private static final String PID = "000000000000000000000000aa280000";
    private CloudServer mCloud;
    /**
     * Kept besides mPanel so teardown can destroy the activity and a test can recreate it.
     */
    private ActivityController<DeviceH5Activity> mPanelScreen;
    private DeviceH5Activity mPanel;
    /**
     * Did of the module the home page created, shared by the SDK device, the cache and the bridge
     * calls.
     */
    private String mDid;

    @Before
    public void panelOpenedFromTheHomePage() throws Exception {
        // A no-op executor, so tasks the Facebook SDK submits never run in the test JVM.
        FacebookSdk.setExecutor(command -> { });
        mCloud = CloudServer.start();
        mCloud.trustInThisJvm();
        AppServiceManager manager = AppServiceManager.getInstance();
        // Index 1 needs at least two entries in the server list; that entry's license and lid are
        // kept, while the host is switched to the local server.
        BLAppServerInfo entry = manager.serverList(RuntimeEnvironment.getApplication()).get(1);
        manager.setLicense(entry.getLicense());
        manager.setLid(entry.getLid());
        manager.setHost(mCloud.host());
        // The nickname passed here is what getUserInfo must later return.
        AppContents.getUserInfo().login("user-h5", "h5@example.com", "secret1", "Hana", null, null, null, "session-h5", 1);
        Intent start = HomePageActivityTest.startAppWithFamilies("Home");
        BLFamilyInfo family = HomePageActivityTest.family("Home");
        BLRoomInfo room = HomePageActivityTest.room(family, "Hall", "Heater");
        HomePageActivity home = HomePageActivityTest.open(start).get();
        // the device as the add flow leaves it: simulated by the SDK (which then keeps its page) and in the app's cache
        mDid = new cn.com.broadlink.econtrol.plus.db.dao.BLModuleInfoDao(home.getHelper()).queryForId(room.getRoomId() + "-Heater").getDid();
        BLDNADevice device = new BLDNADevice();
        device.setDid(mDid);
        device.setPid(PID);
        device.setName("heater-1");
        BLLet.Controller.addDevice(device);
        BLDeviceInfo info = new BLDeviceInfo();
        info.setDid(mDid);
        info.setPid(PID);
        info.setName("heater-1");
        // Cached under the family id, so the panel can find the device info for this did.
        home.mApplication.mBLDeviceManager.insterDeviceList(info, family.getFamilyId());

        // Lets the home page finish posted work and lay out its modules before the view tree is
        // searched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View module = byText(home.getWindow().getDecorView(), "Heater");
        // The "Heater" label itself has no click listener; the loop climbs parents until it
        // reaches the view that handles the tap.
        while (!module.hasOnClickListeners()) {
            module = (View) module.getParent();
        }
        module.performClick();
        // The intent the tap started, reused so the panel gets exactly the extras the home page
        // put in.
        Intent panel = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        mPanelScreen = Robolectric.buildActivity(DeviceH5Activity.class, panel).setup();
        mPanel = mPanelScreen.get();
    }

    @After
    public void stopCloud() {
        // a destroyed panel's web view cancels its page-load timeout, whose error alert would show in a later test
        mPanelScreen.destroy();
        HomePageActivity.mBlFamilyInfo = null;
        mCloud.stop();
    }

    /**
     * Depth-first search returning the first TextView whose whole text equals the given text, or
     * null if none matches.
     */
    private static View byText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        for (int i = 0; root instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) root).getChildCount(); i++) {
            View found = byText(((android.view.ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The answers a plugin sends back, as Cordova's CallbackContext carries them to the page. */
    static class Answers extends CallbackContext {
        /**
         * A copy-on-write list, so results added on another thread are seen by await on the test
         * thread without locking.
         */
        final List<PluginResult> results = new CopyOnWriteArrayList<>();

        Answers(CordovaWebView webView) {
            super("test", webView);
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            results.add(result);
        }

        /**
         * Up to 200 rounds of idling the main looper and sleeping 20 ms (about 4 s) before failing
         * with "no answer"; only the first result is returned, later ones are ignored.
         */
        PluginResult await() throws InterruptedException {
            for (int i = 0; i < 200 && results.isEmpty(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            assertFalse("no answer", results.isEmpty());
            return results.get(0);
        }
    }

    static CordovaWebView webView(CordovaActivity activity) throws Exception {
        // appView is not public in CordovaActivity, so reflection is the only way to reach its
        // plugin manager.
        Field field = CordovaActivity.class.getDeclaredField("appView");
        field.setAccessible(true);
        return (CordovaWebView) field.get(activity);
    }

    /** A page's call, as cordova.js hands it to the plugin registered under the name. */
    static PluginResult call(CordovaActivity activity, String plugin, String action, Object... args) throws Exception {
        // The args are put in a JSONArray in order, so call(mPanel, "BLNativeBridge",
        // "deviceinfo") sends an empty array; the assertion fails, labelled with the action, if
        // execute returns false.
        CordovaWebView webView = webView(activity);
        CordovaPlugin bridge = webView.getPluginManager().getPlugin(plugin);
        Answers answers = new Answers(webView);
        assertTrue(action, bridge.execute(action, new JSONArray(java.util.Arrays.asList(args)), answers));
        return answers.await();
    }

    @Test
    public void thePanelShowsTheDevicePageUnderTheModuleNameAndBackLeaves() throws Exception {
        WebView page = HomePageActivityTest.find(mPanel.getWindow().getDecorView(), WebView.class);
        String index = new File(BLStorageUtils.getH5IndexPath(PID)).getPath();
        // The loaded URL is the device's index file as a file URL, followed by a language query.
        assertTrue(shadowOf(page).getLastLoadedUrl(), shadowOf(page).getLastLoadedUrl().startsWith("file:///" + index + "?language="));
        assertTrue(new File(BLLet.Controller.queryUIPath(), "cordova.js").length() > 0);
        assertTrue(HomePageActivityTest.texts(mPanel.getWindow().getDecorView()).contains("Heater"));

        // The first Button in the panel's tree is the one that leaves; clicking it must finish the
        // activity.
        HomePageActivityTest.find(mPanel.getWindow().getDecorView(), Button.class).performClick();
        assertTrue(mPanel.isFinishing());
    }

    @Test
    public void aControlFromThePageSetsTheSimulatedDeviceAndAGetReadsItBack() throws Exception {
        // Arguments are the did, two empty strings and the command; this one sets pwr to 1 at idx
        // 1.
        PluginResult set = call(mPanel, "BLNativeBridge", "devicecontrol", mDid, "", "",
                "{\"act\":\"set\",\"params\":[\"pwr\"],\"vals\":[[{\"val\":1,\"idx\":1}]]}");
        // getStatus returns an int, so it is compared with the enum's ordinal.
        assertEquals(PluginResult.Status.OK.ordinal(), set.getStatus());
        PluginResult get = call(mPanel, "BLNativeBridge", "devicecontrol", mDid, "", "", "{\"act\":\"get\",\"params\":[\"pwr\"]}");
        JSONObject data = JSON.parseObject(get.getStrMessage()).getJSONObject("data");
        assertEquals("pwr", data.getJSONArray("params").getString(0));
        assertEquals(1, data.getJSONArray("vals").getJSONArray(0).getJSONObject(0).getIntValue("val"));

        // deviceName is the module's name "Heater", not the name "heater-1" given to the SDK
        // device and the cache.
        JSONObject info = JSON.parseObject(call(mPanel, "BLNativeBridge", "deviceinfo").getStrMessage());
        assertEquals(mDid, info.getString("deviceID"));
        assertEquals("Heater", info.getString("deviceName"));
        assertEquals(1, info.getIntValue("deviceStatus"));
    }

    @Test
    public void aPageRequestGoesThroughTheAppToTheServerAndFamilyAndUserInfoComeFromTheApp() throws Exception {
        String family = HomePageActivity.mBlFamilyInfo.getFamilyId();
        JSONObject request = new JSONObject();
        request.put("method", "post");
        request.put("url", "https://" + mCloud.host() + "/appfront/v1/family/version/query");
        // The body is given as character codes, so the server receives the two bytes of "{}".
        request.put("bodys", new int[]{'{', '}'});
        JSONObject answer = JSON.parseObject(call(mPanel, "BLNativeBridge", "httpRequest", request.toJSONString()).getStrMessage());
        // The answer is the local server's reply to the version query, and it lists the family
        // opened on the home page.
        assertEquals(family, answer.getJSONArray("familyinfo").getJSONObject(0).getString("familyid"));

        assertEquals("Home", JSON.parseObject(call(mPanel, "BLNativeBridge", "getFamilyInfo").getStrMessage()).getString("familyName"));
        assertEquals("Hana", JSON.parseObject(call(mPanel, "BLNativeBridge", "getUserInfo").getStrMessage()).getString("nickName"));
    }

    @Test
    public void theIftttBridgeHandsTheDeviceCommandsOnAndClosesThePanel() throws Exception {
        CordovaWebView webView = webView(mPanel);
        // Not awaited, because the check is on the activity the bridge starts.
        webView.getPluginManager().getPlugin("BLIftttBridge").execute("saveSceneCmds",
                new JSONArray(java.util.Arrays.asList("{\"cmds\":[{\"params\":[\"pwr\"]}],\"name\":\"On\"}")), new Answers(webView));
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(DevCmdsTransferStationActivity.class.getName(), next.getComponent().getClassName());
        // The cmds array is handed on as JSON text, and the name as a separate extra.
        assertEquals("[{\"params\":[\"pwr\"]}]", next.getStringExtra("INTENT_DATA"));
        assertEquals("On", next.getStringExtra("INTENT_NAME"));
        assertEquals(mDid, ((BLDeviceInfo) next.getSerializableExtra("INTENT_DEVICE")).getDid());
        assertEquals("Heater", ((cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo) next.getSerializableExtra("INTENT_MODEL")).getName());
        assertTrue(mPanel.isFinishing());
    }

    @Test
    public void aLinkageDevicePickedAfterThePanelWasRecreatedLeavesThePanelOpen() throws Exception {
        CordovaWebView webView = webView(mPanel);
        // An "action" linkage request for this did opens a device picker.
        webView.getPluginManager().getPlugin("BLNativeBridge").execute("deviceLinkageParamsSet",
                new JSONArray(java.util.Arrays.asList("{\"act\":\"action\",\"did\":\"" + mDid + "\"}")), new Answers(webView));
        Intent picker = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // the system recreates the panel while the picker is open; the pick comes back to the new one
        mPanelScreen.recreate();
        BLModuleDevInfo picked = new BLModuleDevInfo();
        picked.setDid(mDid);
        // Only the did is set on the picked device; the result goes to the recreated activity, not
        // the one that started the picker.
        shadowOf(mPanelScreen.get()).receiveResult(picker, android.app.Activity.RESULT_OK, new Intent().putExtra("INTENT_OBJECT", picked));
        assertFalse(mPanelScreen.get().isFinishing());
    }

    @Test
    public void theBridgesRefuseUnknownActionsBadArgumentsAndOfflineDevices() throws Exception {
        CordovaWebView webView = webView(mPanel);
        CordovaPlugin bridge = webView.getPluginManager().getPlugin("BLNativeBridge");
        // Returning false from execute is how Cordova's PluginManager learns an action is unknown
        // and answers INVALID_ACTION.
        assertFalse(bridge.execute("noSuchAction", new JSONArray(), new Answers(webView)));
        // the IFTTT bridge takes any action and answers nothing
        Answers ifttt = new Answers(webView);
        assertTrue(webView.getPluginManager().getPlugin("BLIftttBridge").execute("noSuchAction", new JSONArray(), ifttt));
        assertTrue(ifttt.results.isEmpty());

        // An empty did is refused with ERROR and code 2000 in the message.
        PluginResult noDid = call(mPanel, "BLNativeBridge", "devicecontrol", "", "", "", "{\"act\":\"get\"}");
        assertEquals(PluginResult.Status.ERROR.ordinal(), noDid.getStatus());
        assertEquals(2000, JSON.parseObject(noDid.getStrMessage()).getIntValue("code"));
        // A did never added to the SDK gives ERROR with status -3.
        PluginResult offline = call(mPanel, "BLNativeBridge", "devicecontrol", "0000000000000000000000000000dead", "", "", "{\"act\":\"get\"}");
        assertEquals(PluginResult.Status.ERROR.ordinal(), offline.getStatus());
        assertEquals(-3, JSON.parseObject(offline.getStrMessage()).getIntValue("status"));
        try {
            bridge.execute("getDeviceRoom", new JSONArray(java.util.Arrays.asList("not json")), new Answers(webView));
            // Thrown inside the try but not caught by the JSONException handler, so the test fails
            // if execute returns normally.
            throw new AssertionError("bad JSON was taken");
        } catch (JSONException expected) {
            // Cordova's PluginManager answers the page with JSON_EXCEPTION
        }
    }

    @Test
    public void anAcCodeLibraryIsDescribedToThePageAndGivesTheCodeOfTheStateAskedFor() throws Exception {
        // the library as the code-library service delivers it: the file, and its script with the description
        String id = "ac-brand-7";
        // The library file only needs to exist; one byte is written after its parent directories
        // are made.
        File library = new File(IRAcCodeFileManager.irCodePath(id));
        library.getParentFile().mkdirs();
        Files.write(library.toPath(), new byte[]{1});
        String script = IRAcCodeFileManager.irCodeScriptPath(id);
        Files.write(new File(script).toPath(), "{\"name\":\"AC\",\"temp_min\":16,\"temp_max\":30,\"speed\":[0,1,2]}".getBytes(StandardCharsets.UTF_8));

        // The answer takes maxTemp from temp_max and winds from speed, and its path is the script
        // path.
        JSONObject info = JSON.parseObject(call(mPanel, "BLNativeBridge", "cloudAcDownload", "{\"irCodeId\":\"" + id + "\",\"type\":\"lua\"}").getStrMessage());
        assertEquals(0, info.getIntValue("status"));
        assertEquals(script, info.getString("path"));
        assertEquals(30, info.getIntValue("maxTemp"));
        assertEquals("[0,1,2]", info.getJSONArray("winds").toJSONString());

        // Power on, mode 1, 26 degrees, wind 2, sleep on, against the script given by path.
        String state = "{\"path\":\"" + script + "\",\"pwr\":1,\"temp\":26,\"mode\":1,\"wind\":2,\"sleep\":1}";
        String code = JSON.parseObject(call(mPanel, "BLNativeBridge", "cloudAcIrCode", state).getStrMessage()).getString("ircode");
        // the simulated library's frame: "AC", power, mode, temperature, wind speed, ..., sleep, checksum
        assertEquals("4143" + "01" + "01" + "1a" + "02", code.substring(0, 12));
        // The byte before the last (checksum) pair is the sleep flag, 1 here.
        assertEquals("01", code.substring(code.length() - 4, code.length() - 2));
    }

    @Test
    public void nativeScreensThePageOpensAnswerThePage() throws Exception {
        CordovaWebView webView = webView(mPanel);
        CordovaPlugin bridge = webView.getPluginManager().getPlugin("BLNativeBridge");
        Answers scan = new Answers(webView);
        bridge.execute("openScanPage", new JSONArray(), scan);
        // The scan action starts the capture screen; the page is answered only when that screen's
        // result arrives.
        Intent capture = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CaptureCommActivity.class.getName(), capture.getComponent().getClassName());
        // The code comes back in INTENT_CODE and reaches the page as qrCode.
        shadowOf(mPanel).receiveResult(capture, android.app.Activity.RESULT_OK, new Intent().putExtra("INTENT_CODE", "QR-42"));
        assertEquals("QR-42", JSON.parseObject(scan.await().getStrMessage()).getString("qrCode"));

        // authorization: the screen's ticket for the device, then the page asks which devices it opens
        Answers auth = new Answers(webView);
        bridge.execute("deviceAuth", new JSONArray(java.util.Arrays.asList("{\"scope\":\"control\"}")), auth);
        Intent authorize = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The authorization screen is built from the intent the bridge started, and its authorize
        // button is found by its label.
        DeviceAuthActivity screen = Robolectric.buildActivity(DeviceAuthActivity.class, authorize).setup().get();
        byText(screen.getWindow().getDecorView(), screen.getString(cn.com.broadlink.econtrol.plus.R.string.screens_authorize)).performClick();
        ProductAddTest.waitFor(screen::isFinishing);
        // The finished screen's result code and intent are forwarded by hand, since Robolectric
        // does not deliver them between activities.
        shadowOf(mPanel).receiveResult(authorize, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        JSONObject ticket = JSON.parseObject(auth.await().getStrMessage());
        assertEquals(mDid, ticket.getString("did"));
        JSONObject opened = JSON.parseObject(call(mPanel, "BLNativeBridge", "checkDeviceAuth", "{\"ticket\":\"" + ticket.getString("ticket") + "\"}").getStrMessage());
        // The ticket opens exactly one device, this one.
        assertEquals("[\"" + mDid + "\"]", opened.getJSONArray("dids").toJSONString());

        // The property page gets the panel's device in INTENT_DEVICE.
        bridge.execute("openDevicePropertyPage", new JSONArray(java.util.Arrays.asList("{}")), new Answers(webView));
        Intent more = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CommonModuleMoreActivity.class.getName(), more.getComponent().getClassName());
        assertEquals(mDid, ((BLDeviceInfo) more.getSerializableExtra("INTENT_DEVICE")).getDid());
    }
}
