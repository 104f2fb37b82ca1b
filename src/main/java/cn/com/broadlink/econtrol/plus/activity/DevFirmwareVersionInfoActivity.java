/*
 * Shows the changelog of one firmware version and pushes that version to the device. The intent
 * carries the device id, an optional sub-device id, the chosen FwVersionInfo and an optional
 * INTENT_ACTION flag that starts the update at once. For a sub-device, Wi-Fi SSID and password
 * fields are shown, prefilled with the current SSID, and the SSID must not be empty. While
 * ForceUpdateTask runs, mInUpdateFw blocks the back key and the update button, and the title's
 * left button is disabled.
 */
package cn.com.broadlink.econtrol.plus.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.com.broadlink.base.BLBaseResult;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLNetworkErrorMsgUtils;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.http.data.FwVersionInfo;
import cn.com.broadlink.econtrol.plus.mvp.model.BLFwVersionModule;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLFwVersionParser;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

public class DevFirmwareVersionInfoActivity extends TitleActivity {

    private BLDeviceInfo           mDeviceInfo;

    private String                 mDid;
    private FwVersionInfo          mVersionInfo;
    private TextView               mUpdateTitle;
    private TextView               mUpdateContent;
    private TextView               mBtnHintView;
    private ProgressBar            mProgressBar;

    private boolean                mInUpdateFw;
    private LinearLayout           mUpdateButton;

    private BLFwVersionModule      mBLFwVersionParser;
    private String                 mSdid;
    private EditText               mSsidEditText;
    private EditText               mPasswordEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.firmaware_version_info_layout);
        setTitle(R.string.str_common_software_upgrade);
        setBackWhiteVisible();
        mDid = getIntent().getStringExtra("INTENT_ID");
        mSdid = getIntent().getStringExtra("INTENT_SUB_ID");
        mDeviceInfo = mApplication.mBLDeviceManager.queryDeivceFromCache(mDid);
        mVersionInfo = (FwVersionInfo) getIntent().getSerializableExtra("INTENT_OBJECT");
        mBLFwVersionParser=new BLFwVersionParser();
        findView();
        setListener();
        initView();
        // Runs after findView so the SSID and password fields already exist and the SSID has been
        // prefilled.
        if (getIntent().getBooleanExtra("INTENT_ACTION", false)) {
            forceUpdate(mVersionInfo.getUrl());
        }
    }

    private void findView() {
        mUpdateTitle = (TextView) findViewById(R.id.update_title);
        mUpdateContent = (TextView) findViewById(R.id.update_content);
        mBtnHintView = (TextView) findViewById(R.id.btn_update_hint);
        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
        mUpdateButton = (LinearLayout) findViewById(R.id.btn_force_update);
        mSsidEditText = (EditText) findViewById(R.id.force_update_ssid);
        mPasswordEditText = (EditText) findViewById(R.id.force_update_psk);
        LinearLayout llWifiInput = (LinearLayout) findViewById(R.id.ll_wifi_input);
        // The Wi-Fi inputs only appear when a sub-device id was passed in.
        if (TextUtils.isEmpty(mSdid)) {
            llWifiInput.setVisibility(View.GONE);
        } else {
            String ssid = BLCommonUtils.getWIFISSID(this);
            mSsidEditText.setText(ssid);
            llWifiInput.setVisibility(View.VISIBLE);
        }
    }

    private void setListener() {
        mUpdateButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // Besides the running flag, the success text in the hint view stops a second
                // update after one has succeeded.
                if (!mInUpdateFw && !mBtnHintView.getText().toString().equals(getString(R.string.str_common_upgrade_succeed))) {
                    forceUpdate(mVersionInfo.getUrl());
                }
            }
        });
    }

    private void initView() {
        mUpdateTitle.setText(getString(R.string.str_devices_version_upgrade, mVersionInfo.getVersion()));
        // The changelog is chosen by locale: the cn text for Chinese, the en text for any other
        // language.
        if(BLCommonUtils.isZh(this)){
            mUpdateContent.setText(mVersionInfo.getChangelog().getCn());
        }else{
            mUpdateContent.setText(mVersionInfo.getChangelog().getEn());
        }

    }

    private void forceUpdate(String url) {
        String ssid = mSsidEditText.getText().toString();
        String password = mPasswordEditText.getText().toString();
        // Only the SSID is required for a sub-device; an empty password is passed through as is.
        if (!TextUtils.isEmpty(mSdid) && TextUtils.isEmpty(ssid)) {
            BLCommonUtils.toastShow(this, R.string.str_wifi_ssid);
        } else {
            // Disabling the left button and setting mInUpdateFw together keep the user from
            // leaving or retrying while the update runs.
            getLeftButton().setClickable(false);
            mInUpdateFw = true;
            mProgressBar.setVisibility(View.VISIBLE);
            mBtnHintView.setText(R.string.str_device_updating);
            new ForceUpdateTask(url, ssid, password).execute(url);
        }
    }

    @Override
    public void onBackPressed() {
        if (!mInUpdateFw) {
            super.onBackPressed();
        }
    }

    class ForceUpdateTask extends AsyncTask<String, Void, BLBaseResult> {
        private String url;
        private String ssid;
        private String password;

        ForceUpdateTask(String url, String ssid, String password) {
            this.url = url;
            this.ssid = ssid;
            this.password = password;
        }

        @Override
        protected BLBaseResult doInBackground(String... param) {
          return mBLFwVersionParser.updateDevFirmwareTask(false, mDid, mSdid, ssid, password,url,mVersionInfo.getVersion());
        }

        @Override
        protected void onPostExecute(BLBaseResult result) {
            // The flag is reset before the isFinishing check, so it is cleared even when the
            // screen is closing.
            mInUpdateFw = false;
            if (isFinishing()) {
                return;
            }
            getLeftButton().setClickable(true);
            mProgressBar.setVisibility(View.GONE);
            // The hint is reset to the upgrade text first, then replaced by the success text only
            // when the result succeeds; that success text is what the click listener checks.
            mBtnHintView.setText(R.string.str_common_upgrade);

            if (result != null) {
                if (result.succeed()) {
                    mBtnHintView.setText(R.string.str_common_upgrade_succeed);
                } else {
                    BLCommonUtils.toastShow(DevFirmwareVersionInfoActivity.this, BLNetworkErrorMsgUtils.codeMessage(DevFirmwareVersionInfoActivity.this, result.getStatus()));
                }
            } else {
                // A null result is reported as a network error, while a failed result shows the
                // message for its status code.
                BLCommonUtils.toastShow(DevFirmwareVersionInfoActivity.this, R.string.str_err_network);
            }

        }
    }
}
