/*
 * Drives the repeat-days screen under Robolectric in two passes. Opened with no days, a tap on the
 * work-day row must finish the screen at once with a result. Opened with days "531", the screen
 * must show those days and start the week picker for a result when the custom row is tapped. The
 * test builds the picker from that request, checks and edits its boxes, and replays the picker's
 * result into the first screen with receiveResult; only then may the first screen finish. The
 * check boxes are reached through HomePageActivityTest.find.
 */
package cn.com.broadlink.econtrol.plus.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.FacebookSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.module.ReinventActivity;
import cn.com.broadlink.econtrol.plus.activity.module.ReinventSelectWeekActivity;

/** Repeat days: a preset is returned at once; custom days come back from the week picker. */
@RunWith(RobolectricTestRunner.class)
public class ReinventActivityTest {

    /**
     * Builds, creates, starts and resumes the screen with the given days under INTENT_DATA; null
     * means no days were passed in. The executor is replaced by a no-op before setup, so tasks the
     * SDK hands to it are dropped.
     */
    private static ReinventActivity open(String days) {
        FacebookSdk.setExecutor(command -> { });
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReinventActivity.class).putExtra("INTENT_DATA", days);
        return Robolectric.buildActivity(ReinventActivity.class, intent).setup().get();
    }

    @Test
    public void aPresetIsReturnedAtOnceAndCustomDaysComeBackFromTheWeekPicker() {
        // With no days passed in, the work-day row alone decides the result: "12345" with
        // RESULT_OK, and the screen finishes without opening anything else.
        ReinventActivity workDays = open(null);
        workDays.findViewById(R.id.work_day_layout).performClick();
        assertTrue(workDays.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(workDays).getResultCode());
        assertEquals("12345", shadowOf(workDays).getResultIntent().getStringExtra("INTENT_DATA"));

        // The days arrive as "531" but are shown in week order, Monday, Wednesday, Friday, so the
        // screen sorts them. Only the custom row's mark is visible.
        ReinventActivity custom = open("531");
        assertEquals("Monday、Wednesday、Friday", ((TextView) custom.findViewById(R.id.self_define_time)).getText().toString());
        assertEquals(View.VISIBLE, custom.findViewById(R.id.self_define_img).getVisibility());
        assertEquals(View.INVISIBLE, custom.findViewById(R.id.every_day_img).getVisibility());
        custom.findViewById(R.id.self_define_layout).performClick();
        // The captured request is used twice: to build the picker, and below as the request that
        // the picker's result answers.
        ShadowActivity.IntentForResult pick = shadowOf(custom).getNextStartedActivityForResult();
        ReinventSelectWeekActivity week = Robolectric.buildActivity(ReinventSelectWeekActivity.class, pick.intent).setup().get();
        // The first CheckBox found has a parent that holds all seven boxes in order. Monday is at
        // index 0, so "531" ticks indexes 0, 2 and 4.
        LinearLayout days = (LinearLayout) HomePageActivityTest.find(week.getWindow().getDecorView(), CheckBox.class).getParent();
        boolean[] checked = {true, false, true, false, true, false, false};
        for (int i = 0; i < checked.length; i++) {
            assertEquals(checked[i], ((CheckBox) days.getChildAt(i)).isChecked());
        }
        ((CheckBox) days.getChildAt(2)).setChecked(false);
        ((CheckBox) days.getChildAt(6)).setChecked(true);
        // Unticking index 2 (Wednesday) and ticking index 6 leaves Monday, Friday and the seventh
        // day. Confirming returns "157", so the last box is day 7.
        week.getRightButton().performClick();
        assertEquals("157", shadowOf(week).getResultIntent().getStringExtra("INTENT_DATA"));

        // The first screen stays open until the picker's result is replayed with the original
        // request. It then finishes and passes the same "157" on.
        assertFalse(custom.isFinishing());
        shadowOf(custom).receiveResult(pick.intent, shadowOf(week).getResultCode(), shadowOf(week).getResultIntent());
        assertTrue(custom.isFinishing());
        assertEquals("157", shadowOf(custom).getResultIntent().getStringExtra("INTENT_DATA"));
    }
}
