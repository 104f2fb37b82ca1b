/*
 * Drives the app against a local cloud server. Setup runs the loading activity until it starts the
 * account screen, logs in a fresh random user, creates a family and opens the home page. Helpers
 * post a device module to the server and reload the family through the app's update task. The
 * tests then check the stored modules and device list, the family version check, probed devices
 * and deletion, and the websocket status cache with its push handling and reconnection.
 */
package cn.com.broadlink.econtrol.plus.common.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.facebook.FacebookSdk;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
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

import cloud.CloudServer;
import cn.com.broadlink.econtrol.plus.activity.LoadingActivityTest;
import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.activity.LoadingActivity;
import cn.com.broadlink.econtrol.plus.activity.account.AccountMainActivity;
import cn.com.broadlink.econtrol.plus.db.DatabaseHelper;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.http.data.FamilyDataInfo;
import cn.com.broadlink.econtrol.plus.websocket.BLEndpointStatusManager;
import cn.com.broadlink.econtrol.plus.websocket.WebSocketClientFactory;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.data.controller.BLDNADevice;
import cn.com.broadlink.sdk.data.controller.BLStdData;
import cn.com.broadlink.sdk.param.controller.BLStdControlParam;

/** Family data from the cloud, the probed devices and the pushed device status, from the app's start and home page. */
@RunWith(RobolectricTestRunner.class)
public class FamilyDeviceStatusTest {
    /**
     * The did of the one simulated plug that every test uses, and the key its status is cached
     * under.
     */
    private static final String DID = "00000000000000000000a043b0d0e001";
    /** One server for the class: the status manager (a singleton) asks for the socket URL once. */
    private static CloudServer sCloud;
    private EControlApplication mApp;
    private DatabaseHelper mHelper;
    private String mUserId;
    private HomePageActivity mHome;

    @Before
    public void signedInAtHome() throws Exception {
        FacebookSdk.setExecutor(command -> { });
        // The first test starts the server and later tests reuse it, but the trust step below
        // still runs before every test.
        if (sCloud == null) {
            sCloud = CloudServer.start();
        }
        sCloud.trustInThisJvm();
        mApp = (EControlApplication) RuntimeEnvironment.getApplication();
        // Points the app at this server before the loading activity starts, so its startup
        // requests reach it.
        LoadingActivityTest.pointAtCloud(sCloud);
        Robolectric.buildActivity(LoadingActivity.class).setup();
        // Each poll takes the next started activity off the queue, so activities started before
        // the account screen are passed over until it appears.
        waitFor(() -> {
            Intent next = shadowOf(mApp).getNextStartedActivity();
            return next != null && AccountMainActivity.class.getName().equals(next.getComponent().getClassName());
        });
        // A random id gives every test its own user and family on the shared server.
        mUserId = UUID.randomUUID().toString().replace("-", "");
        AppContents.getUserInfo().login(mUserId, mUserId + "@example.com", "secret1", "nick", null, null, null, "s-" + mUserId, 1);
        mHelper = OpenHelperManager.getHelper(mApp, DatabaseHelper.class);
        // The family manager is bound to the helper and the user before a family can be created
        // for them.
        mApp.mBLFamilyManager.init(mHelper, mUserId);
        assertTrue(mApp.mBLFamilyManager.createFamily(mHelper, "Home"));
        mHome = Robolectric.buildActivity(HomePageActivity.class).setup().get();
        // The home page loads the current family in the background, and the tests need its static
        // family field set.
        waitFor(() -> HomePageActivity.mBlFamilyInfo != null);
    }

