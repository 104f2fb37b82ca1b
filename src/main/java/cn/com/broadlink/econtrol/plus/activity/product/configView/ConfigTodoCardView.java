/*
 * Runs the device configuration in one background task that starts when the card is shown and is
 * cancelled when the card is left. The task first hands the network credentials and the product
 * pid to the SDK. On success it polls the manager's local device map, every half second until the
 * timeout, for the did the SDK returned. A found device goes to DeviceConfigTask with the room and
 * product; otherwise the error screen is opened for a result on the activity.
 */
package cn.com.broadlink.econtrol.plus.activity.product.configView;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.AttributeSet;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.product.ConfigErrorActivity;
import cn.com.broadlink.econtrol.plus.activity.product.ConfigStepActivity;
import cn.com.broadlink.econtrol.plus.common.app.BLDeviceManager;
import cn.com.broadlink.econtrol.plus.common.app.DeviceConfigTask;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;
import cn.com.broadlink.econtrol.plus.http.data.ProductInfoResult;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.data.controller.BLDNADevice;
import cn.com.broadlink.sdk.param.controller.BLDeviceConfigParam;
import cn.com.broadlink.sdk.result.controller.BLDeviceConfigResult;

import java.util.ArrayList;

/**
 * The configuring card: hands the Wi-Fi name and password to the SDK's configuration, waits for the
 * device to be found on the network and goes on with it (DeviceConfigTask); a configuration no
 * device answers opens ConfigErrorActivity, whose retry comes back to the steps (REQUEST_TRY).
 */
public class ConfigTodoCardView extends CardViewPage {

    /** Seconds the device is given to answer, and then to be found by the probe. */
    private static final int CONFIG_TIMEOUT = 75;

    /**
     * The running task, kept so onOut can cancel it; null when no configuration is in progress.
     */
    private AsyncTask<Void, Void, BLDNADevice> mTask;

    public ConfigTodoCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onIn(final ConfigStepActivity activity, final ProductInfoResult.ProductDninfo product, final BLRoomInfo room,
                     final String ssid, final String password, final int configType, final int productType,
                     ArrayList<BLDNADevice> cacheList) {
        mTextView.setText(R.string.str_devices_device_wait_configure);
        mTask = new AsyncTask<Void, Void, BLDNADevice>() {
            @Override
            protected BLDNADevice doInBackground(Void... params) {
                BLDeviceConfigParam param = new BLDeviceConfigParam();
                param.setSsid(ssid);
                param.setPassword(password);
                param.setPid(product.getPid());
                param.setConfigtimeout(CONFIG_TIMEOUT);
                BLDeviceConfigResult result = BLLet.Controller.deviceConfig(param);
                // A failed or missing SDK result skips the wait and leads straight to the error
                // screen.
                if (result == null || !result.succeed()) {
                    return null;
                }
                // The same 75 is used here in milliseconds: 75 * 1000L gives 75000 ms, which
                // allows up to about 150 polls at half-second intervals.
                long end = System.currentTimeMillis() + CONFIG_TIMEOUT * 1000L;
                // onOut's cancel(true) interrupts this thread, so either the isCancelled check or
                // the interrupted sleep ends the loop. A cancelled task then gets onCancelled
                // instead of onPostExecute, so no screen is opened.
                while (!isCancelled() && System.currentTimeMillis() < end) {
                    BLDNADevice found = BLDeviceManager.mLocalDeviceList.get(result.getDid());
                    if (found != null) {
                        return found;
                    }
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        return null;
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(BLDNADevice device) {
                // Nothing is started for an activity that is already closing.
                if (activity.isFinishing()) {
                    return;
                }
                if (device != null) {
                    new DeviceConfigTask(activity, room, product).execute(device);
                } else {
                    Intent intent = new Intent(activity, ConfigErrorActivity.class);
                    intent.putExtra("INTENT_OBJECT", product);
                    intent.putExtra("INTENT_ROOM", room);
                    // The config type and product type go along with the product and room, and the
                    // outcome returns to the activity under REQUEST_TRY.
                    intent.putExtra("INTENT_CONFIG_TYPE", configType);
                    intent.putExtra("INTENT_ACTION", productType);
                    activity.startActivityForResult(intent, ConfigStepActivity.REQUEST_TRY);
                }
            }
        }.execute();
    }

    @Override
    public java.util.Map<String, Object> onOut() {
        if (mTask != null) {
            mTask.cancel(true);
            mTask = null;
        }
        return null;
    }
}
