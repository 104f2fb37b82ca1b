/*
 * Shows short toasts from text or a string resource, and does nothing when the context is null.
 */
package cn.com.broadlink.econtrol.plus.view;

import android.content.Context;
import android.widget.Toast;

/**
 * A short toast with a text or a string resource.
 */
public final class BLToast {

    private BLToast() {
    }

    public static void show(Context context, String msg) {
        // A null message is ignored rather than passed to Toast.
        if (context != null && msg != null) {
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        }
    }

    public static void show(Context context, int resId) {
        if (context != null) {
            Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
        }
    }
}
