/*
 * Tests single device-panel screens, each built from a hand-made intent instead of the whole add
 * flow. These cover the AC match screen fed from code libraries written where a download stores
 * them, the set-top box provider list with its place chooser and code download from a local
 * CloudServer, and the music player's command picker with the relay that forwards its command.
 * Setup signs in, opens the home page for a family and registers the RM with the SDK controller.
 * Teardown clears the test location and the static family and stops the cloud. started drains the
 * app's started intents until one for the wanted class turns up, and waitFor moves the main looper
 * on between polls.
 */
package cn.com.broadlink.econtrol.plus.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.facebook.FacebookSdk;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import cloud.CloudServer;
import cloud.IrCodePaths;
import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.scene.DevCmdsTransferStationActivity;
import cn.com.broadlink.econtrol.plus.activity.scene.SceneSelectDevListActivity;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.sdk.data.controller.BLStdData;
import cn.com.broadlink.econtrol.plus.activity.module.AddRmSubModuleActivity;
import cn.com.broadlink.econtrol.plus.activity.rm.RMCloudAcMatchFailActivity;
import cn.com.broadlink.econtrol.plus.activity.rm.RMNewCloudAcMatchActivity;
import cn.com.broadlink.econtrol.plus.activity.rm.RMNewStbMatchActivity;
import cn.com.broadlink.econtrol.plus.activity.rm.RMStbAddressChooseActivity;
import cn.com.broadlink.econtrol.plus.activity.rm.RMStbBrandListActivity;
import cn.com.broadlink.econtrol.plus.activity.rm.RMStbProvinceListActivity;
import cn.com.broadlink.econtrol.plus.common.BLEncryptUtils;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.common.app.AppServiceManager;
import cn.com.broadlink.econtrol.plus.common.app.BLStorageUtils;
import cn.com.broadlink.econtrol.plus.db.DatabaseHelper;
import cn.com.broadlink.econtrol.plus.db.dao.ProvinceCityInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRmBrandInfo;
import cn.com.broadlink.econtrol.plus.http.data.RmIrTreeResult;
import cn.com.broadlink.econtrol.plus.http.data.RmStbProviderInfo;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.data.controller.BLDNADevice;
import cn.com.broadlink.sdk.param.controller.BLStdControlParam;

/**
 * Device panel screens of a signed-in home: the RM remote's (matching an air conditioner's codes,
 * choosing a set-top box provider) and the music player's command picker.
 */
@RunWith(RobolectricTestRunner.class)
public class RmRemoteTest {
    /**
     * The RM's device id and product id, set on the controller's device and on the device info
     * that acMatch passes in.
     */
    private static final String RM = "00000000000000000000a0f1c0de0016";
    private static final String RM_PID = "000000000000000000000000a1270000";
    private CloudServer mCloud;

    /**
     * The cloud must be running and the app pointed at it before login and the home page. The
     * tests then read the static family that the home page leaves behind.
     */
    @Before
    public void homeWithAnRm() throws Exception {
        FacebookSdk.setExecutor(command -> { });
        mCloud = CloudServer.start();
        mCloud.trustInThisJvm();
        LoadingActivityTest.pointAtCloud(mCloud);
        AppContents.getUserInfo().login("user-rm", "rm@example.com", "secret1", "Remy", null, null, null, "session-rm", 1);
        HomePageActivityTest.open(HomePageActivityTest.startAppWithFamilies("Home"));
        BLDNADevice rm = new BLDNADevice();
        rm.setDid(RM);
        rm.setPid(RM_PID);
        rm.setName("RM");
        BLLet.Controller.addDevice(rm);
        // the app's helper outlives a test: no areas stored by an earlier one
        new ProvinceCityInfoDao(OpenHelperManager.getHelper(app(), DatabaseHelper.class)).deleteBuilder().delete();
    }

