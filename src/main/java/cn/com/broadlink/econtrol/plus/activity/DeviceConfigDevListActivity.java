/*
 * Lists the devices handed over in the launching intent, one row per device with its name and MAC,
 * and offers two actions per row: adding the device or making it identify itself. The same intent
 * supplies the room and product info, which configSuccessDev passes to DeviceConfigTask together
 * with the tapped device. Identify is offered only when the device's profile, looked up by pid, is
 * in the RM or SP category. IdentifyDevTask registers the device with BLLet.Controller for the
 * duration of one control sequence, then removes it, showing a progress dialog meanwhile. Both
 * tasks run on the application's FULL_TASK_EXECUTOR.
 */
package cn.com.broadlink.econtrol.plus.activity;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.broadlink.base.BLBaseResult;
import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.common.app.BLAppStatsticUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLDevCtrDataUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLLetWrapperUtil;
import cn.com.broadlink.econtrol.plus.common.app.BLProfileTools;
import cn.com.broadlink.econtrol.plus.common.app.DeviceConfigTask;
import cn.com.broadlink.econtrol.plus.data.BLDevProfileInfo;
import cn.com.broadlink.econtrol.plus.data.BLDevSrvConstans;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;
import cn.com.broadlink.econtrol.plus.http.data.ProductInfoResult;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.data.controller.BLDNADevice;
import cn.com.broadlink.sdk.param.controller.BLStdControlParam;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 设备配置设备列表
 */
public class DeviceConfigDevListActivity extends TitleActivity {

    private ListView              mDevListView;

    /**
     * The empty list is only a placeholder; onCreate overwrites it with the INTENT_ARRAY extra.
     */
    private List<BLDNADevice>     mConfigSuccDevList = new ArrayList<BLDNADevice>();

    private BLRoomInfo            mRoomInfo;

