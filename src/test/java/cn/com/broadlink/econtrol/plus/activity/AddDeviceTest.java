/*
 * Robolectric tests that drive the add-a-device screens end to end against a CloudServer started
 * for each test. Before each test a family "Home" with a room "Kitchen" is created and the home
 * page opened. The phone is put on a home Wi-Fi, and the product's script, profile and H5 page are
 * written where BLStorageUtils looks for them. Each test hands a product to ConfigHelper, then
 * builds every next screen from the intent the previous one started, which `started` finds by
 * draining the application's started-activity queue while the main looper runs. Wi-Fi products
 * pass through ConfigStepActivity and AddModuleCommActivity; lock products enable Bluetooth, feed
 * a scan result for a SimulatedLock and must end at InitBluetoothLockActivity.
 */
package cn.com.broadlink.econtrol.plus.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TimePicker;

import com.facebook.FacebookSdk;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import cloud.CloudServer;
import cloud.ProductPaths;
import com.altanex.bluetooth.BuletoothTool;
import cn.com.broadlink.econtrol.plus.activity.product.BluetoothLockCheckActivity;
import cn.com.broadlink.econtrol.plus.activity.product.BluetoothScanActivity;
import cn.com.broadlink.econtrol.plus.activity.product.CaptureBXLockActivity;
import cn.com.broadlink.econtrol.plus.common.app.BLConstants;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import lock.SimulatedLock;
import cn.com.broadlink.econtrol.plus.activity.set.FamilySetActivity;
import cn.com.broadlink.econtrol.plus.activity.set.LocalElectricityActivity;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.data.controller.BLDNADevice;
import cn.com.broadlink.sdk.param.controller.BLStdControlParam;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.product.AddModuleCommActivity;
import cn.com.broadlink.econtrol.plus.activity.product.ConfigErrorActivity;
import cn.com.broadlink.econtrol.plus.activity.product.ConfigStepActivity;
import cn.com.broadlink.econtrol.plus.activity.product.service.ConfigHelper;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.common.app.BLStorageUtils;
import cn.com.broadlink.econtrol.plus.http.data.ProductInfoResult;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLProductManager;

/** Adding a device from the home page: a Wi-Fi product's steps, configuration, naming and room. */
@RunWith(RobolectricTestRunner.class)
public class AddDeviceTest {
    /**
     * Product id of the Wi-Fi product: setup writes its script, profile and page under it, and
     * steps() queries its product info with it.
     */
    private static final String PID = "000000000000000000000000aa770000";
    private CloudServer mCloud;
    private HomePageActivity mHome;

    @Before
    public void homePageOnWifi() throws Exception {
        // Tasks the Facebook SDK submits go to an executor that drops them, so none of its
        // background work runs during these tests.
        FacebookSdk.setExecutor(command -> { });
        // The server is started before login and the family calls below, since
        // ProductPaths.addRoom takes mCloud and needs it running.
        mCloud = CloudServer.start();
        mCloud.trustInThisJvm();
        LoadingActivityTest.pointAtCloud(mCloud);
        // The user id "user-add" is passed again to ProductPaths.addRoom, so the room is made in
        // this user's family.
        AppContents.getUserInfo().login("user-add", "add@example.com", "secret1", "Ada", null, null, null, "session-add", 1);
        Intent home = HomePageActivityTest.startAppWithFamilies("Home");
        // Comes after startAppWithFamilies because it needs the family's id, which
        // HomePageActivityTest.family("Home") reads back.
        ProductPaths.addRoom(mCloud, "user-add", HomePageActivityTest.family("Home").getFamilyId(), "Kitchen");
        mHome = HomePageActivityTest.open(home).get();

        // The tests expect the steps' Wi-Fi name to be prefilled with "HomeNet", which comes from
        // this call.
        ProductAddTest.phoneOnHomeWifi();
        // the product's profile, script and page, as the SDK keeps them
        File script = new File(BLStorageUtils.getScriptAbsolutePath(PID));
        // Files.write does not create missing directories and would throw NoSuchFileException, so
        // the parent directories are made first.
        script.getParentFile().mkdirs();
        Files.write(script.toPath(), new byte[]{1});
        // The profile goes next to the script, in the same directory, under the product id with a
        // ".profile" suffix.
        Files.write(new File(script.getParentFile(), PID + ".profile").toPath(),
                "{\"srvs\":[\"2.77.1\"],\"issubdev\":0,\"suids\":[{\"suid\":\"u\",\"intfs\":{}}]}".getBytes(StandardCharsets.UTF_8));
        // The H5 page has its own path from BLStorageUtils, so its directory is made separately.
        File page = new File(BLStorageUtils.getH5IndexPath(PID));
        page.getParentFile().mkdirs();
        Files.write(page.toPath(), "<html/>".getBytes(StandardCharsets.UTF_8));
    }

