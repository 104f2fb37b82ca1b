/*
 * Checks the branching rules of the add-device path without a cloud, on a phone with Wi-Fi
 * connected and GPS on and a RoomNameEditActivity as host screen. product optionally writes a
 * profile file beside the pid's script path and builds the product record; route hands that record
 * to ConfigHelper and returns the intent it started; stepsAfterNext opens the config steps for a
 * profile and presses Next. The tests check which screen each product or profile leads to, and
 * that of two failing DeviceConfigTask runs only the one given no device shows a toast.
 */
package cn.com.broadlink.econtrol.plus.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.facebook.FacebookSdk;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.product.CaptureBXLockActivity;
import cn.com.broadlink.econtrol.plus.activity.product.ConfigInfosActivity;
import cn.com.broadlink.econtrol.plus.activity.product.ConfigStepActivity;
import cn.com.broadlink.econtrol.plus.activity.product.ScanGateWayDevActivity;
import cn.com.broadlink.econtrol.plus.activity.product.service.ConfigHelper;
import cn.com.broadlink.econtrol.plus.activity.rm.RoomNameEditActivity;
import cn.com.broadlink.econtrol.plus.common.app.BLStorageUtils;
import cn.com.broadlink.econtrol.plus.common.app.DeviceConfigTask;
import cn.com.broadlink.econtrol.plus.http.data.ProductInfoResult;
import cn.com.broadlink.sdk.data.controller.BLDNADevice;

/** The rules the add-device path rests on: routes per product, the steps' profile bits, the device task's failures. */
@RunWith(RobolectricTestRunner.class)
public class AddDeviceRulesTest {
    /**
     * Host screen passed to ConfigHelper and DeviceConfigTask; rebuilt mid-test after the lock
     * route finishes it.
     */
    private BaseActivity mHost;

    @Before
    public void onWifi() {
        FacebookSdk.setExecutor(command -> { });
        Context app = RuntimeEnvironment.getApplication();
        // Connected Wi-Fi as the active network, Wi-Fi enabled and the GPS provider on, set before
        // any screen is built.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        mHost = Robolectric.buildActivity(RoomNameEditActivity.class).setup().get();
    }

    private static ProductInfoResult.ProductDninfo product(String pid, String profile) throws Exception {
        // With a null profile no file is written, as for the lock and camera products.
        if (profile != null) {
            File script = new File(BLStorageUtils.getScriptAbsolutePath(pid));
            script.getParentFile().mkdirs();
            // The profile sits in the script's directory, created first, as pid + ".profile".
            Files.write(new File(script.getParentFile(), pid + ".profile").toPath(), profile.getBytes(StandardCharsets.UTF_8));
        }
        ProductInfoResult.ProductDninfo product = new ProductInfoResult.ProductDninfo();
        product.setPid(pid);
        product.setModel("M1");
        return product;
    }

    private Intent route(ProductInfoResult.ProductDninfo product) {
        // Null for the other two arguments; getNextStartedActivity returns the intent this call
        // started and removes it from the queue.
        ConfigHelper.getInstance(mHost).toConfigActivity(product, null, null);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void theProductChoosesItsRoute() throws Exception {
        // the lock: its QR capture; the screen that chose it closes
        assertEquals(CaptureBXLockActivity.class.getName(), route(product("00000000000000000000000001a50000", null)).getComponent().getClassName());
        assertTrue(mHost.isFinishing());
        // The lock route finished the host, so later routes need a fresh one.
        mHost = Robolectric.buildActivity(RoomNameEditActivity.class).setup().get();
        // a camera: the steps in camera mode
        Intent camera = route(product("0000000000000000000000008d270000", null));
        // The -1 default makes a missing extra fail the check.
        assertEquals(ConfigStepActivity.TYPE_CAMERA, camera.getIntExtra("INTENT_ACTION", -1));
        // a Wi-Fi device: the steps
        Intent wifi = route(product("000000000000000000000000aa780000", "{\"srvs\":[\"2.77.1\"],\"issubdev\":0}"));
        assertEquals(ConfigStepActivity.class.getName(), wifi.getComponent().getClassName());
        // A plain Wi-Fi product reaches the steps with no device list.
        assertFalse(wifi.hasExtra("INTENT_ARRAY"));
    }

    /** The steps of a product with this profile, after Next on the first card. */
    private ConfigStepActivity stepsAfterNext(String pid, String profile) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConfigStepActivity.class)
                .putExtra("INTENT_OBJECT", product(pid, profile));
        ConfigStepActivity steps = Robolectric.buildActivity(ConfigStepActivity.class, intent).setup().get();
        // Idles so the first card is shown before Next is pressed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        steps.findViewById(R.id.config_next).performClick();
        return steps;
    }

    @Test
    public void theProfileChoosesTheSteps() throws Exception {
        // bit 5: the device's own hotspot, a guide to the Wi-Fi settings
        stepsAfterNext("000000000000000000000000ab010000", "{\"wificonfigtype\":32,\"srvs\":[\"2.77.1\"]}");
        assertEquals(ConfigInfosActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        // bits 3 and 5: bit 3 wins, the QR steps go on to the Wi-Fi card
        assertEquals(1, stepsAfterNext("000000000000000000000000ab020000", "{\"wificonfigtype\":40,\"srvs\":[\"2.77.1\"]}").mCardLayout.getCurPosition());
        // Null: the QR branch started no screen.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // the wired protocol alone: the gateway scan, the steps close
        ConfigStepActivity wired = stepsAfterNext("000000000000000000000000ab030000", "{\"srvs\":[\"2.77.101\"]}");
        assertEquals(ScanGateWayDevActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(wired.isFinishing());
        // several protocols: the user chooses one
        stepsAfterNext("000000000000000000000000ab040000", "{\"srvs\":[\"2.77.1\",\"2.77.101\"]}");
        // The protocol choice is asked in a dialog that must be on screen.
        assertTrue(ShadowAlertDialog.getLatestDialog() != null && ShadowAlertDialog.getLatestDialog().isShowing());
    }

    @Test
    public void theDeviceTaskStopsOnAFailedPairingAndOnMissingResources() throws Exception {
        BLDNADevice unknown = new BLDNADevice();
        // A did no device on the SDK's network has, so pairing with it fails.
        unknown.setDid("00000000000000000000000000ffee01");
        unknown.setPid("000000000000000000000000aa780000");
        // a device that never joined: pairing fails, the task ends without a word
        new DeviceConfigTask(mHost, null, product(unknown.getPid(), null)).execute(unknown);
        // Typed local, so execute passes an array holding one null device rather than a null
        // array.
        BLDNADevice none = null;
        // no device at all: the resources' failure message
        new DeviceConfigTask(mHost, null, product(unknown.getPid(), null)).execute(none);
        // Polls up to 200 times, 25 ms apart (about 5 s), idling the main looper until a toast
        // appears.
        for (int i = 0; i < 200 && ShadowToast.getTextOfLatestToast() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertEquals(mHost.getString(R.string.downing_res_fail), ShadowToast.getTextOfLatestToast());
        // One toast in all: the failed pairing showed none.
        assertEquals(1, ShadowToast.shownToastCount());
        // Neither task started a screen.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
