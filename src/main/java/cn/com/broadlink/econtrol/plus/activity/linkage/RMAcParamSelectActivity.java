/*
 * Lets the user set an infrared air conditioner's power, mode, temperature and fan speed, then
 * passes that state on as a device command. onCreate reads the module and action from the intent,
 * attaches click handlers, builds defaults and option labels in init, then draws the screen with
 * initView. Each picker writes the chosen index straight into the shared mBLIrdaConState and calls
 * initView again, so that object holds the current selection. Save copies the state into
 * mParamValue and starts DevCmdsTransferStationActivity with a readable command name.
 */
package cn.com.broadlink.econtrol.plus.activity.linkage;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.broadlink.blirdaconlib.BLIrdaConState;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.activity.scene.DevCmdsTransferStationActivity;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.view.BLListAlert;
import cn.com.broadlink.econtrol.plus.view.BLWheelViewAlert;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

import java.util.HashMap;

public class RMAcParamSelectActivity extends TitleActivity {

    /**
     * Module received under "INTENT_MODEL"; its name becomes the title and it is forwarded
     * unchanged on save.
     */
    private BLModuleInfo             mModuleInfo;
    private LinearLayout             mPowerLayout;
    private TextView                 mPowerView;
    private TextView                 mModeView;
    private TextView                 mTempView;
    private TextView                 mWindView;
    private LinearLayout             mOtherLayout;
    /**
     * Value of "INTENT_ACTION", forwarded unchanged to the next screen.
     */
    private String                   mComponentName;

    /**
     * Picker labels: each array index is the code stored in the state, except temperature, where
     * the index is degrees minus 18.
     */
    private String[]                 mModeStrs;
    private String[]                 mTempStrs;
    private String[]                 mWindStrs;

