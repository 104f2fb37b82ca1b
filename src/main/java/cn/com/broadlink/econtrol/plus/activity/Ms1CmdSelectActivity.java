/*
 * Builds a play-or-pause command for a device as a parameter map and hands it on to the scene
 * command transfer screen. The screen lists source names and tracks the tapped row, while a switch
 * toggles between pausing and playing. Saving builds a display name and parameters and passes
 * them, with the cached device and the caller's action string, to DevCmdsTransferStationActivity.
 * The listed names come from one of two string arrays chosen by the stored firmware version, while
 * the value sent comes from MS1Constat.SOURCE_ARRAY at the same position.
 */
package cn.com.broadlink.econtrol.plus.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.scene.DevCmdsTransferStationActivity;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.data.MS1Constat;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class Ms1CmdSelectActivity extends TitleActivity {
    /**
     * Display names for the sources. A selected position also indexes MS1Constat.SOURCE_ARRAY when
     * saving, so it must be valid there too.
     */
    private String[] mSourceArray;

    private ListView mSourceListView;

    private Button mPauseButton;

    private LinearLayout mMoreLayout;

    private BLModuleInfo mModuleInfo;

    private BLDeviceInfo mDevice;

    private String mComponentName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ms1_cmd_select_layout);
        setBackWhiteVisible();
        mModuleInfo = (BLModuleInfo) getIntent().getSerializableExtra("INTENT_MODEL");
        // The module's did locates the cached device that is forwarded on save.
        mDevice = mApplication.mBLDeviceManager.queryDeivceFromCache(mModuleInfo.getDid());
        mComponentName = getIntent().getStringExtra("INTENT_ACTION");

        // A stored firmware version of 71 or more selects the v71 names; for example, 70 uses the
        // older array.
        if (AppContents.getSettingInfo().ms1FwVersion(mModuleInfo.getDid()) >= 71) {
            mSourceArray = getResources().getStringArray(R.array.m1_source_v71_array);
        } else {
            mSourceArray = getResources().getStringArray(R.array.m1_source_array);
        }

        findView();
        setListener();
        // The item listener reads this field only on taps, which come after it is assigned here.
        mSourceAdapter = new SourceAdapter(this, mSourceArray);
        mSourceListView.setAdapter(mSourceAdapter);

        setTitle(mModuleInfo.getName());
    }

    private void findView() {
        mSourceListView = (ListView) findViewById(R.id.source_listview);
        mPauseButton = (Button) findViewById(R.id.btn_switch);
        mMoreLayout = (LinearLayout) findViewById(R.id.more_layout);
    }

    /**
     * When true, save produces a pause command instead of a play command. The switch button
     * toggles it.
     */
    private boolean mPause = false;

    /**
     * Starts at 0, so the first source counts as selected until a row is tapped.
     */
    private int mSelectPosition;

    private SourceAdapter mSourceAdapter;

    private void setListener() {
        mSourceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mSelectPosition = position;
                // Redraws the list so that only the tapped row shows its check mark.
                mSourceAdapter.notifyDataSetChanged();
            }
        });

        mPauseButton.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                // Pausing shows the switch as on and hides the source area; switching off brings
                // the area back.
                if (mPause) {
                    mPause = false;
                    mPauseButton.setBackgroundResource(R.drawable.switch_off);
                    mMoreLayout.setVisibility(View.VISIBLE);
                } else {
                    mPause = true;
                    mPauseButton.setBackgroundResource(R.drawable.switch_on);
                    mMoreLayout.setVisibility(View.GONE);
                }

            }
        });

        setRightWhitTextBtnOnClickListener(getString(R.string.str_common_save), new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                controlDevice();
            }
        });
    }


    /**
     * Pause puts pausesource with a null value. Otherwise playsource gets the constant at the
     * selected position, and the name is the play format string filled with that row's display
     * name.
     */
    private void controlDevice() {
        String name;
        Map<String, Object> params = new HashMap<String, Object>();
        if (mPause) {
            name = getString(R.string.str_common_pause);
            params.put("pausesource", null);
        } else {
            name = getString(R.string.format_play, mSourceArray[mSelectPosition]);
            params.put("playsource", MS1Constat.SOURCE_ARRAY[mSelectPosition]);
        }

        Intent intent = new Intent();
        intent.putExtra("INTENT_NAME", name);
        // HashMap is Serializable, and the cast selects the Serializable putExtra overload.
        intent.putExtra("INTENT_PARAM", (Serializable) params);
        intent.putExtra("INTENT_DEVICE", mDevice);
        intent.putExtra("INTENT_ACTION", mComponentName);
        intent.setClass(this, DevCmdsTransferStationActivity.class);
        // CLEAR_TOP: if a transfer screen is already in the task, the activities above it are
        // cleared instead of a new one being stacked on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    class SourceAdapter extends ArrayAdapter<String> {

        public SourceAdapter(Context context, String[] objects) {
            // Resource id 0 is passed because getView inflates its own row layout and never uses
            // it.
            super(context, 0, 0, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                view = getLayoutInflater().inflate(R.layout.select_m1_source_item_layout, null);
                holder.itemNameView = (TextView) view.findViewById(R.id.item);
                holder.selectView = (ImageView) view.findViewById(R.id.select);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }
            holder.itemNameView.setText(getItem(position));

            if (mSelectPosition == position) {
                holder.selectView.setVisibility(View.VISIBLE);
            } else {
                holder.selectView.setVisibility(View.INVISIBLE);
            }

            return view;
        }

        class ViewHolder {
            TextView itemNameView;

            ImageView selectView;
        }
    }
}
