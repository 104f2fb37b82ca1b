/*
 * Renders a device's scheduled switch tasks as list rows, choosing one of four row layouts by each
 * item's runtime class: one-shot timer, weekly repeat, random and cycle tasks. getItemViewType and
 * getViewTypeCount tell the list how to recycle rows. getView creates or reuses a holder for the
 * row's type and hands it to the matching show method, which fills it. Each show method shifts the
 * device's stored times by mDeviceInfo.getTimeDiff() before display. Each also wires the row's
 * switch icon to the shared OnSwitchTaskEnableLister, so clicks do nothing until
 * setOnSwitchTaskEnableLister has been called.
 */
package cn.com.broadlink.econtrol.plus.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.common.BLDateUtils;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.dev.data.BLSPCycleTaskInfo;
import cn.com.broadlink.econtrol.plus.dev.data.BLSPPeriodTaskInfo;
import cn.com.broadlink.econtrol.plus.dev.data.BLSPRandTaskInfo;
import cn.com.broadlink.econtrol.plus.dev.data.BLSPTimerTaskInfo;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 定时器界面时间轴适配器
 */
public class SPTimerTaskAdapter extends ArrayAdapter<Object> {

    /**
     * View type codes. ListView requires getItemViewType to return values from 0 to
     * getViewTypeCount() - 1, so the codes are consecutive and TYPE_MAX_COUNT is one past the
     * last.
     */
    private final static int TYPE_TIMER     = 0;
    private final static int TYPE_REPEAT     = 1;
    private final static int TYPE_RAND     = 2;
    private final static int TYPE_CYCLE     = 3;
    private final static int TYPE_MAX_COUNT = TYPE_CYCLE + 1;

    private LayoutInflater          mInflater;
    private Context                 mContext;
    private BLDeviceInfo            mDeviceInfo;
    /**
     * One callback receives toggle requests from every row; while it is null, clicks on a row's
     * switch icon are ignored.
     */
    private OnSwitchTaskEnableLister mOnSwitchTaskEnableLister;
    /**
     * When false, the matching row type shows 0 seconds; cycle and random rows also put 30 in
     * place of the stored seconds before shifting the time.
     */
    private boolean mEnablePeriodSec = true;
    private boolean mEnableCycleSec = true;
    private boolean mEnableRandSec = true;

