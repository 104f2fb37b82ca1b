/*
 * Lays out three number wheels side by side (hours 0-23, minutes 0-59, seconds 0-59) in an alert
 * with OK and Cancel. Each wheel is created by the wheel helper, which clamps its start value. On
 * OK the listener gets the three current values. Cancel only closes the alert.
 */
package cn.com.broadlink.econtrol.plus.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

/**
 * Picks a span of hours, minutes and (when asked) seconds on three wheels.
 */
public final class BLTimerPickerAlert {

    private BLTimerPickerAlert() {
    }

    public interface OnSelectListener {
        void onSure(int hour, int min, int second);
    }

    /**
     * Opens at hour, min and second; without showSecond the seconds wheel is hidden and reports
     * the second it was opened with. OK hands the three values to the listener.
     */
    public static AlertDialog showAlert(Context context, int hour, int min, int second, boolean showSecond,
                                        final OnSelectListener listener) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        // Each wheel starts at the value passed in, clamped to its range, with a minimum of 0 and
        // a maximum of the given max.
        final NumberPicker hourView = wheel(context, layout, 23, hour);
        final NumberPicker minView = wheel(context, layout, 59, min);
        final NumberPicker secondView = wheel(context, layout, 59, second);
        // Hiding the seconds wheel leaves its value in place, so OK still reports the clamped
        // second the alert was opened with.
        secondView.setVisibility(showSecond ? View.VISIBLE : View.GONE);
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setView(layout)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            // The values are read when OK is pressed, not at creation, so the
                            // listener gets what the user last scrolled to.
                            listener.onSure(hourView.getValue(), minView.getValue(), secondView.getValue());
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        // The alert is shown before it is returned; callers get it back only to dismiss or inspect
        // it.
        dialog.show();
        return dialog;
    }

    private static NumberPicker wheel(Context context, LinearLayout layout, int max, int value) {
        NumberPicker picker = new NumberPicker(context);
        picker.setMinValue(0);
        picker.setMaxValue(max);
        // Clamps the start value into range; for example, hour 30 opens at 23 and -5 opens at 0,
        // which stops setValue from being given an out-of-range value.
        picker.setValue(Math.max(0, Math.min(max, value)));
        // Zero width with weight 1 gives each visible wheel an equal share of the row.
        layout.addView(picker, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        return picker;
    }
}
