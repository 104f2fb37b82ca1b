/*
 * Robolectric tests of the device information, sub-device list, group name and firmware screens,
 * against one CloudServer shared by every test in the class. Setup runs the loading screen until
 * it moves to the account screen, logs in a fresh random user, creates a family, opens the home
 * page, registers a simulated gateway and sub-device with the SDK, posts a module for each to the
 * server, reloads the family and caches both devices. Each test builds one screen from that state,
 * polls the main looper until it settles, and checks views, data stored on the server or the SDK's
 * firmware version. Random user and device ids keep one test's data apart from the others on the
 * shared server.
 */
package cn.com.broadlink.econtrol.plus.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.facebook.FacebookSdk;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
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
import org.robolectric.shadows.ShadowToast;

import cloud.CloudServer;
import cloud.DevicePaths;
import cloud.LockPaths;
import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.account.AccountMainActivity;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.common.app.FamilyDataUpdateSingleTask;
import cn.com.broadlink.econtrol.plus.data.BLDevParamsGroupInfo;
import cn.com.broadlink.econtrol.plus.data.BLModuleType;
import cn.com.broadlink.econtrol.plus.db.DatabaseHelper;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.http.data.FwVersionInfo;
import cn.com.broadlink.econtrol.plus.view.InputTextView;
import cn.com.broadlink.econtrol.plus.websocket.BLEndpointStatusManager;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.data.controller.BLDNADevice;

/** A device's information, sub-devices, group name and firmware, on a device added to the user's family. */
@RunWith(RobolectricTestRunner.class)
public class DeviceInfoScreensTest {
    /**
     * Device type of both simulated devices and the type firmware is published for; TYPE + 1
     * stands for a type these devices do not have.
     */
    private static final int TYPE = 10039;
    /**
     * Static, so the server started on the first setup is reused by every later test in the class.
     */
    private static CloudServer sCloud;
    private EControlApplication mApp;
    private DatabaseHelper mHelper;
    private String mUserId;
    private String mGateway;
    private String mSub;
    private BLFamilyInfo mFamily;

