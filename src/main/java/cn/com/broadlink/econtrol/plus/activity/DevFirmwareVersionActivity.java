/*
 * Shows the firmware version a device reports and the newer versions listed by the cloud, and
 * opens the detail screen for a chosen version or the advanced update screen. onCreate reads the
 * device id from the intent, looks the device up in the cache and builds the views, then onResume
 * and the check button both go through startFwVersion, which runs at most one
 * QueryDevFwVersionTask at a time. The task asks the device, or the parent device for a
 * sub-device, for its current version and, on success, fetches the cloud version list.
 * onPostExecute copies that list into mVersionList, which VersionAdapter reads, and stores the
 * reported version in mFwVersion, which the right title button needs before it does anything.
 */
package cn.com.broadlink.econtrol.plus.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLNetworkErrorMsgUtils;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.http.data.FwVersionInfo;
import cn.com.broadlink.econtrol.plus.mvp.model.BLFwVersionModule;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLFwVersionParser;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.econtrol.plus.view.OnSingleItemClickListener;
import cn.com.broadlink.sdk.result.controller.BLFirmwareVersionResult;

import java.util.ArrayList;

public class DevFirmwareVersionActivity extends TitleActivity {

    private BLDeviceInfo           mDeviceInfo;
    private String                 mFwVersion;

    private ListView               mVersionListView;
    private TextView               mUpdateProgressHintView;
    private ProgressBar            mProgressBar;
    private LinearLayout             mCheckUpdateBtn;
    private LinearLayout             mServerVersionLayout;
    private String                 mDid;
    private TextView               mFwVersionView;

