package cn.com.broadlink.econtrol.plus.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.DatePicker;

/**
 * A dialog that picks a date. Months are counted from 1 (January), as the callers store them.
 */
public final class BLDatePickerAlert {
    private BLDatePickerAlert() {
    }

    /** Hears the date confirmed. */
    public interface OnSelectListener {
        void onSure(int year, int month, int day);
    }

    /**
     * @param beforeToday true when no date after today may be picked (e.g. a birthday)
     * @param month       1 to 12
     */
    public static AlertDialog showAlert(Context context, String title, boolean beforeToday, int year, int month, int day,
                                        final OnSelectListener listener) {
        final DatePicker picker = new DatePicker(context);
        if (beforeToday) {
            picker.setMaxDate(System.currentTimeMillis());
        }
        picker.updateDate(year, month - 1, day);
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(picker)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onSure(picker.getYear(), picker.getMonth() + 1, picker.getDayOfMonth());
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        dialog.show();
        return dialog;
    }
}
