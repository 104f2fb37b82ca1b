// Stand-in for the EZVIZ camera SDK's LogUtil, for this JVM (Robolectric) build only: writes to android.util.Log.
package com.videogo.util;

import android.util.Log;

public final class LogUtil {

    private LogUtil() {
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
