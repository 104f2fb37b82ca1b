/*
 * Robolectric tests for the Bluetooth lock screens: set-up, opening, the temporary password with
 * clock sync, unbinding, and the gesture password at start. Each test starts a CloudServer,
 * initialises the app's SDKs as the loading screen does, logs in, enables Bluetooth and puts a
 * SimulatedLock behind the remote device at MAC through inRange, whose GATT hook adds the lock's
 * service and routes the app's callback through the lock. LockPaths.familyWithModule makes a
 * family holding the lock's module on the server; its id, module id and version, in that order in
 * mFamily, also go into HomePageActivity's static family and BLDeviceManager. setUpLock runs the
 * set-up screen and returns the module it passes to LockControlActivity, from which the later
 * tests build the lock's screens. Assertions read the lock's keys, clock and records and the
 * module the server stored.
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
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.altanex.bluetooth.BuletoothTool;
import com.facebook.FacebookSdk;
import com.norvidor.lock.bluetoothlocklibrary.LockProtocolParser;

import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowDialog;

import cloud.CloudServer;
import cloud.LockPaths;
import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLEncryptUtils;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.common.app.BLConstants;
import cn.com.broadlink.econtrol.plus.common.app.BLDeviceManager;
import cn.com.broadlink.econtrol.plus.data.BxKey;
import cn.com.broadlink.econtrol.plus.data.ExtendData;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.LockDialog;
import lock.SimulatedLock;

/**
 * The Bluetooth door lock, from the set-up screen the add-a-device screens start, against the
 * stand-in lock (over Robolectric's Bluetooth shadows) and the app server stand-in; and the
 * gesture password the unlock screen at start checks.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothLockTest {
    private static final String USER = "user-lock";
    private static final String MAC = "C8:FD:19:00:12:34";
    private CloudServer mCloud;
    private SimulatedLock mLock;
    private BluetoothDevice mDevice;
    /**
     * Family id, module id and family version, as LockPaths.familyWithModule returns them.
     */
    private String[] mFamily;

    @Before
    public void setUp() throws Exception {
        FacebookSdk.setExecutor(command -> { });
        // a task an earlier test left running must not hold up this test's tasks on the serial executor
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        mCloud = CloudServer.start();
        mCloud.trustInThisJvm();
        LoadingActivityTest.pointAtCloud(mCloud);
        // What the loading screen does at the program's start.
        ((EControlApplication) app()).initThridSDK();
        ((EControlApplication) app()).initEControlSDK();
        AppContents.getUserInfo().login(USER, USER + "@example.com", "secret1", "nick", null, null, null,
                "session-" + USER, 1);
        // The tool is one per JVM; its BLE device is closed here and again in tearDown so nothing
        // it holds from an earlier test carries over.
        BuletoothTool.getInstance().deviceAsBLEDevice(app()).close();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app()).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        // The lock begins with the factory key; set-up must replace it with keys 1 and 2.
        mLock = new SimulatedLock(BLConstants.default_surper_virtualkey);
        mDevice = inRange(mLock, MAC);
        // The family with the lock's module, as the add-a-device path leaves it.
        mFamily = LockPaths.familyWithModule(mCloud, USER, "Home", MAC, "Front door", 10);
        BLFamilyInfo family = new BLFamilyInfo();
        family.setFamilyId(mFamily[0]);
        family.setName("Home");
        // The family's version is the one the server returned.
        family.setVersion(mFamily[2]);
        family.setAdminId(USER);
        HomePageActivity.mBlFamilyInfo = family;
        BLDeviceInfo device = new BLDeviceInfo();
        device.setDid(MAC);
        device.setMac(MAC);
        device.setName("Front door");
        // The device is stored under the family's id, with the lock's MAC as both did and mac.
        BLDeviceManager.getInstance(app()).insterDeviceList(device, mFamily[0]);
    }

    /** The lock in range: a connection to it finds its service, and it answers the app's writes. */
    static BluetoothDevice inRange(SimulatedLock lock, String mac) {
        return inRange(lock, mac, false);
    }

    /** atOnce: the lock reports the connection (on another thread) before connectGatt returns, as a near lock may. */
    static BluetoothDevice inRange(SimulatedLock lock, String mac, boolean atOnce) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
            BluetoothGattService service = lock.service();
            shadowGatt.addDiscoverableService(service);
            shadowGatt.allowCharacteristicNotification(service.getCharacteristic(SimulatedLock.CHARACTERISTIC));
            shadowGatt.setGattCallback(lock.attach(shadowGatt.getGattCallback()));
            // With atOnce, the connection is reported on a new thread that is joined, so the app's
            // callback has run before connectGatt returns; otherwise it is posted to the main
            // looper and fires only when the test idles it.
            if (atOnce) {
                Thread binder = new Thread(() -> shadowGatt.notifyConnection(mac));
                binder.start();
                try {
                    binder.join();
                } catch (InterruptedException e) {
                    // The hook cannot throw a checked exception, so an interrupt becomes an
                    // AssertionError.
                    throw new AssertionError(e);
                }
            } else {
                new Handler(Looper.getMainLooper()).post(() -> shadowGatt.notifyConnection(mac));
            }
        });
        return device;
    }

    @After
    public void tearDown() {
        BuletoothTool.getInstance().deviceAsBLEDevice(app()).close();
        mCloud.stop();
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper (and its clock) until the app starts an activity. */
    private static Intent nextStarted() throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent started = shadowOf(app()).getNextStartedActivity();
            if (started != null) {
                return started;
            }
            Thread.sleep(30);
        }
        return null;
    }

    /**
     * Up to 1000 rounds: 100 s of looper time and about 30 s of real sleep before the final check
     * fails.
     */
    private static void runUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(30);
        }
        assertTrue("the lock flow did not end", done.getAsBoolean());
    }

    /** Set-up from the screen the add-a-device screens start, with their extras. */
    private BLModuleInfo setUpLock(String password) throws Exception {
        // The module carries the server's family and module ids, so set-up updates the module the
        // server already holds.
        BLModuleInfo module = new BLModuleInfo();
        module.setModuleId(mFamily[1]);
        module.setFamilyId(mFamily[0]);
        module.setDid(MAC);
        module.setName("Front door");
        module.setType(10);
        Intent intent = new Intent(app(), InitBluetoothLockActivity.class);
        intent.putExtra("INTENT_DEVICE", mDevice);
        intent.putExtra("INTENT_MODULE", module);
        Activity init = Robolectric.buildActivity(InitBluetoothLockActivity.class, intent).setup().get();
        ((EditText) init.findViewById(R.id.et_password)).setText(password);
        ((EditText) init.findViewById(R.id.et_password_confirm)).setText(password);
        init.findViewById(R.id.bt_action).performClick();
        Intent next = nextStarted();
        assertNotNull("the set-up never finished", next);
        // Set-up must end by starting the lock's control screen; the module it carries holds the
        // new keys in its extend.
        assertEquals(LockControlActivity.class.getName(), next.getComponent().getClassName());
        return (BLModuleInfo) next.getSerializableExtra("INTENT_MODULE");
    }

    private Activity lockScreen(BLModuleInfo module) {
        Intent intent = new Intent(app(), LockControlActivity.class);
        intent.putExtra("INTENT_MODULE", module);
        return Robolectric.buildActivity(LockControlActivity.class, intent).setup().get();
    }

    @Test
    public void settingUpALockReplacesItsFactoryKeyAndStoresTheNewKeysInTheModule() throws Exception {
        BLModuleInfo module = setUpLock("123456");

        // After set-up the lock holds keys 1 and 2 and no longer the factory key, and key 1 has
        // type 3.
        assertEquals(Arrays.asList(1, 2), mLock.keyNumbers());
        assertEquals(3, mLock.key(1).type);
        // The first seven bytes of key 1's virtual key must be the password digits then -1: for
        // "123456" Arrays.toString gives "[1, 2, 3, 4, 5, 6, -1]", and stripping brackets and
        // spaces leaves "1,2,3,4,5,6,-1".
        assertEquals("1,2,3,4,5,6,-1", Arrays.toString(Arrays.copyOf(mLock.key(1).virtualKey, 7))
                .replaceAll("[\\[\\] ]", ""));
        assertNotNull("the lock's clock was not set", mLock.clock());
        JSONObject stored = LockPaths.module(mCloud, USER, mFamily[0], mFamily[1]);
        // The server stores exactly the extend the returned module carries.
        assertEquals(module.getExtend(), stored.getString("extend"));
        // The extend JSON holds Tips.keys with two entries; the second is key number 2, whose hex
        // original and virtual keys must equal the lock's.
        JSONArray keys = JSON.parseObject(stored.getString("extend")).getJSONObject("Tips").getJSONArray("keys");
        assertEquals(2, keys.size());
        JSONObject normal = keys.getJSONObject(1);
        assertEquals(2, normal.getIntValue("keynumb"));
        assertTrue(Arrays.equals(mLock.key(2).originalKey, BLCommonUtils.hexStringToByte(normal.getString("originalkey"))));
        assertTrue(Arrays.equals(mLock.key(2).virtualKey, BLCommonUtils.hexStringToByte(normal.getString("virtualkey"))));
    }

    @Test
    public void aLockThatReportsItsConnectionAtOnceIsSetUp() throws Exception {
        // Replaces the device setUp wired with one that reports its connection before connectGatt
        // returns.
        mDevice = inRange(mLock, MAC, true);
        setUpLock("123456");
        assertEquals(Arrays.asList(1, 2), mLock.keyNumbers());
    }

    @Test
    public void setUpRefusesAShortOrUnconfirmedPasswordAndOffersARetryWhenTheLockDoesNotAnswer() throws Exception {
        Intent intent = new Intent(app(), InitBluetoothLockActivity.class);
        // A device at another MAC has no GATT hook, so no connection is ever reported.
        intent.putExtra("INTENT_DEVICE", BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"));
        intent.putExtra("INTENT_MODULE", new BLModuleInfo());
        Activity init = Robolectric.buildActivity(InitBluetoothLockActivity.class, intent).setup().get();
        EditText password = init.findViewById(R.id.et_password);
        EditText confirm = init.findViewById(R.id.et_password_confirm);
        View action = init.findViewById(R.id.bt_action);
        // With both fields empty the action button starts disabled.
        assertFalse(action.isEnabled());

        // Five digits are refused with the lock-password error toast; six matching digits are
        // needed.
        password.setText("12345");
        action.performClick();
        assertEquals(init.getString(R.string.str_error_lockpwd), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        password.setText("123456");
        confirm.setText("123457");
        action.performClick();
        assertEquals(init.getString(R.string.str_lockpwd_different), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

        // A lock out of range: the session times out and the retry dialog shows.
        com.norvidor.lock.bluetoothlocklibrary.LockController.getInstance().setTimeOut(300);
        try {
            confirm.setText("123456");
            action.performClick();
            runUntil(() -> ShadowDialog.getLatestDialog() instanceof LockDialog && ShadowDialog.getLatestDialog().isShowing());
        } finally {
            com.norvidor.lock.bluetoothlocklibrary.LockController.getInstance().setTimeOut(6000);
        }
        // The lock at MAC was never reached, so it still holds only key 0, its factory key.
        assertEquals(Arrays.asList(0), mLock.keyNumbers());
    }

    @Test
    public void openingTheLockSendsTheOpenCommandAndShowsTheLocksAnswer() throws Exception {
        BLModuleInfo module = setUpLock("123456");
        Activity control = lockScreen(module);
        control.findViewById(R.id.iv_lockround).performClick();
        // Opening adds one record to the lock; the progress dialog then shows the success text.
        runUntil(() -> mLock.records().size() == 1);
        runUntil(() -> control.getString(R.string.str_openlock_success).equals(progressMessage()));
        // The lock was opened with the normal key 2, not key 1.
        assertEquals(2, mLock.records().get(0).keyNumber);
    }

    /**
     * The lock screens' progress dialog's text. Not simply the latest dialog: a web page an earlier
     * test class left loading (Cordova) shows its load-timeout alert 20 s later, in whatever test runs.
     */
    private static String progressMessage() {
        Dialog dialog = null;
        // Keeps the last shown BLProgressDialog, skipping dialogs of other types shown after it.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            dialog = shown instanceof BLProgressDialog ? shown : dialog;
        }
        // The last TextView in the dialog's views holds its message.
        TextView text = dialog == null ? null : find(dialog.getWindow().getDecorView(), TextView.class, true);
        return text == null ? null : text.getText().toString();
    }

    @Test
    public void theTemporaryPasswordComesFromTheNormalKeyAndTheServerTimeAndSyncsTheLocksClock() throws Exception {
        BLModuleInfo module = setUpLock("123456");
        Activity control = lockScreen(module);
        control.findViewById(R.id.iv_tmpkey).performClick();
        // The tap starts the temporary-password screen directly, so no idling is needed before
        // reading the queue.
        Intent tmp = shadowOf(app()).getNextStartedActivity();
        assertEquals(TmpLockKeyActivity.class.getName(), tmp.getComponent().getClassName());
        BxKey key = (BxKey) tmp.getSerializableExtra("INTENT_DATA");
        // The screen gets the normal key, number 2.
        assertEquals(2, key.getKeynumb());

        Activity screen = Robolectric.buildActivity(TmpLockKeyActivity.class, tmp).setup().get();
        TextView first = screen.findViewById(R.id.tv_key1);
        // The password is filled in asynchronously, so this waits for the first box.
        runUntil(() -> first.getText().length() > 0);
        // The time is read after the boxes fill; the expected code matches while both fall in the
        // same ten-minute slot.
        long now = System.currentTimeMillis();
        String expected = LockProtocolParser.generateTmpKey(BLCommonUtils.hexStringToByte(key.getOriginalkey()), now);
        // The six boxes are read in order and joined to compare with the whole code.
        int[] boxes = {R.id.tv_key1, R.id.tv_key2, R.id.tv_key3, R.id.tv_key4, R.id.tv_key5, R.id.tv_key6};
        StringBuilder shown = new StringBuilder();
        for (int box : boxes) {
            shown.append(((TextView) screen.findViewById(box)).getText());
        }
        assertEquals(expected, shown.toString());

        screen.findViewById(R.id.bt_action).performClick();
        runUntil(() -> screen.getString(R.string.str_syncinfo_success).equals(progressMessage()));
        // The lock's clock now holds the server's minute (eight bytes, big-endian).
        long minute = new java.math.BigInteger(1, mLock.clock()).longValue();
        assertTrue(Math.abs(minute - System.currentTimeMillis() / 60000) <= 1);
    }

    @Test
    public void theTemporaryPasswordHasAtMostSixDigitsAndHoldsForItsTenMinuteSlot() {
        byte[] key = "0123456789abcdef".getBytes();
        // One slot is 600000 ms; start is 2000000 slots, 1.2e12 ms, so it lies on a slot boundary.
        long slot = 10 * 60 * 1000L;
        long start = 2_000_000L * slot;
        String code = LockProtocolParser.generateTmpKey(key, start);
        assertTrue(code.matches("\\d{1,6}"));
        // The last millisecond of the slot gives the same code.
        assertEquals(code, LockProtocolParser.generateTmpKey(key, start + slot - 1));
        // The next slot may happen to give the same code, but the next two may not both.
        assertFalse(code.equals(LockProtocolParser.generateTmpKey(key, start + slot))
                && code.equals(LockProtocolParser.generateTmpKey(key, start + 2 * slot)));
    }

    @Test
    public void unbindingResetsTheLockToItsFactoryKeyAndReturnsHome() throws Exception {
        BLModuleInfo module = setUpLock("123456");
        Activity control = lockScreen(module);
        control.findViewById(R.id.iv_unbind).performClick();
        Intent unbind = shadowOf(app()).getNextStartedActivity();
        assertEquals(UnbindLockActivity.class.getName(), unbind.getComponent().getClassName());

        Activity screen = Robolectric.buildActivity(UnbindLockActivity.class, unbind).setup().get();
        screen.findViewById(R.id.bt_action).performClick();
        // Unbinding first asks for confirmation in a LockDialog.
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask instanceof LockDialog);
        // The last Button in the dialog's views is taken as its confirm button.
        Button confirm = find(ask.getWindow().getDecorView(), Button.class, true);
        confirm.performClick();
        runUntil(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // Unbinding leaves the lock with only its factory key, number 0.
        assertEquals(Arrays.asList(0), mLock.keyNumbers());

        // The unbind screen's OK is handed to the control screen, which starts the home page on
        // page 1; getIntExtra defaults to 0, so a missing extra fails.
        shadowOf(control).receiveResult(unbind, Activity.RESULT_OK, null);
        Intent home = shadowOf(app()).getNextStartedActivity();
        assertEquals(HomePageActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(1, home.getIntExtra("INTENT_PAGE_ID", 0));
    }

    /** The first (or, with last, the last) view of this type under root. */
    private static <T extends View> T find(View root, Class<T> type, boolean last) {
        T found = null;
        if (type.isInstance(root)) {
            found = type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T child = find(((ViewGroup) root).getChildAt(i), type, last);
                if (child != null && (last || found == null)) {
                    found = child;
                    if (!last) {
                        break;
                    }
                }
            }
        }
        return found;
    }

    /**
     * Each pattern digit 1 to 9 names a point of a 3 by 3 grid, row by row; the touch lands at
     * that cell's centre. In a 300 by 300 field, '5' is point 4, column 1 and row 1, so x = y =
     * 1.5 * 100 = 150. The field must be laid out first, or width and height are 0 and every touch
     * lands at the origin. The first point is ACTION_DOWN, the rest ACTION_MOVE, and ACTION_UP
     * follows at the last point, all with one timestamp.
     */
    static void draw(View field, String pattern) {
        long time = SystemClock.uptimeMillis();
        for (int i = 0; i < pattern.length(); i++) {
            int point = pattern.charAt(i) - '1';
            float x = (point % 3 + 0.5f) * field.getWidth() / 3f;
            float y = (point / 3 + 0.5f) * field.getHeight() / 3f;
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            field.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0));
            if (i == pattern.length() - 1) {
                field.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, x, y, 0));
            }
        }
    }

    @Test
    public void aGesturePasswordDrawnTwiceUnlocksTheAppAtStart() throws Exception {
        // No gesture password is stored at the start.
        AppContents.getSettingInfo().setGesturePassword(null);
        Activity set = Robolectric.buildActivity(GesturePasswordSetActivity.class,
                new Intent(app(), GesturePasswordSetActivity.class).putExtra("INTENT_TYPE", true)).setup().get();
        View field = set.findViewById(R.id.password_lock);
        // Gives the field a size so draw() has a grid to hit.
        field.layout(0, 0, 300, 300);
        TextView hint = set.findViewById(R.id.draw_password_hint);

        // Three points leave the first prompt showing; four points, "1235", move to the confirm
        // prompt.
        draw(field, "123");
        assertEquals(set.getString(R.string.str_settings_set_unlocking_pattern), hint.getText().toString());
        draw(field, "1235");
        assertEquals(set.getString(R.string.str_settings_set_unlocking_pattern_again), hint.getText().toString());
        // A second pattern that differs shows an alert; its positive button goes back to the first
        // prompt and nothing is stored.
        draw(field, "1236");
        AlertDialog differ = (AlertDialog) ShadowDialog.getLatestDialog();
        differ.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(set.getString(R.string.str_settings_set_unlocking_pattern), hint.getText().toString());
        assertNull(AppContents.getSettingInfo().getGesturePassword());

        draw(field, "1235");
        draw(field, "1235");
        // The password is stored as the SHA1 of the digit string, here "1235".
        assertEquals(BLEncryptUtils.SHA1("1235"), AppContents.getSettingInfo().getGesturePassword());
        // The set screen finishes only after the looper's clock moves on, so 2 s are idled before
        // checking.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(set.isFinishing());

        Activity unlock = Robolectric.buildActivity(GestureUnlockActivity.class).setup().get();
        View unlockField = unlock.findViewById(R.id.password_lock);
        unlockField.layout(0, 0, 300, 300);
        // Drawing the stored pattern on the unlock screen starts the home page.
        draw(unlockField, "1235");
        Intent home = shadowOf(app()).getNextStartedActivity();
        assertEquals(HomePageActivity.class.getName(), home.getComponent().getClassName());
    }
}
