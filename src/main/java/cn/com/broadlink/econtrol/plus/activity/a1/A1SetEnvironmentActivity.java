/*
 * Shows the sensor condition currently set on an A1IFTTT rule and lists the other sensor types the
 * user may switch to. onCreate takes the rule from INTENT_OBJECT and copies its type, trigger and
 * value into fields. initAir builds mAirSensorArray from BLEairConstant.EAIRS minus the current
 * type, and initView renders the current condition or hides it when the type is -1. Tapping the
 * summary or a listed type starts A1SelectEnvirValueActivity with that type and the rule.
 * onNewIntent replaces the three fields from separate extras and rebuilds both the list and the
 * summary.
 */
package cn.com.broadlink.econtrol.plus.activity.a1;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.broadlink.econtrol.dataparse.data.A1IFTTT;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.data.BLEairConstant;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

import java.util.ArrayList;
import java.util.List;

public class A1SetEnvironmentActivity extends TitleActivity {

    private LinearLayout        mCurrentEnLayout;
    private ListView            mEnvironMentList;
    private EnvironmentAdapter  mEnvironmentAdapter;
    private TextView            mCurrentEn;
    private TextView            mCurrentEnAll;

    private A1IFTTT             mIfttt;

    private int                 mAirSensorType;
    private int                 mSensorTrigger;
    private int                 mTriggerValue;
    /**
     * Labels from eair_sensor_array, indexed by sensor type both in the summary and in each list
     * row.
     */
    private String[]            mAirArray;

