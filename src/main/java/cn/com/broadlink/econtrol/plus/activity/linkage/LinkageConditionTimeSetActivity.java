/*
 * Builds the screen in code: seven day check boxes, an add button and a list of periods backed
 * directly by mPeriods. Only the first entry of the incoming list is edited; its days check the
 * boxes and its periods fill the list. A period row or the add button opens the period picker, and
 * onActivityResult replaces the row it names or appends a new one. save builds a fresh time
 * condition from the boxes and the list rather than changing the incoming one.
 */
package cn.com.broadlink.econtrol.plus.activity.linkage;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.BLDateUtils;
import cn.com.broadlink.econtrol.plus.http.data.linkage.LinkageConditionTimeInfo;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.econtrol.plus.view.OnSingleItemClickListener;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * The time condition of a linkage: the week days (0 Sunday to 6 Saturday) and the periods of
 * those days. A period is picked in LinkageConditionTimeSelectActivity (INTENT_VALUE the period,
 * INTENT_POSITION its row or -1 for a new one). Opened with the linkage's time list
 * (INTENT_VALUE); save returns the list under INTENT_VALUE: one entry in the phone's time zone,
 * or none when no day or no period is chosen.
 */
public class LinkageConditionTimeSetActivity extends TitleActivity {

    /**
     * Request code of the period picker.
     */
    private static final int CODE_PERIOD = 1;

    /**
     * Index i holds the box for week day i, the same number save writes into the weekdays.
     */
    private CheckBox[] mDayViews = new CheckBox[7];
    /**
     * The adapter wraps this list itself, so changes made here show after notifyDataSetChanged.
     */
    private ArrayList<String> mPeriods = new ArrayList<String>();
    private ArrayAdapter<String> mPeriodAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBackWhiteVisible();
        setTitle(R.string.str_time);

        ArrayList<LinkageConditionTimeInfo> times = getIntent().getParcelableArrayListExtra("INTENT_VALUE");
        LinkageConditionTimeInfo time = times != null && !times.isEmpty() ? times.get(0) : null;

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Short weekday names indexed by the Calendar day constants, which start at 1 for Sunday;
        // index 0 of the array is unused.
        String[] names = new DateFormatSymbols(getResources().getConfiguration().locale).getShortWeekdays();
        for (int day = 0; day < 7; day++) {
            mDayViews[day] = new CheckBox(this);
            // Calendar.SUNDAY is 1, so day 0 takes names[1] (Sunday) and day 6 takes names[7]
            // (Saturday), keeping the 0-to-6 numbering.
            mDayViews[day].setText(names[Calendar.SUNDAY + day]);
            // A day is checked when the incoming condition lists it; with no condition, every box
            // starts clear.
            mDayViews[day].setChecked(time != null && time.getWeekdays().contains(day));
            layout.addView(mDayViews[day]);
        }
        if (time != null) {
            mPeriods.addAll(time.getValidperiod());
        }

        Button addView = new Button(this);
        addView.setText(R.string.str_linkage_add_period);
        addView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                toSelectPeriod(-1);
            }
        });
        layout.addView(addView);

        ListView periodView = new ListView(this);
        mPeriodAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, mPeriods);
        periodView.setAdapter(mPeriodAdapter);
        periodView.setOnItemClickListener(new OnSingleItemClickListener() {
            @Override
            public void doOnClick(AdapterView<?> parent, View view, int position, long id) {
                toSelectPeriod(position);
            }
        });
        layout.addView(periodView);
        setContentView(layout);

        setRightWhitTextBtnOnClickListener(getString(R.string.str_common_save), new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                save();
            }
        });
    }

    private void toSelectPeriod(int position) {
        Intent intent = new Intent(this, LinkageConditionTimeSelectActivity.class);
        intent.putExtra("INTENT_POSITION", position);
        // A new period (-1) sends no value, so the picker starts without one.
        if (position >= 0) {
            intent.putExtra("INTENT_VALUE", mPeriods.get(position));
        }
        startActivityForResult(intent, CODE_PERIOD);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CODE_PERIOD && resultCode == RESULT_OK) {
            String period = data.getStringExtra("INTENT_VALUE");
            int position = data.getIntExtra("INTENT_POSITION", -1);
            // The picker returns the position it was given. An existing row is replaced, while -1
            // or any index outside the list appends: with three periods, position 2 replaces the
            // third and -1 adds a fourth.
            if (position >= 0 && position < mPeriods.size()) {
                mPeriods.set(position, period);
            } else {
                mPeriods.add(period);
            }
            mPeriodAdapter.notifyDataSetChanged();
        }
    }

    private void save() {
        LinkageConditionTimeInfo time = new LinkageConditionTimeInfo();
        for (int day = 0; day < 7; day++) {
            if (mDayViews[day].isChecked()) {
                time.getWeekdays().add(day);
            }
        }
        time.getValidperiod().addAll(mPeriods);
        // The time zone is the phone's current one, not the incoming condition's.
        time.setTimezone(BLDateUtils.getCurrentTimeZoneInt());

        ArrayList<LinkageConditionTimeInfo> times = new ArrayList<LinkageConditionTimeInfo>();
        // A condition needs at least one day and one period; otherwise the returned list is empty.
        if (!time.getWeekdays().isEmpty() && !time.getValidperiod().isEmpty()) {
            times.add(time);
        }
        Intent intent = new Intent();
        intent.putParcelableArrayListExtra("INTENT_VALUE", times);
        setResult(RESULT_OK, intent);
        back();
    }
}
