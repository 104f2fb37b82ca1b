/*
 * Shows the sub-devices attached to the gateway device passed in the intent, lists them in a
 * RecyclerView and can copy that list to the clipboard as JSON. onCreate binds the views, then
 * initView creates the adapter over mDevList, the DAOs and the private-data manager before it
 * starts QuerySubInfoTask. The task reads the gateway's sub-device modules from the database. It
 * builds each entry either from the local device cache, product info, an SDK firmware query and a
 * room lookup, or, when the gateway holds a subdev_version private record, from that record.
 * onPostExecute refills mDevList on the main thread, and refreshView shows either the list or the
 * empty hint.
 */
package cn.com.broadlink.econtrol.plus.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.adapter.DeviceSubInfoAdapter;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLDeviceManager;
import cn.com.broadlink.econtrol.plus.data.BLDeviceSubInfo;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.FamilyDeviceRelationDao;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;
import cn.com.broadlink.econtrol.plus.http.data.ProductInfoResult;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLProductManager;
import cn.com.broadlink.econtrol.plus.privateData.BLPrivateDataManager;
import cn.com.broadlink.econtrol.plus.privateData.data.DevPrivateData;
import cn.com.broadlink.econtrol.plus.privateData.data.DevPrivateDataInfo;
import cn.com.broadlink.econtrol.plus.privateData.data.DevPrivateDataResult;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.result.controller.BLFirmwareVersionResult;

