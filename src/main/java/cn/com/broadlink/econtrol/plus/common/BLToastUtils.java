/*
 * Shows a short toast from any thread, with the application as context; nothing is shown when the
 * application instance or the message is null.
 */
package cn.com.broadlink.econtrol.plus.common;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import cn.com.broadlink.econtrol.plus.EControlApplication;

/**
 * Toasts that can be shown from any thread, with the application as context.
 */
public final class BLToastUtils {

    private BLToastUtils() {
    }

    public static void show(final String msg) {
        final EControlApplication app = EControlApplication.getInstance();
        if (app == null || msg == null) {
            return;
        }
        // Posting to the main looper lets background threads toast; a call made on the main thread
        // is also deferred until the looper runs the posted task.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(app, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
