/*
 * Lets the user force a firmware update on a device or sub-device from a .bin URL that is typed in
 * or scanned from a code. The device id, sub-device id and current firmware version come from
 * intent extras. Wi-Fi SSID and password fields appear only for a sub-device, with the SSID
 * prefilled from the phone's current network. forceUpdate validates the input and starts
 * ForceUpdateTask, which locks the URL field and title buttons, runs the update on a background
 * thread, then restores the UI and reports the outcome. The text of mUpdateBtnHintView doubles as
 * state: while it reads updating, back is ignored, and while it reads succeed, the update button
 * does nothing until the URL is edited.
 */
package cn.com.broadlink.econtrol.plus.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.com.broadlink.base.BLBaseResult;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.product.CaptureCommActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLNetworkErrorMsgUtils;
import cn.com.broadlink.econtrol.plus.mvp.model.BLFwVersionModule;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLFwVersionParser;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

public class DevFirmwareAdvancedUpdateActivity extends TitleActivity {

    private LinearLayout       mForceUpdateButton;
    private EditText           mSsidEditText;
    private EditText           mPasswordEditText;
    private EditText           mUrlEditText;
    private ProgressBar        mProgressBar;
    private TextView           mUpdateBtnHintView;
    private TextView           mUpdateHintView;

    private String             mDid;
    private String             mSdid;
    private String             mFwVerion;