    private ProductInfoResult.ProductDninfo mProductinfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.str_devices_device_configuration_list);
        setContentView(R.layout.dev_config_dev_list_layout);
        setBackWhiteVisible();
        // The extra keys must match those the launching screen puts into the intent, or the fields
        // are left null.
        mRoomInfo = (BLRoomInfo) getIntent().getSerializableExtra("INTENT_ROOM");
        mProductinfo = (ProductInfoResult.ProductDninfo) getIntent().getSerializableExtra("INTENT_OBJECT");
        mConfigSuccDevList = (List<BLDNADevice>) getIntent().getSerializableExtra("INTENT_ARRAY");

        findView();

        // The adapter works on the same list instance, so rows follow the order of the intent
        // extra.
        mDevListView.setAdapter(new DevListAdapter(this, mConfigSuccDevList));
    }

    private void findView() {
        mDevListView = (ListView) findViewById(R.id.dev_listView);
    }

    /**
     * Records a "config_dev" analytics event carrying the device did before starting the add task.
     */
    private void configSuccessDev(BLDNADevice configSuccessDev) {
        // 埋点事件
        Map<String, String> param = new HashMap<String, String>();
        param.put("did", configSuccessDev.getDid());
        BLAppStatsticUtils.setEventOnClick("config_dev", param);

        DeviceConfigTask task = new DeviceConfigTask(DeviceConfigDevListActivity.this, mRoomInfo, mProductinfo);
        // The task is given the room and product from the intent plus the chosen device; running
        // on the shared executor keeps it off the serial default executor.
        task.executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, configSuccessDev);
    }

    private class DevListAdapter extends ArrayAdapter<BLDNADevice> {

        public DevListAdapter(Context context, List<BLDNADevice> objects) {
            // Resource id 0 is passed because getView inflates its own row layout instead of
            // relying on ArrayAdapter's.
            super(context, 0, objects);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Standard view recycling: a new row gets a ViewHolder stored as its tag, a recycled
            // row reuses the tag's views.
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.device_config_item_layout, null);
                holder.devNameView = (TextView) convertView.findViewById(R.id.device_name_view);
                holder.devMacView = (TextView) convertView.findViewById(R.id.device_mac_view);

                // 识别按钮只对遥控器和插座类设备开放
                holder.identifyBtn = (Button) convertView.findViewById(R.id.btn_identify);
                holder.addBtn = (Button) convertView.findViewById(R.id.btn_add);
                convertView.setTag(holder);
            }
            else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.devMacView.setText(getItem(position).getMac());
            holder.devNameView.setText(getItem(position).getName());
            // Listeners are rebound on every call so that a recycled row acts on its current
            // position, not on the one it was first created for.
            holder.addBtn.setOnClickListener(new OnSingleClickListener() {

                @Override
                public void doOnClick(View v) {
                    configSuccessDev(getItem(position));
                }
            });

            holder.identifyBtn.setOnClickListener(new OnSingleClickListener() {

                @Override
                public void doOnClick(View v) {
                    IdentifyDevTask task = new IdentifyDevTask();
                    task.executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, getItem(position));
                }
            });
            // Reset on every bind so a recycled row that showed the button for an RM/SP device
            // does not keep it; INVISIBLE keeps the row layout's spacing.
            holder.identifyBtn.setVisibility(View.INVISIBLE);
            // With no profile for the pid the button stays hidden.
            BLDevProfileInfo item = BLProfileTools.queryProfileInfoByPid(getItem(position).getPid());
            if (item != null) {
                // 是遥控器或插座类设备时开放识别
                if (BLDevSrvConstans.isRMCategory(item.getSrvs()) || BLDevSrvConstans.isSPCategory(item.getSrvs())) {
                    holder.identifyBtn.setVisibility(View.VISIBLE);
                }
            }
            return convertView;
        }

        private class ViewHolder {

            TextView devNameView;

            TextView devMacView;

            Button   identifyBtn;

            Button   addBtn;
        }
    }

    /**
     * 识别设备：插座开关一次，遥控器发送一条射频指令
     */
    private class IdentifyDevTask extends AsyncTask<BLDNADevice, Void, BLBaseResult> {

        BLProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = BLProgressDialog.createDialog(DeviceConfigDevListActivity.this, null);
            progressDialog.show();
        }

        @Override
        protected BLBaseResult doInBackground(BLDNADevice... params) {
            // Only the first device passed to execute is handled.
            BLDNADevice blDnaDevice = params[0];
            BLDevProfileInfo deviceProfileInfo = BLProfileTools.queryProfileInfoByPid(blDnaDevice.getPid());
            if (deviceProfileInfo != null) {
                // 添加到Let中
                BLLet.Controller.addDevice(blDnaDevice);
                SystemClock.sleep(1000);

                // 插座类设备开关一次
                if (BLDevSrvConstans.isSPCategory(deviceProfileInfo.getSrvs())) {
                    // Power on then off; only the result of the off command is returned, the on
                    // result is discarded.
                    BLStdControlParam controlParam = BLDevCtrDataUtils.pwrSet(1);
                    BLLetWrapperUtil.dnaCtrl(blDnaDevice.getPid(), blDnaDevice.getDid(), null, controlParam);
                    controlParam = BLDevCtrDataUtils.pwrSet(0);
                    BLBaseResult result = BLLetWrapperUtil.dnaCtrl(blDnaDevice.getPid(), blDnaDevice.getDid(), null, controlParam);
                    // The device is removed before the early return, since the removal further
                    // down is not reached on this path.
                    BLLet.Controller.removeDevice(blDnaDevice.getDid());
                    return result;
                }
                // Because the SP branch returns first, a device matching both categories only gets
                // the power toggle.
                if (BLDevSrvConstans.isRMCategory(deviceProfileInfo.getSrvs())) {
                    // 发送射频对码指令
                    String data = "2600240009000acd070004be07750b130700018007000b2e08000769090004740810092009000d0500000000";
                    // The fixed data string is sent as is through rmIrControl; its result is
                    // ignored and this path ends in a null result.
                    BLStdControlParam controlParam = BLDevCtrDataUtils.rmIrControl(data);
                    BLLetWrapperUtil.dnaCtrl(blDnaDevice.getPid(), blDnaDevice.getDid(), null, controlParam);
                }

                BLLet.Controller.removeDevice(blDnaDevice.getDid());
            }

            // Null is returned when no profile is found and after the RM path or a profile of
            // neither category.
            return null;
        }

        @Override
        protected void onPostExecute(BLBaseResult result) {
            super.onPostExecute(result);

            // A destroyed activity's window is already gone, and dismissing its dialog throws.
            if (!isDestroyed()) {
                progressDialog.dismiss();
            }
        }

    }

}
