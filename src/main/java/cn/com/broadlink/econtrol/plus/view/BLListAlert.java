package cn.com.broadlink.econtrol.plus.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

/**
 * A dialog that lists choices; tapping one closes it and reports the choice's index.
 */
public final class BLListAlert {
    private BLListAlert() {
    }

    public interface OnItemClickLister {
        void onClick(int index);
    }

    /** Shows the items under the title (none when it is null or empty), with a cancel button. */
    public static AlertDialog showAlert(Context context, String title, String[] items, final OnItemClickLister listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (listener != null) {
                            listener.onClick(which);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null);
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        AlertDialog dialog = builder.create();
        dialog.show();
        return dialog;
    }
}