    @After
    public void stopCloud() {
        AMapLocationClient.setTestLocation(null);
        HomePageActivity.mBlFamilyInfo = null;
        mCloud.stop();
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Polls up to 400 times. Each round moves the main looper on by 600 ms and sleeps 25 ms so
     * background threads can progress, which caps real waiting at about 10 s before "timed out"
     * fails.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            Thread.sleep(25);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /**
     * Takes started intents one at a time and drops those for other classes until one names the
     * type; a one-slot array carries it out of the lambda. Dropped intents are gone, so a later
     * call cannot find them.
     */
    private static Intent started(Class<?> type) throws InterruptedException {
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
     * Moves the looper on by 600 ms before the click so delayed work runs first, then drains it so
     * the click's posted work ends before the next assert.
     */
    private static void click(View view) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sends a "get" for "irda" to the RM through the controller and returns the first value of the
     * first entry; tests poll it after key presses.
     */
    private static Object irSent() {
        BLStdControlParam get = new BLStdControlParam();
        get.setAct("get");
        get.getParams().add("irda");
        return BLLet.Controller.dnaControl(RM, null, get).getData().getVals().get(0).get(0).getVal();
    }

    // ---- air conditioner codes ----

    /** A code library the match screen reads, named by its address as a download stores it. */
    private static String acCode(String name, int min, int max) throws Exception {
        // The file name is the MD5 of this URL inside CONCODE_PATH, so the match screen finds the
        // library without downloading it. The URL is returned for INTENT_ARRAY.
        String url = "https://" + AppServiceManager.getInstance().getHost() + "/ircode/ac/" + name + ".bin";
        File file = new File(BLStorageUtils.CONCODE_PATH, BLEncryptUtils.MD5String(url));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), ("{\"name\":\"" + name + "\",\"min_temperature\":" + min + ",\"max_temperature\":" + max
                + ",\"mode\":[1,4],\"mode_count\":2,\"status\":[0,1],\"status_count\":2,\"windspeed\":[3,1,2],\"windspeed_count\":3}")
                .getBytes(StandardCharsets.UTF_8));
        return url;
    }

    /**
     * URLs and ids are paired by index, with ids counting up from 101. With two URLs the second
     * gets 102, the irid the first test expects. The brand is id 7 and the device is the RM.
     */
    private static RMNewCloudAcMatchActivity acMatch(int mode, String... urls) {
        BLDeviceInfo device = new BLDeviceInfo();
        device.setDid(RM);
        device.setPid(RM_PID);
        BLRmBrandInfo brand = new BLRmBrandInfo();
        brand.setBrandid(7);
        ArrayList<String> ids = new ArrayList<>();
        for (int i = 0; i < urls.length; i++) {
            ids.add(String.valueOf(101 + i));
        }
        Intent intent = new Intent(app(), RMNewCloudAcMatchActivity.class);
        intent.putExtra("INTENT_TYPE", mode);
        intent.putExtra("INTENT_DEVICE", device);
        intent.putStringArrayListExtra("INTENT_ARRAY", new ArrayList<>(Arrays.asList(urls)));
        intent.putStringArrayListExtra("INTENT_ARRAY_REF", ids);
        intent.putExtra("INTENT_CAT", brand);
        intent.putExtra("INTENT_IMAGE_PATH", "ac.png");
        return Robolectric.buildActivity(RMNewCloudAcMatchActivity.class, intent).setup().get();
    }