    @After
    public void leave() {
        // Destroying the singleton and clearing the cache keep status and data from one test out
        // of the next.
        BLEndpointStatusManager.getInstance().destroy();
        mApp.clearDataCache();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        boolean ok = false;
        // Each round re-checks the condition, advances the main looper by 100 ms and sleeps 50 ms
        // for background threads; ok keeps the last result, so after 300 failed rounds (at least
        // 15 s of real sleep) the assertion fails.
        for (int i = 0; i < 300 && !(ok = done.getAsBoolean()); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        assertTrue("timed out", ok);
    }

    /** A device module posted to the server as the add flow posts it (CreateModuleParam). */
    private void addDeviceModule(BLFamilyInfo family, String did, String name) throws Exception {
        JSONObject dev = new JSONObject();
        dev.put("did", did);
        JSONObject module = new JSONObject();
        module.put("name", name);
        module.put("moduletype", 1);
        module.put("moduledev", new JSONArray(Arrays.<Object>asList(dev)));
        JSONObject body = new JSONObject();
        // The body carries the family's current version with the module, and the user and family
        // ids go in headers.
        body.put("version", family.getVersion());
        body.put("moduleinfo", module);
        HttpsURLConnection c = (HttpsURLConnection) new URL("https://" + sCloud.host() + "/appfront/v1/family/module/add").openConnection();
        // With output enabled the connection sends a POST, and getResponseCode below sends the
        // request and reads the status.
        c.setDoOutput(true);
        c.setRequestProperty("userid", mUserId);
        c.setRequestProperty("familyid", family.getFamilyId());
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toJSONString().getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
    }

    /** The family with a device module added on the server, reloaded by the app's task. */
    private BLFamilyInfo reloadedFamily() throws Exception {
        BLFamilyInfo family = HomePageActivity.mBlFamilyInfo;
        addDeviceModule(family, DID, "Plug");
        // A one-element array lets the listener lambda set a flag that the test can poll.
        boolean[] loaded = {false};
        FamilyDataUpdateSingleTask task = new FamilyDataUpdateSingleTask(mHome, mApp.mBLFamilyManager);
        task.setOnLoadListener(() -> loaded[0] = true);
        task.execute(family.getFamilyId());
        waitFor(() -> loaded[0]);
        // The reloaded family is read from the local database, not from the static home-page
        // field.
        return mApp.mBLFamilyManager.queryFamilyInfo(family.getFamilyId());
    }

    private static BLDNADevice device(String did, String name) {
        BLDNADevice device = new BLDNADevice();
        device.setDid(did);
        device.setPid("000000000000000000000000c2750000");
        device.setName(name);
        return device;
    }

    @Test
    public void reloadingAFamilyWritesItsModulesAndDevicesAndSwitchesTheDeviceList() throws Exception {
        // The device list starts empty because the new family has no modules yet.
        assertTrue(mApp.mBLDeviceManager.getDevList().isEmpty());
        BLFamilyInfo family = reloadedFamily();
        // After the one module add, the server's family version is "2", and the reload stores it.
        assertEquals("2", family.getFamilyVersion());
        List<BLModuleInfo> modules = new BLModuleInfoDao(mHelper).queryFamilyAllModuleList(family.getFamilyId());
        assertEquals(1, modules.size());
        assertEquals(DID, modules.get(0).getDid());
        List<BLDeviceInfo> devices = mApp.mBLDeviceManager.getDevList();
        assertEquals(1, devices.size());
        // The device list has switched to the reloaded family's device, named after its module.
        assertEquals("Plug", devices.get(0).getName());
    }

    @Test
    public void theVersionCheckReloadsAChangedFamilyAndDropsOneTheServerNoLongerHas() throws Exception {
        BLFamilyInfo ghost = new BLFamilyInfo();
        ghost.setFamilyId("ghost");
        ghost.setVersion("1");
        FamilyDataInfo data = new FamilyDataInfo();
        data.setFamilystate(BLFamilyManager.STATE_UPDATE);
        data.setFamilyinfo(ghost);
        // A family the server never had is stored locally as if it had come in an update.
        mApp.mBLFamilyManager.createOrUpdateFamilyDate(mHelper, Collections.singletonList(data));
        assertNotNull(mApp.mBLFamilyManager.queryFamilyInfo("ghost"));

        String familyId = HomePageActivity.mBlFamilyInfo.getFamilyId();
        addDeviceModule(HomePageActivity.mBlFamilyInfo, DID, "Plug");
        // The check compares local families with the server's: the unknown one is removed, and the
        // changed one is reloaded with its new version and module.
        mApp.mBLFamilyManager.checkFamilyListUpdateState(mHelper);
        assertNull(mApp.mBLFamilyManager.queryFamilyInfo("ghost"));
        assertEquals("2", mApp.mBLFamilyManager.queryFamilyInfo(familyId).getFamilyVersion());
        assertEquals(1, new BLModuleInfoDao(mHelper).queryFamilyAllModuleList(familyId).size());
    }

    @Test
    public void probedDevicesOfTheFamilyAreKnownOthersOfferedAndADeletedOneIsGone() throws Exception {
        BLFamilyInfo family = reloadedFamily();
        BLDeviceManager manager = mApp.mBLDeviceManager;
        // Only this device is put in the family; the lamp below exists only in the SDK's
        // simulation.
        manager.insterDevice(device(DID, "Plug"), null, family.getFamilyId());
        String lamp = "00000000000000000000a043b0d0e002";
        BLLet.Controller.addDevice(device(lamp, "Lamp"));
        // other tests' simulated devices may be probed too: look at these two only
        waitFor(() -> probed(manager, DID) && probed(manager, lamp));
        // The family's probed device is in the manager's cache, while the lamp, though probed, is
        // not.
        assertNotNull(manager.queryDeivceFromCache(DID));
        assertNull(manager.queryDeivceFromCache(lamp));
        // Deleting removes the device from both cache and database, and the SDK's state for it
        // then becomes 3.
        manager.deleteDevice(manager.queryDeivceFromCache(DID));
        assertNull(manager.queryDeivceFromCache(DID));
        assertNull(manager.queryDeivceFromDB(DID));
        waitFor(() -> BLLet.Controller.queryDeviceState(DID) == 3);
    }

    private static boolean probed(BLDeviceManager manager, String did) {
        // Looks only at the list of probed local Wi-Fi devices, not at the cache.
        for (BLDNADevice found : manager.getLoaclWifiDeviceList()) {
            if (did.equals(found.getDid())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void pushedStatusIsCachedControlResultsUpdateItAndAClosedSocketReconnects() throws Exception {
        BLFamilyInfo family = reloadedFamily();
        mApp.mBLDeviceManager.insterDevice(device(DID, "Plug"), null, family.getFamilyId());
        // Once the device is in the family, the test waits for its first status to reach the
        // cache.
        waitFor(() -> BLEndpointStatusManager.getInstance().getCacheStatus(DID) != null);

        BLStdControlParam set = new BLStdControlParam();
        set.setAct("set");
        set.getParams().add("pwr");
        BLStdData.Value on = new BLStdData.Value();
        on.setVal(1);
        // Each param has its own list of values; this one holds the single value pwr = 1.
        set.getVals().add(new ArrayList<>(Arrays.asList(on)));
        BLLet.Controller.dnaControl(DID, null, set);
        // No direct call here brings the control result into the cache, so the test polls until
        // pwr reads 1.
        waitFor(() -> {
            Map<String, Object> status = BLEndpointStatusManager.getInstance().getCacheStatus(DID);
            return status != null && Integer.valueOf(1).equals(status.get("pwr"));
        });

        // The handler's branches: a push without messageid or of another topic is dropped, a pushed
        // status loses its meta keys, a subscribe-reset entry without data empties the cache.
        org.java_websocket.client.WebSocketClient client = WebSocketClientFactory.getInstance().getWebSocketClient();
        // The device status travels as Base64 JSON; online and did are meta keys that the handler
        // must strip.
        String pushed = Base64.getEncoder().encodeToString("{\"pwr\":7,\"online\":1,\"did\":\"x\"}".getBytes(StandardCharsets.UTF_8));
        String data = "\"data\":{\"endpointId\":\"" + DID + "\",\"data\":\"" + pushed + "\"}";
        client.onMessage("{\"msgtype\":\"push\",\"topic\":\"devpush\"," + data + "}");
        client.onMessage("{\"messageid\":\"1\",\"msgtype\":\"push\",\"topic\":\"scenestatus\"," + data + "}");
        assertEquals(1, BLEndpointStatusManager.getInstance().getCacheStatus(DID).get("pwr"));
        client.onMessage("{\"messageid\":\"1\",\"msgtype\":\"push\",\"topic\":\"devpush\"," + data + "}");
        // Only pwr remains, because the meta keys online and did are gone.
        assertEquals(Collections.singletonMap("pwr", 7), BLEndpointStatusManager.getInstance().getCacheStatus(DID));
        client.onMessage("{\"messageid\":\"2\",\"msgtype\":\"subresetk\",\"data\":{\"devList\":[{\"endpointId\":\"" + DID + "\"}]}}");
        assertTrue(BLEndpointStatusManager.getInstance().getCacheStatus(DID).isEmpty());

        // The value object is already inside set, so changing it turns the same param into pwr =
        // 0.
        on.setVal(0);
        // Handing the control result straight to the status manager updates the cache at once,
        // with no wait.
        BLEndpointStatusManager.getInstance().handlerControlResult(DID, BLLet.Controller.dnaControl(DID, null, set));
        assertEquals(0, BLEndpointStatusManager.getInstance().getCacheStatus(DID).get("pwr"));

        Object first = WebSocketClientFactory.getInstance().getWebSocketClient();
        ((org.java_websocket.client.WebSocketClient) first).closeConnection(1006, "dropped");
        waitFor(() -> WebSocketClientFactory.getInstance().isOpen()
                && WebSocketClientFactory.getInstance().getWebSocketClient() != first);
        // The cached message for the device survives the reconnect.
        assertNotNull(BLEndpointStatusManager.getInstance().getCacheMessage(DID));
    }
}
