/*
 * Scans for Bluetooth LE devices for 15 seconds, lists each device whose name contains a fixed
 * marker, and lets the user add the selected one. Each onResume calls startSearch, which resets
 * the screen and starts the scan; onPause stops it. Only onScanComplete does any work: checkDevice
 * filters the results, preselects the first match and sets the button mode. Unlike the lock-check
 * screen, this one opens no lock session and applies no address filter. The add button builds a
 * device record and starts the add-module screen for a result; on success it moves on to lock
 * setup.
 */
package cn.com.broadlink.econtrol.plus.activity.product;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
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

import com.altanex.bluetooth.BuletoothTool;
import com.altanex.bluetooth.ScanDeviceListener;

import java.util.ArrayList;
import java.util.List;

public class BluetoothScanActivity extends TitleActivity {

    /**
     * Matched with a case-sensitive contains, so a device named "bl-lock" is listed but "BL-lock"
     * is not.
     */
    private final String      DeviceName     = "bl";
    TextView                  tv_selecteddesc;
    ListView                  lv_bluetoothdevs;
    BluetoothDevcieAdapter    bluetoothDevcieAdapter;
    Button                    bt_action;
    BluetoothDevice           selectedDevice = null;
    ProductDninfo             productDninfo;
    BLDNADevice               bldnaDevice    = null;
    ImageView                 iv_loading;
    Animation                 animation      = null;
    ConstraintLayout          searching_bluetooth;
    ConstraintLayout          emptyView;
    /**
     * Request code that onActivityResult checks to recognise the result of the add-module screen.
     */
    final int                 ADDMODULEREQUEST = 9980;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetooth_scan);
        // Cancel goes back to the code-capture screen with the product info, so that screen still
        // knows which product is being added.
        setLeftButtonOnClickListener(getResources().getString(R.string.str_cancle), getResources().getColor(R.color.white), null, new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("INTENT_OBJECT", productDninfo);
                intent.setClass(BluetoothScanActivity.this, CaptureBXLockActivity.class);
                startActivity(intent);
                finish();
            }
        });
        productDninfo = (ProductDninfo) getIntent().getSerializableExtra("INTENT_OBJECT");
        animation = AnimationUtils.loadAnimation(BluetoothScanActivity.this, R.anim.rotate);
        setTitle(getResources().getString(R.string.str_addbluetooth));
        bt_action = (Button) findViewById(R.id.bt_action);
        // With tag -1 the click handler does nothing until a search or a row tap sets the tag to 0
        // or 1.
        bt_action.setTag(-1);
        tv_selecteddesc = (TextView) findViewById(R.id.tv_selecteddesc);
        lv_bluetoothdevs = (ListView) findViewById(R.id.lv_bluetoothdevs);
        searching_bluetooth = (ConstraintLayout) findViewById(R.id.searching_bluetooth);
        emptyView = (ConstraintLayout) findViewById(R.id.emptyview);
        iv_loading = (ImageView) findViewById(R.id.iv_loading);
        bluetoothDevcieAdapter = new BluetoothDevcieAdapter(this);
        lv_bluetoothdevs.setAdapter(bluetoothDevcieAdapter);
        lv_bluetoothdevs.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                bluetoothDevcieAdapter.notifyDataSetChanged(position);
                selectedDevice = bluetoothDevcieAdapter.getItem(position);
                // Tapping a row switches the button to add mode for that device, replacing the
                // first-match preselection.
                bt_action.setTag(0);
            }
        });

        bt_action.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The tag is an Integer, and this cast unboxes it; 0 adds the selected device and
                // 1 starts a new scan.
                if (((int) v.getTag()) == 0) {
                    if (selectedDevice != null) {
                        // The Bluetooth address fills both did and mac; the pid and module type
                        // are set only when product info came with the intent.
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
                        intent.setClass(BluetoothScanActivity.this, AddModuleCommActivity.class);
                        startActivityForResult(intent, ADDMODULEREQUEST);
                    }
                } else if (((int) v.getTag()) == 1) {
                    //重新搜索设备
                    startSearch();
                }

            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK for this request closes the screen instead of continuing
        // to lock setup.
        if ((requestCode == ADDMODULEREQUEST) && (resultCode == RESULT_OK)) {
            Intent intent = new Intent();
            intent.setClass(BluetoothScanActivity.this, InitBluetoothLockActivity.class);
            if (null != data) {
                intent.putExtra("INTENT_MODULE", data.getSerializableExtra("INTENT_MODULE"));
            }
            // Lock setup receives the BluetoothDevice that was selected here, together with the
            // module returned by the add screen, when present.
            intent.putExtra("INTENT_DEVICE", selectedDevice);
            startActivity(intent);
            finish();
        } else {
            Log.e("BluetoothScanActivity", "加入家庭失败");
            finish();
        }
    }

    private void startSearch() {
        // Resets to the searching state: the button is grey and disabled, the list, hint and error
        // panel are hidden, and any earlier selection is dropped.
        bt_action.setBackgroundColor(getResources().getColor(R.color.color_gray));
        bt_action.setEnabled(false);
        bt_action.setTag(0);
        bt_action.setText(getResources().getText(R.string.str_devices_add));
        emptyView.setVisibility(View.GONE);
        lv_bluetoothdevs.setVisibility(View.GONE);
        tv_selecteddesc.setVisibility(View.GONE);
        searching_bluetooth.setVisibility(View.VISIBLE);
        selectedDevice = null;
        bldnaDevice = null;
        iv_loading.setAnimation(animation);
        BuletoothTool.getInstance().startScanLeDevice(new ScanDeviceListener() {

            @Override
            public void onScanComplete(List<BluetoothDevice> devices) {
                // The spinner panel is hidden even when the activity is finishing; only the list
                // update is skipped in that case.
                searching_bluetooth.setVisibility(View.GONE);
                if (!isFinishing()) {
                    checkDevice(devices);
                }
            }

            @Override
            public void onFindDevice(BluetoothDevice device) {

            }
        }, 15000L);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume starts a fresh scan, so returning from another screen clears the selection.
        startSearch();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // Stops the shared scanner so it does not keep running while the activity is paused.
        BuletoothTool.getInstance().stopScanLeDevice();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void checkDevice( List<BluetoothDevice> devices) {
        Log.d("BluetoothScanActivity", "checkDevice");
        final List<BluetoothDevice> lockDevices = new ArrayList<BluetoothDevice>();
        if (null != devices && devices.size() > 0) {
            for (BluetoothDevice item : devices) {
                // Devices without a name are skipped, and every named device that contains the
                // marker is kept, not just the first one.
                if (item.getName()!=null &&  item.getName().contains(DeviceName)) {
                    lockDevices.add(item);
                }
            }

        }
        // The adapter receives the list even when it is empty, so rows from an earlier scan are
        // replaced.
        bluetoothDevcieAdapter.setLockDevices(lockDevices);
        if (lockDevices.size() > 0) {
            // The first match is preselected and highlighted with notifyDataSetChanged(0), so the
            // user can add it without tapping a row.
            selectedDevice = lockDevices.get(0);
            tv_selecteddesc.setVisibility(View.VISIBLE);
            lv_bluetoothdevs.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            bt_action.setTag(0);
            bt_action.setBackgroundColor(getResources().getColor(R.color.bl_yellow_color));
            bt_action.setEnabled(true);
            bt_action.setText(getResources().getText(R.string.str_devices_add));
            bluetoothDevcieAdapter.notifyDataSetChanged(0);

        } else {
            // On an empty result the list stays hidden from startSearch, the error panel is shown,
            // and the button switches to retry mode with tag 1.
            tv_selecteddesc.setVisibility(View.GONE);
            tv_selecteddesc.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            bt_action.setTag(1);
            bt_action.setBackgroundColor(getResources().getColor(R.color.bl_yellow_color));
            bt_action.setEnabled(true);
            bt_action.setText(getResources().getText(R.string.refresh));
            bluetoothDevcieAdapter.notifyDataSetChanged(-1);
        }
    }
}
