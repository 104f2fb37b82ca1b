package cn.com.broadlink.econtrol.plus.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.NumberPicker;

/**
 * Picks how long a scene waits before one of its commands: a wheel of delays from 0 to 59.5
 * seconds in half seconds, then 1 to 60 minutes. Values are in milliseconds.
 */
public final class BLSceneDelayWheelViewAlert {
    private static final int HALF_SECONDS = 120;
    private static final int MINUTES = 60;

    private BLSceneDelayWheelViewAlert() {
    }

    public interface OnValueSelectListener {
        /** The chosen delay, in milliseconds. */
        void onSelect(int value);
    }

    /** Opens at the wheel entry nearest to delay (milliseconds); OK reports the choice. */
    public static AlertDialog showAlert(Context context, int delay, final OnValueSelectListener listener) {
        final int[] values = new int[HALF_SECONDS + MINUTES];
        String[] labels = new String[values.length];
        for (int i = 0; i < HALF_SECONDS; i++) {
            values[i] = i * 500;
            labels[i] = (i / 2) + (i % 2 == 0 ? "" : ".5") + "s";
        }
        for (int i = 0; i < MINUTES; i++) {
            values[HALF_SECONDS + i] = (i + 1) * 60000;
            labels[HALF_SECONDS + i] = (i + 1) + "m";
        }
        int current = 0;
        for (int i = 0; i < values.length; i++) {
            if (Math.abs(values[i] - delay) < Math.abs(values[current] - delay)) {
                current = i;
            }
        }
        final NumberPicker picker = new NumberPicker(context);
        picker.setMinValue(0);
        picker.setMaxValue(values.length - 1);
        picker.setDisplayedValues(labels);
        picker.setWrapSelectorWheel(false);
        picker.setValue(current);
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setView(picker)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onSelect(values[picker.getValue()]);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        dialog.show();
        return dialog;
    }
}
