/*
 * Lists a device's parameter groups, each with the appliance currently set for it, and opens the
 * per-group setting screen when one is tapped. The groups, device and module come in as extras in
 * onCreate. Every onResume, including the first one after onCreate, reloads the module from the
 * database and rebuilds all rows from its extend data, so a setting saved on the group screen
 * shows up on return. Rows are added in mGroups order, so a clicked position indexes straight into
 * that list.
 */
package cn.com.broadlink.econtrol.plus.activity.product;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.DeviceGroupSetActivity;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.app.BLModuleUtils;
import cn.com.broadlink.econtrol.plus.data.BLDevParamsGroupInfo;
import cn.com.broadlink.econtrol.plus.data.BLInstantiationDevGroupInfo;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.view.OnSingleItemClickListener;

import java.sql.SQLException;
import java.util.List;

/**
 * The appliance groups of a device with several (INTENT_ARRAY, with INTENT_DEVICE and
 * INTENT_MODULE): each group's name and the appliance set for it in the module. A group opens
 * DeviceGroupSetActivity as the device page does, where its setting is saved; the module is read
 * again from the database on each return. Its caller reads no result.
 */
public class DevGroupsActivity extends TitleActivity {

    /**
     * Kept for the whole screen because both the click handler and onResume read them; mModuleInfo
     * is replaced by the stored copy whenever one is found.
     */
    private List<BLDevParamsGroupInfo> mGroups;
    private BLDeviceInfo mDeviceInfo;
    private BLModuleInfo mModuleInfo;
    private ArrayAdapter<String> mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBackWhiteVisible();
        setTitle(R.string.str_select_device_applliance);
        mGroups = (List<BLDevParamsGroupInfo>) getIntent().getSerializableExtra("INTENT_ARRAY");
        mDeviceInfo = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");
        mModuleInfo = (BLModuleInfo) getIntent().getSerializableExtra("INTENT_MODULE");

        ListView listView = new ListView(this);
        mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new OnSingleItemClickListener() {
            @Override
            public void doOnClick(AdapterView<?> parent, View view, int position, long id) {
                // Started with plain startActivity, so nothing comes back here; the saved change
                // is picked up by the reload in onResume.
                Intent intent = new Intent(DevGroupsActivity.this, DeviceGroupSetActivity.class);
                intent.putExtra("INTENT_PARAM", mGroups.get(position));
                intent.putExtra("INTENT_DEVICE", mDeviceInfo);
                intent.putExtra("INTENT_MODULE", mModuleInfo);
                startActivity(intent);
            }
        });
        setContentView(listView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Looks the module up by the id of the one passed in; when no row is stored or the
            // query throws, the previous copy is kept and used as it is.
            BLModuleInfo stored = mModuleInfo == null ? null : new BLModuleInfoDao(getHelper()).queryForId(mModuleInfo.getModuleId());
            if (stored != null) {
                mModuleInfo = stored;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        List<BLInstantiationDevGroupInfo> set = mModuleInfo == null ? null : BLModuleUtils.getInstantiationDevGroupInfo(mModuleInfo.getExtend());
        // Cleared first so each resume yields exactly one row per group instead of appending to
        // the old list.
        mAdapter.clear();
        for (int i = 0; mGroups != null && i < mGroups.size(); i++) {
            BLInstantiationDevGroupInfo groupSet = set == null ? null : BLModuleUtils.queryGroupInfo(set, mGroups.get(i).getParams());
            // A group with no matching entry in the extend data, or an entry without an appliance,
            // shows the unselected text; a group named Heating with nothing set reads "Heating: "
            // followed by that text.
            String appliance = groupSet != null && groupSet.getVDevice() != null ? groupSet.getVDevice().getName() : getString(R.string.str_unselected);
            mAdapter.add(mGroups.get(i).getName() + ": " + appliance);
        }
    }
}
