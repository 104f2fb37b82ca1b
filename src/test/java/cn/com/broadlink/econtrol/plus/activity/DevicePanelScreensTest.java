/*
 * Robolectric tests that drive three device-panel flows and check what each one hands on. The
 * first is the air-sensor chain: the set screen's sensor row opens the value screen, and a picked
 * value, sometimes with a direction from a dialog, becomes an A1IFTTT that is passed to the rule
 * screen. The second is the hour-range screen, whose confirm button returns both times and may
 * refuse a start that is not before the end. The third is the plug timer adapter, whose rows show
 * times shifted into phone time, with a switch that reports the other state. Every click helper
 * first advances the paused main looper and then idles it, so that handlers and any activity
 * starts they post have run before the test asserts.
 */
package cn.com.broadlink.econtrol.plus.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.facebook.FacebookSdk;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import cn.com.broadlink.econtrol.dataparse.data.A1IFTTT;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.a1.A1AddIFTTTActivity;
import cn.com.broadlink.econtrol.plus.activity.a1.A1SelectEnvirValueActivity;
import cn.com.broadlink.econtrol.plus.activity.a1.A1SetEnvironmentActivity;
import cn.com.broadlink.econtrol.plus.adapter.SPTimerTaskAdapter;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.dev.data.BLSPCycleTaskInfo;
import cn.com.broadlink.econtrol.plus.dev.data.BLSPPeriodTaskInfo;
import cn.com.broadlink.econtrol.plus.dev.data.BLSPRandTaskInfo;
import cn.com.broadlink.econtrol.plus.dev.data.BLSPTimerTaskInfo;

/** Screens a device panel opens: air sensor thresholds, an hour range, a plug's timers. */
@RunWith(RobolectricTestRunner.class)
public class DevicePanelScreensTest {

    @Before
    public void noFacebook() {
        // The Facebook SDK's background tasks go to this executor, which drops each command, so no
        // SDK work runs during a test.
        FacebookSdk.setExecutor(command -> { });
    }