    /**
     * Declared as the module type; it holds the parser built in onCreate and is used only from the
     * background task.
     */
    private BLFwVersionModule mBLFwVersionParser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.firmware_high_update_layout);
        setTitle(R.string.pro_setting);
        setBackWhiteVisible();

        mDid = getIntent().getStringExtra("INTENT_ID");
        mSdid = getIntent().getStringExtra("INTENT_SUB_ID");
        mFwVerion = getIntent().getStringExtra("INTENT_VALUE");

        mBLFwVersionParser = new BLFwVersionParser();
        
        findView();
        setListener();
    }

    private void findView() {
        mUpdateBtnHintView = (TextView) findViewById(R.id.btn_update_hint);
        mUpdateHintView = (TextView) findViewById(R.id.update_hint_text);
        mUrlEditText = (EditText) findViewById(R.id.force_update_url);
        mSsidEditText = (EditText) findViewById(R.id.force_update_ssid);
        mPasswordEditText = (EditText) findViewById(R.id.force_update_psk);
        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
        mForceUpdateButton = (LinearLayout) findViewById(R.id.btn_force_update);
        LinearLayout wifiInputLayout = (LinearLayout) findViewById(R.id.ll_wifi_input);
        // Without a sub-device id the Wi-Fi inputs stay hidden, and forceUpdate does not ask for
        // an SSID.
        if (TextUtils.isEmpty(mSdid)) {
            wifiInputLayout.setVisibility(View.GONE);
        } else {
            String ssid = BLCommonUtils.getWIFISSID(DevFirmwareAdvancedUpdateActivity.this);
            mSsidEditText.setText(ssid);
            wifiInputLayout.setVisibility(View.VISIBLE);
        }

    }

    private void setListener() {
        setRightWhitTextBtnOnClickListener(getString(R.string.str_settings_sweep_code),
            new OnSingleClickListener() {
                @Override
                public void doOnClick(View view) {
                    Intent intent = new Intent();
                    intent.putExtra("INTENT_HINT", R.string.str_common_align_sweeping_code);
                    intent.putExtra("INTENT_NAME", R.string.str_common_sweep_code);
                    intent.setClass(DevFirmwareAdvancedUpdateActivity.this, CaptureCommActivity.class);
                    // Request code 5 is matched in onActivityResult, where the scanned text fills
                    // the URL field.
                    startActivityForResult(intent, 5);
                }
            });

        mForceUpdateButton.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                // After a successful update, taps do nothing until the URL watcher resets the
                // label, so the same firmware is not pushed twice by accident.
                if (!mUpdateBtnHintView.getText().toString()
                    .equals(getString(R.string.str_common_upgrade_succeed))) {
                    forceUpdate();
                }
            }
        });

        mUrlEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any change to the URL, including text set from a scan result, turns the success
                // label back to the normal upgrade label and re-enables the button.
                if (mUpdateBtnHintView.getText().toString()
                    .equals(getString(R.string.str_common_upgrade_succeed))) {
                    mUpdateBtnHintView.setText(R.string.str_common_upgrade);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The scanner's "INTENT_CODE" extra replaces the URL text, which also fires the watcher
        // above.
        if (requestCode == 5
                && resultCode == RESULT_OK) {
            mUrlEditText.setText(data.getStringExtra("INTENT_CODE"));
        }
    }

    @Override
    public void onBackPressed() {
        // While the label reads updating, the span from onPreExecute to onPostExecute, back
        // presses are ignored.
        if (!mUpdateBtnHintView.getText().toString().equals(getString(R.string.str_device_updating))) {
            super.onBackPressed();
        }
    }
    
    private void forceUpdate() {
        String url = mUrlEditText.getText().toString();
        String ssid = mSsidEditText.getText().toString();
        String password = mPasswordEditText.getText().toString();

        // Checks run in this order and stop at the first failure: empty URL, URL format, a missing
        // SSID for a sub-device, then the file suffix.
        if (TextUtils.isEmpty(url)) {
            BLCommonUtils.toastShow(this, R.string.url);
            return;
        }
        if (!BLCommonUtils.isUrl(url)) {
            BLCommonUtils.toastShow(this, R.string.err_url);
            return;
        }

        if (!TextUtils.isEmpty(mSdid) && TextUtils.isEmpty(ssid)) {
            BLCommonUtils.toastShow(this, R.string.str_wifi_ssid);
            return;
        }

        // Only an exact ".bin" or ".BIN" ending passes; a name ending in ".Bin" is rejected with
        // the same error as a malformed URL.
        if (!url.endsWith(".bin") && !url.endsWith(".BIN")) {
            BLCommonUtils.toastShow(this, R.string.err_url);
            return;
        }

        // The password may be empty and is passed on as typed.
        new ForceUpdateTask(url, ssid, password).execute();
    }
    
    /**
     * The execute arguments are unused; the inputs come in through the constructor, and the device
     * ids and version are read from the activity's fields.
     */
    private class ForceUpdateTask extends AsyncTask<String, Void, BLBaseResult>{
        private String url;
        private String ssid;
        private String password;

        ForceUpdateTask(String url, String ssid, String password){
            this.url = url;
            this.ssid = ssid;
            this.password = password;
        }
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Disabling the URL field and both title buttons stops a rescan or a URL edit from
            // changing the label while the update runs.
            mUrlEditText.setEnabled(false);
            getLeftButton().setEnabled(false);
            getRightButton().setEnabled(false);
            mProgressBar.setVisibility(View.VISIBLE);
            mUpdateBtnHintView.setText(R.string.str_device_updating);
            mUpdateHintView.setVisibility(View.VISIBLE);
        }
        
        @Override
        protected BLBaseResult doInBackground(String... params) {
            // Runs off the main thread and blocks there until the firmware call returns.
            return mBLFwVersionParser.updateDevFirmwareTask(true, mDid, mSdid, ssid, password, url,
                    mFwVerion);
        }
        
        @Override
        protected void onPostExecute(BLBaseResult result) {
            // If the activity is already finishing, the views are not touched.
            if(isFinishing()){
                return;
            }
            mUrlEditText.setEnabled(true);
            getLeftButton().setEnabled(true);
            getRightButton().setEnabled(true);
            // The label is reset first and replaced only on success, so a failed update leaves it
            // ready for another try.
            mUpdateBtnHintView.setText(R.string.str_common_upgrade);
            mProgressBar.setVisibility(View.GONE);
            mUpdateHintView.setVisibility(View.GONE);
            // A null result is reported as a network error; a non-success status is turned into a
            // message through BLNetworkErrorMsgUtils.
            if (result != null) {
                if (result.succeed()) {
                    mUpdateBtnHintView.setText(R.string.str_common_upgrade_succeed);
                } else {
                    BLCommonUtils.toastShow(DevFirmwareAdvancedUpdateActivity.this, BLNetworkErrorMsgUtils.codeMessage(DevFirmwareAdvancedUpdateActivity.this, result.getStatus()));

                }
            } else {
                BLCommonUtils.toastShow(DevFirmwareAdvancedUpdateActivity.this, R.string.str_err_network);
            }
        }
    }
    
}
