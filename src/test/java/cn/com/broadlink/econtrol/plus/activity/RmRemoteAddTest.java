/*
 * Runs the whole flow of adding IR remotes through an RM against a local CloudServer. Each test
 * signs in, builds a family with two rooms, registers the RM with the SDK controller and adds it
 * as a module in the hall, then opens the home page. choose() goes from the home page's add menu
 * to the product page and calls its bridge with a product id and the RM as gateway. Each later
 * screen is built from the intent the screen before it started, and the flow ends in nameAndPlace
 * and a check of the stored module. IrCodePaths seeds brands, areas, providers and code libraries
 * on the cloud, and irSent reads the RM's irda value that tests poll after each key press.
 */
package cn.com.broadlink.econtrol.plus.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static cn.com.broadlink.econtrol.plus.activity.ProductAddTest.started;
import static cn.com.broadlink.econtrol.plus.activity.ProductAddTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.facebook.FacebookSdk;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cloud.CloudServer;
import cloud.IrCodePaths;
import cloud.LockPaths;
import cloud.ProductPaths;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.module.AddRmSubModuleActivity;
import cn.com.broadlink.econtrol.plus.activity.rm.RMAcTvBrandListActivity;
import cn.com.broadlink.econtrol.plus.activity.rm.RMCloudAcMatchFailActivity;
import cn.com.broadlink.econtrol.plus.activity.rm.RMNewCloudAcMatchActivity;
import cn.com.broadlink.econtrol.plus.activity.rm.RMNewStbMatchActivity;
import cn.com.broadlink.econtrol.plus.activity.rm.RMStbBrandListActivity;
import cn.com.broadlink.econtrol.plus.activity.rm.RmCloudAcMatchActivity;
import cn.com.broadlink.econtrol.plus.activity.rm.RmSelfDefineTipActivity;
import cn.com.broadlink.econtrol.plus.base.cordova.BaseCordovaActivity;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.db.DatabaseHelper;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.ProvinceCityInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.data.controller.BLDNADevice;
import cn.com.broadlink.sdk.param.controller.BLStdControlParam;

/**
 * Adding IR remotes to a family with an RM: an IR appliance product chosen as the product page's
 * bridge hands it on (ConfigHelper with the RM as gateway), its brand, its codes tried on the RM,
 * then named and placed; the home page lists it.
 */
@RunWith(RobolectricTestRunner.class)
public class RmRemoteAddTest {
    /**
     * User id the session logs in with; rooms and the RM's module are added on the cloud under it.
     */
    private static final String USER = "user-ir";
    /**
     * The RM's device id. It is registered with the controller, added as a module, passed as
     * gateway, and expected as the did of every saved remote.
     */
    private static final String RM = "00000000000000000000a0f1c0de0027";
    private static final String RM_PID = "000000000000000000000000b4270000";
    /**
     * Product ids passed to choose(). AC leads to the brand list and the AC match screen, STB to
     * the brand list then the provider list, and CUSTOM to the custom tip screen.
     */
    private static final String AC = "000000000000000000000000b5270000";
    private static final String STB = "000000000000000000000000b6270000";
    private static final String CUSTOM = "000000000000000000000000b8270000";
    /**
     * mPage holds the product page of the latest choose(). It is destroyed before a new one is
     * chosen and in teardown, so a test may choose twice.
     */
    private CloudServer mCloud;
    private HomePageActivity mHome;
    private IrCodePaths mCodes;
    private ActivityController<BaseCordovaActivity> mPage;

