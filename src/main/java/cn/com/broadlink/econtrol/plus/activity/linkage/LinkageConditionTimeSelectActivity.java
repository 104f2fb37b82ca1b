/*
 * Lets the user choose a start and an end time, then returns them with the caller's position as
 * "HH:mm:00-HH:mm:00". An incoming INTENT_VALUE presets the two pickers; otherwise they show 00:00
 * and 23:59. The picker listeners keep the four time fields current, and Save formats them into
 * the result.
 */
package cn.com.broadlink.econtrol.plus.activity.linkage;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TimePicker;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.view.BLTimerPicker;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

/**
 * 时间条件选择
 */
public class LinkageConditionTimeSelectActivity extends TitleActivity {

    private BLTimerPicker mFromTimeView;// 开始时间
    private BLTimerPicker mToTimeView;// 结束时间

    private int           mStartHour = 0;
    private int           mStartMin  = 0;
    private int           mEndHour   = 23;
    private int           mEndMin    = 59;

    private String        mTimeStr;
    /**
     * Echoed back unchanged so the caller knows which entry was edited; -1 if none was sent.
     */
    private int           mPosition;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.linkage_condition_time_select_layout);
        setTitle(R.string.str_time);
        setBackWhiteVisible();

        mTimeStr = getIntent().getStringExtra("INTENT_VALUE");
        mPosition = getIntent().getIntExtra("INTENT_POSITION", -1);

        findView();
        initDataView();
        setListener();
    }

    private void findView() {
        mFromTimeView = (BLTimerPicker)findViewById(R.id.form_time_view);
        mToTimeView = (BLTimerPicker)findViewById(R.id.to_time_view);
    }

    private void setListener() {

        mFromTimeView.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                mStartHour = hourOfDay;
                mStartMin = minute;
            }
        });

        mToTimeView.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                mEndHour = hourOfDay;
                mEndMin = minute;
            }
        });

        setRightWhitTextBtnOnClickListener(getString(R.string.str_common_save), new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {

                // Example: 8:05 to 22:30 gives "08:05:00-22:30:00"; seconds are always 00.
                String timeValue = String.format("%02d:%02d:00-%02d:%02d:00", mStartHour, mStartMin, mEndHour, mEndMin);

                Intent intent = new Intent();
                intent.putExtra("INTENT_VALUE", timeValue);
                intent.putExtra("INTENT_POSITION", mPosition);
                setResult(RESULT_OK, intent);

                back();

            }
        });
    }

    private void initDataView() {

        try {
            if (mTimeStr != null) {

                // Expects "HH:mm…-HH:mm…" and ignores anything after the minutes. A missing "-"
                // throws before any field is set, so the defaults stay; a bad end part throws
                // after the start was set, so the start is kept. The exception is swallowed either
                // way.
                String[] timeArr = mTimeStr.split("-");
                String[] startTimeArr = timeArr[0].split(":");
                String[] endTimeArr = timeArr[1].split(":");

                mStartHour = Integer.parseInt(startTimeArr[0]);
                mStartMin = Integer.parseInt(startTimeArr[1]);

                mEndHour = Integer.parseInt(endTimeArr[0]);
                mEndMin = Integer.parseInt(endTimeArr[1]);
            }
        } catch (Exception e) {

        }

        // The pickers are preset before setListener attaches the change listeners.
        mFromTimeView.setCurrentHour(mStartHour);
        mFromTimeView.setCurrentMinute(mStartMin);

        mToTimeView.setCurrentHour(mEndHour);
        mToTimeView.setCurrentMinute(mEndMin);
    }
}
