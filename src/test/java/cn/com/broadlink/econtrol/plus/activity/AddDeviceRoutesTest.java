/*
 * Walks the add-device flow end to end under Robolectric against a local cloud server. Before each
 * test a user logs in, a family named Home gets a Kitchen room holding two registered RMs, the
 * home page opens and the phone is put on home Wi-Fi. The helpers chain the screens: chosen opens
 * "+", then the popup's first row, and fires the product page's openProductAddPage bridge call;
 * steps adds Next on the first config card; namedAndShown names the module and checks the rebuilt
 * home page. Each test follows one product's route from there, and afterwards the static family is
 * cleared and the server stopped.
 */
package cn.com.broadlink.econtrol.plus.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static cn.com.broadlink.econtrol.plus.activity.ProductAddTest.started;
import static cn.com.broadlink.econtrol.plus.activity.ProductAddTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.facebook.FacebookSdk;

import java.time.Duration;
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

import cloud.CloudServer;
import cloud.LockPaths;
import cloud.ProductPaths;
import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.product.AddDeviceSelectActivity;
import cn.com.broadlink.econtrol.plus.activity.product.AddModuleCommActivity;
import cn.com.broadlink.econtrol.plus.activity.product.ConfigStepActivity;
import cn.com.broadlink.econtrol.plus.activity.product.ScanGateWayDevActivity;
import cn.com.broadlink.econtrol.plus.base.cordova.BaseCordovaActivity;
import cn.com.broadlink.econtrol.plus.activity.rm.RMAcTvBrandListActivity;
import cn.com.broadlink.econtrol.plus.activity.sp.SPJoinUpActivity;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.data.BLModuleType;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.http.data.ProductInfoResult;
import cn.com.broadlink.sdk.BLLet;

/** Adding a smart plug, a wired gateway and an RM's appliance from the home page's Add device and the product page, past the screens between. */
@RunWith(RobolectricTestRunner.class)
public class AddDeviceRoutesTest {
    /** Products of the stand-ins' product data: a smart plug, a wired gateway, an RM and an IR TV. */
    private static final String PLUG = "000000000000000000000000b2270000", WIRED = "000000000000000000000000b3270000",
            RM = "000000000000000000000000b4270000", TV = "000000000000000000000000b7270000";
    /**
     * Started for each test and stopped in stopCloud; the login, family, room and modules created
     * in setup all live on it.
     */
    private CloudServer mCloud;
    private HomePageActivity mHome;
    /**
     * Room id returned by ProductPaths.addRoom; both RMs are registered into it.
     */
    private String mKitchen;

    @Before
    public void homePageOnWifi() throws Exception {
        // The executor drops every task handed to it, so the Facebook SDK runs none of its
        // background work during the tests.
        FacebookSdk.setExecutor(command -> { });
        mCloud = CloudServer.start();
        // Trust and address are set before the login below, so the family and room calls that
        // follow go to this server.
        mCloud.trustInThisJvm();
        LoadingActivityTest.pointAtCloud(mCloud);
        // The user id "user-routes" is reused by the ProductPaths and LockPaths calls so the room
        // and modules belong to this account.
        AppContents.getUserInfo().login("user-routes", "routes@example.com", "secret1", "Ada", null, null, null, "session-routes", 1);
        Intent home = HomePageActivityTest.startAppWithFamilies("Home");
        String familyId = HomePageActivityTest.family("Home").getFamilyId();
        mKitchen = ProductPaths.addRoom(mCloud, "user-routes", familyId, "Kitchen");
        // the family's two RMs, as their add left them: on the network, in a room, their files on the phone
        ((EControlApplication) app()).mBLSDKUtils.downLoadDevUiScriptSync(RM);
        for (String name : new String[]{"Hall RM", "Bedroom RM"}) {
            // Each pass joins a new RM to the SDK's network and records its did under that name in
            // the Kitchen as a T_DEVICE module, giving the select screen its two rows in the
            // appliance test.
            LockPaths.addModule(mCloud, "user-routes", familyId, mKitchen, BLLet.Controller.joinNetwork(RM).getDid(), name, BLModuleType.T_DEVICE);
        }
        // Opened only after the modules exist, so the home page loads them with the family.
        mHome = HomePageActivityTest.open(home).get();

        ProductAddTest.phoneOnHomeWifi();
    }