    /**
     * Sensor types shown in the list. Row p opens the value picker for mAirSensorArray.get(p).
     */
    private List<Integer>       mAirSensorArray  = new ArrayList<Integer>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a1_set_environment_layout);
        setBackWhiteVisible();
        setTitle(R.string.str_main_environment_parameter);

        mIfttt = (A1IFTTT) getIntent().getSerializableExtra("INTENT_OBJECT");

        mAirArray = getResources().getStringArray(R.array.eair_sensor_array);
        mAirSensorType = mIfttt.eairSensorType;
        mSensorTrigger = mIfttt.eairTrigger;
        mTriggerValue = mIfttt.eairSensorValueInteger;

        // initAir runs before the adapter is attached, so the first getCount already sees the
        // filtered types.
        initAir();

        findView();
        setListener();
        mEnvironmentAdapter = new EnvironmentAdapter();
        mEnvironMentList.setAdapter(mEnvironmentAdapter);

        initView();
    }

    private void initAir() {
        // Cleared first because onNewIntent calls this again; without the clear, every type would
        // be appended a second time.
        mAirSensorArray.clear();
        for (int i : BLEairConstant.EAIRS) {
            // Only the current type is skipped. If EAIRS has k entries and the current type is one
            // of them, the list has k - 1 rows.
            if (i != mAirSensorType) {
                mAirSensorArray.add(i);
            }
        }
    }

    private void findView() {
        mCurrentEnLayout = (LinearLayout) findViewById(R.id.current_envrionment_layout);
        mEnvironMentList = (ListView) findViewById(R.id.environment_lsit);
        mCurrentEn = (TextView) findViewById(R.id.select_environment);
        mCurrentEnAll = (TextView) findViewById(R.id.select_environment_value);
    }

    private void setListener() {
        mEnvironMentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                setLister(mAirSensorArray.get(position));
            }
        });
        mCurrentEnLayout.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                // Tapping the summary reopens the value picker for the type already chosen.
                setLister(mAirSensorType);
            }
        });
    }

    /**
     * Starts the value picker for sensorType with the same rule object. This screen is not
     * finished here, so it stays underneath.
     */
    private void setLister(int sensorType) {
        Intent intent = new Intent();
        intent.setClass(A1SetEnvironmentActivity.this, A1SelectEnvirValueActivity.class);
        intent.putExtra("INTENT_SENSOR_TYPE", sensorType);
        intent.putExtra("INTENT_OBJECT", mIfttt);
        startActivity(intent);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Each extra falls back to 0 when absent, which selects type 0 with trigger 0 and value 0
        // rather than hiding the summary.
        mAirSensorType = intent.getIntExtra("INTENT_SENSOR_TYPE", 0);
        mSensorTrigger = intent.getIntExtra("INTENT_SENSOR_TRIGGER", 0);
        mTriggerValue = intent.getIntExtra("INTENT_TRIGGER_VALUE", 0);
        initAir();
        // initAir must run before notifyDataSetChanged so the list redraws with the new current
        // type excluded.
        initView();
        mEnvironmentAdapter.notifyDataSetChanged();
    }

    private void initView() {
        // -1 hides the summary. Any other value must be a valid index into mAirArray.
        if (mAirSensorType != -1) {
            mCurrentEnLayout.setVisibility(View.VISIBLE);
            mCurrentEn.setText(mAirArray[mAirSensorType]);
            StringBuffer buffer = new StringBuffer();
            buffer.append(mAirArray[mAirSensorType]);
            // Trigger 0 appends the up text and 1 the down text, reversed for type 3. For example,
            // type 1 with trigger 0 and value 30 shows the type label, the up text, then 30%. Any
            // other trigger appends no direction text.
            switch (mSensorTrigger) {
                case 0:
                    if (mAirSensorType == 3) {
                        buffer.append(getString(R.string.str_main_down));
                    } else {
                        buffer.append(getString(R.string.str_main_up));
                    }
                    break;
                case 1:
                    if (mAirSensorType == 3) {
                        buffer.append(getString(R.string.str_main_up));
                    } else {
                        buffer.append(getString(R.string.str_main_down));
                    }
                    break;
            }
            // Types 0 and 1 print the value itself with a unit. Types 2 to 4 use it as an index
            // into their string arrays, so it must be in range for them.
            switch (mAirSensorType) {
                case 0:
                    mCurrentEn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.temperature, 0, 0, 0);
                    buffer.append(mTriggerValue + getString(R.string.str_devices_celsius));
                    break;
                case 1:
                    mCurrentEn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.water, 0, 0, 0);
                    buffer.append(mTriggerValue + "%");
                    break;
                case 2:
                    mCurrentEn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.sun, 0, 0, 0);
                    buffer.append(getResources().getStringArray(R.array.light_array)[mTriggerValue]);
                    break;
                case 3:
                    mCurrentEn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.air, 0, 0, 0);
                    buffer.append(getResources().getStringArray(R.array.air_array)[mTriggerValue]);
                    break;
                case 4:
                    mCurrentEn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.sound, 0, 0, 0);
                    buffer.append(getResources().getStringArray(R.array.voice_array)[mTriggerValue]);
                    break;
            }
            mCurrentEnAll.setText(buffer);
        } else {
            mCurrentEnLayout.setVisibility(View.GONE);
        }
    }

    class EnvironmentAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mAirSensorArray.size();
        }

        /**
         * Returns the position, not the sensor type; the click listener reads mAirSensorArray
         * directly instead.
         */
        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View retView = convertView;
            if (null == convertView) {
                holder = new ViewHolder();
                retView = getLayoutInflater().inflate(R.layout.a1_set_environment_item_layout,
                        null);
                holder.environmentText = (TextView) retView.findViewById(R.id.environment);
                retView.setTag(holder);
            } else {
                holder = (ViewHolder) retView.getTag();
            }
            // Label and icon both come from the sensor type at this position, so a recycled row is
            // fully overwritten for types 0 to 4.
            holder.environmentText.setText(mAirArray[mAirSensorArray.get(position)]);
            switch (mAirSensorArray.get(position)) {
                case 0:
                    holder.environmentText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.temperature, 0, 0, 0);
                    break;
                case 1:
                    holder.environmentText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.water, 0, 0, 0);
                    break;
                case 2:
                    holder.environmentText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.sun, 0, 0, 0);
                    break;
                case 3:
                    holder.environmentText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.air, 0, 0, 0);
                    break;
                case 4:
                    holder.environmentText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.sound, 0, 0, 0);
                    break;
            }
            return retView;
        }

        class ViewHolder {
            TextView environmentText;
        }
    }
}