    @Before
    public void deviceInTheFamily() throws Exception {
        FacebookSdk.setExecutor(command -> { });
        if (sCloud == null) {
            sCloud = CloudServer.start();
        }
        // Done on every setup, even when the server already runs.
        sCloud.trustInThisJvm();
        mApp = (EControlApplication) RuntimeEnvironment.getApplication();
        LoadingActivityTest.pointAtCloud(sCloud);
        Robolectric.buildActivity(LoadingActivity.class).setup();
        // getNextStartedActivity removes each intent it returns, so the loop discards earlier
        // starts until the account screen appears.
        waitFor(() -> {
            Intent next = shadowOf(mApp).getNextStartedActivity();
            return next != null && AccountMainActivity.class.getName().equals(next.getComponent().getClassName());
        });
        // A 32-character id without dashes; a new one each test keeps the shared server's data
        // apart.
        mUserId = UUID.randomUUID().toString().replace("-", "");
        AppContents.getUserInfo().login(mUserId, mUserId + "@example.com", "secret1", "nick", null, null, null, "s-" + mUserId, 1);
        mHelper = OpenHelperManager.getHelper(mApp, DatabaseHelper.class);
        mApp.mBLFamilyManager.init(mHelper, mUserId);
        // createFamily must succeed before the home page opens, since the page loads that family.
        assertTrue(mApp.mBLFamilyManager.createFamily(mHelper, "Home"));
        HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class).setup().get();
        // The home page sets the static family asynchronously.
        waitFor(() -> HomePageActivity.mBlFamilyInfo != null);
        // a gateway and its sub-device, as the add flow leaves them: simulated devices and modules
        mGateway = UUID.randomUUID().toString().replace("-", "");
        mSub = UUID.randomUUID().toString().replace("-", "");
        BLDNADevice gateway = device(mGateway, null, "Hub");
        // The sub-device's parent did is the gateway's.
        BLDNADevice sub = device(mSub, mGateway, "Lamp");
        BLLet.Controller.addDevice(gateway);
        BLLet.Controller.addDevice(sub);
        // Each post must carry the family's current version; the second post uses the version
        // returned by the first.
        String version = addModule(mGateway, null, "Hub", HomePageActivity.mBlFamilyInfo.getVersion());
        addModule(mGateway, mSub, "Lamp", version);
        // An array, so the listener lambda can set the flag.
        boolean[] loaded = {false};
        FamilyDataUpdateSingleTask task = new FamilyDataUpdateSingleTask(home, mApp.mBLFamilyManager);
        task.setOnLoadListener(() -> loaded[0] = true);
        task.execute(HomePageActivity.mBlFamilyInfo.getFamilyId());
        waitFor(() -> loaded[0]);
        // Re-read after the reload so the static family carries the version the module posts
        // produced.
        mFamily = mApp.mBLFamilyManager.queryFamilyInfo(HomePageActivity.mBlFamilyInfo.getFamilyId());
        HomePageActivity.mBlFamilyInfo = mFamily;
        mApp.mBLDeviceManager.insterDevice(gateway, null, mFamily.getFamilyId());
        mApp.mBLDeviceManager.insterDevice(sub, null, mFamily.getFamilyId());
    }

    @After
    public void leave() {
        // Leaves no endpoint status work or cached data for the next test.
        BLEndpointStatusManager.getInstance().destroy();
        mApp.clearDataCache();
    }

    /**
     * Devices differ only in did, parent did and name; pid, MAC and type are the same, and the MAC
     * is what the info screen must show.
     */
    private static BLDNADevice device(String did, String pdid, String name) {
        BLDNADevice device = new BLDNADevice();
        device.setDid(did);
        device.setpDid(pdid);
        device.setPid("000000000000000000000000c2750000");
        device.setMac("b4:43:0d:00:00:01");
        device.setType(TYPE);
        device.setName(name);
        return device;
    }

    /** A module posted as the add flow posts it (module add, CreateModuleParam's shape). */
    private String addModule(String did, String sdid, String name, String version) throws Exception {
        JSONObject dev = new JSONObject();
        dev.put("did", did);
        dev.put("sdid", sdid);
        JSONObject module = new JSONObject();
        module.put("name", name);
        module.put("moduletype", BLModuleType.T_DEVICE);
        module.put("moduledev", new JSONArray(Arrays.<Object>asList(dev)));
        JSONObject body = new JSONObject();
        body.put("version", version);
        body.put("moduleinfo", module);
        HttpsURLConnection c = (HttpsURLConnection) new URL("https://" + sCloud.host() + "/appfront/v1/family/module/add").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("userid", mUserId);
        c.setRequestProperty("familyid", HomePageActivity.mBlFamilyInfo.getFamilyId());
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toJSONString().getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
        return JSONObject.parseObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getString("version");
    }

    /**
     * Reads modules from the local database, so the family reload must have run first; fails if no
     * module has the name.
     */
    private BLModuleInfo module(String name) throws Exception {
        for (BLModuleInfo info : new BLModuleInfoDao(mHelper).queryFamilyAllModuleList(mFamily.getFamilyId())) {
            if (name.equals(info.getName())) {
                return info;
            }
        }
        throw new AssertionError("no module " + name);
    }

    /**
     * Up to 300 rounds, each advancing the main looper 100 ms and sleeping 50 ms (about 15 s); ok
     * keeps the last checked value, and the condition is not checked again after the last round.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        boolean ok = false;
        for (int i = 0; i < 300 && !(ok = done.getAsBoolean()); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        assertTrue("timed out", ok);
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void click(View view) {
        // Runs main-thread work due within the next second before the click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        view.performClick();
    }

    @Test
    public void showsTheDeviceInformationAndNoLookupLeavesTheMachine() throws Exception {
        Intent intent = new Intent(mApp, DeviceInfoActivity.class);
        intent.putExtra("INTENT_DEVICE", mApp.mBLDeviceManager.queryDeivceFromCache(mGateway));
        intent.putExtra("INTENT_MODEL", module("Hub"));
        DeviceInfoActivity activity = Robolectric.buildActivity(DeviceInfoActivity.class, intent).setup().get();
        String loading = activity.getString(R.string.str_common_loading);
        // Both the firmware and cloud fields start with the loading text; waiting until both
        // change means their lookups have finished.
        waitFor(() -> !loading.equals(text(activity, R.id.tv_firmware)) && !loading.equals(text(activity, R.id.device_cloud)));
        assertEquals(mGateway, text(activity, R.id.tv_did));
        assertEquals("b4:43:0d:00:00:01", text(activity, R.id.tv_mac));
        // The simulated gateway reports firmware version 1.
        assertEquals("1", text(activity, R.id.tv_firmware));
        assertEquals(activity.getString(R.string.str_local_online), text(activity, R.id.connect_status));
        // the cloud hosts and the IP location service are never looked up: names resolve only from the test hosts file
        String fail = activity.getString(R.string.str_fail_tip);
        assertEquals(fail, text(activity, R.id.device_cloud));
        assertEquals(fail, text(activity, R.id.data_cloud));
        assertEquals(fail, text(activity, R.id.device_sdk));
    }

    @Test
    public void listsTheGatewaysSubDevices() throws Exception {
        Intent intent = new Intent(mApp, DeviceSubInfoActivity.class);
        intent.putExtra("INTENT_DEVICE", mApp.mBLDeviceManager.queryDeivceFromCache(mGateway));
        intent.putExtra("INTENT_MODULE", module("Hub"));
        DeviceSubInfoActivity activity = Robolectric.buildActivity(DeviceSubInfoActivity.class, intent).setup().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.rlv_dev_list);
        // Waits for one adapter item and for it to be laid out, so getChildAt(0) is its card.
        waitFor(() -> list.getAdapter().getItemCount() == 1 && list.getChildCount() == 1);
        View card = list.getChildAt(0);
        // The labels use a full-width colon, which the exact match must keep.
        assertEquals("Name：Lamp", ((TextView) card.findViewById(R.id.tv_dev_name)).getText().toString());
        assertEquals("did：" + mSub, ((TextView) card.findViewById(R.id.tv_dev_id)).getText().toString());
        assertEquals("hw：v1", ((TextView) card.findViewById(R.id.tv_dev_hw)).getText().toString());
    }

    @Test
    public void setsTheNameOfADeviceGroupOnTheServerAndInTheDatabase() throws Exception {
        BLDevParamsGroupInfo group = new BLDevParamsGroupInfo();
        group.setName("Channel 1");
        group.setParams(Arrays.asList("pwr1"));
        group.setPredefinedcategory(Arrays.asList("light"));
        BLModuleInfo hub = module("Hub");
        Intent intent = new Intent(mApp, DeviceGroupSetActivity.class);
        intent.putExtra("INTENT_PARAM", group);
        intent.putExtra("INTENT_DEVICE", mApp.mBLDeviceManager.queryDeivceFromCache(mGateway));
        intent.putExtra("INTENT_MODULE", hub);
        DeviceGroupSetActivity activity = Robolectric.buildActivity(DeviceGroupSetActivity.class, intent).setup().get();
        ((InputTextView) activity.findViewById(R.id.name_view)).getEditText().setText("Desk light");
        // The right button in the title bar saves the name.
        click(activity.getRightButton());
        waitFor(activity::isFinishing);
        String stored = LockPaths.module(sCloud, mUserId, mFamily.getFamilyId(), hub.getModuleId()).getString("extend");
        // The server keeps the group inside the module's extend text, with the new name and its
        // params.
        assertTrue(stored, stored.contains("Desk light") && stored.contains("pwr1"));
        assertTrue(new BLModuleInfoDao(mHelper).queryForId(hub.getModuleId()).getExtend().contains("Desk light"));
    }

    @Test
    public void offersOnlyNewerFirmwareNewestFirstAndUpdatesToTheChosenOne() throws Exception {
        DevicePaths.publishFirmware(sCloud, TYPE, "2", "二", "Two");
        DevicePaths.publishFirmware(sCloud, TYPE, "10", "十", "Ten");
        // The non-numeric "beta" and the other type's "99" must not be offered.
        DevicePaths.publishFirmware(sCloud, TYPE, "beta", "", "Beta");
        DevicePaths.publishFirmware(sCloud, TYPE + 1, "99", "", "Another type");
        Intent intent = new Intent(mApp, DevFirmwareVersionActivity.class);
        intent.putExtra("INTENT_ID", mGateway);
        DevFirmwareVersionActivity versions = Robolectric.buildActivity(DevFirmwareVersionActivity.class, intent).setup().get();
        waitFor(() -> "v1".equals(text(versions, R.id.fw_version_view)));
        ListView list = (ListView) versions.findViewById(R.id.version_listview);
        // Only 10 and 2 remain, with 10 first, so versions are compared as numbers, not as text
        // (where "10" sorts before "2").
        waitFor(() -> list.getChildCount() == 2);
        assertEquals("v10", ((TextView) list.getChildAt(0).findViewById(R.id.version)).getText().toString());
        assertEquals("v2", ((TextView) list.getChildAt(1).findViewById(R.id.version)).getText().toString());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Position 1 is v2, the second row.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent chosen = shadowOf(versions).getNextStartedActivity();
        assertEquals(DevFirmwareVersionInfoActivity.class.getName(), chosen.getComponent().getClassName());
        DevFirmwareVersionInfoActivity info = Robolectric.buildActivity(DevFirmwareVersionInfoActivity.class, chosen).setup().get();
        // The screen shows the last text given when "2" was published.
        assertEquals("Two", text(info, R.id.update_content));
        click(info.findViewById(R.id.btn_force_update));
        String succeeded = info.getString(R.string.str_common_upgrade_succeed);
        waitFor(() -> succeeded.equals(text(info, R.id.btn_update_hint)));
        // The update reached the simulated gateway, which now reports version 2.
        assertEquals("2", BLLet.Controller.queryFirmwareVersion(mGateway).getVersion());
    }

    @Test
    public void theAdvancedUpdateTakesOnlyABinFileAddress() throws Exception {
        Intent intent = new Intent(mApp, DevFirmwareAdvancedUpdateActivity.class);
        intent.putExtra("INTENT_ID", mGateway);
        // The version the screen is told the device currently has.
        intent.putExtra("INTENT_VALUE", "1");
        DevFirmwareAdvancedUpdateActivity activity = Robolectric.buildActivity(DevFirmwareAdvancedUpdateActivity.class, intent).setup().get();
        EditText url = (EditText) activity.findViewById(R.id.force_update_url);
        // ".Bin" with a capital B is refused with the err_url toast, and the version stays 1.
        url.setText("https://" + sCloud.host() + "/fw/7.Bin");
        click(activity.findViewById(R.id.btn_force_update));
        assertEquals(activity.getString(R.string.err_url), ShadowToast.getTextOfLatestToast());
        assertEquals("1", BLLet.Controller.queryFirmwareVersion(mGateway).getVersion());

        url.setText("https://" + sCloud.host() + "/fw/7.bin");
        click(activity.findViewById(R.id.btn_force_update));
        String succeeded = activity.getString(R.string.str_common_upgrade_succeed);
        waitFor(() -> succeeded.equals(text(activity, R.id.btn_update_hint)));
        // The simulated device ends on version 7 for the address ".../7.bin".
        assertEquals("7", BLLet.Controller.queryFirmwareVersion(mGateway).getVersion());
    }

    @Test
    public void aSubDeviceIsAskedThroughItsGatewayAndItsUpdateNeedsTheWifiName() throws Exception {
        Intent intent = new Intent(mApp, DeviceInfoActivity.class);
        intent.putExtra("INTENT_DEVICE", mApp.mBLDeviceManager.queryDeivceFromCache(mSub));
        intent.putExtra("INTENT_MODEL", module("Lamp"));
        DeviceInfoActivity shown = Robolectric.buildActivity(DeviceInfoActivity.class, intent).setup().get();
        waitFor(() -> "1".equals(text(shown, R.id.tv_firmware)));
        // For a sub-device the cloud and connection-status rows are hidden.
        assertEquals(View.GONE, shown.findViewById(R.id.ll_device_cloud).getVisibility());
        assertEquals(View.GONE, shown.findViewById(R.id.ll_connect_status).getVisibility());

        // Built directly, with an empty changelog, instead of being picked from the version list.
        FwVersionInfo five = new FwVersionInfo();
        five.setVersion("5");
        five.setUrl("https://" + sCloud.host() + "/fw/" + TYPE + "/5.bin");
        five.setChangelog(new FwVersionInfo.ChangeLog());
        intent = new Intent(mApp, DevFirmwareVersionInfoActivity.class);
        intent.putExtra("INTENT_ID", mGateway);
        intent.putExtra("INTENT_SUB_ID", mSub);
        intent.putExtra("INTENT_OBJECT", five);
        DevFirmwareVersionInfoActivity update = Robolectric.buildActivity(DevFirmwareVersionInfoActivity.class, intent).setup().get();
        // A sub id in the intent makes the Wi-Fi name input appear.
        assertEquals(View.VISIBLE, update.findViewById(R.id.ll_wifi_input).getVisibility());
        click(update.findViewById(R.id.btn_force_update));
        // Updating with an empty Wi-Fi name is refused with a toast asking for it.
        assertEquals(update.getString(R.string.str_wifi_ssid), ShadowToast.getTextOfLatestToast());
        ((EditText) update.findViewById(R.id.force_update_ssid)).setText("HomeNet");
        click(update.findViewById(R.id.btn_force_update));
        String succeeded = update.getString(R.string.str_common_upgrade_succeed);
        waitFor(() -> succeeded.equals(text(update, R.id.btn_update_hint)));
        // The sub-device's version is read through its gateway; the gateway itself stays on
        // version 1.
        assertEquals("5", BLLet.Controller.devSubDevVersion(mGateway, mSub, null).getVersion());
        assertEquals("1", BLLet.Controller.queryFirmwareVersion(mGateway).getVersion());
    }
}