    /**
     * Passes 0 as both the layout and the text view id because getView inflates its own layouts
     * and never uses ArrayAdapter's default row binding.
     */
    public SPTimerTaskAdapter(Context context, BLDeviceInfo deviceInfo, List<Object> list) {
        super(context, 0, 0, list);
        mContext = context;
        mDeviceInfo = deviceInfo;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getViewTypeCount() {
        return TYPE_MAX_COUNT;
    }

    /**
     * Checks cycle, then repeat, then random; anything else maps to TYPE_TIMER. Items must
     * therefore be one of the four task classes, since getView casts every TYPE_TIMER item to
     * BLSPTimerTaskInfo and any other object would throw ClassCastException there.
     */
    @Override
    public int getItemViewType(int position) {

        if (getItem(position) instanceof BLSPCycleTaskInfo) {
            return TYPE_CYCLE;
        }

        if (getItem(position) instanceof BLSPPeriodTaskInfo) {
            return TYPE_REPEAT;
        }
        if (getItem(position) instanceof BLSPRandTaskInfo) {
            return TYPE_RAND;
        } else {
            return TYPE_TIMER;
        }

    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View rowView = convertView;

        RepeatViewHolder repeatHolder = null;
        CycleViewHolder  cycleHolder  = null;
        TimerViewHolder  timerHolder  = null;
        RandViewHolder   randHolder  = null;
        // The type is computed once and drives all three switches below, so holder creation,
        // holder lookup and binding always agree.
        final int type = getItemViewType(position);

        // For a new row, inflate the type's layout without a parent and cache its child views in a
        // holder stored as the view tag, so later binds of a recycled row skip findViewById.
        if (rowView == null) {
            switch (type) {
                case TYPE_CYCLE:
                    cycleHolder = new CycleViewHolder();
                    rowView = mInflater.inflate(R.layout.cycle_time_item_layout, null);
                    cycleHolder.startTimeView = (TextView) rowView.findViewById(R.id.start_time_view);
                    cycleHolder.endTimeView = (TextView) rowView.findViewById(R.id.end_time_view);
                    cycleHolder.weekView = (TextView) rowView.findViewById(R.id.weeks_view);
                    cycleHolder.enableView = (ImageView) rowView.findViewById(R.id.time_enable_button);
                    rowView.setTag(cycleHolder);
                    break;
                case TYPE_REPEAT:
                    repeatHolder = new RepeatViewHolder();
                    rowView = mInflater.inflate(R.layout.repeate_time_item_layout, null);
                    repeatHolder.switchStatusView = (TextView) rowView.findViewById(R.id.switch_status_view);
                    repeatHolder.timeView = (TextView) rowView.findViewById(R.id.time_view);
                    repeatHolder.weekView = (TextView) rowView.findViewById(R.id.weeks);
                    repeatHolder.enableView = (ImageView) rowView.findViewById(R.id.time_enable_button);
                    rowView.setTag(repeatHolder);
                    break;

                case TYPE_RAND:
                    randHolder = new RandViewHolder();
                    rowView = mInflater.inflate(R.layout.rand_time_item_layout, null);
                    randHolder.startTimeView = (TextView) rowView.findViewById(R.id.start_time_view);
                    randHolder.endTimeView = (TextView) rowView.findViewById(R.id.end_time_view);
                    randHolder.weekView = (TextView) rowView.findViewById(R.id.weeks_view);
                    randHolder.enableView = (ImageView) rowView.findViewById(R.id.time_enable_button);
                    rowView.setTag(randHolder);
                    break;

               default :
                    timerHolder = new TimerViewHolder();
                    rowView = mInflater.inflate(R.layout.timer_time_item_layout, null);
                    timerHolder.switchStatusView = (TextView) rowView.findViewById(R.id.switch_status_view);
                    timerHolder.timeView = (TextView) rowView.findViewById(R.id.time_view);
                    timerHolder.dateView = (TextView) rowView.findViewById(R.id.date_view);
                    timerHolder.enableView = (ImageView) rowView.findViewById(R.id.time_enable_button);
                    rowView.setTag(timerHolder);
                    break;
            }
        } else {
            // The list only passes back a convertView that was created for the same view type, so
            // the tag is the holder class for that type and the cast holds.
            switch (type) {
                case TYPE_CYCLE:
                 cycleHolder = (CycleViewHolder) rowView.getTag();
                    break;
                case TYPE_REPEAT:
                    repeatHolder = (RepeatViewHolder) rowView.getTag();
                    break;

                case TYPE_RAND:
                    randHolder = (RandViewHolder) rowView.getTag();
                    break;

                default:
                    timerHolder = (TimerViewHolder) rowView.getTag();
                    break;
            }
        }

        // Only the holder for this type is non-null at this point; it is passed with the cast item
        // to the matching show method.
        switch (type) {
            case TYPE_CYCLE:
               showCycleTaskItemUI((BLSPCycleTaskInfo)getItem(position), position, cycleHolder);
                break;

            case TYPE_REPEAT:
                showPeriodTaskItemUI((BLSPPeriodTaskInfo)getItem(position), position, repeatHolder);
                break;

            case TYPE_RAND:
                showRandTaskItemUI((BLSPRandTaskInfo)getItem(position), position, randHolder);
                break;

            default:
                showTimerTaskItemUI((BLSPTimerTaskInfo)getItem(position), position, timerHolder);
                break;
        }

        return rowView;
    }

    /**
     * Fills a one-shot timer row. The literal string "null" for a time is treated the same as a
     * missing time.
     */
    private void showTimerTaskItemUI(final BLSPTimerTaskInfo timerTaskInfo, final int position, TimerViewHolder holder) {
        // Picks the displayed time in priority order: the on time if present and on-enabled, then
        // the off time, then the on time regardless of its flag. switchStatus 1 labels the row
        // open and 0 labels it close. Because the off time is tested before the unconditional on
        // time, a task with both times and the on side disabled shows its off time.
        String time = null;
        int switchStatus = 1;
        if (time == null && timerTaskInfo.getOntime() != null && !timerTaskInfo.getOntime().equals("null") && timerTaskInfo.isOnenable()) {
            time = timerTaskInfo.getOntime();
            switchStatus = 1;
        }
        if (time == null && timerTaskInfo.getOfftime() != null && !timerTaskInfo.getOfftime().equals("null")) {
            time = timerTaskInfo.getOfftime();
            switchStatus = 0;
        }
        if (time == null && timerTaskInfo.getOntime() != null && !timerTaskInfo.getOntime().equals("null")) {
            time = timerTaskInfo.getOntime();
            switchStatus = 1;
        }
        if (time == null && timerTaskInfo.getOfftime() != null && !timerTaskInfo.getOfftime().equals("null")) {
            time = timerTaskInfo.getOfftime();
            switchStatus = 1;
        }
        // Stays 0 when no time was found, which keeps the enable icon below showing off.
        long timerTaskTime = 0;
        if (!TextUtils.isEmpty(time)) {
            // Parses the stored date-time string to millis, then subtracts the device offset to
            // get the local display time. For example, a device time of 08:00:00 with an offset of
            // 3,600,000 ms displays as 07:00:00 on the same day.
            timerTaskTime = BLDateUtils.dateToMillisyyyyMMdd_HHmmss(time) - mDeviceInfo.getTimeDiff();
            Date date = new Date(timerTaskTime);
            holder.timeView.setText(BLDateUtils.toTime(date.getHours(), date.getMinutes(), date.getSeconds()));
            // Date.getYear counts from 1900 and getMonth from 0, hence the +1900 and +1.
            holder.dateView.setText(mContext.getString(R.string.str_common_date, date.getYear() + 1900, date.getMonth() + 1,
                    date.getDate()));
        } else {
            holder.dateView.setText(null);
            holder.timeView.setText("--:--:--");
        }

        // Shows on only while at least one side is enabled and the shifted time is still in the
        // future, so a timer whose time has passed displays off even if its flags are set.
        holder.enableView.setImageResource(((timerTaskInfo.isOnenable() || timerTaskInfo.isOffenable())
                && timerTaskTime > System.currentTimeMillis()) ? R.drawable.switch_on : R.drawable.switch_off);
        holder.switchStatusView.setText((switchStatus == 1) ? R.string.str_scene_batch_switch_open :
                R.string.str_scene_batch_switch_close);

        // The listener is set again on every bind so a recycled row reports its current item and
        // position. The requested state is the inverse of "either side enabled".
        holder.enableView.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                if (mOnSwitchTaskEnableLister != null) {
                    mOnSwitchTaskEnableLister.switchs(!(timerTaskInfo.isOnenable() || timerTaskInfo.isOffenable()), position, timerTaskInfo);
                }
            }
        });
    }

    /**
     * Fills a weekly repeat row. Its times are HHmmss strings with no date part.
     */
    private void showPeriodTaskItemUI(final BLSPPeriodTaskInfo periodTaskInfo, final int position, RepeatViewHolder holder) {
        // Uses the on time if present; otherwise it uses the off time and labels the row close.
        // With neither, date stays null and the row shows the placeholder.
        String time = periodTaskInfo.getOntime();
        Date date = null;
        int switchStatus = 1;
        if (time != null && !time.equals("null")) {
            date = BLDateUtils.strToDate(periodTaskInfo.getOntime(), "HHmmss");
            switchStatus = 1;
        } else if (periodTaskInfo.getOfftime() != null && !periodTaskInfo.getOfftime().equals("null")) {
            date = BLDateUtils.strToDate(periodTaskInfo.getOfftime(), "HHmmss");
            switchStatus = 0;
        }

        // -1 marks "no time read"; a time is shown only when all three fields were filled from
        // date.
        int hour = -1;
        int min = -1;
        int sec = -1;
        if (date != null) {
            hour = date.getHours();
            min = date.getMinutes();
            sec = date.getSeconds();
        }

        if (hour != -1 && min != -1 && sec != -1) {
            // Shifts the time of day by the device offset, as for timer rows. For example, device
            // time 00:30:00 with an offset of 3,600,000 ms displays as 23:30:00, which can fall on
            // another day than the device's.
            long timerTaskTime = BLDateUtils.dateToMillis(hour, min, sec) - mDeviceInfo.getTimeDiff();
            Date timerDate = new Date(timerTaskTime);
            holder.timeView.setText(BLDateUtils.toTime(timerDate.getHours(), timerDate.getMinutes(),
                    mEnablePeriodSec ? timerDate.getSeconds() : 0));

            // getDiffDay compares the unshifted and shifted instants. Its result, negated, is
            // passed to weeksDiffDaySwitch with the repeat days, so the weekday labels can follow
            // the time when the offset moves it across midnight.
            int dayDiff = BLDateUtils.getDiffDay(timerTaskTime+mDeviceInfo.getTimeDiff(), timerTaskTime);

            ArrayList<Integer> dateCodes = BLDateUtils.weeksDiffDaySwitch(periodTaskInfo.getRepeat(), -dayDiff);
            holder.weekView.setText(BLDateUtils.weeksDateString(mContext, dateCodes));
        } else {
            holder.timeView.setText("--:--:--");
            holder.weekView.setText(null);
        }

        // A task with no repeat days shows off when it is started and done, started with no off
        // time, or done with no on time. Every other task shows its isEnable flag. getRepeat()
        // must return a non-null list here.
        if (periodTaskInfo.getRepeat().isEmpty()
                && ((periodTaskInfo.isStart() && periodTaskInfo.isDone())
                || ((periodTaskInfo.isStart() && (periodTaskInfo.getOfftime() == null || periodTaskInfo.getOfftime().equals("null")))
                || (periodTaskInfo.isDone() && (periodTaskInfo.getOntime() == null || periodTaskInfo.getOntime().equals("null")))))) {
            holder.enableView.setImageResource(R.drawable.switch_off);
        } else {
            holder.enableView.setImageResource(periodTaskInfo.isEnable() ? R.drawable.switch_on : R.drawable.switch_off);
        }
        holder.switchStatusView.setText((switchStatus == 1) ? R.string.str_scene_batch_switch_open :
                R.string.str_scene_batch_switch_close);
        holder.enableView.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                if (mOnSwitchTaskEnableLister != null) {
                    // Requests the inverse of isEnable, independent of the icon chosen above, so a
                    // task drawn off by the one-shot rule can still request disable.
                    mOnSwitchTaskEnableLister.switchs(!periodTaskInfo.isEnable(), position, periodTaskInfo);
                }
            }
        });
    }

    /**
     * Fills a cycle row from HHmmss start and end strings. A missing or "null" time leaves
     * 00:00:00, and the enable icon follows isEnable directly.
     */
    private void showCycleTaskItemUI(final BLSPCycleTaskInfo cycleTaskInfo, final int position, CycleViewHolder holder) {
        holder.enableView.setImageResource(cycleTaskInfo.isEnable() ? R.drawable.switch_on : R.drawable.switch_off);
        String time = null;
        int hour = 0;
        int min = 0;
        int sec = 0;
        if (cycleTaskInfo.getStarttime() != null && !cycleTaskInfo.getStarttime().equals("null")) {
            time = cycleTaskInfo.getStarttime();
            // The result of strToDate is used without a null check, so any start time that is
            // present must parse.
            Date date = BLDateUtils.strToDate(time, "HHmmss");
            hour = date.getHours();
            min = date.getMinutes();
            sec = date.getSeconds();
        }
        int hour2 = 0;
        int min2 = 0;
        int sec2 = 0;
        if (cycleTaskInfo.getEndtime() != null && !cycleTaskInfo.getEndtime().equals("null")) {
            time = cycleTaskInfo.getEndtime();
            Date date = BLDateUtils.strToDate(time, "HHmmss");
            hour2 = date.getHours();
            min2 = date.getMinutes();
            sec2 = date.getSeconds();
        }

        // Both ends are shifted by the device offset. With mEnableCycleSec false, 30 seconds
        // replaces the stored seconds before the shift and the display shows 0 seconds.
        long startTasktime = BLDateUtils.dateToMillis(hour, min, mEnableCycleSec ? sec : 30) - mDeviceInfo.getTimeDiff();
        long endTasktime = BLDateUtils.dateToMillis(hour2, min2, mEnableCycleSec ? sec2 : 30) - mDeviceInfo.getTimeDiff();
        Date date = new Date(startTasktime);
        Date date2 = new Date(endTasktime);
        holder.startTimeView.setText(BLDateUtils.toTime(date.getHours(), date.getMinutes(),
                mEnableCycleSec ? date.getSeconds() : 0));
        holder.endTimeView.setText(BLDateUtils.toTime(date2.getHours(), date2.getMinutes(),
                mEnableCycleSec ? date2.getSeconds() : 0));
        // Only the start time decides the weekday shift; the end time's day is not consulted.
        int dayDiff = BLDateUtils.getDiffDay(startTasktime+mDeviceInfo.getTimeDiff(), startTasktime);

        ArrayList<Integer> dateCodes = BLDateUtils.weeksDiffDaySwitch(cycleTaskInfo.getRepeat(), -dayDiff);
        holder.weekView.setText(BLDateUtils.weeksDateString(mContext, dateCodes));

        holder.enableView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                if (mOnSwitchTaskEnableLister != null) {
                    mOnSwitchTaskEnableLister.switchs(!cycleTaskInfo.isEnable(), position, cycleTaskInfo);
                }
            }
        });

    }

    /**
     * Fills a random-task row by the same steps as cycle rows, using mEnableRandSec in place of
     * mEnableCycleSec.
     */
    private void showRandTaskItemUI(final BLSPRandTaskInfo randTaskInfo, final int position, RandViewHolder holder) {
        holder.enableView.setImageResource(randTaskInfo.isEnable() ? R.drawable.switch_on : R.drawable.switch_off);
        String time = null;
        int hour = 0;
        int min = 0;
        int sec = 0;
        if (randTaskInfo.getStarttime() != null && !randTaskInfo.getStarttime().equals("null")) {
            time = randTaskInfo.getStarttime();
            Date date = BLDateUtils.strToDate(time, "HHmmss");
            hour = date.getHours();
            min = date.getMinutes();
            sec = date.getSeconds();
        }
        int hour2 = 0;
        int min2 = 0;
        int sec2 = 0;
        if (randTaskInfo.getEndtime() != null && !randTaskInfo.getEndtime().equals("null")) {
            time = randTaskInfo.getEndtime();
            Date date = BLDateUtils.strToDate(time, "HHmmss");
            hour2 = date.getHours();
            min2 = date.getMinutes();
            sec2 = date.getSeconds();
        }

        // For example, start 22:30:00 with an offset of -3,600,000 ms gives 23:30:00, because
        // subtracting a negative offset moves the time later.
        long startTasktime = BLDateUtils.dateToMillis(hour, min, mEnableRandSec ? sec : 30) - mDeviceInfo.getTimeDiff();
        long endTasktime = BLDateUtils.dateToMillis(hour2, min2, mEnableRandSec ? sec2 : 30) - mDeviceInfo.getTimeDiff();
        Date date = new Date(startTasktime);
        Date date2 = new Date(endTasktime);
        holder.startTimeView.setText(BLDateUtils.toTime(date.getHours(), date.getMinutes(),
                mEnableRandSec ? date.getSeconds() : 0));
        holder.endTimeView.setText(BLDateUtils.toTime(date2.getHours(), date2.getMinutes(),
                mEnableRandSec ? date2.getSeconds() : 0));
        int dayDiff = BLDateUtils.getDiffDay(startTasktime+mDeviceInfo.getTimeDiff(), startTasktime);

        ArrayList<Integer> dateCodes = BLDateUtils.weeksDiffDaySwitch(randTaskInfo.getRepeat(), -dayDiff);
        holder.weekView.setText(BLDateUtils.weeksDateString(mContext, dateCodes));

        holder.enableView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                if (mOnSwitchTaskEnableLister != null) {
                    mOnSwitchTaskEnableLister.switchs(!randTaskInfo.isEnable(), position, randTaskInfo);
                }
            }
        });

    }

    /**
     * Replaces any previous listener; passing null turns clicks back into no-ops.
     */
    public void setOnSwitchTaskEnableLister(OnSwitchTaskEnableLister switchTaskEnableLister) {
        mOnSwitchTaskEnableLister = switchTaskEnableLister;
    }

    /**
     * Callback for switch-icon clicks. enable is the requested new state, position is the adapter
     * index, and object is the task item itself, whose runtime class identifies the task type.
     */
    public interface OnSwitchTaskEnableLister {

        void switchs(boolean enable, int position, Object object);
    }

     /**
      * The holders cache each layout's child views. Repeat and timer rows hold one time and an
      * open/close label; cycle and random rows hold start and end times plus weekdays.
      */
     private class RepeatViewHolder {
        TextView  timeView;
        TextView  weekView;
        ImageView enableView;
        TextView  switchStatusView;
    }

     private class TimerViewHolder {
        TextView  timeView;
        TextView  dateView;
        ImageView enableView;
        TextView  switchStatusView;
    }

     private class CycleViewHolder {
        TextView  startTimeView;
        TextView  endTimeView;
        TextView  weekView;
        ImageView enableView;
    }

     private class RandViewHolder {
        TextView  startTimeView;
        TextView  endTimeView;
        TextView  weekView;
        ImageView enableView;
    }
}