    /** The pager's page of the current item. */
    private static View page(Activity match) throws Exception {
        // Child order can differ from item order, so each child's private layout position is read
        // through reflection and compared to the current item.
        ViewPager pager = match.findViewById(R.id.vp_content);
        Field position = ViewPager.LayoutParams.class.getDeclaredField("position");
        position.setAccessible(true);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            if ((int) position.get(child.getLayoutParams()) == pager.getCurrentItem()) {
                return child;
            }
        }
        throw new AssertionError("no page " + pager.getCurrentItem());
    }

    /**
     * Uses MODE_HOT with two libraries. A dialog shows on open, and the match buttons stay hidden
     * until a key has sent a code.
     */
    @Test
    public void anAirConditionersOfferedCodesAreTriedOnTheRmAndTheOneThatWorksIsKept() throws Exception {
        String first = acCode("first", 16, 30);
        String second = acCode("second", 24, 30);
        RMNewCloudAcMatchActivity match = acMatch(RMNewCloudAcMatchActivity.MODE_HOT, first, second);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Code 1 of 2", match.getTitle().toString());
        assertEquals(View.GONE, match.findViewById(R.id.ll_match).getVisibility());

        // the power key sends the page's code, built for its state (on, 23 degrees, cool, lowest fan)
        click(page(match).findViewById(R.id.btn_pwr));
        waitFor(() -> String.valueOf(irSent()).startsWith("41430026"));
        assertEquals(View.VISIBLE, match.findViewById(R.id.ll_match).getVisibility());

        // Rejecting moves on to the last page. The negative button's text changes there because no
        // hot code is left after it.
        click(match.findViewById(R.id.btn_match_negative));
        assertEquals("Code 2 of 2", match.getTitle().toString());
        assertEquals("Does not work, match another way", ((Button) match.findViewById(R.id.btn_match_negative)).getText().toString());
        // the second page starts from its own library: 24 is its lowest temperature
        click(page(match).findViewById(R.id.btn_mode_heat));
        waitFor(() -> String.valueOf(irSent()).startsWith("414301260104180"));

        // Accepting starts naming with the second URL, its id 102 and the default name.
        click(match.findViewById(R.id.btn_match_positive));
        Intent add = started(AddRmSubModuleActivity.class);
        JSONObject extend = JSON.parseObject(add.getStringExtra("INTENT_EXTEND"));
        assertEquals(second, extend.getString("codeUrl"));
        assertEquals(102L, extend.getLongValue("irid"));
        assertEquals("Air conditioner", add.getStringExtra("INTENT_NAME"));
    }

    /**
     * In MODE_REST the single page is numbered 4 of 4 and its negative answer stops. After power
     * sends, the value sent is kept so that a later key can be shown to send nothing.
     */
    @Test
    public void offKeysAreHeldBackAndTheRestModeCountsOnFromFourToTheFailScreen() throws Exception {
        String only = acCode("only", 16, 30);
        RMNewCloudAcMatchActivity match = acMatch(RMNewCloudAcMatchActivity.MODE_REST, only);
        assertEquals("Code 4 of 4", match.getTitle().toString());
        assertEquals("Does not work, stop", ((Button) match.findViewById(R.id.btn_match_negative)).getText().toString());
        View page = page(match);
        click(page.findViewById(R.id.btn_pwr));
        waitFor(() -> String.valueOf(irSent()).startsWith("41430026000"));
        Object off = irSent();
        // switched off, the mode key sends nothing
        click(page(match).findViewById(R.id.btn_mode_cool));
        // There is no condition to poll when nothing is expected, so a fixed wait gives any send
        // time to happen before the value is compared.
        Thread.sleep(200);
        assertEquals(off, irSent());
        click(match.findViewById(R.id.btn_match_negative));
        assertEquals("Match the air conditioner", started(RMCloudAcMatchFailActivity.class).getStringExtra("INTENT_TITLE"));
    }

    // ---- set-top box providers ----

    private static RMStbBrandListActivity stbList() {
        // Opens the provider list for brand 9 of type 2, with country "1" set on the family. The
        // codes seeded for type 2, brand 9 are the ones it fetches.
        HomePageActivity.mBlFamilyInfo.setCountry("1");
        BLRmBrandInfo brand = new BLRmBrandInfo();
        brand.setType(2);
        brand.setBrandid(9);
        Intent intent = new Intent(app(), RMStbBrandListActivity.class);
        intent.putExtra("INTENT_CAT", brand);
        intent.putExtra("INTENT_NAME", "TV box");
        return Robolectric.buildActivity(RMStbBrandListActivity.class, intent).setup().get();
    }

    /**
     * Returns the labels of the items, a provider's name or else toString. Unlike the add-flow
     * version, it needs an adapter to be set.
     */
    private static ArrayList<String> rows(ListView list) {
        ArrayList<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            rows.add(item instanceof RmStbProviderInfo ? ((RmStbProviderInfo) item).getProvidername() : String.valueOf(item));
        }
        return rows;
    }

    private static void pick(ListView list, String row) {
        // Does not wait: the row must already be there, or the assert names the rows that are
        // present.
        int position = rows(list).indexOf(row);
        assertTrue(rows(list) + " has no " + row, position >= 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        list.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aSetTopBoxProviderIsChosenByProvinceAndCityAndItsCodesAreFetched() throws Exception {
        // Seeds two areas but a provider only in the first, and picks the place by hand through
        // the address chooser.
        IrCodePaths codes = IrCodePaths.of(mCloud);
        codes.addArea("44", "Guangdong", "4401", "Guangzhou");
        codes.addArea("11", "Beijing", "1101", "Dongcheng");
        codes.addProvider("44", "4401", "Pearl Cable");
        codes.addCode(2, 9, "hotircode", "501", Collections.singletonMap("power", "26000a01"));
        RMStbBrandListActivity list = stbList();

        click(list.findViewById(R.id.btn_address));
        Intent chooseIntent = started(RMStbAddressChooseActivity.class);
        Activity choose = Robolectric.buildActivity(RMStbAddressChooseActivity.class, chooseIntent).setup().get();
        ListView cities = find(choose, ListView.class);
        // The first child of the city list's parent opens the province list. Each chosen result is
        // replayed with receiveResult, first into the chooser and then into the provider list.
        click(((ViewGroup) cities.getParent()).getChildAt(0));
        Activity provinces = Robolectric.buildActivity(RMStbProvinceListActivity.class, started(RMStbProvinceListActivity.class)).setup().get();
        waitFor(() -> provinces.findViewById(R.id.clCountry) != null && rows(provinces.findViewById(R.id.clCountry)).contains("Guangdong"));
        pick(provinces.findViewById(R.id.clCountry), "Guangdong");
        shadowOf(choose).receiveResult(new Intent(app(), RMStbProvinceListActivity.class), Activity.RESULT_OK, shadowOf(provinces).getResultIntent());
        waitFor(() -> rows(cities).contains("Guangzhou"));
        pick(cities, "Guangzhou");
        shadowOf(list).receiveResult(chooseIntent, Activity.RESULT_OK, shadowOf(choose).getResultIntent());

        // the place is stored, and its providers are listed
        assertEquals("Guangdong   Guangzhou", ((Button) list.findViewById(R.id.btn_address)).getText().toString());
        // The chosen city is stored as JSON under CityInfo in the rm_stb_address preferences.
        assertEquals("4401", JSON.parseObject(list.getSharedPreferences("rm_stb_address", 0).getString("CityInfo", null)).getString("citycode"));
        ListView providers = list.findViewById(R.id.brand_listview);
        waitFor(() -> rows(providers).contains("Pearl Cable"));
        pick(providers, "Pearl Cable");
        // Choosing the provider fetches the brand's code tree and passes it in INTENT_DATA,
        // holding id 501 and its code, together with the provider.
        Intent stbMatch = started(RMNewStbMatchActivity.class);
        assertEquals("Pearl Cable", ((RmStbProviderInfo) stbMatch.getSerializableExtra("INTENT_PROVIDER")).getProvidername());
        RmIrTreeResult tree = (RmIrTreeResult) stbMatch.getSerializableExtra("INTENT_DATA");
        assertEquals(Collections.singletonList("501"), tree.getRespbody().getHotircode().getIrcodeid());
        assertNotNull(tree.getRespbody().getHotircode().getCode().get("501"));
    }

    @Test
    public void aLocatedPlaceListsTheUsersOwnProvidersTooAndAFailedCodeTreeIsRetriedAndCappedAtThreeCodes() throws Exception {
        IrCodePaths codes = IrCodePaths.of(mCloud);
        codes.addArea("44", "\u5e7f\u4e1c", "4401", "\u5e7f\u5dde");
        codes.addProvider("44", "4401", "Pearl Cable");
        // what the user saved for this place (province id 1, city id 2) and for another
        codes.putUserData("user-rm", HomePageActivity.mBlFamilyInfo.getFamilyId(), "PRI_DATA_KEY_PROVIDER",
                "[{\"provinceInfoId\":1,\"cityInfoId\":2,\"providerList\":[{\"providername\":\"My Box\"}]},"
                        + "{\"provinceInfoId\":1,\"cityInfoId\":9,\"providerList\":[{\"providername\":\"Elsewhere\"}]}]");
        // The fix's names are the stored area names with one more character each. The list still
        // loads that area's cloud provider and the user's saved one for that place, and leaves out
        // the provider saved for city id 9.
        AMapLocation fix = new AMapLocation("test");
        fix.setProvince("\u5e7f\u4e1c\u7701");
        fix.setCity("\u5e7f\u5dde\u5e02");
        AMapLocationClient.setTestLocation(fix);
        RMStbBrandListActivity list = stbList();
        ListView providers = list.findViewById(R.id.brand_listview);
        // Waits for both rows; the cloud provider is listed before the user's own.
        waitFor(() -> rows(providers).size() == 2);
        assertEquals(Arrays.asList("Pearl Cable", "My Box"), rows(providers));
        assertEquals("\u5e7f\u4e1c   \u5e7f\u5dde", ((Button) list.findViewById(R.id.btn_address)).getText().toString());

        // no code tree for the brand yet: a retry is offered
        pick(providers, "My Box");
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && "The codes could not be downloaded.".equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage())));
        // After the first download has failed, the brand gets two hot codes and three without a
        // byte pattern before the retry is confirmed.
        for (String id : Arrays.asList("h1", "h2")) {
            codes.addCode(2, 9, "hotircode", id, Collections.singletonMap("power", "26" + id));
        }
        for (String id : Arrays.asList("n1", "n2", "n3")) {
            codes.addCode(2, 9, "nobyteircode", id, Collections.singletonMap("power", "26" + id));
        }
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Ids keep their order, hot ones first, so the three with codes are h1, h2 and n1.
        RmIrTreeResult tree = (RmIrTreeResult) started(RMNewStbMatchActivity.class).getSerializableExtra("INTENT_DATA");
        // without a match tree the ids without byte pattern join the hot ones; three codes in all are fetched
        assertEquals(Arrays.asList("h1", "h2", "n1", "n2", "n3"), tree.getRespbody().getHotircode().getIrcodeid());
        assertEquals(new java.util.HashSet<>(Arrays.asList("h1", "h2", "n1")), tree.getRespbody().getHotircode().getCode().keySet());
    }

    // ---- music player ----

    @Test
    public void aMusicPlayerCommandIsPickedAndRelayedToTheScreenThatAskedForIt() throws Exception {
        // Registers the player in the app's device manager under the current family before the
        // picker opens.
        BLDNADevice player = new BLDNADevice();
        player.setDid("00000000000000000000a0f1c0de0ms1");
        player.setName("Player");
        ((EControlApplication) RuntimeEnvironment.getApplication()).mBLDeviceManager.insterDevice(player, null, HomePageActivity.mBlFamilyInfo.getFamilyId());
        BLModuleInfo module = new BLModuleInfo();
        module.setModuleId("module-ms1");
        module.setDid(player.getDid());
        module.setName("Music");
        Intent intent = new Intent(app(), Ms1CmdSelectActivity.class);
        // INTENT_ACTION names the screen that the relay forwards the command to.
        intent.putExtra("INTENT_MODEL", module);
        intent.putExtra("INTENT_ACTION", SceneSelectDevListActivity.class.getName());
        Ms1CmdSelectActivity picker = Robolectric.buildActivity(Ms1CmdSelectActivity.class, intent).setup().get();
        assertEquals("Music", picker.getTitle().toString());
        ListView sources = picker.findViewById(R.id.source_listview);
        // Five sources are listed, and choosing USB yields playsource 3 with the name "Play USB".
        assertEquals(5, sources.getAdapter().getCount());
        pick(sources, "USB");
        click(picker.getRightButton());
        Intent relay = started(DevCmdsTransferStationActivity.class);
        assertEquals("Play USB", relay.getStringExtra("INTENT_NAME"));
        assertEquals(Collections.singletonMap("playsource", 3), relay.getSerializableExtra("INTENT_PARAM"));

        // the relay hands the command to the screen named, prefixed with the device's name
        Robolectric.buildActivity(DevCmdsTransferStationActivity.class, relay).setup();
        // The forward carries the command as a list of BLStdData; the first holds playsource with
        // value 3.
        Intent back = started(SceneSelectDevListActivity.class);
        assertEquals(SceneSelectDevListActivity.class.getName(), back.getComponent().getClassName());
        assertEquals("Player:Play USB", back.getStringExtra("INTENT_NAME"));
        @SuppressWarnings("unchecked")
        BLStdData command = ((java.util.List<BLStdData>) back.getSerializableExtra("INTENT_DATA")).get(0);
        assertEquals(Collections.singletonList("playsource"), command.getParams());
        assertEquals(3, command.getVals().get(0).get(0).getVal());

        // paused, the source is left out
        click(picker.findViewById(R.id.btn_switch));
        // The switch hides the source options, and the next confirm sends pausesource with a null
        // value under the name "Pause".
        assertEquals(View.GONE, picker.findViewById(R.id.more_layout).getVisibility());
        click(picker.getRightButton());
        Intent pause = started(DevCmdsTransferStationActivity.class);
        assertEquals("Pause", pause.getStringExtra("INTENT_NAME"));
        assertEquals(Collections.singletonMap("pausesource", null), pause.getSerializableExtra("INTENT_PARAM"));
    }

    /**
     * Searches breadth-first from the content view and returns the first view of the type. If none
     * is found it fails with the type's simple name.
     */
    @SuppressWarnings("unchecked")
    private static <T extends View> T find(Activity activity, Class<T> type) {
        View root = activity.findViewById(android.R.id.content);
        java.util.ArrayDeque<View> queue = new java.util.ArrayDeque<>(Collections.singleton(root));
        while (!queue.isEmpty()) {
            View view = queue.poll();
            if (type.isInstance(view)) {
                return (T) view;
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    queue.add(((ViewGroup) view).getChildAt(i));
                }
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }
}