    @After
    public void stopCloud() {
        // The field is static; clearing it keeps one test's family from carrying into the next.
        HomePageActivity.mBlFamilyInfo = null;
        mCloud.stop();
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The home page's "+", then "Add device": the product page, where the product's entry is tapped. */
    private void chosen(String pid) throws Exception {
        // Lets the home page's posted work settle before "+" is clicked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        mHome.findViewById(R.id.btn_add_type).performClick();
        // The "+" shows a popup; its list's row 0 starts the product page, opened next.
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        shadowOf((ListView) menu.getContentView().findViewById(R.id.pop_list)).performItemClick(0);
        BaseCordovaActivity page = open(BaseCordovaActivity.class);
        // the entry's tap: the page's bridge call, as cordova.js hands it to the plugin
        CordovaPlugin bridge = DeviceH5ActivityTest.webView(page).getPluginManager().getPlugin("BLNativeBridge");
        // One argument, a JSON string with the product id and an empty gatewayDid; execute returns
        // true only if the plugin took the action.
        JSONArray args = new JSONArray().put("{\"pid\":\"" + pid + "\",\"gatewayDid\":\"\"}");
        assertTrue(bridge.execute("openProductAddPage", args, new DeviceH5ActivityTest.Answers(DeviceH5ActivityTest.webView(page))));
    }

    /**
     * Builds the screen from the intent the previous screen started, so each step of a route runs
     * on what the app really sent, then idles 600 ms for its posted work.
     */
    private static <T extends Activity> T open(Class<T> type) throws InterruptedException {
        T screen = Robolectric.buildActivity(type, started(type)).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        return screen;
    }

    /** The product chosen, then Next on its steps' first card. */
    private ConfigStepActivity steps(String pid) throws Exception {
        chosen(pid);
        ConfigStepActivity steps = open(ConfigStepActivity.class);
        steps.findViewById(R.id.config_next).performClick();
        return steps;
    }

    /** The naming screen's Done, then the home page, which shows the module. */
    private void namedAndShown(String name) throws InterruptedException {
        // Done is expected to lead back home; the home page is rebuilt from the intent that
        // started it and its texts must hold both the new name and "Kitchen".
        AddModuleCommActivity add = open(AddModuleCommActivity.class);
        ((EditText) add.findViewById(R.id.name_input)).setText(name);
        add.findViewById(R.id.done_btn).performClick();
        View page = HomePageActivityTest.open(started(HomePageActivity.class)).get().getWindow().getDecorView();
        List<String> texts = HomePageActivityTest.texts(page);
        assertTrue(texts.toString(), texts.contains(name) && texts.contains("Kitchen"));
    }

    @Test
    public void aSmartPlugIsConfiguredSetUpNamedPlacedAndShownOnTheHomePage() throws Exception {
        ConfigStepActivity steps = steps(PLUG);
        ((EditText) steps.findViewById(R.id.config_password)).setText("pass1");
        steps.findViewById(R.id.config_next).performClick();
        SPJoinUpActivity joined = open(SPJoinUpActivity.class);
        assertTrue(HomePageActivityTest.texts(joined.getWindow().getDecorView()).contains("Plug P1 has joined your network."));
        joined.findViewById(R.id.btn_next).performClick();
        namedAndShown("Desk plug");
    }

    @Test
    public void aWiredGatewayOnTheNetworkIsFoundAddedAndShownOnTheHomePage() throws Exception {
        // its cable is plugged in: the probe reports it
        BLLet.Controller.joinNetwork(WIRED);
        // The steps send the wired product to the gateway scan, which hands what it finds to the
        // device list.
        steps(WIRED);
        open(ScanGateWayDevActivity.class);
        DeviceConfigDevListActivity list = open(DeviceConfigDevListActivity.class);
        ListView rows = list.findViewById(R.id.dev_listView);
        // One row: the gateway joined at the start of this test.
        assertEquals(1, rows.getAdapter().getCount());
        // The row's add button is taken from a view the adapter builds, and its click leads to the
        // naming screen.
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.btn_add).performClick();
        namedAndShown("Hall hub");
    }

    @Test
    public void noWiredGatewayOnTheNetworkIsSaidAndTryAgainSearchesAgain() throws Exception {
        // the screen as the wired product's steps start it, for a product none of whose devices was ever on the
        // network (the SDK's devices live for the whole run)
        ProductInfoResult.ProductDninfo gateway = new ProductInfoResult.ProductDninfo();
        // With no device of this pid joined, the first scan finds nothing.
        gateway.setPid("000000000000000000000000b3ff0000");
        ScanGateWayDevActivity scan = Robolectric.buildActivity(ScanGateWayDevActivity.class,
                new Intent(app(), ScanGateWayDevActivity.class).putExtra("INTENT_OBJECT", gateway)).setup().get();
        TextView hint = scan.findViewById(R.id.tv_hint);
        View retry = scan.findViewById(R.id.btn_retry);
        // Retry stays hidden while the first search runs; waitFor polls until it shows once the
        // search ends empty.
        assertEquals(View.GONE, retry.getVisibility());
        waitFor(() -> retry.getVisibility() == View.VISIBLE);
        assertEquals(scan.getString(R.string.str_scan_gateway_none), hint.getText().toString());
        // Joined only now, so the second search, not the first, finds it.
        BLLet.Controller.joinNetwork(gateway.getPid());
        retry.performClick();
        // The hint turns back to searching as soon as Retry is clicked.
        assertEquals(scan.getString(R.string.str_scan_gateway_searching), hint.getText().toString());
        Intent found = started(DeviceConfigDevListActivity.class);
        // The found devices travel in INTENT_ARRAY as a list; its first entry carries the joined
        // pid.
        assertEquals(gateway.getPid(), ((List<cn.com.broadlink.sdk.data.controller.BLDNADevice>) found.getSerializableExtra("INTENT_ARRAY")).get(0).getPid());
        assertTrue(scan.isFinishing());
    }

    @Test
    public void anApplianceOfAnRmIsAddedThroughTheRmTheUserPicks() throws Exception {
        chosen(TV);
        AddDeviceSelectActivity select = open(AddDeviceSelectActivity.class);
        ListView rows = HomePageActivityTest.find(select.getWindow().getDecorView(), ListView.class);
        // Two rows, one per RM registered in setup.
        assertEquals(2, rows.getAdapter().getCount());
        // The row's name is kept to check that the RM it names is the one passed on.
        String picked = (String) rows.getAdapter().getItem(1);
        shadowOf(rows).performItemClick(1);
        Intent next = started(RMAcTvBrandListActivity.class);
        assertEquals(picked, ((BLDeviceInfo) next.getSerializableExtra("INTENT_DEVICE")).getName());
        assertEquals(24, next.getIntExtra("INTENT_TYPE", 0));
    }
}
