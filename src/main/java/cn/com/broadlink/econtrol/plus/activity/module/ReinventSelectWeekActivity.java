/*
 * Turns a string of day digits into seven check boxes and back. onCreate checks box i when
 * INTENT_DATA contains the digit i+1. The save button walks the boxes in order to rebuild the
 * digits and returns them with RESULT_OK.
 */
package cn.com.broadlink.econtrol.plus.activity.module;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

/**
 * Picks the repeat days one by one: a check box per day, Monday to Sunday, checked for the
 * digits of INTENT_DATA ("1" Monday to "7" Sunday); "save" returns the checked days' digits in
 * that order as INTENT_DATA.
 */
public class ReinventSelectWeekActivity extends TitleActivity {

    /**
     * Labels in box order. Index i stands for day digit i + 1, so the order of this array fixes
     * the mapping from digits to days.
     */
    private static final int[] DAYS = {R.string.str_common_monday, R.string.str_common_tuesday,
            R.string.str_common_wednesday, R.string.str_common_thursday, R.string.str_common_friday,
            R.string.str_common_saturday, R.string.str_common_sunday};

    private final CheckBox[] mDayViews = new CheckBox[DAYS.length];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBackWhiteVisible();
        setTitle(R.string.str_reinvent);
        String days = getIntent().getStringExtra("INTENT_DATA");
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < DAYS.length; i++) {
            mDayViews[i] = new CheckBox(this);
            mDayViews[i].setText(DAYS[i]);
            // contains tests each digit on its own, so the order of the input and any repeats
            // don't matter. For example, "71" checks Monday and Sunday. A null extra leaves every
            // box unchecked.
            mDayViews[i].setChecked(days != null && days.contains(String.valueOf(i + 1)));
            layout.addView(mDayViews[i]);
        }
        setContentView(layout);

        setRightWhitTextBtnOnClickListener(getString(R.string.str_common_save), new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                StringBuilder chosen = new StringBuilder();
                for (int i = 0; i < mDayViews.length; i++) {
                    if (mDayViews[i].isChecked()) {
                        // Digits come out in ascending order however they came in, so "71" returns
                        // as "17". With no box checked the result is an empty string, which is
                        // still sent with RESULT_OK.
                        chosen.append(i + 1);
                    }
                }
                Intent intent = new Intent();
                intent.putExtra("INTENT_DATA", chosen.toString());
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }
}
