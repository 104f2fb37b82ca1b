/*
 * Writes product profiles next to the SDK's script path and creates simulated devices that hold
 * given values. It then checks the rules built on them: battery bars from a percent or a level, a
 * module's status value and its stored status row, and how app tag, scene show and device groups
 * are written into and read from a module's extend JSON.
 */
package cn.com.broadlink.econtrol.plus.common.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.com.broadlink.econtrol.plus.data.BLDevApplianceInfo;
import cn.com.broadlink.econtrol.plus.data.BLDeviceBatterInfo;
import cn.com.broadlink.econtrol.plus.data.BLInstantiationDevGroupInfo;
import cn.com.broadlink.econtrol.plus.db.DatabaseHelper;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleStatusInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleStatusInfo;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.data.controller.BLDNADevice;
import cn.com.broadlink.sdk.data.controller.BLStdData;
import cn.com.broadlink.sdk.param.controller.BLStdControlParam;

/** The rules the device/module status and the module extend data rest on, on the simulated devices. */
@RunWith(RobolectricTestRunner.class)
public class StatusRulesTest {

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        boolean ok = false;
        // Up to 200 rounds of 100 ms of looper time and 25 ms of real sleep, so at least 5 s pass
        // before the assertion fails.
        for (int i = 0; i < 200 && !(ok = done.getAsBoolean()); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(25);
        }
        assertTrue("timed out", ok);
    }

    /** A product profile (what the SDK keeps beside the product's script) with these interfaces. */
    private static void profile(String pid, String intfs) throws Exception {
        // The profile file sits in the same directory as the product's script and is named after
        // the pid with a .profile suffix.
        File dir = new File(BLStorageUtils.getScriptAbsolutePath(pid)).getParentFile();
        dir.mkdirs();
        // The profile has one suid whose interfaces are the given fragment, so callers write only
        // the interface entries.
        Files.write(new File(dir, pid + ".profile").toPath(), ("{\"srvs\":[\"2.1.1\"],\"issubdev\":0,\"suids\":[{\"suid\":\"u\",\"intfs\":{"
                + intfs + "}}]}").getBytes(StandardCharsets.UTF_8));
    }

    /** A simulated device of that product holding these values. */
    private static BLDeviceInfo device(String did, String pid, Object... keyValues) {
        BLDNADevice dna = new BLDNADevice();
        dna.setDid(did);
        dna.setPid(pid);
        // The device is registered with the SDK's simulation before any control call is sent to
        // it.
        BLLet.Controller.addDevice(dna);
        BLStdControlParam set = new BLStdControlParam();
        set.setAct("set");
        // keyValues holds key, value pairs; each key becomes a param with a one-element value
        // list, and all of them go in a single set call.
        for (int i = 0; i < keyValues.length; i += 2) {
            set.getParams().add((String) keyValues[i]);
            BLStdData.Value value = new BLStdData.Value();
            value.setVal(keyValues[i + 1]);
            set.getVals().add(new ArrayList<>(Collections.singletonList(value)));
        }
        assertTrue(BLLet.Controller.dnaControl(did, null, set).succeed());
        BLDeviceInfo info = new BLDeviceInfo();
        info.setDid(did);
        info.setPid(pid);
        return info;
    }

    private static BLDeviceBatterInfo battery(BLDeviceInfo device) throws InterruptedException {
        // The query runs asynchronously, and its result is read from the cache once it arrives.
        BLDevStatusUtils.getInstance().queryAsync(device);
        waitFor(() -> BLDevStatusUtils.getInstance().queryCachedInfo(device) != null);
        return (BLDeviceBatterInfo) BLDevStatusUtils.getInstance().queryCachedInfo(device);
    }

    @Test
    public void batteryBarsFromPercentOrLevelPercentWinsAndAnUnansweredQueryIsCached() throws Exception {
        // Three products: percent with charging state, level only, and both.
        profile("p0000000000000000000000000000001", "\"battery\":[{\"idx\":1,\"act\":1,\"in\":[2,0,100,1]}],"
                + "\"chargingstate\":[{\"idx\":1,\"act\":1,\"in\":[1,0,1]}]");
        profile("p0000000000000000000000000000002", "\"batterylevel\":[{\"idx\":1,\"act\":1,\"in\":[1,0,1,2,3]}]");
        profile("p0000000000000000000000000000003", "\"battery\":[{\"idx\":1,\"act\":1,\"in\":[2,0,100,1]}],"
                + "\"batterylevel\":[{\"idx\":1,\"act\":1,\"in\":[1,0,1,2,3]}]");

        BLDeviceBatterInfo percent = battery(device("d0000000000000000000000000000001", "p0000000000000000000000000000001",
                "battery", 61, "chargingstate", 1));
        // 61 percent gives 4 bars, and a charging state of 1 sets batteryState.
        assertEquals(4, percent.gearVal);
        assertTrue(percent.batteryState);
        assertTrue(percent.isWifiType);
        // With level only, level 2 gives 3 bars and level 4 gives 5.
        assertEquals(3, battery(device("d0000000000000000000000000000002", "p0000000000000000000000000000002", "batterylevel", 2)).gearVal);
        assertEquals(5, battery(device("d0000000000000000000000000000004", "p0000000000000000000000000000002", "batterylevel", 4)).gearVal);
        // When both are present the percent wins: 10 percent gives 1 bar although the level is 4.
        assertEquals(1, battery(device("d0000000000000000000000000000003", "p0000000000000000000000000000003",
                "batterylevel", 4, "battery", 10)).gearVal);

        BLDeviceInfo offline = new BLDeviceInfo();
        offline.setDid("d0000000000000000000000000000009");
        offline.setPid("p0000000000000000000000000000001");
        // This device was never added to the simulation, so its query gets no answer, yet a result
        // with gear -1 and batteryState false is still cached.
        BLDeviceBatterInfo none = battery(offline);
        assertEquals(-1, none.gearVal);
        assertFalse(none.batteryState);
    }

    @Test
    public void aPlugModuleGetsItsPwrValueAndStoredStatusRowOthersNoValue() throws Exception {
        // Only the first product has a pwr interface, though both devices below are set to pwr =
        // 1.
        profile("p0000000000000000000000000000011", "\"pwr\":[{\"idx\":1,\"act\":3,\"in\":[1,0,1]}]");
        profile("p0000000000000000000000000000012", "\"temp\":[{\"idx\":1,\"act\":1,\"in\":[2,0,100,1]}]");
        BLDeviceManager manager = BLDeviceManager.getInstance(RuntimeEnvironment.getApplication());
        for (String[] d : new String[][]{{"d0000000000000000000000000000011", "p0000000000000000000000000000011"},
                {"d0000000000000000000000000000012", "p0000000000000000000000000000012"}}) {
            device(d[0], d[1], "pwr", 1);
            BLDNADevice found = new BLDNADevice();
            found.setDid(d[0]);
            found.setPid(d[1]);
            manager.scanNewDevice(found, true);
        }
        DatabaseHelper helper = OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DatabaseHelper.class);
        // Two status rows for module m-plug, with values 0 and 1 and an icon path each.
        for (int value = 0; value < 2; value++) {
            BLModuleStatusInfo row = new BLModuleStatusInfo();
            row.setModuleId("m-plug");
            row.setValue(value);
            row.setIconPath("icon-" + value);
            new BLModuleStatusInfoDao(helper).create(row);
        }
        BLModuleInfo plug = new BLModuleInfo();
        plug.setModuleId("m-plug");
        plug.setDid("d0000000000000000000000000000011");
        Object[] got = new Object[2];
        // The callback gets the module's pwr value and the status row whose value matches it.
        BLModuleStatusUtils.getInstance().queryStatus(helper, plug, (module, value, info) -> {
            got[0] = value;
            got[1] = info.getIconPath();
        });
        waitFor(() -> got[1] != null);
        // pwr = 1 picks the row with value 1 and its icon "icon-1".
        assertEquals(1, got[0]);
        assertEquals("icon-1", got[1]);

        BLModuleInfo sensor = new BLModuleInfo();
        sensor.setDid("d0000000000000000000000000000012");
        // The sensor's product has no pwr interface, so the synchronous value is null although the
        // device holds pwr = 1.
        assertNull(BLModuleStatusUtils.getInstance().queryModuleStatuValueSync(sensor));
    }

    @Test
    public void appTagSceneShowAndGroupsAreWrittenIntoAndReadFromTheExtendJson() throws Exception {
        BLModuleInfo module = new BLModuleInfo();
        // A module with no extend data reads as tagged "scene-wxmp".
        assertEquals("scene-wxmp", BLModuleUtils.readAppTag(module));
        module.setExtern("{\"other\":1}");
        BLModuleUtils.reWriteAppTag(module, "app");
        // Rewriting the tag to "app" makes readAppTag return null, and other keys in the extend
        // JSON are kept.
        assertNull(BLModuleUtils.readAppTag(module));
        assertEquals(1, new JSONObject(module.getExtern()).getInt("other"));
        // The string overload returns the rewritten JSON, which the caller stores back itself.
        module.setExtern(BLModuleUtils.reWriteAppTag(module.getExtern(), "scene-wxmp"));
        assertEquals("scene-wxmp", BLModuleUtils.readAppTag(module));

        // A plain "0" reads as "false", and a plain "fromsetupapp" reads as "true".
        assertEquals("false", BLModuleUtils.readSceneShow("0"));
        assertEquals("true", BLModuleUtils.readSceneShow("fromsetupapp"));
        // Rewriting a plain platform string gives JSON that keeps it under "platform" next to the
        // new show flag.
        String show = BLModuleUtils.reWriteSceneShow("fromsetupapp", "false");
        assertEquals("fromsetupapp", new JSONObject(show).getString("platform"));
        assertEquals("false", BLModuleUtils.readSceneShow(show));
        assertEquals("true", BLModuleUtils.readSceneShow(BLModuleUtils.reWriteSceneShow(show, "true")));

        String extend = BLModuleUtils.rePackageModuleExtend("{\"keep\":2}", group("Lamp", "pwr", "bright"));
        extend = BLModuleUtils.rePackageModuleExtend(extend, group("Fan", "pwr"));
        // Light has the same params as Lamp in a different order, so it replaces Lamp; Fan stays,
        // which leaves two groups.
        extend = BLModuleUtils.rePackageModuleExtend(extend, group("Light", "bright", "pwr"));
        List<BLInstantiationDevGroupInfo> groups = BLModuleUtils.getInstantiationDevGroupInfo(extend);
        assertEquals(2, groups.size());
        assertEquals("Light", BLModuleUtils.queryGroupInfo(groups, Arrays.asList("pwr", "bright")).getVDevice().getName());
        assertEquals(2, new JSONObject(extend).getInt("keep"));
        // Extend data that is not JSON gives null, not an empty list.
        assertNull(BLModuleUtils.getInstantiationDevGroupInfo("not json"));
    }

    private static BLInstantiationDevGroupInfo group(String name, String... params) {
        BLInstantiationDevGroupInfo group = new BLInstantiationDevGroupInfo();
        group.setParams(new ArrayList<>(Arrays.asList(params)));
        BLDevApplianceInfo appliance = new BLDevApplianceInfo();
        appliance.setName(name);
        group.setVDevice(appliance);
        return group;
    }
}