    private static Intent next() {
        // Runs pending main-looper work first, because a click may post the startActivity call
        // instead of making it directly. Each call consumes one recorded start and returns null
        // when there is none.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static void tap(ListView list, int position) {
        // Moves the looper clock 600 ms forward so that delayed posts due by then run before the
        // click. The click then lands apart in time from the previous one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        list.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(View view) {
        // Uses the same timing as tap: 600 ms of looper time before the click and an idle after
        // it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // ---- air sensor ----

    /** The value screen for the sensor the set screen's row opens, with the rule it carries. */
    private static A1SelectEnvirValueActivity valueScreen(int sensorType) {
        // An empty A1IFTTT stands for a rule with no condition chosen yet. The assertion below
        // checks that the "current environment" row is therefore hidden.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), A1SetEnvironmentActivity.class);
        intent.putExtra("INTENT_OBJECT", new A1IFTTT());
        A1SetEnvironmentActivity set = Robolectric.buildActivity(A1SetEnvironmentActivity.class, intent).setup().get();
        assertEquals(View.GONE, set.findViewById(R.id.current_envrionment_layout).getVisibility());
        // The set screen lists the sensors in type order, so the row position is also the sensor
        // type: 0 temperature, 1 humidity, 2 light, 3 air quality.
        tap(set.findViewById(R.id.environment_lsit), sensorType);
        Intent open = next();
        assertEquals(sensorType, open.getIntExtra("INTENT_SENSOR_TYPE", -1));
        // The value screen is built from the very intent the set screen started, so it sees the
        // sensor-type extra just checked.
        return Robolectric.buildActivity(A1SelectEnvirValueActivity.class, open).setup().get();
    }

    /** The rule screen's condition after a value is picked (and, for a middle row, a direction). */
    private static A1IFTTT pick(A1SelectEnvirValueActivity screen, int row, int direction) {
        tap(screen.findViewById(R.id.environment_lsit), row);
        // A direction of -1 means the tapped row needs no direction dialog; only the end rows of a
        // list are picked that way.
        if (direction >= 0) {
            shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(direction);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Intent rule = next();
        assertEquals(A1AddIFTTTActivity.class.getName(), rule.getComponent().getClassName());
        // The value screen finishes itself once it has passed the rule on.
        assertTrue(screen.isFinishing());
        return (A1IFTTT) rule.getSerializableExtra("INTENT_OBJECT");
    }

    @Test
    public void anAirSensorThresholdIsPickedAndHandedToTheRule() {
        A1SelectEnvirValueActivity humidity = valueScreen(1);
        assertEquals("Humidity", humidity.getTitle().toString());
        ListView values = humidity.findViewById(R.id.environment_lsit);
        // Humidity has one row per percent from 0 to 100, 101 rows in all, so row 40 carries the
        // value 40.
        assertEquals(101, values.getAdapter().getCount());
        tap(values, 40);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The direction dialog lists "rises" first and "falls" second, so item 1 is the falling
        // condition.
        assertEquals("Falls to 40%", dialog.getListView().getAdapter().getItem(1));
        shadowOf(dialog).clickOnItem(1);
        Intent rule = next();
        A1IFTTT ifttt = (A1IFTTT) rule.getSerializableExtra("INTENT_OBJECT");
        // The list reads [sensor type, trigger, value]. Falling is trigger 1 for humidity.
        assertEquals(Arrays.asList(1, 1, 40), Arrays.asList(ifttt.eairSensorType, ifttt.eairTrigger, ifttt.eairSensorValueInteger));
        Activity shown = Robolectric.buildActivity(A1AddIFTTTActivity.class, rule).setup().get();
        // The rule screen renders the condition it was handed as "<sensor>: <direction> <value>".
        assertTrue(texts(shown).toString(), texts(shown).contains("Humidity: Falls to 40%"));
    }

    @Test
    public void airQualitySwapsTheDirectionsAndTheEndRowsNeedNoQuestion() {
        // temperature rows count from -10; the first row is "below" and the last "above", unasked
        A1IFTTT lowest = pick(valueScreen(0), 0, -1);
        // Row 0 of temperature is -10 degrees, and the first row alone means "below" without
        // asking, so it is trigger 1.
        assertEquals(Arrays.asList(0, 1, -10), Arrays.asList(lowest.eairSensorType, lowest.eairTrigger, lowest.eairSensorValueInteger));
        A1IFTTT highest = pick(valueScreen(0), 60, -1);
        // Row 60 works out to 60 + (-10) = 50. The last row means "above" without asking, so it is
        // trigger 0.
        assertEquals(Arrays.asList(0, 50), Arrays.asList(highest.eairTrigger, highest.eairSensorValueInteger));
        // air quality: "rises to" is trigger 1, the reverse of the other sensors
        A1IFTTT air = pick(valueScreen(3), 1, 0);
        // For air quality, dialog item 0 ("rises") gives trigger 1, and row 1 gives the value 1.
        assertEquals(Arrays.asList(3, 1, 1), Arrays.asList(air.eairSensorType, air.eairTrigger, air.eairSensorValueInteger));
        A1IFTTT light = pick(valueScreen(2), 1, 0);
        // Light keeps the usual mapping, so dialog item 0 gives trigger 0.
        assertEquals(0, light.eairTrigger);

        // the set screen shows a chosen condition with the same swap: air quality trigger 1 reads "above"
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), A1SetEnvironmentActivity.class);
        intent.putExtra("INTENT_OBJECT", air);
        A1SetEnvironmentActivity set = Robolectric.buildActivity(A1SetEnvironmentActivity.class, intent).setup().get();
        // Value 1 of air quality is shown as a level name, not a number.
        assertEquals("Air quality above Good", ((TextView) set.findViewById(R.id.select_environment_value)).getText().toString());
        // The set screen lists exactly the four sensor types 0 to 3.
        assertEquals(4, ((ListView) set.findViewById(R.id.environment_lsit)).getAdapter().getCount());
        // and so does the rule screen, by name
        Intent rule = new Intent(RuntimeEnvironment.getApplication(), A1AddIFTTTActivity.class).putExtra("INTENT_OBJECT", air);
        assertTrue(texts(Robolectric.buildActivity(A1AddIFTTTActivity.class, rule).setup().get()).contains("Air quality: Rises to Good"));
    }

    // ---- hour range ----