    /**
     * Set true in init; when false, initView updates only the title and the power label.
     */
    private boolean                  mHasTemAc;
    /**
     * Current air conditioner selection: every picker writes to it, and initView and save read
     * from it.
     */
    private BLIrdaConState           mBLIrdaConState;
    /**
     * Filled only on save, with five "ac_*" keys, and sent as "INTENT_PARAM".
     */
    private HashMap<String, Object>  mParamValue = new HashMap<String, Object>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scene_rm_ac_set_layout);
        setBackWhiteVisible();
        mModuleInfo = (BLModuleInfo) getIntent().getSerializableExtra("INTENT_MODEL");
        mComponentName = getIntent().getStringExtra("INTENT_ACTION");
        // Order matters: views must be found before listeners attach to them, and init must create
        // mBLIrdaConState before initView reads it.
        findView();
        setListener();
        init();
        initView();
    }

    private void findView() {
        mOtherLayout = (LinearLayout) findViewById(R.id.other_layout);
        mPowerLayout = (LinearLayout) findViewById(R.id.btn_power);
        mPowerView = (TextView) findViewById(R.id.power_view);
        mModeView = (TextView) findViewById(R.id.btn_mode);
        mTempView = (TextView) findViewById(R.id.btn_temp);
        mWindView = (TextView) findViewById(R.id.btn_wind);
    }

    private void setListener() {
        mPowerLayout.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                showPowerSelectAlert();
            }
        });
        mModeView.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                showModuleSelectAlert();
            }
        });
        mTempView.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                showTempSelectAlert();
            }

        });

        mWindView.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                showWindSelectAlert();
            }
        });

        // Save copies five state fields under fixed keys; no picker on this screen sets
        // wind_direct, so it carries whatever value the BLIrdaConState object holds.
        setRightButtonOnClickListener(R.string.str_common_save, getResources().getColor(R.color.bl_green_nor_color), new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                mParamValue.put("ac_pwr", mBLIrdaConState.status);
                mParamValue.put("ac_mode", mBLIrdaConState.mode);
                mParamValue.put("ac_wind_speed", mBLIrdaConState.wind_speed);
                mParamValue.put("ac_wind_direct", mBLIrdaConState.wind_direct);
                mParamValue.put("ac_temp", mBLIrdaConState.temperature);
                saveAcCode();
            }
        });
    }

    /**
     * Builds the command name. With status 1 it joins the on label, mode label, temperature and
     * fan label with the ideographic comma; any other status gives just the off label. Mode and
     * fan text come from the on-screen TextViews, so they reflect the last initView.
     */
    private void saveAcCode() {

        String name = null;
        if (mBLIrdaConState.status == 1) {
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append(getString(R.string.str_scene_batch_switch_open)).append("\u3001").append(mModeView.getText().toString()).append(getString(R.string.str_devices_mode)).append("\u3001").append(getString(R.string.str_devices_temperature))
                    .append(getString(R.string.str_devices_celsius_zh, mBLIrdaConState.temperature)).append("\u3001").append(getString(R.string.str_devices_wind_velocity)).append(mWindView.getText().toString());
            name = stringBuffer.toString();
        } else {
            name = getString(R.string.str_scene_batch_switch_close);
        }
        Intent intent = new Intent();
        intent.putExtra("INTENT_NAME", name);
        intent.putExtra("INTENT_PARAM", mParamValue);
        intent.putExtra("INTENT_MODEL", mModuleInfo);
        intent.putExtra("INTENT_ACTION", mComponentName);
        intent.setClass(this, DevCmdsTransferStationActivity.class);
        // If the transfer screen is already in the back stack, FLAG_ACTIVITY_CLEAR_TOP closes the
        // screens above it, this one included, instead of stacking another copy on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private void showPowerSelectAlert() {
        String[] strs = new String[] { getString(R.string.str_scene_batch_switch_open), getString(R.string.str_scene_batch_switch_close) };
        BLListAlert.showAlert(RMAcParamSelectActivity.this, null, strs, new BLListAlert.OnItemClickLister() {

            @Override
            public void onClick(int index) {
                // Row 0 is the on label and maps to status 1; row 1 maps to 0.
                int powerStatus = index == 0 ? 1 : 0;
                mBLIrdaConState.status = powerStatus;
                initView();
            }
        });
    }

    private void showModuleSelectAlert() {
        BLListAlert.showAlert(RMAcParamSelectActivity.this, null, mModeStrs, new BLListAlert.OnItemClickLister() {

            @Override
            public void onClick(int index) {
                // Mode code equals the row index in mModeStrs, which matches the switch in
                // initView.
                mBLIrdaConState.mode = index;
                initView();
            }
        });
    }

    private void showTempSelectAlert() {
        // Wheel rows start at 18 degrees, so the current temperature is shifted to a row. For
        // example, 28 gives row 10, and picking row 3 then stores 21.
        BLWheelViewAlert.showAlert(RMAcParamSelectActivity.this, mTempStrs, mBLIrdaConState.temperature - 18, new BLListAlert.OnItemClickLister() {

            @Override
            public void onClick(int index) {
                mBLIrdaConState.temperature = index + 18;
                initView();
            }
        });

    }

    private void showWindSelectAlert() {
        BLListAlert.showAlert(RMAcParamSelectActivity.this, null, mWindStrs, new BLListAlert.OnItemClickLister() {

            @Override
            public void onClick(int index) {
                // Fan speed code equals the row index in mWindStrs: 0 auto, 1 low, 2 middle, 3
                // high.
                mBLIrdaConState.wind_speed = index;
                initView();
            }
        });
    }

    /**
     * Redraws every label from mBLIrdaConState; it runs once at start and again after each picker
     * choice.
     */
    private void initView() {
        setTitle(mModuleInfo.getName());
        mPowerView.setText(mBLIrdaConState.status == 1 ? R.string.str_scene_batch_switch_open : R.string.str_scene_batch_switch_close);

        if (mHasTemAc) {
            // A mode code outside 0 to 4 matches no case and leaves the previous text in place;
            // the fan switch below behaves the same way for codes outside 0 to 3.
            switch (mBLIrdaConState.mode) {
            case 0:
                mModeView.setText(getString(R.string.str_devices_mode_auto));
                break;
            case 1:
                mModeView.setText(getString(R.string.str_devices_mode_refrigeration));
                break;
            case 2:
                mModeView.setText(getString(R.string.str_devices_mode_dehumidification));
                break;
            case 3:
                mModeView.setText(getString(R.string.str_devices_mode_ventilation));
                break;
            case 4:
                mModeView.setText(getString(R.string.str_devices_mode_heating));
                break;
            }

            switch (mBLIrdaConState.wind_speed) {
            case 0:
                mWindView.setText(getString(R.string.str_devices_mode_auto));
                break;
            case 1:
                mWindView.setText(getString(R.string.str_common_low));
                break;
            case 2:
                mWindView.setText(getString(R.string.str_common_middle));
                break;
            case 3:
                mWindView.setText(getString(R.string.str_common_high));
                break;
            }

            mTempView.setText(mBLIrdaConState.temperature + getString(R.string.str_devices_celsius));
        }
    }

    /**
     * Defaults are 28 degrees, mode 0 (auto) and fan 0 (auto); power status is left at the value
     * BLIrdaConState has on its own. The method then builds label arrays whose indices match the
     * codes initView switches on.
     */
    private void init() {
        mBLIrdaConState = new BLIrdaConState();
        mBLIrdaConState.temperature = 28;
        mBLIrdaConState.mode = 0;
        mBLIrdaConState.wind_speed = 0;
        mHasTemAc = true;
        mOtherLayout.setVisibility(View.VISIBLE);
        mModeStrs = new String[5];
        for (int i = 0; i < 5; i++) {
            switch (i) {
            case 0:
                mModeStrs[i] = getString(R.string.str_devices_mode_auto);
                break;
            case 1:
                mModeStrs[i] = getString(R.string.str_devices_mode_refrigeration);
                break;
            case 2:
                mModeStrs[i] = getString(R.string.str_devices_mode_dehumidification);
                break;
            case 3:
                mModeStrs[i] = getString(R.string.str_devices_mode_ventilation);
                break;
            case 4:
                mModeStrs[i] = getString(R.string.str_devices_mode_heating);
                break;
            }
        }

        // Temperatures 18..33 degrees
        mTempStrs = new String[16];
        // Sixteen entries: row i-18 holds i degrees, so 18 is row 0 and 33 is row 15.
        for (int i = 18; i <= 33; i++) {
            mTempStrs[i - 18] = i + getString(R.string.str_devices_celsius);
        }

        mWindStrs = new String[4];
        for (int i = 0; i < 4; i++) {
            switch (i) {
            case 0:
                mWindStrs[i] = getString(R.string.str_devices_mode_auto);
                break;
            case 1:
                mWindStrs[i] = getString(R.string.str_common_low);
                break;
            case 2:
                mWindStrs[i] = getString(R.string.str_common_middle);
                break;
            case 3:
                mWindStrs[i] = getString(R.string.str_common_high);
                break;
            }
        }
    }
}
