package cn.com.broadlink.econtrol.plus.view;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

/**
 * A dialog whose content is a layout of the caller's; the caller fills the inflated views.
 */
public final class BLCustomAlert {
    private BLCustomAlert() {
    }

    public interface InflatCallback {
        void onInflat(View v, Dialog dlg);
    }

    /** Inflates the layout, lets the callback fill it, then shows the dialog. */
    public static Dialog showAlert(Context context, int layoutId, InflatCallback callback) {
        Dialog dialog = new Dialog(context);
        View view = LayoutInflater.from(context).inflate(layoutId, null);
        dialog.setContentView(view);
        if (callback != null) {
            callback.onInflat(view, dialog);
        }
        dialog.show();
        return dialog;
    }
}
