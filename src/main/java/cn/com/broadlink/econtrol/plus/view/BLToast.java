package cn.com.broadlink.econtrol.plus.view;

import android.content.Context;
import android.widget.Toast;

/**
 * A short toast of a text or a string resource.
 */
public final class BLToast {

    private BLToast() {
    }

    public static void show(Context context, String msg) {
        if (context != null && msg != null) {
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        }
    }

    public static void show(Context context, int msgId) {
        if (context != null) {
            Toast.makeText(context, msgId, Toast.LENGTH_SHORT).show();
        }
    }
}