    private static SelectHourActivity hours(String start, String end, boolean startBeforeEnd) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectHourActivity.class);
        intent.putExtra("INTENT_START_TIME", start);
        intent.putExtra("INTENT_END_TIME", end);
        // When true, the confirm button accepts the range only if the start is strictly before the
        // end.
        intent.putExtra("INTENT_ACTION", startBeforeEnd);
        return Robolectric.buildActivity(SelectHourActivity.class, intent).setup().get();
    }

    @Test
    public void anHourRangeIsPickedAndAStartAfterTheEndIsRefusedWhenTheCallerAsks() {
        SelectHourActivity screen = hours("08:30", "07:00", true);
        // 08:30 is after 07:00, so with the strict flag the confirm is refused with a toast and
        // the screen stays open.
        click(screen.getRightButton());
        assertEquals("The start must be before the end", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());

        // Tapping the end row points the time picker at the end time, so the setCurrentHour call
        // below changes only the end.
        click(screen.findViewById(R.id.set_end_time_layout));
        ((TimePicker) screen.findViewById(R.id.data_picker)).setCurrentHour(22);
        // Only the hour changes; the minutes of 07:00 stay 00, which gives 22:00.
        assertEquals("22:00", ((TextView) screen.findViewById(R.id.end_time)).getText().toString());
        assertEquals("08:30", ((TextView) screen.findViewById(R.id.start_time)).getText().toString());
        click(screen.getRightButton());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("22:00", shadowOf(screen).getResultIntent().getStringExtra("INTENT_END_TIME"));
        assertEquals("08:30", shadowOf(screen).getResultIntent().getStringExtra("INTENT_START_TIME"));
    }

    @Test
    public void equalTimesAreRefusedOnlyWhenTheStartMustBeBeforeTheEnd() {
        SelectHourActivity strict = hours("09:00", "09:00", true);
        click(strict.getRightButton());
        assertFalse(strict.isFinishing());
        // Without the flag, a range that crosses midnight, 23:00 to 01:00, is returned as it is.
        SelectHourActivity free = hours("23:00", "01:00", false);
        click(free.getRightButton());
        assertEquals(Activity.RESULT_OK, shadowOf(free).getResultCode());
    }

    // ---- a plug's timers ----

    private static ListView timers(List<Object> tasks, long timeDiff, List<Object> switched) {
        BLDeviceInfo plug = new BLDeviceInfo();
        // The offset is in milliseconds, 3600000 ms = 1 h, and is subtracted from the plug's times
        // before a row shows them.
        plug.setTimeDiff(timeDiff);
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        SPTimerTaskAdapter adapter = new SPTimerTaskAdapter(screen, plug, tasks);
        // The listener records its three arguments in order, so the list reads [enable, position,
        // task] after one switch tap.
        adapter.setOnSwitchTaskEnableLister((enable, position, task) -> switched.addAll(Arrays.asList(enable, position, task)));
        ListView list = new ListView(screen);
        list.setAdapter(adapter);
        // Setting the list as the content view attaches it to a window, so the rows built below
        // have a laid-out parent.
        screen.setContentView(list);
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int switchArt(View row) {
        // Robolectric records the resource id each drawable was inflated from, and the tests
        // compare that id with R.drawable.switch_on or switch_off.
        return shadowOf(((ImageView) row.findViewById(R.id.time_enable_button)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void aPlugsTimersAreListedByKindInPhoneTimeAndTheirSwitchAsksForTheOtherState() {
        BLSPTimerTaskInfo once = new BLSPTimerTaskInfo();
        once.setOntime("20991231-120000");
        // The string "null" is the marker for an unset time; a once-timer with only an on-time
        // shows the status "On".
        once.setOfftime("null");
        once.setOnenable(true);
        BLSPPeriodTaskInfo weekly = new BLSPPeriodTaskInfo();
        weekly.setOntime("null");
        weekly.setOfftime("073000");
        // Repeat days are numbered so that 1 and 3 read "Mon Wed".
        weekly.setRepeat(new ArrayList<>(Arrays.asList(1, 3)));
        BLSPCycleTaskInfo cycle = new BLSPCycleTaskInfo();
        cycle.setStarttime("100000");
        cycle.setEndtime("110000");
        cycle.setEnable(true);
        BLSPRandTaskInfo rand = new BLSPRandTaskInfo();
        rand.setStarttime("180000");
        rand.setEndtime(null);
        List<Object> switched = new ArrayList<>();
        // the plug's clock runs an hour ahead of the phone's
        ListView list = timers(new ArrayList<>(Arrays.asList(once, weekly, cycle, rand)), 3600000L, switched);
        SPTimerTaskAdapter adapter = (SPTimerTaskAdapter) list.getAdapter();
        // View types depend on the task class, not on list position: once 0, weekly 1, random 2,
        // cycle 3.
        assertEquals(Arrays.asList(0, 1, 3, 2), Arrays.asList(adapter.getItemViewType(0), adapter.getItemViewType(1),
                adapter.getItemViewType(2), adapter.getItemViewType(3)));

        View onceRow = adapter.getView(0, null, list);
        // Trace: 12:00:00 on the plug minus the one-hour offset gives 11:00:00 on the phone. The
        // date comes from the same on-time.
        assertEquals("11:00:00", text(onceRow, R.id.time_view));
        assertEquals("2099-12-31", text(onceRow, R.id.date_view));
        assertEquals("On", text(onceRow, R.id.switch_status_view));
        assertEquals(R.drawable.switch_on, switchArt(onceRow));
        View weeklyRow = adapter.getView(1, null, list);
        // The weekly task has only an off-time, 07:30:00, which becomes 06:30:00. With no enable
        // flag set its switch is off.
        assertEquals("06:30:00", text(weeklyRow, R.id.time_view));
        assertEquals("Off", text(weeklyRow, R.id.switch_status_view));
        assertEquals("Mon Wed", text(weeklyRow, R.id.weeks));
        assertEquals(R.drawable.switch_off, switchArt(weeklyRow));
        View cycleRow = adapter.getView(2, null, list);
        // Both the start and end times of the cycle shift by the hour: 10:00 to 09:00 and 11:00 to
        // 10:00.
        assertEquals("09:00:00", text(cycleRow, R.id.start_time_view));
        assertEquals("10:00:00", text(cycleRow, R.id.end_time_view));
        View randRow = adapter.getView(3, null, list);
        // no end time reads as midnight of the plug, 23:00 of the phone
        assertEquals("23:00:00", text(randRow, R.id.end_time_view));

        // the switch asks for the other state of the task tapped
        click(cycleRow.findViewById(R.id.time_enable_button));
        // The cycle task was enabled, so tapping its switch asks for enable=false at position 2
        // and carries the task object itself.
        assertEquals(Arrays.asList(false, 2, cycle), switched);
    }

    @Test
    public void aTimerThatHasRunShowsOffWhateverItsFlags() {
        BLSPTimerTaskInfo past = new BLSPTimerTaskInfo();
        // A once-timer dated in the past shows its switch off even though onenable is set.
        past.setOntime("20000101-080000");
        past.setOnenable(true);
        BLSPTimerTaskInfo unset = new BLSPTimerTaskInfo();
        // With both times unset, the row shows placeholder dashes and an empty date.
        unset.setOntime("null");
        unset.setOfftime("null");
        BLSPPeriodTaskInfo ranOnce = new BLSPPeriodTaskInfo();
        ranOnce.setOntime("080000");
        ranOnce.setOfftime("null");
        // A weekly task that has started shows its switch off even though it is enabled.
        ranOnce.setStart(true);
        ranOnce.setEnable(true);
        ListView list = timers(new ArrayList<>(Arrays.asList(past, unset, ranOnce)), 0L, new ArrayList<>());
        SPTimerTaskAdapter adapter = (SPTimerTaskAdapter) list.getAdapter();
        assertEquals(R.drawable.switch_off, switchArt(adapter.getView(0, null, list)));
        View unsetRow = adapter.getView(1, null, list);
        assertEquals("--:--:--", text(unsetRow, R.id.time_view));
        assertEquals("", text(unsetRow, R.id.date_view));
        assertEquals(R.drawable.switch_off, switchArt(adapter.getView(2, null, list)));
    }

    private static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        java.util.ArrayDeque<View> queue = new java.util.ArrayDeque<>();
        // Walks breadth-first from the content root. It checks only each view's own visibility,
        // not its parents', and the texts come in level order.
        queue.add(activity.findViewById(android.R.id.content));
        while (!queue.isEmpty()) {
            View view = queue.poll();
            if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
                texts.add(((TextView) view).getText().toString());
            }
            if (view instanceof android.view.ViewGroup) {
                for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                    queue.add(((android.view.ViewGroup) view).getChildAt(i));
                }
            }
        }
        return texts;
    }
}
