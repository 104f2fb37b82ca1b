/*
 * Lets the user choose which weekdays something repeats on and returns that choice to the caller
 * as a digit string under the "INTENT_DATA" extra. onCreate reads the current string, binds the
 * views, marks the matching option and attaches click handling, in that order. Three presets
 * (every day, workdays, weekend) are returned at once. The custom option opens
 * ReinventSelectWeekActivity with request code 1, and onActivityResult passes its answer back out
 * unchanged.
 */
package cn.com.broadlink.econtrol.plus.activity.module;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;

/**
 * Each of the four options pairs a clickable row with an image that is made visible to mark it as
 * the chosen one.
 */
public class ReinventActivity extends TitleActivity implements View.OnClickListener {
    private RelativeLayout   mEveryDayLayout;
    private ImageView        mEveryDayImg;

    private RelativeLayout   mWorkDayLayout;
    private ImageView        mWorkDayImg;

    private RelativeLayout   mWeekDayLayout;
    private ImageView        mWeekdayImg;

    private RelativeLayout   mSelfDefineLayout;
    private ImageView        mSelfDefineImg;

    private TextView         mSelfDefineTimeView;

    // Repeat days as a string of weekday digits, "1" (Monday) to "7" (Sunday)
    private String           mReinventTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reinvent_layout);

        // This is null when the caller sent no extra; setReinventTime then returns early and no
        // option is marked.
        mReinventTime = getIntent().getStringExtra("INTENT_DATA");

        // findView must run before initView, because setReinventTime writes to the bound views.
        findView();
        initView();
        setListener();
    }

    private void findView() {
        mEveryDayLayout = (RelativeLayout) findViewById(R.id.every_day_layout);
        mEveryDayImg = (ImageView) findViewById(R.id.every_day_img);
        mWorkDayLayout = (RelativeLayout) findViewById(R.id.work_day_layout);
        mWorkDayImg = (ImageView) findViewById(R.id.work_day_img);
        mWeekDayLayout = (RelativeLayout) findViewById(R.id.week_day_layout);
        mWeekdayImg = (ImageView) findViewById(R.id.weekday_img);
        mSelfDefineLayout = (RelativeLayout) findViewById(R.id.self_define_layout);
        mSelfDefineTimeView = (TextView) findViewById(R.id.self_define_time);
        mSelfDefineImg = (ImageView) findViewById(R.id.self_define_img);
    }

    private void initView() {
        setBackWhiteVisible();
        setTitle(getString(R.string.str_reinvent));
        setReinventTime();
    }

    private void setListener() {
        mEveryDayLayout.setOnClickListener(this);
        mWorkDayLayout.setOnClickListener(this);
        mWeekDayLayout.setOnClickListener(this);
        mSelfDefineLayout.setOnClickListener(this);
    }

    /**
     * Marks at most one option; only the custom branch also sets the label text.
     */
    private void setReinventTime() {
        if (TextUtils.isEmpty(mReinventTime)) {
            return;
        }
        // These are exact string matches, so "7654321" is not taken as every day; it falls to the
        // custom branch, which lists all seven days.
        if (mReinventTime.equals("1234567")) {
            mEveryDayImg.setVisibility(View.VISIBLE);
        } else if (mReinventTime.equals("12345")) {
            mWorkDayImg.setVisibility(View.VISIBLE);
        } else if (mReinventTime.equals("67")) {
            mWeekdayImg.setVisibility(View.VISIBLE);
        } else {
            // Names are added in Monday-to-Sunday order whatever the digit order, and a repeated
            // digit still adds its day once. For example, "531" becomes Monday、Wednesday、Friday.
            String timeString = "";
            if (mReinventTime.contains("1")) {
                timeString = timeString + getString(R.string.str_common_monday);
            }
            if (mReinventTime.contains("2")) {
                // The "、" separator goes in only after some earlier day has been added, so no
                // separator starts the text.
                if (TextUtils.isEmpty(timeString)) {
                    timeString = timeString + getString(R.string.str_common_tuesday);
                } else {
                    timeString = timeString + "、" + getString(R.string.str_common_tuesday);
                }
            }
            if (mReinventTime.contains("3")) {
                if (TextUtils.isEmpty(timeString)) {
                    timeString = timeString + getString(R.string.str_common_wednesday);
                } else {
                    timeString = timeString + "、" + getString(R.string.str_common_wednesday);
                }
            }
            if (mReinventTime.contains("4")) {
                if (TextUtils.isEmpty(timeString)) {
                    timeString = timeString + getString(R.string.str_common_thursday);
                } else {
                    timeString = timeString + "、" + getString(R.string.str_common_thursday);
                }
            }
            if (mReinventTime.contains("5")) {
                if (TextUtils.isEmpty(timeString)) {
                    timeString = timeString + getString(R.string.str_common_friday);
                } else {
                    timeString = timeString + "、" + getString(R.string.str_common_friday);
                }
            }
            if (mReinventTime.contains("6")) {
                if (TextUtils.isEmpty(timeString)) {
                    timeString = timeString + getString(R.string.str_common_saturday);
                } else {
                    timeString = timeString + "、" + getString(R.string.str_common_saturday);
                }
            }
            if (mReinventTime.contains("7")) {
                if (TextUtils.isEmpty(timeString)) {
                    timeString = timeString + getString(R.string.str_common_sunday);
                } else {
                    timeString = timeString + "、" + getString(R.string.str_common_sunday);
                }
            }
            mSelfDefineTimeView.setText(timeString);
            // A string with none of the digits 1 to 7, such as "89", leaves the label empty and
            // the custom mark hidden.
            if (TextUtils.isEmpty(timeString)) {
                mSelfDefineImg.setVisibility(View.INVISIBLE);
            } else {
                mSelfDefineImg.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The switch below runs only on a String tag; a click on a view with no tag or a tag of
        // another type does nothing.
        if (v.getTag() == null) {
            return;
        }
        if (!(v.getTag() instanceof String)) {
            return;
        }
        String reinventIndex = (String) v.getTag();
        Intent intent = new Intent();
        switch (reinventIndex) {
            case "0":
                // Each preset sets its mark, returns its fixed digit string with RESULT_OK, and
                // closes this screen.
                mEveryDayImg.setVisibility(View.VISIBLE);
                intent.putExtra("INTENT_DATA", "1234567");
                setResult(RESULT_OK, intent);
                finish();
                break;
            case "1":
                mWorkDayImg.setVisibility(View.VISIBLE);
                intent.putExtra("INTENT_DATA", "12345");
                setResult(RESULT_OK, intent);
                finish();
                break;
            case "2":
                mWeekdayImg.setVisibility(View.VISIBLE);
                intent.putExtra("INTENT_DATA", "67");
                setResult(RESULT_OK, intent);
                finish();
                break;
            case "3":
                // The custom option sends the current string to the week picker and keeps this
                // screen open; the picker's answer comes back through onActivityResult.
                intent.putExtra("INTENT_DATA", mReinventTime);
                intent.setClass(this, ReinventSelectWeekActivity.class);
                startActivityForResult(intent, 1);
                break;
            default:
                break;
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any non-null data with request code 1 ends this screen, whatever the result code is.
        if (requestCode == 1 && data != null) {
            String time = data.getStringExtra("INTENT_DATA");
            Intent intent = new Intent();
            // The picker's string is forwarded as it is, so the caller receives RESULT_OK even if
            // the extra is null.
            intent.putExtra("INTENT_DATA", time);
            this.setResult(RESULT_OK, intent);
            this.finish();
        }
    }
}
