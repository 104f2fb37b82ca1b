package cn.com.broadlink.econtrol.plus.common;

import android.util.Log;

/**
 * The app's log: Android's log under the caller's tag.
 */
public final class BLLog {
    private BLLog() {
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg, Throwable error) {
        Log.e(tag, String.valueOf(msg), error);
    }

    /**
     * Long messages (whole JSON replies) in pieces, as the platform log cuts a line at about 4 KB.
     */
    public static void print(String tag, String msg) {
        String text = String.valueOf(msg);
        for (int i = 0; i < text.length(); i += 3000) {
            Log.i(tag, text.substring(i, Math.min(text.length(), i + 3000)));
        }
    }
}
