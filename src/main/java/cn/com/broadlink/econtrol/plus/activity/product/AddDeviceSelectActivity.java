/*
 * Builds a hint and a device list in code; the list's rows are in the same order as mDevices. A
 * row tap passes the product and the room to ConfigHelper.toConfigActivity. It does so through a
 * ConfigProductListener that offers the tapped device as the only gateway and no progress dialog.
 */
package cn.com.broadlink.econtrol.plus.activity.product;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.activity.product.service.ConfigHelper;
import cn.com.broadlink.econtrol.plus.activity.product.service.ConfigProductListener;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;
import cn.com.broadlink.econtrol.plus.http.data.ProductInfoResult;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.OnSingleItemClickListener;

import java.util.Collections;
import java.util.List;

/**
 * The user picks the device a product (INTENT_OBJECT) is added through: the gateways its caller
 * passes (INTENT_ARRAY), or the family's RM remotes when it passes none. The pick goes on through
 * ConfigHelper.toConfigActivity with the room (INTENT_ROOM) and the picked device as the gateway,
 * as the product page's bridge hands one on.
 */
public class AddDeviceSelectActivity extends TitleActivity {

    private ProductInfoResult.ProductDninfo mProductinfo;
    private BLRoomInfo mRoomInfo;
    /**
     * Devices in row order: the caller's list, or else the application's RM list. A tapped
     * position indexes this list directly.
     */
    private List<BLDeviceInfo> mDevices;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBackWhiteVisible();
        setTitle(R.string.str_add_device_select);
        mProductinfo = (ProductInfoResult.ProductDninfo) getIntent().getSerializableExtra("INTENT_OBJECT");
        mRoomInfo = (BLRoomInfo) getIntent().getSerializableExtra("INTENT_ROOM");
        mDevices = (List<BLDeviceInfo>) getIntent().getSerializableExtra("INTENT_ARRAY");
        // Only a missing extra falls back to rmDevList. An empty list passed by the caller is
        // kept, and the no-device hint is shown.
        if (mDevices == null) {
            mDevices = ((EControlApplication) getApplication()).mBLDeviceManager.rmDevList();
        }

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView hint = new TextView(this);
        int padding = BLCommonUtils.dip2px(this, 16);
        hint.setPadding(padding, padding, padding, padding);
        // The hint text depends on whether the list has anything to pick.
        hint.setText(mDevices.isEmpty() ? R.string.str_devices_no_device : R.string.str_add_device_select_hint);
        layout.addView(hint);
        ListView listView = new ListView(this);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        for (BLDeviceInfo device : mDevices) {
            adapter.add(device.getName());
        }
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new OnSingleItemClickListener() {
            @Override
            public void doOnClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped device is held in a final local, so the listener below answers with
                // it.
                final BLDeviceInfo gateway = mDevices.get(position);
                ConfigHelper.getInstance(AddDeviceSelectActivity.this).toConfigActivity(mProductinfo, mRoomInfo, new ConfigProductListener() {
                    @Override
                    public BLProgressDialog getProgressDialog() {
                        // No progress dialog is supplied, so ConfigHelper gets null here.
                        return null;
                    }

                    @Override
                    public List<BLDeviceInfo> getGetwayDevice() {
                        // A one-element list, so the configuration sees exactly the tapped device
                        // as its gateway.
                        return Collections.singletonList(gateway);
                    }
                });
            }
        });
        layout.addView(listView);
        setContentView(layout);
    }
}
