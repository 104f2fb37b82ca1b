package cn.com.broadlink.econtrol.plus.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.NumberPicker;

/**
 * Picks one of the given texts on a wheel; OK reports the index of the one shown.
 */
public final class BLWheelViewAlert {

    private BLWheelViewAlert() {
    }

    /** Opens at index (kept inside the list); OK hands the shown index to the listener. */
    public static AlertDialog showAlert(Context context, String[] items, int index,
                                        final BLListAlert.OnItemClickLister listener) {
        final NumberPicker picker = new NumberPicker(context);
        picker.setMinValue(0);
        picker.setMaxValue(items.length - 1);
        picker.setDisplayedValues(items);
        picker.setWrapSelectorWheel(false);
        picker.setValue(Math.max(0, Math.min(items.length - 1, index)));
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setView(picker)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onClick(picker.getValue());
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        dialog.show();
        return dialog;
    }
}