    /**
     * Order matters here: the cloud must be running and the app pointed at it before login and
     * family creation, and the RM must be known to the controller before the home page opens.
     * Stored province and city rows are then deleted, so no areas from an earlier test are reused.
     */
    @Before
    public void homeWithAnRm() throws Exception {
        FacebookSdk.setExecutor(command -> { });
        mCloud = CloudServer.start();
        mCloud.trustInThisJvm();
        LoadingActivityTest.pointAtCloud(mCloud);
        AppContents.getUserInfo().login(USER, "ir@example.com", "secret1", "Iris", null, null, null, "session-ir", 1);
        Intent home = HomePageActivityTest.startAppWithFamilies("Home");
        String family = HomePageActivityTest.family("Home").getFamilyId();
        String hall = ProductPaths.addRoom(mCloud, USER, family, "Hall");
        ProductPaths.addRoom(mCloud, USER, family, "Bedroom");
        BLDNADevice rm = new BLDNADevice();
        rm.setDid(RM);
        rm.setPid(RM_PID);
        rm.setName("RM");
        BLLet.Controller.addDevice(rm);
        // Adds the RM as a module in the hall room, so the family holds it when the home page
        // loads.
        LockPaths.addModule(mCloud, USER, family, hall, RM, "RM", 10164);
        mHome = HomePageActivityTest.open(home).get();
        mCodes = IrCodePaths.of(mCloud);
        new ProvinceCityInfoDao(OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DatabaseHelper.class)).deleteBuilder().delete();
    }

    /**
     * Destroys any open product page, then clears the test location and the static family so the
     * next test starts without them. The cloud is stopped last.
     */
    @After
    public void stopCloud() {
        if (mPage != null) {
            mPage.destroy();
        }
        AMapLocationClient.setTestLocation(null);
        HomePageActivity.mBlFamilyInfo = null;
        mCloud.stop();
    }

    /**
     * Builds and sets up the screen from the intent that was started for it, so each step runs
     * with the extras the app itself sent.
     */
    private static <T extends Activity> T open(Class<T> type) throws InterruptedException {
        return Robolectric.buildActivity(type, started(type)).setup().get();
    }

    /**
     * Lets 600 ms of main-looper time pass before the click so delayed work from earlier steps
     * runs first. Draining the looper afterwards lets the click's posted work finish before the
     * next assert.
     */
    private static void click(View view) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits until the row shows, because lists may still be loading from the cloud, then clicks
     * the row at its position with the same looper handling as click().
     */
    private static void pick(AbsListView list, String row) throws InterruptedException {
        waitFor(() -> rows(list).contains(row));
        int position = rows(list).indexOf(row);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        list.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the labels of the list's items, using a provider's name and toString for anything
     * else. While the adapter is unset the result is empty, so pick can poll before loading ends.
     */
    private static List<String> rows(AbsListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            rows.add(item instanceof cn.com.broadlink.econtrol.plus.http.data.RmStbProviderInfo
                    ? ((cn.com.broadlink.econtrol.plus.http.data.RmStbProviderInfo) item).getProvidername() : String.valueOf(item));
        }
        return rows;
    }

    /**
     * Sends a "get" for "irda" to the RM through the SDK controller and returns the first value of
     * the first entry.
     */
    private static Object irSent() {
        BLStdControlParam get = new BLStdControlParam();
        get.setAct("get");
        get.getParams().add("irda");
        return BLLet.Controller.dnaControl(RM, null, get).getData().getVals().get(0).get(0).getVal();
    }

    /**
     * The home page's Add device ("+" and its first entry): the product page, whose entry for the product
     * is tapped as the page of an RM's sub-products calls the bridge (cordova.js hands the call over),
     * with the RM as the gateway.
     */
    private void choose(String pid) throws Exception {
        if (mPage != null) {
            mPage.destroy();
        }
        mPage = choose(mHome, pid, RM);
    }

    /** {@link #choose(String)} from that home page, with that gateway: the product page, left open. */
    public static ActivityController<BaseCordovaActivity> choose(HomePageActivity home, String pid, String gateway) throws Exception {
        // Opens the add menu, taps its first entry, and builds the product page from the intent
        // that entry started. The bridge action openProductAddPage takes one JSON string argument
        // holding pid and gatewayDid, and the assert requires execute to accept it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        home.findViewById(R.id.btn_add_type).performClick();
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        shadowOf((ListView) menu.getContentView().findViewById(R.id.pop_list)).performItemClick(0);
        ActivityController<BaseCordovaActivity> page = Robolectric.buildActivity(BaseCordovaActivity.class, started(BaseCordovaActivity.class)).setup();
        CordovaPlugin bridge = DeviceH5ActivityTest.webView(page.get()).getPluginManager().getPlugin("BLNativeBridge");
        assertTrue(bridge.execute("openProductAddPage", new JSONArray().put("{\"pid\":\"" + pid + "\",\"gatewayDid\":\"" + gateway + "\"}"),
                new DeviceH5ActivityTest.Answers(DeviceH5ActivityTest.webView(page.get()))));
        return page;
    }

    /** An air conditioner code library of this id, served by the IR code cloud. */
    private void acLibrary(long id, int min) {
        // Serves a library named "ac" plus the id, with the given lowest temperature and a highest
        // of 30, as UTF-8 bytes.
        mCodes.addLibrary(id, ("{\"name\":\"ac" + id + "\",\"min_temperature\":" + min + ",\"max_temperature\":30,\"mode\":[1,4],"
                + "\"mode_count\":2,\"status\":[0,1],\"status_count\":2,\"windspeed\":[3,1,2],\"windspeed_count\":3}").getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Adds each id as a type-10 code of the brand in the list named by kind ("hotircode" or
     * "nobyteircode"), and serves a library with lowest temperature 16 for each.
     */
    private void acCodes(int brand, String kind, long... ids) {
        for (long id : ids) {
            mCodes.addCode(10, brand, kind, String.valueOf(id), Collections.emptyMap());
            acLibrary(id, 16);
        }
    }

    /** The page of the match screen's pager that is shown. */
    private static View page(Activity match) throws Exception {
        // Child order need not follow item order, so each child's private ViewPager.LayoutParams
        // position is read through reflection and compared to the current item. The method fails
        // if no child holds the current item.
        ViewPager pager = match.findViewById(R.id.vp_content);
        Field position = ViewPager.LayoutParams.class.getDeclaredField("position");
        position.setAccessible(true);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            if ((int) position.get(child.getLayoutParams()) == pager.getCurrentItem()) {
                return child;
            }
        }
        throw new AssertionError("no page");
    }

    /** Names the remote, picks its room and saves: the home page opens, lists it and is given back. */
    public static HomePageActivity nameAndPlace(AddRmSubModuleActivity add, String name, String room) throws Exception {
        ((EditText) add.findViewById(R.id.name_input)).setText(name);
        // Picks the room and saves. The home page is then built from the intent the save started,
        // and its texts must contain the name; the failure message lists those texts.
        pick(add.findViewById(R.id.location_list), room);
        click(add.findViewById(R.id.done_btn));
        HomePageActivity home = HomePageActivityTest.open(started(HomePageActivity.class)).get();
        View page = home.getWindow().getDecorView();
        assertTrue(HomePageActivityTest.texts(page).toString(), HomePageActivityTest.texts(page).contains(name));
        return home;
    }

    /**
     * Looks for the name only among the current family's rows in the local database, so a remote
     * of the same name in another family never matches.
     */
    private static BLModuleInfo module(String name) throws Exception {
        for (BLModuleInfo module : new BLModuleInfoDao(OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DatabaseHelper.class)).queryForAll()) {
            if (name.equals(module.getName()) && module.getFamilyId().equals(HomePageActivity.mBlFamilyInfo.getFamilyId())) {
                return module;
            }
        }
        throw new AssertionError("no module " + name);
    }

    @Test
    public void anAirConditionerRemoteIsMatchedOnTheRmNamedPlacedAndListed() throws Exception {
        // Sets up two brands, with codes only for Coolair: ids 301 and 302, both in the hot list.
        mCodes.addBrand(10, 7, "Coolair");
        mCodes.addBrand(10, 8, "Frost");
        acCodes(7, "hotircode", 301, 302);
        choose(AC);
        RMAcTvBrandListActivity brands = open(RMAcTvBrandListActivity.class);
        AbsListView list = brands.findViewById(R.id.brand_listview);
        // The brand rows are compared only after the pick, once both brands have loaded.
        pick(list, "Coolair");
        assertEquals(Arrays.asList("Coolair", "Frost"), rows(list));

        // Two hot codes give "Code 1 of 2". Power sends the first code and the negative answer
        // moves on to 302, whose heat key must send before the code is accepted.
        RMNewCloudAcMatchActivity match = open(RMNewCloudAcMatchActivity.class);
        assertEquals("Code 1 of 2", match.getTitle().toString());
        click(page(match).findViewById(R.id.btn_pwr));
        waitFor(() -> String.valueOf(irSent()).startsWith("41430026"));
        click(match.findViewById(R.id.btn_match_negative));
        click(page(match).findViewById(R.id.btn_mode_heat));
        waitFor(() -> String.valueOf(irSent()).startsWith("4143012601"));
        click(match.findViewById(R.id.btn_match_positive));

        // Accepting opens naming with "Air conditioner" filled in. The saved module must have type
        // 10, the RM as did, and in its extend irid 302 and a code URL ending in that id's library
        // path.
        AddRmSubModuleActivity add = open(AddRmSubModuleActivity.class);
        assertEquals("Air conditioner", ((EditText) add.findViewById(R.id.name_input)).getText().toString());
        nameAndPlace(add, "Bedroom AC", "Bedroom");
        BLModuleInfo module = module("Bedroom AC");
        assertEquals(10, module.getType());
        assertEquals(RM, module.getDid());
        JSONObject code = JSON.parseObject(module.getExtend());
        assertEquals(302L, code.getLongValue("irid"));
        assertTrue(code.getString("codeUrl"), code.getString("codeUrl").endsWith("/ircode/ac/302.bin"));
    }

    @Test
    public void aSetTopBoxRemoteIsMatchedByPlaceAndProviderAndListed() throws Exception {
        // Sets country "1" on the family. The location fix's province and city are the stored area
        // names with one more character each, and the flow still lists that area's provider.
        HomePageActivity.mBlFamilyInfo.setCountry("1");
        mCodes.addBrand(25, 31, "Skybox");
        mCodes.addArea("44", "\u5e7f\u4e1c", "4401", "\u5e7f\u5dde");
        mCodes.addProvider("44", "4401", "Pearl Cable");
        // Codes 601 and 602 of brand 31 get different power values, so irSent shows which of them
        // was sent.
        mCodes.addCode(25, 31, "hotircode", "601", Collections.singletonMap("power", "26000a01"));
        mCodes.addCode(25, 31, "hotircode", "602", Collections.singletonMap("power", "26000a02"));
        AMapLocation fix = new AMapLocation("test");
        fix.setProvince("\u5e7f\u4e1c\u7701");
        fix.setCity("\u5e7f\u5dde\u5e02");
        AMapLocationClient.setTestLocation(fix);
        choose(STB);
        pick(open(RMAcTvBrandListActivity.class).findViewById(R.id.brand_listview), "Skybox");
        pick(open(RMStbBrandListActivity.class).findViewById(R.id.brand_listview), "Pearl Cable");

        // The title is the provider. Power sends 601's value, the negative answer switches to 602,
        // and the button keeps the key name "power".
        RMNewStbMatchActivity match = open(RMNewStbMatchActivity.class);
        assertEquals("Pearl Cable", match.getTitle().toString());
        assertTrue(HomePageActivityTest.texts(match.getWindow().getDecorView()).contains("Code 1 of 2"));
        click(match.findViewById(R.id.btn_pwr));
        waitFor(() -> "26000a01".equals(irSent()));
        click(match.findViewById(R.id.btn_match_negative));
        assertEquals("power", ((Button) match.findViewById(R.id.btn_pwr)).getText().toString());
        click(match.findViewById(R.id.btn_pwr));
        waitFor(() -> "26000a02".equals(irSent()));
        click(match.findViewById(R.id.btn_match_positive));

        // The saved extend must hold irid 602, brand 31, and a provider id and province id of 1.
        nameAndPlace(open(AddRmSubModuleActivity.class), "TV box", "Hall");
        BLModuleInfo module = module("TV box");
        assertEquals(25, module.getType());
        JSONObject code = JSON.parseObject(module.getExtend());
        assertEquals(Arrays.asList(602L, 31, 1, 1), Arrays.asList(code.getLongValue("irid"), code.getIntValue("brandid"),
                code.getIntValue("providerid"), code.getIntValue("provinceid")));
    }

    @Test
    public void aCustomRemoteIsNamedPlacedAndListed() throws Exception {
        choose(CUSTOM);
        RmSelfDefineTipActivity tip = open(RmSelfDefineTipActivity.class);
        // the product page's progress closed as the flow left it
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // A custom remote has no codes to match, so the tip's next button leads straight to
        // naming, and the saved module gets type 20.
        click(tip.findViewById(R.id.btn_next));
        nameAndPlace(open(AddRmSubModuleActivity.class), "Fan remote", "Hall");
        assertEquals(20, module("Fan remote").getType());
    }

    @Test
    public void anEmptyNameIsRefusedAndABrandWithoutCodesSaysSo() throws Exception {
        // Brand 9 is added with no codes at all, so picking it must end in the toast.
        mCodes.addBrand(10, 9, "Nocode");
        choose(AC);
        pick(open(RMAcTvBrandListActivity.class).findViewById(R.id.brand_listview), "Nocode");
        waitFor(() -> "This brand has no codes".equals(ShadowToast.getTextOfLatestToast()));

        // The second choose() first destroys the product page opened by the first.
        choose(CUSTOM);
        click(open(RmSelfDefineTipActivity.class).findViewById(R.id.btn_next));
        AddRmSubModuleActivity add = open(AddRmSubModuleActivity.class);
        ((EditText) add.findViewById(R.id.name_input)).setText("  ");
        // A name made only of blanks counts as empty: the hint shows, and after a short wait and a
        // drained looper no screen has been started.
        click(add.findViewById(R.id.done_btn));
        assertEquals("Enter a name", ((TextView) add.findViewById(R.id.tv_duplicate_name_hint)).getText().toString());
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void rejectedHotCodesHandTheUntriedOnesToTheRestModeAndGivingUpListsTheBrandsAgain() throws Exception {
        // Seeds four hot codes and one code in the nobyte list. Only three hot codes are offered
        // ("Code 1 of 3"), and rejecting all three hands the flow to RmCloudAcMatchActivity.
        mCodes.addBrand(10, 7, "Coolair");
        acCodes(7, "hotircode", 401, 402, 403, 404);
        acCodes(7, "nobyteircode", 405);
        choose(AC);
        pick(open(RMAcTvBrandListActivity.class).findViewById(R.id.brand_listview), "Coolair");
        RMNewCloudAcMatchActivity hot = open(RMNewCloudAcMatchActivity.class);
        assertEquals("Code 1 of 3", hot.getTitle().toString());
        click(page(hot).findViewById(R.id.btn_pwr));
        for (int i = 0; i < 3; i++) {
            click(hot.findViewById(R.id.btn_match_negative));
        }

        // That screen starts the rest mode with the codes not yet tried: 404, left over from the
        // hot list, and then 405. The rest pages are numbered on from the hot ones, giving "Code 4
        // of 5".
        Robolectric.buildActivity(RmCloudAcMatchActivity.class, started(RmCloudAcMatchActivity.class)).setup();
        Intent restIntent = started(RMNewCloudAcMatchActivity.class);
        assertEquals(RMNewCloudAcMatchActivity.MODE_REST, restIntent.getIntExtra("INTENT_TYPE", -1));
        assertEquals(Arrays.asList("404", "405"), restIntent.getStringArrayListExtra("INTENT_ARRAY_REF"));
        RMNewCloudAcMatchActivity rest = Robolectric.buildActivity(RMNewCloudAcMatchActivity.class, restIntent).setup().get();
        assertEquals("Code 4 of 5", rest.getTitle().toString());

        // giving up opens the brand list with nothing: the air conditioner's brands for the same RM
        rest.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After the give-up dialog is confirmed, the brand list is started with no extras. It
        // still lists Coolair and holds the RM under INTENT_DEVICE, so the screen supplies its
        // device itself.
        Intent again = started(RMAcTvBrandListActivity.class);
        assertNull(again.getExtras());
        RMAcTvBrandListActivity brands = Robolectric.buildActivity(RMAcTvBrandListActivity.class, again).setup().get();
        waitFor(() -> rows(brands.findViewById(R.id.brand_listview)).equals(Collections.singletonList("Coolair")));
        assertEquals(RM, ((BLDeviceInfo) brands.getIntent().getSerializableExtra("INTENT_DEVICE")).getDid());

        // with every code tried, the rest hands on to the fail screen
        Intent none = new Intent(restIntent).setClass(RuntimeEnvironment.getApplication(), RmCloudAcMatchActivity.class)
                .putStringArrayListExtra("INTENT_ARRAY_REF", new ArrayList<>(Arrays.asList("401", "402", "403", "404", "405")));
        // The same rest intent with all five ids marked as tried goes straight to the fail screen.
        Robolectric.buildActivity(RmCloudAcMatchActivity.class, none).setup();
        started(RMCloudAcMatchFailActivity.class);
    }
}