import com.alibaba.fastjson.JSON;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceSubInfoActivity extends TitleActivity {

    private Context                   mContext;

    private RecyclerView              mDevListView;

    private Button                    mBtnCopy;

    private BLDeviceInfo              mDeviceInfo;

    /**
     * Shared with the adapter by reference, so it is only cleared and refilled, never replaced,
     * and the adapter sees new contents after notifyDataSetChanged.
     */
    private List<BLDeviceSubInfo>     mDevList        = new ArrayList<BLDeviceSubInfo>();
    private DeviceSubInfoAdapter      mDevAdapter     = null;

    private BLModuleInfo              mModuleInfo;

    private BLModuleInfoDao           mBLModuleInfoDao;
    private FamilyDeviceRelationDao   mFamilyDeviceRelationDao;

    private BLPrivateDataManager      mBLPrivateDataManager;

    private TextView                  mNoSubDeviceView;

    {
        // Set in an instance initializer, so it already refers to this activity before onCreate
        // runs.
        mContext = this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_sub_info);
        setBackWhiteVisible();
        setTitle(R.string.str_module_more_device_info_sub);

        // Gateway whose sub-devices are listed; its did keys both the database query and the
        // private-data query.
        mDeviceInfo = (BLDeviceInfo) this.getIntent().getSerializableExtra("INTENT_DEVICE");
        mModuleInfo = (BLModuleInfo) this.getIntent().getSerializableExtra("INTENT_MODULE");

        // findView must come first because initView attaches the adapter to mDevListView, and the
        // task's result is shown through these views.
        findView();
        initView();
        setListener();
    }

    private void findView() {
        mDevListView = (RecyclerView) findViewById(R.id.rlv_dev_list);
        mBtnCopy = (Button) findViewById(R.id.btn_copy);
        mNoSubDeviceView = (TextView) findViewById(R.id.tv_no_sub_device);
    }

    private void initView() {
        if (mDevAdapter == null) {
            mDevAdapter = new DeviceSubInfoAdapter(mContext, mDevList);
            LinearLayoutManager manager = new LinearLayoutManager(mContext);
            mDevListView.setLayoutManager(manager);
            mDevListView.setAdapter(mDevAdapter);
        }

        // Created before the task starts because doInBackground and the query helpers use both
        // DAOs; if creation throws they stay null, and the task's NullPointerException catch then
        // ends the query with an empty or partial list.
        try {
            mBLModuleInfoDao = new BLModuleInfoDao(getHelper());
            mFamilyDeviceRelationDao = new FamilyDeviceRelationDao(getHelper());
        } catch (SQLException e) {
            e.printStackTrace();
        }

        mBLPrivateDataManager = new BLPrivateDataManager(mContext);

        new QuerySubInfoTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
    }

    private class QuerySubInfoTask extends AsyncTask<Void, Void, List<BLDeviceSubInfo>> {

        BLProgressDialog        progressDialog;

        /**
         * Maps sub-device id to stored name; filled only in the private-data path and read by
         * parseSubDevVersionData to name each parsed entry.
         */
        private Map<String, String> subDevNameCache = new HashMap<>();
        /**
         * Becomes true when the gateway's decoded subdev_version record is non-empty; it decides
         * which of the two ways entries are built.
         */
        private boolean havePrivate = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = BLProgressDialog.createDialog(mContext, null);
            progressDialog.show();
        }

        @Override
        protected List<BLDeviceSubInfo> doInBackground(Void... param) {
            List<BLDeviceSubInfo> list = new ArrayList<BLDeviceSubInfo>();
            try {
                List<BLModuleInfo> subMoudleList = mBLModuleInfoDao.queryGetwaySubDevModuleList(HomePageActivity.mBlFamilyInfo.getFamilyId(), mDeviceInfo.getDid());
                if (subMoudleList != null) {
                    // Queried once, before the loop, because its result decides for every module
                    // whether an entry is built here or only its name is cached.
                    String subDevVer = checkSubVerPrivate(mDeviceInfo.getDid());
                    if(!TextUtils.isEmpty(subDevVer)){
                        havePrivate = true;
                    }
                    for(BLModuleInfo moduleInfo : subMoudleList){
                        if (havePrivate) {
                            subDevNameCache.put(moduleInfo.getSubDevId(), moduleInfo.getName());
                        } else {
                            BLDeviceSubInfo subInfo = new BLDeviceSubInfo();
                            subInfo.setName(moduleInfo.getName());
                            subInfo.setDid(moduleInfo.getSubDevId());
                            // A sub-device missing from the local cache still gets an entry, but
                            // with only name and did; pid, type, model, hardware version and room
                            // stay unset.
                            BLDeviceInfo deviceInfo = BLDeviceManager.getInstance(mContext).queryDeivceFromCache(moduleInfo.getSubDevId());
                            if (deviceInfo != null) {
                                subInfo.setPid(deviceInfo.getPid());
                                // Here the type is the numeric device type as text, unlike the 433
                                // or fastCon labels set in the private-data path.
                                subInfo.setType(String.valueOf(deviceInfo.getDeviceType()));
                                subInfo.setModel(queryDevModel(deviceInfo.getPid()));
                                subInfo.setHardwareVer(queryFirmwareVer(deviceInfo.getPdid(), deviceInfo.getDid()));
                                subInfo.setRoom(queryRoomByDid(moduleInfo.getSubDevId()));
                            }
                            list.add(subInfo);
                        }
                    }
                    if(havePrivate){
                        // Replaces the empty list, so the entries and their order come from the
                        // record's devices array rather than the database; a did that is not in
                        // the database gets a null name.
                        list = parseSubDevVersionData(subDevVer, subDevNameCache);
                    }
                }

            } catch (SQLException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            return list;
        }

        @Override
        protected void onPostExecute(List<BLDeviceSubInfo> list) {
            super.onPostExecute(list);
            progressDialog.dismiss();
            if (list != null) {
                // Refilled in place rather than reassigned because the adapter holds this same
                // list.
                mDevList.clear();
                mDevList.addAll(list);
                refreshView();
            }
        }

        /**
         * Asks the SDK for a sub-device's firmware version through its parent device id. Returns
         * "-" when no result comes back, the version on error 0, the offline text on -3, and
         * otherwise code and message joined by a colon, e.g. error -5 with message timeout gives
         * "-5:timeout".
         */
        private String queryFirmwareVer(String pdevid, String did) {
            String fwVersion = "-";
            BLFirmwareVersionResult firmwareVersionResult = BLLet.Controller.devSubDevVersion(pdevid, did, null);
            if (firmwareVersionResult != null) {
                if (firmwareVersionResult.getError() == 0) {
                    fwVersion = firmwareVersionResult.getVersion();
                } else if(firmwareVersionResult.getError() == -3){
                    fwVersion = getString(R.string.str_devices_off_line);
                } else {
                    fwVersion = firmwareVersionResult.getError() + ":" + firmwareVersionResult.getMsg();
                }
            }
            return fwVersion;
        }
    }

    private void setListener() {
        mBtnCopy.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                copyDeviceInfo();
            }
        });
    }

    /**
     * Serializes the current entries with fastjson into a plain-text clip, so the copy holds
     * whatever the last task run loaded.
     */
    private void copyDeviceInfo() {
        if(mDevList != null){
            ClipboardManager clip = (ClipboardManager) getSystemService("clipboard");
            clip.setPrimaryClip(ClipData.newPlainText("Label", JSON.toJSONString(mDevList)));
            BLCommonUtils.toastShow(mContext, getString(R.string.str_copy_sucess));
        }
    }

    /**
     * An empty result hides both the list and the copy button and shows the no-sub-device text
     * instead.
     */
    private void refreshView() {
        mDevAdapter.notifyDataSetChanged();
        if (mDevList.isEmpty()) {
            mDevListView.setVisibility(View.GONE);
            mBtnCopy.setVisibility(View.GONE);
            mNoSubDeviceView.setVisibility(View.VISIBLE);
        } else {
            mDevListView.setVisibility(View.VISIBLE);
            mBtnCopy.setVisibility(View.VISIBLE);
            mNoSubDeviceView.setVisibility(View.GONE);
        }
    }

    /**
     * Falls back to "-" unless the product lookup succeeds and carries product info.
     */
    private String queryDevModel(String pid) {
        String model = "-";
        ProductInfoResult result = BLProductManager.getInstance().queryProducInfo(mContext, pid);
        if (result != null && result.isSuccess() && result.getProductinfo() != null) {
            model = result.getProductinfo().getModel();
        }
        return model;
    }

    /**
     * Returns null when the device has no room relation or the query throws SQLException.
     */
    private String queryRoomByDid(String did) {
        try {
            BLRoomInfo roomInfo = mFamilyDeviceRelationDao.queryDeviceRoom(did);
            if (roomInfo != null) {
                return roomInfo.getName();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Reads the gateway's subdev_version private data and returns it Base64-decoded. Returns null
     * when the gateway is not in the device cache, the query fails, or no data entry for this did
     * has a non-empty first value; only the first value of the matching entry is used.
     */
    private String checkSubVerPrivate(String did){
        BLDeviceInfo suber = BLDeviceManager.getInstance(mContext).queryDeivceFromCache(did);
        if(suber == null){
            return null;
        }
        List<String> keyList = new ArrayList<String>();
        keyList.add("subdev_version");
        DevPrivateDataResult devPrivateDataResult = mBLPrivateDataManager.queryDevPrivateData(suber.getDid(), suber.getPid(), suber.getKey(), suber.getTerminalId(), keyList);

        if (devPrivateDataResult != null && devPrivateDataResult.isSuccess()) {
            if (devPrivateDataResult.getData() != null) {
                for (DevPrivateData data : devPrivateDataResult.getData()) {
                    if (did.equals(data.getDid()) && data.getDataList() != null && data.getDataList().size() > 0) {
                        String privateData = data.getDataList().get(0).getData();
                        if (!TextUtils.isEmpty(privateData)) {
                            return new String(Base64.decode(privateData, Base64.NO_WRAP));
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Builds entries from the decoded record, which must be an object with a devices array whose
     * items carry pid, did, hwversion, swversion and type. Malformed JSON is caught and returns
     * the entries parsed so far. A missing devices array throws NullPointerException, which
     * doInBackground catches, leaving its still-empty list.
     */
    private List<BLDeviceSubInfo> parseSubDevVersionData(String result, Map<String, String> subDevNameCache) {
        List<BLDeviceSubInfo> subDevVerList = new ArrayList<>();
        try {
            JSONObject jobjet = new JSONObject(result);
            JSONArray subJsonArray = jobjet.optJSONArray("devices");
            for (int i = 0; i < subJsonArray.length(); i++) {
                JSONObject obj = subJsonArray.optJSONObject(i);
                // Missing keys read as empty strings, and a missing type reads as 0, so it is
                // labelled 433.
                String pid = obj.optString("pid");
                String did = obj.optString("did");
                String hardwareVer = obj.optString("hwversion");
                String softwareVer = obj.optString("swversion");
                int type = obj.optInt("type");
                String typeStr = type == 0 ? "433" : "fastCon";       //type: 0 is 433 gateway, any other is fastCon gateway

                BLDeviceSubInfo broadlinkDeviceSubInfo = new BLDeviceSubInfo();
                broadlinkDeviceSubInfo.setName(subDevNameCache.get(did));
                broadlinkDeviceSubInfo.setDid(did);
                broadlinkDeviceSubInfo.setPid(pid);
                broadlinkDeviceSubInfo.setType(typeStr);
                broadlinkDeviceSubInfo.setModel(queryDevModel(pid));
                broadlinkDeviceSubInfo.setHardwareVer(hardwareVer);
                broadlinkDeviceSubInfo.setSoftwareVersion(softwareVer);
                broadlinkDeviceSubInfo.setRoom(queryRoomByDid(did));

                subDevVerList.add(broadlinkDeviceSubInfo);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return subDevVerList;
    }

}
