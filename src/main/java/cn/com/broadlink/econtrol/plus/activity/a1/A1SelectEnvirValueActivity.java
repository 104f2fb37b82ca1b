/*
 * Lets the user pick a threshold for one sensor type of an A1IFTTT rule, together with a direction
 * flag of 0 or 1, and then hands the updated rule on. onCreate reads the sensor type and the rule
 * object from the launching intent. initView fills mSensorValueList with the choices for that
 * type. The list's click listener turns the clicked position into mTriggerValue and a flag.
 * toActivity writes type, flag and value into the rule, starts A1AddIFTTTActivity with it and
 * closes this screen.
 */
package cn.com.broadlink.econtrol.plus.activity.a1;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.broadlink.econtrol.dataparse.data.A1IFTTT;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.view.BLListAlert;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class A1SelectEnvirValueActivity extends TitleActivity {

    /**
     * Backing list shared with mSensorValueAdapter. initView appends to it and then notifies the
     * adapter, so positions here are exactly the positions the click listener receives.
     */
    private List<String>        mSensorValueList = new ArrayList<String>();
    private SensorValueAdapter  mSensorValueAdapter;
    private ListView            mValueListView;
    /**
     * Read from the INTENT_SENSOR_TYPE extra, defaulting to 0 if absent. It is used as an index
     * into eair_sensor_array, so it must lie within that array.
     */
    public int                  mSensorType;
    private A1IFTTT             mIfttt;
    private TextView            mSelectHintText;
    /**
     * Reused on every middle-item click: index 0 holds the up-to text and index 1 the down-to
     * text, in the order BLListAlert reports as which.
     */
    public String[]             mDialogMsg       = new String[2];
    public int                  mTriggerValue    = 0;
    /**
     * Bounds for type 0, whose values carry the Celsius suffix. The list runs from -10 to 50
     * inclusive, which is 61 items, and position p maps to MIN_TEM + p.
     */
    public static int           MIN_TEM          = -10;
    public static int           MAX_TEM          = 50;
    /**
     * Bounds for type 1: 0 to 100 inclusive, which is 101 items, each shown with a % suffix.
     */
    public static final int     MIN_HUM          = 0;
    public static final int     MAX_HUM          = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a1_select_envir_value_layout);
        setBackWhiteVisible();

        mSensorType = getIntent().getIntExtra("INTENT_SENSOR_TYPE", 0);
        mIfttt = (A1IFTTT) getIntent().getSerializableExtra("INTENT_OBJECT");

        findView();
        setListener();
        // The adapter must exist before initView runs, because initView calls notifyDataSetChanged
        // on it after filling the list.
        mSensorValueAdapter = new SensorValueAdapter(this, 0, mSensorValueList);
        mValueListView.setAdapter(mSensorValueAdapter);

        initView();
    }

    private void findView() {
        mSelectHintText = (TextView) findViewById(R.id.select_hint);
        mValueListView = (ListView) findViewById(R.id.environment_lsit);
    }

    private void setListener() {
        mValueListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Types 0 and 1 offset the position by their minimum; for example, type 0 at
                // position 28 gives -10 + 28 = 18. Every other type stores the index into its
                // string array instead.
                switch (mSensorType) {
                    case 0:
                        mTriggerValue = MIN_TEM + position;
                        break;
                    case 1:
                        mTriggerValue = MIN_HUM + position;
                        break;
                    default:
                        mTriggerValue = position;
                        break;
                }
                // The first item gets flag 1 and the last gets flag 0 without asking, for every
                // type including 3. Only middle items offer both directions.
                if (position == 0) {
                    toActivity(mTriggerValue, 1);
                } else if (position == mSensorValueList.size() - 1) {
                    toActivity(mTriggerValue, 0);
                } else {
                    mDialogMsg[0] = getString(R.string.str_main_up_to, mSensorValueList.get(position));
                    mDialogMsg[1] = getString(R.string.str_main_down_to, mSensorValueList.get(position));
                    BLListAlert.showAlert(A1SelectEnvirValueActivity.this, "", mDialogMsg,
                            new BLListAlert.OnItemClickLister() {
                                @Override
                                public void onClick(int which) {
                                    // Choice 0 (up to) maps to flag 0 and choice 1 (down to) maps
                                    // to flag 1. Type 3 swaps them, which matches the swapped
                                    // up/down wording for type 3 in
                                    // A1SetEnvironmentActivity.initView.
                                    switch (which) {
                                        case 0:
                                            if (mSensorType == 3) {
                                                toActivity(mTriggerValue, 1);
                                            } else {
                                                toActivity(mTriggerValue, 0);
                                            }
                                            break;
                                        case 1:
                                            if (mSensorType == 3) {
                                                toActivity(mTriggerValue, 0);
                                            } else {
                                                toActivity(mTriggerValue, 1);
                                            }
                                            break;
                                    }
                                }
                            });
                }
            }
        });
    }

    /**
     * Writes into the rule received as INTENT_OBJECT, so that extra must be present. The same
     * object is then passed as INTENT_OBJECT to A1AddIFTTTActivity before back() leaves this
     * screen.
     */
    private void toActivity(int eairSensorValueInteger, int eairTrigger) {
        mIfttt.eairSensorType = mSensorType;
        mIfttt.eairTrigger = eairTrigger;
        mIfttt.eairSensorValueInteger = eairSensorValueInteger;
        Intent intent = new Intent();
        intent.putExtra("INTENT_OBJECT", mIfttt);
        intent.setClass(this, A1AddIFTTTActivity.class);
        startActivity(intent);
        back();
    }

    private void initView() {
        // The hint text and the title both index eair_sensor_array with mSensorType.
        String[] eair_sensor_array = getResources().getStringArray(R.array.eair_sensor_array);
        mSelectHintText.setText(getString(R.string.str_main_choose_some_parameters, eair_sensor_array[mSensorType]));
        setTitle(getString(R.string.str_main_choose_some_parameter, eair_sensor_array[mSensorType]));
        switch (mSensorType) {
            case 0:
                for (int i = MIN_TEM; i <= MAX_TEM; i++) {
                    mSensorValueList.add(i + getString(R.string.str_devices_celsius));
                }
                // Scrolls so item 28 is at the top, which is the entry for 18 (-10 + 28).
                mValueListView.setSelection(28);
                break;
            case 1:
                for (int i = MIN_HUM; i <= MAX_HUM; i++) {
                    mSensorValueList.add(i + "%");
                }
                // Scrolls to item 30, which shows 30%.
                mValueListView.setSelection(30);
                break;
            case 2:
                mSensorValueList.addAll(Arrays.asList(getResources().getStringArray(
                        R.array.light_array)));
                break;
            case 3:
                mSensorValueList.addAll(Arrays.asList(getResources().getStringArray(
                        R.array.air_array)));
                break;
            case 4:
                mSensorValueList.addAll(Arrays.asList(getResources().getStringArray(
                        R.array.voice_array)));
                break;

            // Any other type leaves the list empty, so there is nothing to click.
            default:
                break;
        }
        mSensorValueAdapter.notifyDataSetChanged();
    }

    /**
     * Renders each string of the backing list into sensor_value_item_layout, reusing recycled rows
     * through a ViewHolder kept as the row's tag.
     */
    private class SensorValueAdapter extends ArrayAdapter<String> {

        private LayoutInflater mInflater;

        public SensorValueAdapter(Context context, int resource, List<String> objects) {
            super(context, resource, objects);
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View retView = convertView;
            // A recycled row already carries its holder as its tag, so only new rows are inflated
            // and have their TextView looked up.
            if (null == convertView) {
                holder = new ViewHolder();
                retView = mInflater.inflate(R.layout.sensor_value_item_layout, null);
                holder.sensorValue = (TextView) retView.findViewById(R.id.sensor_value);
                retView.setTag(holder);
            } else {
                holder = (ViewHolder) retView.getTag();
            }
            holder.sensorValue.setText(getItem(position));
            return retView;
        }

        class ViewHolder {
            TextView sensorValue;
        }
    }
}