    private ArrayList<FwVersionInfo> mVersionList   = new ArrayList<FwVersionInfo>();
    private VersionAdapter         mVersionAdapter;
    private QueryDevFwVersionTask  mQueryDevFwVersionTask;
    private BLFwVersionModule      mBLFwVersionParser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dev_firmware_version_layout);
        setBackWhiteVisible();
        mDid = getIntent().getStringExtra("INTENT_ID");
        // The rest of the screen reads mDeviceInfo without a null check, so this expects the id to
        // be present in the device cache.
        mDeviceInfo = mApplication.mBLDeviceManager.queryDeivceFromCache(mDid);
        mBLFwVersionParser = new BLFwVersionParser();
        // Views are looked up before setListener and initView run, because both use the view
        // fields.
        findView();
        setListener();
        initView();
    }

    private void findView() {
        mFwVersionView = (TextView) findViewById(R.id.fw_version_view);
        mUpdateProgressHintView = (TextView) findViewById(R.id.btn_checkupdate_hint);
        mVersionListView = (ListView) findViewById(R.id.version_listview);
        mServerVersionLayout = (LinearLayout) findViewById(R.id.server_version_layout);
        mCheckUpdateBtn = (LinearLayout) findViewById(R.id.btn_checkupdate);
        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
    }

    private void initView() {
        // A non-empty pdid marks the device as a sub-device here and throughout this class.
        setTitle(TextUtils.isEmpty(mDeviceInfo.getPdid()) ? R.string.str_common_software_upgrade : R.string.firmware_version);
        mServerVersionLayout.setVisibility(View.VISIBLE);
        mCheckUpdateBtn.setVisibility(View.VISIBLE);

        mVersionAdapter = new VersionAdapter();
        mVersionListView.setAdapter(mVersionAdapter);
    }

    private void setListener() {
        // Opens the detail screen for the tapped row; the position indexes mVersionList directly,
        // which matches the adapter because getCount and getItem both read that list.
        mVersionListView.setOnItemClickListener(new OnSingleItemClickListener() {
            @Override
            public void doOnClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                intent.setClass(DevFirmwareVersionActivity.this, DevFirmwareVersionInfoActivity.class);
                intent.putExtra("INTENT_ID", mDid);
                if (!TextUtils.isEmpty(mDeviceInfo.getPdid())) {
                    // Putting the same key again replaces mDid, so a sub-device sends the parent's
                    // pdid as INTENT_ID and its own did as INTENT_SUB_ID.
                    intent.putExtra("INTENT_ID", mDeviceInfo.getPdid());
                    intent.putExtra("INTENT_SUB_ID", mDeviceInfo.getDid());
                }
                intent.putExtra("INTENT_OBJECT", mVersionList.get(position));
                startActivity(intent);
            }
        });

        setRightWhitTextBtnOnClickListener(getString(R.string.pro_setting), new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // mFwVersion is only set after a successful query, so the button does nothing
                // until the device has reported its version.
                if (!TextUtils.isEmpty(mFwVersion)) {
                    Intent intent = new Intent();
                    intent.setClass(DevFirmwareVersionActivity.this, DevFirmwareAdvancedUpdateActivity.class);
                    intent.putExtra("INTENT_VALUE", mFwVersion);
                    intent.putExtra("INTENT_ID", mDid);

                    if (!TextUtils.isEmpty(mDeviceInfo.getPdid())) {
                        intent.putExtra("INTENT_ID", mDeviceInfo.getPdid());
                        intent.putExtra("INTENT_SUB_ID", mDeviceInfo.getDid());
                    }
                    startActivity(intent);
                }
            }
        });

        mCheckUpdateBtn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                startFwVersion();
            }
        });
    }

    /**
     * The null check keeps a second tap, or a resume while a query is running, from starting
     * another task; onPostExecute clears the field so the next call can run.
     */
    private void startFwVersion() {
        if (mQueryDevFwVersionTask == null) {
            mQueryDevFwVersionTask = new QueryDevFwVersionTask();
            mQueryDevFwVersionTask.executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
            mProgressBar.setVisibility(View.VISIBLE);
            mUpdateProgressHintView.setText(R.string.str_check_for_updating);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so returning from the detail or advanced screen re-queries the
        // device and refreshes the list.
        startFwVersion();
    }

    /**
     * Shows one row per entry in mVersionList, with its date and its version prefixed by "v", and
     * reuses row views through a ViewHolder stored as the view tag.
     */
    private class VersionAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mVersionList.size();
        }

        @Override
        public FwVersionInfo getItem(int position) {
            return mVersionList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.firmware_version_list_item_layout, null);
                holder.updateTime = (TextView) convertView.findViewById(R.id.update_time);
                holder.version = (TextView) convertView.findViewById(R.id.version);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.updateTime.setText(getItem(position).getDate());
            // For example, a version of "1.2" is shown as "v1.2".
            holder.version.setText("v" + getItem(position).getVersion());
            return convertView;
        }
        class ViewHolder {
            public TextView updateTime;
            public TextView version;
        }

    }

    private class QueryDevFwVersionTask extends AsyncTask<Void, Void, BLFirmwareVersionResult> {

        /**
         * Written on the background thread and read in onPostExecute; if either query fails it
         * stays the empty list it starts with.
         */
        private ArrayList<FwVersionInfo> versionList=new ArrayList<FwVersionInfo>();

        public ArrayList<FwVersionInfo> getVersionList() {
            return versionList;
        }

        public void setVersionList(ArrayList<FwVersionInfo> versionList) {
            this.versionList = versionList;
        }
        @Override
        protected BLFirmwareVersionResult doInBackground(Void... arg0) {
            // For a sub-device the query is addressed to the parent pdid with the device's own did
            // as sdid; otherwise did is used and sdid stays null.
            String did = TextUtils.isEmpty(mDeviceInfo.getPdid())
                            ? mDeviceInfo.getDid() : mDeviceInfo.getPdid();
            String sdid = TextUtils.isEmpty(mDeviceInfo.getPdid()) ? null : mDeviceInfo.getDid();
            int deviceType;
            // Device type is taken from the product id when unknown, and always for sub devices with a full pid
            if (mDeviceInfo.getDeviceType() == 0 && !TextUtils.isEmpty(mDeviceInfo.getPid()) && mDeviceInfo.getPid().length() >= 30) {
            	// Takes the six characters at indices 24 to 29 of pid and converts them with
            	// hexto10. A sub-device whose type is not 0 only takes this path when pid is
            	// exactly 32 characters long; a 31-character pid on such a device falls through to
            	// getDeviceType.
            	deviceType = (int) BLCommonUtils.hexto10(mDeviceInfo.getPid().substring(24, 30));
            } else if (!TextUtils.isEmpty(sdid) && (!TextUtils.isEmpty(mDeviceInfo.getPid())) && mDeviceInfo.getPid().length() == 32){
            	deviceType = (int) BLCommonUtils.hexto10(mDeviceInfo.getPid().substring(24, 30));
            } else {
            	deviceType = mDeviceInfo.getDeviceType();
            }
            // Stores the derived type back on mDeviceInfo, so later reads of that object see it.
            mDeviceInfo.setDeviceType(deviceType);
            BLFirmwareVersionResult result = TextUtils.isEmpty(sdid)
                    ? mBLFwVersionParser.queryFwVersion(did)
                    : mBLFwVersionParser.querySubDevFwVersion(did, sdid);

            // The cloud list is only fetched when the device answered, and it is keyed by the
            // version the device reported plus the derived device type.
            if (result!=null && result.succeed()) {
                versionList=mBLFwVersionParser.queryCloudFwVersion(DevFirmwareVersionActivity.this,result.getVersion(),deviceType);
            }
            return result;
        }

        @Override
        protected void onPostExecute(BLFirmwareVersionResult result) {
            super.onPostExecute(result);
            // Cleared before the isFinishing check so that the guard in startFwVersion is released
            // even when the screen is closing.
            mQueryDevFwVersionTask = null;

            if (isFinishing()) {
                return;
            }
            mProgressBar.setVisibility(View.GONE);
            mUpdateProgressHintView.setText(R.string.str_check_for_update);

            // A null result is shown as a network error, and a failed result as the message for
            // its status code; only success changes the version text and the list.
            if (result == null) {
                BLCommonUtils.toastShow(DevFirmwareVersionActivity.this, R.string.str_err_network);
            } else if (result != null && !result.succeed()) {
                BLCommonUtils.toastShow(DevFirmwareVersionActivity.this, BLNetworkErrorMsgUtils.codeMessage(DevFirmwareVersionActivity.this, result.getStatus()));
            } else if (result != null && result.succeed()) {
                mFwVersion = result.getVersion();
                mFwVersionView.setText("v" + mFwVersion);

                mVersionList.clear();
                mVersionList.addAll(versionList);
                mVersionAdapter.notifyDataSetChanged();
                if (mVersionList.isEmpty()) {
                    // INVISIBLE rather than GONE keeps the space the list section takes up when no
                    // newer versions are found.
                    mServerVersionLayout.setVisibility(View.INVISIBLE);
                } else {
                    mServerVersionLayout.setVisibility(View.VISIBLE);
                }
            }
        }
    }

}