    @After
    public void stopCloud() {
        // the scan a screen left running (the tool is one per JVM)
        BuletoothTool.getInstance().stopScanLeDevice();
        // This static field outlives the test, so it is cleared to keep the next test from
        // starting with this test's family.
        HomePageActivity.mBlFamilyInfo = null;
        mCloud.stop();
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Each of up to 400 rounds moves the main looper's clock 600 ms and then sleeps 25 ms so
     * background threads can progress: at most 240 s of looper time and about 10 s of real sleep.
     * The final assert checks the condition again, so one that turns true during the last round
     * still passes.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            Thread.sleep(25);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /**
     * Intents for other classes are taken off the queue and dropped while searching, so a later
     * call cannot find them; the search stops at the first match and leaves later intents queued.
     */
    private static Intent started(Class<?> type) throws InterruptedException {
        // A one-element array because the lambda may only capture effectively final locals.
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

    /** The product chosen on the home page: its steps open on the product card. */
    private ConfigStepActivity steps() throws InterruptedException {
        // Product info comes from BLProductManager for PID; model and name are then overwritten,
        // so the screens show "Lamp L1" and "Lamp".
        ProductInfoResult.ProductDninfo product = BLProductManager.getInstance().queryProducInfo(mHome, PID).getProductinfo();
        product.setModel("Lamp L1");
        product.setName("Lamp");
        // With both trailing arguments null, the product's step screen is started; it is built
        // below from the intent that start queued.
        ConfigHelper.getInstance(mHome).toConfigActivity(product, null, null);
        ConfigStepActivity steps = Robolectric.buildActivity(ConfigStepActivity.class, started(ConfigStepActivity.class)).setup().get();
        // Lets the screen's posted work run before the first click; one next() then moves from
        // card 0 to card 1, where the Wi-Fi name and password fields are.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        next(steps);
        assertEquals(1, steps.mCardLayout.getCurPosition());
        return steps;
    }

    /**
     * Idles the main looper before clicking so work the screen posted is done and the button acts
     * on the current card.
     */
    private static void next(Activity activity) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        activity.findViewById(R.id.config_next).performClick();
    }

    @Test
    public void aWifiDeviceIsConfiguredNamedPlacedAndShownOnTheHomePage() throws Exception {
        ConfigStepActivity steps = steps();
        // The Wi-Fi name field is already filled from the phone's network; only the password is
        // typed.
        assertEquals("HomeNet", ((EditText) steps.findViewById(R.id.config_ssid)).getText().toString());
        ((EditText) steps.findViewById(R.id.config_password)).setText("pass1");
        // With a name and password, this click starts configuring; the naming screen only starts
        // once configuration succeeds, which started() waits for.
        next(steps);
        AddModuleCommActivity add = Robolectric.buildActivity(AddModuleCommActivity.class, started(AddModuleCommActivity.class)).setup().get();
        ((EditText) add.findViewById(R.id.name_input)).setText("Desk lamp");
        // Done saves the name and starts the home page, whose texts must then include the new
        // device's name.
        add.findViewById(R.id.done_btn).performClick();
        Intent home = started(HomePageActivity.class);
        View page = HomePageActivityTest.open(home).get().getWindow().getDecorView();
        assertTrue(HomePageActivityTest.texts(page).toString(), HomePageActivityTest.texts(page).contains("Desk lamp"));
    }

    @Test
    public void peakHoursSetInTheFamilySettingsReachANewDeviceThatKeepsThem() throws Exception {
        // me tab -> Family settings -> local electricity -> the hour range picker
        mHome.findViewById(R.id.me_layout).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        HomePageActivityTest.byText(mHome.getWindow().getDecorView(), mHome.getString(R.string.screens_family_settings)).performClick();
        FamilySetActivity set = Robolectric.buildActivity(FamilySetActivity.class, started(FamilySetActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        set.findViewById(R.id.btn_local_electricity).performClick();
        Activity electricity = Robolectric.buildActivity(LocalElectricityActivity.class, started(LocalElectricityActivity.class)).setup().get();
        List<String> shown = HomePageActivityTest.texts(electricity.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.contains("Family: Home") && shown.contains("Peak hours: Not set"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        HomePageActivityTest.byText(electricity.getWindow().getDecorView(), "Peak hours: Not set").performClick();
        // The hour picker is started for a result, so its intent is taken from the electricity
        // screen's shadow, not the application queue.
        IntentForResult asked = shadowOf(electricity).getNextStartedActivityForResult();
        SelectHourActivity hours = Robolectric.buildActivity(SelectHourActivity.class, asked.intent).setup().get();
        hours.findViewById(R.id.set_start_time_layout).performClick();
        ((TimePicker) hours.findViewById(R.id.data_picker)).setCurrentHour(8);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        hours.findViewById(R.id.set_end_time_layout).performClick();
        ((TimePicker) hours.findViewById(R.id.data_picker)).setCurrentHour(7);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        hours.getRightButton().performClick();
        // An end hour before the start hour leaves the picker open; the end is then changed to 17
        // and saved.
        assertFalse("an end before the start is refused", hours.isFinishing());
        ((TimePicker) hours.findViewById(R.id.data_picker)).setCurrentHour(17);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        hours.getRightButton().performClick();
        // Robolectric does not carry results between activities built separately, so the picker's
        // result is handed back by hand.
        shadowOf(electricity).receiveResult(asked.intent, shadowOf(hours).getResultCode(), shadowOf(hours).getResultIntent());
        // 8 to 17 is shown as "08:00-17:00", two-digit hours with zero minutes.
        assertNotNull(HomePageActivityTest.byText(electricity.getWindow().getDecorView(), "Peak hours: 08:00-17:00"));

        // the water heater (its profile lists tmrtsk) added from the product page: the configured device is sent those hours
        AddModuleCommActivity add = ProductAddTest.configured(mHome, "000000000000000000000000bf270000");
        // The configured device's did is read from the naming screen's device extra.
        String did = ((BLDNADevice) add.getIntent().getParcelableExtra("INTENT_DEVICE")).getDid();
        // A standard-control "get" for the "pvetime" parameter asks the device what hours it
        // holds.
        BLStdControlParam get = new BLStdControlParam();
        get.setAct("get");
        get.getParams().add("pvetime");
        // The hours reach the device asynchronously, so the query is repeated until it returns at
        // least one value.
        waitFor(() -> BLLet.Controller.dnaControl(did, null, get).getData() != null
                && !BLLet.Controller.dnaControl(did, null, get).getData().getVals().isEmpty());
        // The first value of the first returned parameter must equal the family's peak hours.
        assertEquals("08:00-17:00", BLLet.Controller.dnaControl(did, null, get).getData().getVals().get(0).get(0).getVal());
    }

    @Test
    public void aMissingWifiNameIsRefusedAndATimeoutOffersARetryOfTheSteps() throws Exception {
        ConfigStepActivity steps = steps();
        EditText ssid = steps.findViewById(R.id.config_ssid);
        // An empty Wi-Fi name keeps the steps on card 1 and shows a toast asking for the name.
        ssid.setText("");
        next(steps);
        assertEquals(1, steps.mCardLayout.getCurPosition());
        assertEquals(steps.getString(R.string.str_devices_input_wifi_name), ShadowToast.getTextOfLatestToast());
        // a network the phone is not on: no device answers
        ssid.setText("OtherNet");
        next(steps);
        Intent error = started(ConfigErrorActivity.class);
        ConfigErrorActivity errorPage = Robolectric.buildActivity(ConfigErrorActivity.class, error).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // Try again must finish the error screen, handing its result back.
        errorPage.findViewById(R.id.fail_try_again).performClick();
        assertTrue(errorPage.isFinishing());
        // the retry comes back to the steps' configuring card, which configures again
        shadowOf(steps).receiveResult(error, shadowOf(errorPage).getResultCode(), shadowOf(errorPage).getResultIntent());
        // The result returns the steps to card 3, which starts configuring again.
        assertEquals(3, steps.mCardLayout.getCurPosition());
        // Still no device answers, so a second error screen starts; the first one's intent was
        // already taken off the queue.
        assertNotNull(started(ConfigErrorActivity.class));
    }

    /**
     * Product id and MAC of the lock product used by the lock tests.
     */
    private static final String LOCK_PID = "00000000000000000000000001a50000";
    private static final String LOCK_MAC = "C0:FF:EE:00:00:01";

    /** Bluetooth on, with the app's permissions to use it. */
    static void bluetoothOn() throws Exception {
        // the tool keeps the adapter of the first test in this JVM; each test has a new one
        java.lang.reflect.Field adapter = BuletoothTool.class.getDeclaredField("bluetoothAdapter");
        adapter.setAccessible(true);
        adapter.set(BuletoothTool.getInstance(), BluetoothAdapter.getDefaultAdapter());
        // The adapter is enabled and the app granted Bluetooth and location permissions, including
        // BLUETOOTH_CONNECT and BLUETOOTH_SCAN.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf((android.app.Application) app()).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
    }

    /** A lock product chosen on the home page opens the lock's QR capture, with the Bluetooth scan beside it. */
    private CaptureBXLockActivity lockCapture() throws Exception {
        // Comes first so the tool holds this test's default adapter; lockInRange reaches the scan
        // through that same adapter's LE scanner.
        bluetoothOn();
        // Unlike steps(), the product info is built by hand: only pid, name and model are set.
        ProductInfoResult.ProductDninfo product = new ProductInfoResult.ProductDninfo();
        product.setPid(LOCK_PID);
        product.setName("Front door");
        product.setModel("Lock B1");
        ConfigHelper.getInstance(mHome).toConfigActivity(product, null, null);
        return Robolectric.buildActivity(CaptureBXLockActivity.class, started(CaptureBXLockActivity.class)).setup().get();
    }

    /** The lock in range: the scan reports it, a connection finds its service and it answers. */
    private BluetoothDevice lockInRange() {
        // The lock starts with the factory key from BLConstants.
        SimulatedLock lock = new SimulatedLock(BLConstants.default_surper_virtualkey);
        BluetoothDevice device = BluetoothLockTest.inRange(lock, LOCK_MAC);
        shadowOf(device).setName("bl-lock");
        // Iterates over a copy so a callback that stops or restarts the scan while handling the
        // result does not change the list being walked.
        for (ScanCallback callback : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks())) {
            // The same result, with no scan record, rssi -50 and timestamp 0, goes to each
            // callback as a single and as a batch result, so a screen listening on either path
            // sees the lock.
            ScanResult result = new ScanResult(device, null, -50, 0);
            callback.onScanResult(0, result);
            callback.onBatchScanResults(Collections.singletonList(result));
        }
        return device;
    }

    /** Named and placed like any device, the lock's module is made and its set-up opens with it. */
    private void addLock(Activity screen) throws InterruptedException {
        Intent addIntent = started(AddModuleCommActivity.class);
        ActivityController<AddModuleCommActivity> add = Robolectric.buildActivity(AddModuleCommActivity.class, addIntent).setup();
        // No name is typed, so the product's name "Front door" is kept, as the module check below
        // requires.
        add.get().findViewById(R.id.done_btn).performClick();
        // Making the module takes a server round trip, so this waits until the naming screen
        // finishes.
        waitFor(() -> add.get().isFinishing());
        // The naming screen's result is handed back to the screen that started it, which then
        // starts the lock's set-up.
        shadowOf(screen).receiveResult(addIntent, shadowOf(add.get()).getResultCode(), shadowOf(add.get()).getResultIntent());
        Intent setUp = started(InitBluetoothLockActivity.class);
        assertEquals(LOCK_MAC, ((BluetoothDevice) setUp.getParcelableExtra("INTENT_DEVICE")).getAddress());
        BLModuleInfo module = (BLModuleInfo) setUp.getSerializableExtra("INTENT_MODULE");
        assertEquals("Front door", module.getName());
        // A lock's module uses its MAC as did, and must have a module id from the server.
        assertEquals(LOCK_MAC, module.getDid());
        assertNotNull(module.getModuleId());
    }

    @Test
    public void aBluetoothLockIsFoundPickedAddedAndSetUp() throws Exception {
        lockCapture().findViewById(R.id.btn_bluetooth).performClick();
        BluetoothScanActivity scan = Robolectric.buildActivity(BluetoothScanActivity.class, started(BluetoothScanActivity.class)).setup().get();
        lockInRange();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        android.widget.ListView list = scan.findViewById(R.id.lv_bluetoothdevs);
        // Only one device was reported, so the list holds exactly one row.
        assertEquals(1, list.getAdapter().getCount());
        // The row is selected before the action button adds it.
        shadowOf(list).performItemClick(0);
        scan.findViewById(R.id.bt_action).performClick();
        addLock(scan);
    }

    @Test
    public void aLockIsAddedByTheQrContentItsCaptureHandsIn() throws Exception {
        // The QR content is the MAC without colons, here "C0FFEE000001".
        lockCapture().OnDealQR(LOCK_MAC.replace(":", ""));
        BluetoothLockCheckActivity check = Robolectric.buildActivity(BluetoothLockCheckActivity.class,
                started(BluetoothLockCheckActivity.class)).setup().get();
        lockInRange();
        // the lock answers a new session: it can be added
        View action = check.findViewById(R.id.bt_action);
        // The check runs over Bluetooth asynchronously, so this waits for the button's tag to
        // become 0; the equals test on Integer.valueOf(0) treats a null tag as not yet.
        waitFor(() -> Integer.valueOf(0).equals(action.getTag()));
        action.performClick();
        addLock(check);
    }
}
