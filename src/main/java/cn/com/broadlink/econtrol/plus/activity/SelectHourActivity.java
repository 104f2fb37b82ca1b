/*
 * Edits a start and an end time of day with a single 24-hour TimePicker and returns both as text.
 * Initial values come from the "INTENT_START_TIME" and "INTENT_END_TIME" extras. mInSelectOnTime
 * decides which label the picker writes to; tapping a row switches it, highlights that row and
 * loads the row's "H:M" text into the picker. Save reads both labels back, checks them with
 * checkTimer, and returns them under the same extra keys with RESULT_OK.
 */
package cn.com.broadlink.econtrol.plus.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLDateUtils;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

public class SelectHourActivity extends TitleActivity{

    private TimePicker       mDatePicker;
    private LinearLayout     mStartTimeLayout;
    private LinearLayout     mEndTimeLayout;
    private TextView         mStartTimeView;
    private TextView         mEndTimeView;

    /**
     * True while the picker edits the start time and false for the end time. It starts true
     * because initView loads the start time into the picker.
     */
    private boolean          mInSelectOnTime = true;
    private String           mStartTime;
    private String           mEndTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_hour_selector);
        setBackWhiteVisible();
        setTitle(R.string.str_main_time_setting);

        mStartTime = getIntent().getStringExtra("INTENT_START_TIME");
        mEndTime = getIntent().getStringExtra("INTENT_END_TIME");

        findView();
        setListener();
        initView();
    }

    private void findView(){
        mStartTimeLayout = (LinearLayout) findViewById(R.id.set_start_time_layout);
        mEndTimeLayout = (LinearLayout) findViewById(R.id.set_end_time_layout);
        mStartTimeView = (TextView) findViewById(R.id.start_time);
        mEndTimeView = (TextView) findViewById(R.id.end_time);
        mDatePicker = (TimePicker) findViewById(R.id.data_picker);
    }

    private void setListener(){
        mStartTimeLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // The flag is set before the picker is moved, so the onTimeChanged that this
                // triggers writes into the start label rather than the end label.
                mInSelectOnTime = true;
                mStartTimeLayout.setBackgroundResource(R.drawable.white_selector);
                mEndTimeLayout.setBackgroundColor(getResources().getColor(R.color.gray_82_alpha));
                try {
                    // Label text such as "07:30" splits into "07" and "30", giving hour 7 and
                    // minute 30. Any parse or index failure falls back to 00:00.
                    String[] timeStr = mStartTimeView.getText().toString().split(":");
                    mDatePicker.setCurrentHour(Integer.parseInt(timeStr[0]));
                    mDatePicker.setCurrentMinute(Integer.parseInt(timeStr[1]));
                } catch (Exception e) {
                    mDatePicker.setCurrentHour(0);
                    mDatePicker.setCurrentMinute(0);
                }
            }
        });

        mEndTimeLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                mInSelectOnTime = false;
                mStartTimeLayout.setBackgroundColor(getResources().getColor(R.color.gray_82_alpha));
                mEndTimeLayout.setBackgroundResource(R.drawable.white_selector);
                try {
                    String[] timeStr = mEndTimeView.getText().toString().split(":");
                    mDatePicker.setCurrentHour(Integer.parseInt(timeStr[0]));
                    mDatePicker.setCurrentMinute(Integer.parseInt(timeStr[1]));
                } catch (Exception e) {
                    mDatePicker.setCurrentHour(0);
                    mDatePicker.setCurrentMinute(0);
                }
            }
        });

        mDatePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                // Every picker change, whether made by the user or by the
                // setCurrentHour/setCurrentMinute calls in this class, is formatted by
                // BLDateUtils.toTime and written to the label that mInSelectOnTime selects.
                if (mInSelectOnTime) {
                    mStartTimeView.setText(BLDateUtils.toTime(hourOfDay, minute));
                } else {
                    mEndTimeView.setText(BLDateUtils.toTime(hourOfDay, minute));
                }
            }
        });

        setRightButtonOnClickListener(R.string.str_common_save, getResources().getColor(R.color.bl_green_nor_color), new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                String startTime = mStartTimeView.getText().toString();
                String endTime = mEndTimeView.getText().toString();
                // When the check fails, nothing is returned and the screen stays open.
                if(checkTimer(startTime,endTime)){
                    Intent intent = new Intent();
                    intent.putExtra("INTENT_START_TIME", startTime);
                    intent.putExtra("INTENT_END_TIME", endTime);
                    setResult(Activity.RESULT_OK, intent);
                    back();
                }
            }
        });
    }

    /**
     * The times are compared only when the "INTENT_ACTION" extra is true; otherwise any pair is
     * accepted.
     */
    private boolean checkTimer(String startTime,String endTime){
        if(getIntent().getBooleanExtra("INTENT_ACTION",false)){
            String[] startArr = startTime.split(":");
            String[] endArr = endTime.split(":");
            // Both times become minutes since midnight, and end is subtracted from start. For
            // example, 08:00 to 09:30 gives 480 - 570 = -90, which passes.
            int dResult = (Integer.parseInt(startArr[0])*60+ Integer.parseInt(startArr[1])) - (Integer.parseInt(endArr[0])*60+ Integer.parseInt(endArr[1]));
            // Start must be strictly earlier than end. Equal times give 0, and a span past
            // midnight such as 22:00 to 06:00 gives 1320 - 360 = 960; both are rejected with a
            // toast.
            if(dResult<0){
                return true;
            }else{
                BLCommonUtils.toastShow(this,R.string.str_main_set_wrong_time);
                return false;
            }
        }else{
            return true;
        }
    }

    private void initView(){
        mDatePicker.setIs24HourView(true);
        // Blocking descendant focus keeps the picker's inner fields from taking focus.
        mDatePicker.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);
        mStartTimeView.setText(mStartTime);
        mEndTimeView.setText(mEndTime);
        // If the start extra is missing or malformed, the stack trace is printed, the picker keeps
        // its default time and the labels show the raw extras.
        try {
            String[] timeStr = mStartTime.split(":");
            // mInSelectOnTime is still true here, so the resulting onTimeChanged rewrites the
            // start label in BLDateUtils.toTime format.
            mDatePicker.setCurrentHour(Integer.parseInt(timeStr[0]));
            mDatePicker.setCurrentMinute(Integer.parseInt(timeStr[1]));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
