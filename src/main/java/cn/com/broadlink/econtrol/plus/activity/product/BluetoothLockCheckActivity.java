/*
 * Finds one specific Bluetooth lock, checks that a session can be opened with it, and lets the
 * user add it as a module. The lock's colon-free MAC arrives as the "INTENT_DATA" extra. Each
 * onResume calls startSearch, which resets the screen and runs a 15-second LE scan; onPause stops
 * the scan. onFindDevice records a matching device and ends the scan early, and onScanComplete
 * hands the results to checkDevice. checkDevice opens a lock session and switches the screen to
 * the add state or the retry state. The button's tag is shared state: 0 means add the selected
 * device, 1 means scan again, and -1 does nothing.
 */
package cn.com.broadlink.econtrol.plus.activity.product;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.InitBluetoothLockActivity;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.adapter.BluetoothDevcieAdapter;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.http.data.ProductInfoResult.ProductDninfo;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.sdk.data.controller.BLDNADevice;

import com.norvidor.lock.bluetoothlocklibrary.LockControlCallback;
import com.norvidor.lock.bluetoothlocklibrary.LockControlCommand;
import com.norvidor.lock.bluetoothlocklibrary.LockControlResult;
import com.norvidor.lock.bluetoothlocklibrary.LockController;
import com.norvidor.lock.bluetoothlocklibrary.LockProtocolParser;
import com.altanex.bluetooth.BuletoothTool;
import com.altanex.bluetooth.ScanDeviceListener;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class BluetoothLockCheckActivity extends TitleActivity {

    /**
     * MAC compared without colons and ignoring case, so "AA:BB:CC:DD:EE:FF" matches
     * "aabbccddeeff"; if it is null or empty, startSearch leaves this screen.
     */
    String                    lock_address          = null;
    TextView                  tv_selecteddesc;
    ListView                  lv_bluetoothdevs;
    BluetoothDevcieAdapter    bluetoothDevcieAdapter;
    Button                    bt_action;
    /**
     * Cleared at the start of every search; set by onFindDevice, by a successful session, or by
     * tapping a row, and later passed to both follow-up screens.
     */
    BluetoothDevice           selectedDevice        = null;
    ProductDninfo             productDninfo;
    BLDNADevice               bldnaDevice           = null;
    ImageView                 iv_loading;
    Animation                 animation             = null;
    ConstraintLayout          searching_bluetooth;
    ConstraintLayout          emptyView;
    TextView                  tv_error_desc;
    TextView                  tv_error_suggest;
    /**
     * Request code that onActivityResult checks to recognise the result of the add-module screen.
     */
    final int                 ADDMODULEREQUEST = 9980;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_check);
        lock_address = getIntent().getStringExtra("INTENT_DATA");
        // Cancel goes back to the code-capture screen with the product info, so that screen still
        // knows which product is being added.
        setLeftButtonOnClickListener(getResources().getString(R.string.str_cancle), getResources().getColor(R.color.white), null, new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("INTENT_OBJECT", productDninfo);
                intent.setClass(BluetoothLockCheckActivity.this, CaptureBXLockActivity.class);
                startActivity(intent);
                finish();
            }
        });
        productDninfo = (ProductDninfo) getIntent().getSerializableExtra("INTENT_OBJECT");
        animation = AnimationUtils.loadAnimation(BluetoothLockCheckActivity.this, R.anim.rotate);
        setTitle(getResources().getString(R.string.str_devices_add));
        tv_selecteddesc = (TextView) findViewById(R.id.tv_selecteddesc);
        lv_bluetoothdevs = (ListView) findViewById(R.id.lv_bluetoothdevs);
        bluetoothDevcieAdapter = new BluetoothDevcieAdapter(this);
        lv_bluetoothdevs.setAdapter(bluetoothDevcieAdapter);
        lv_bluetoothdevs.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Passes the tapped position to the adapter's own notify overload, which
                // checkDevice also calls with 0 or -1.
                bluetoothDevcieAdapter.notifyDataSetChanged(position);
                selectedDevice = bluetoothDevcieAdapter.getItem(position);
                // Picking a row sets the button to add mode, even if it was showing the retry
                // action.
                bt_action.setTag(0);
            }
        });
        bt_action = (Button) findViewById(R.id.bt_action);
        // With tag -1 neither branch of the click handler runs until a search or a row tap sets 0
        // or 1.
        bt_action.setTag(-1);
        tv_error_desc = (TextView) findViewById(R.id.tv_error_desc);
        tv_error_desc.setText(getResources().getString(R.string.str_checklock_fail));
        tv_error_suggest = (TextView) findViewById(R.id.tv_error_suggest);
        tv_error_suggest.setText(getResources().getString(R.string.str_checklock_fail_suggest));
        searching_bluetooth = (ConstraintLayout) findViewById(R.id.searching_bluetooth);
        emptyView = (ConstraintLayout) findViewById(R.id.emptyview);
        iv_loading = (ImageView) findViewById(R.id.iv_loading);
        bt_action.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The tag is stored as an Integer, and this cast unboxes it; the handler relies on
                // every path setting the tag before a click can happen.
                if (((int) v.getTag()) == 0) {
                    if (selectedDevice != null) {
                        // Builds the device record from the BLE device: both the did and the mac
                        // get the Bluetooth address, and the pid and type are filled only when
                        // product info was passed in.
                        bldnaDevice = new BLDNADevice();
                        bldnaDevice.setDid(selectedDevice.getAddress());
                        if (null != productDninfo) {
                            bldnaDevice.setPid(productDninfo.getPid());
                            bldnaDevice.setType(BLCommonUtils.pid2ModuleType(productDninfo.getPid()));
                        }
                        bldnaDevice.setMac(selectedDevice.getAddress());
                        bldnaDevice.setName(selectedDevice.getName());
                        bldnaDevice.setId(0);
                        bldnaDevice.setKey("123456789");
                        Intent intent = new Intent();
                        intent.putExtra("INTENT_MODEL", productDninfo);
                        intent.putExtra("INTENT_DEVICE", bldnaDevice);
                        intent.putExtra("INTENT_LOCK", true);
                        intent.setClass(BluetoothLockCheckActivity.this, AddModuleCommActivity.class);
                        // Starts the add screen for a result so that onActivityResult can continue
                        // to lock setup, or close this screen if adding fails.
                        startActivityForResult(intent, ADDMODULEREQUEST);
                    }
                } else if (((int) v.getTag()) == 1) {
                    // 重新搜索设备
                    startSearch();
                }
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other outcome, including a cancelled add screen, falls to the else branch and closes
        // this activity.
        if ((requestCode == ADDMODULEREQUEST) && (resultCode == RESULT_OK)) {
            Intent intent = new Intent();
            intent.setClass(BluetoothLockCheckActivity.this, InitBluetoothLockActivity.class);
            // The raw BluetoothDevice goes to lock setup together with the module object returned
            // by the add screen, when there is one.
            intent.putExtra("INTENT_DEVICE", selectedDevice);
            if (null != data) {
                intent.putExtra("INTENT_MODULE", data.getSerializableExtra("INTENT_MODULE"));
            }
            startActivity(intent);
            finish();
        } else {
            Log.e("LockCheckActivity", "加入家庭失败");
            finish();
        }
    }

    private void startSearch() {
        if (TextUtils.isEmpty(lock_address)) {
            Log.e("LockCheckActivity", "lock_address  is empty");
            Intent intent = new Intent(BluetoothLockCheckActivity.this, CaptureBXLockActivity.class);
            startActivity(intent);
            finish();
            return;
        }
        // During the scan the button is grey and disabled; its tag is set to 0 ahead of time so it
        // is ready for the add state.
        bt_action.setBackgroundColor(getResources().getColor(R.color.color_gray));
        bt_action.setEnabled(false);
        bt_action.setTag(0);
        bt_action.setText(getResources().getText(R.string.str_devices_add));
        lv_bluetoothdevs.setVisibility(View.GONE);
        tv_selecteddesc.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
        searching_bluetooth.setVisibility(View.VISIBLE);
        selectedDevice = null;
        bldnaDevice = null;
        // Attaches the rotate animation to the spinner while the searching panel is shown.
        iv_loading.setAnimation(animation);
        BuletoothTool.getInstance().startScanLeDevice(new ScanDeviceListener() {

            @Override
            public void onScanComplete(List<BluetoothDevice> devices) {
                // The scan callback can arrive after the activity has begun finishing; the guard
                // avoids updating the views and opening a lock session in that case.
                if (!isFinishing()) {
                    checkDevice(devices);

                }
            }

            @Override
            public void onFindDevice(BluetoothDevice device) {
                // Applies the same colon-stripped, case-insensitive match as checkDevice; stopping
                // at the first hit ends the scan before the 15-second limit.
                if (device.getAddress() != null && device.getAddress().replaceAll(":", "").equalsIgnoreCase(lock_address)) {
                    selectedDevice = device;
                    BuletoothTool.getInstance().stopScanLeDevice();
                }
            }
        }, 15000L);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new search runs on every resume, so coming back from another screen resets the
        // selection and scans again.
        startSearch();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the shared scanner so it does not keep running while the activity is in the
        // background.
        BuletoothTool.getInstance().stopScanLeDevice();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void checkDevice(List<BluetoothDevice> devices) {
        Log.d("LockCheckActivity", "checkDevice:" + lock_address);
        final List<BluetoothDevice> lockDevices = new ArrayList<BluetoothDevice>();
        if (null != devices && devices.size() > 0) {
            for (BluetoothDevice item : devices) {
                // Keeps only the first device whose address matches, so lockDevices holds at most
                // one entry.
                if (item.getAddress() != null && item.getAddress().replaceAll(":", "").equalsIgnoreCase(lock_address)) {
                    lockDevices.add(item);
                    break;
                }
            }

        }
        if (lockDevices.size() > 0) {
            bluetoothDevcieAdapter.setLockDevices(lockDevices);
            // Gives the lock controller the device that onFindDevice recorded during this scan,
            // before the session command is sent.
            LockController.getInstance().setLockDevice(selectedDevice);
            // A session is requested before adding is allowed, so a lock that can be seen but not
            // controlled ends up in the retry state.
            LockControlCommand createsessionCommand = LockProtocolParser.createNewSession((byte) 0);
            Log.d("LockCheckActivity", "createsessionCommand controlID:" + createsessionCommand.controlID);
            LockController.getInstance().controlDoorLock(createsessionCommand, new LockControlCallback() {

                @Override
                public void onSuccess(LockControlResult result) {
                    Log.d("LockCheckActivity", "createNewSession onSuccess:");
                    tv_selecteddesc.setVisibility(View.VISIBLE);
                    lv_bluetoothdevs.setVisibility(View.VISIBLE);
                    selectedDevice = lockDevices.get(0);
                    bluetoothDevcieAdapter.notifyDataSetChanged(0);
                    searching_bluetooth.setVisibility(View.GONE);
                    emptyView.setVisibility(View.GONE);
                    bt_action.setTag(0);
                    bt_action.setBackgroundColor(getResources().getColor(R.color.bl_yellow_color));
                    bt_action.setEnabled(true);
                    bt_action.setText(getResources().getText(R.string.str_devices_add));
                }

                @Override
                public void onFail(LockControlResult result) {
                    Log.e("LockCheckActivity", "createNewSession onFail:" + new Gson().toJson(result));
                    tv_selecteddesc.setVisibility(View.GONE);
                    lv_bluetoothdevs.setVisibility(View.GONE);
                    bluetoothDevcieAdapter.notifyDataSetChanged(-1);
                    searching_bluetooth.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                    bt_action.setTag(1);
                    bt_action.setBackgroundColor(getResources().getColor(R.color.bl_yellow_color));
                    bt_action.setEnabled(true);
                    bt_action.setText(getResources().getText(R.string.refresh));
                }
            });

        } else {
            // No matching address was found, so the screen shows the same retry state as a failed
            // session.
            tv_selecteddesc.setVisibility(View.GONE);
            lv_bluetoothdevs.setVisibility(View.GONE);
            bluetoothDevcieAdapter.notifyDataSetChanged(-1);
            searching_bluetooth.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            bt_action.setTag(1);
            bt_action.setBackgroundColor(getResources().getColor(R.color.bl_yellow_color));
            bt_action.setEnabled(true);
            bt_action.setText(getResources().getText(R.string.refresh));
        }
    }
}
