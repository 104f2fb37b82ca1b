/*
 * Static log gate shared by the whole library; its level starts at DEBUG.
 */
package com.altanex.bluetooth;

import android.util.Log;

/**
 * The library's log: messages below the level set through BuletoothTool.setLogLevel are dropped.
 */
final class LogTool {
    private static LOG_LEVEL logLevel = LOG_LEVEL.DEBUG;

    private LogTool() {
    }

    static void setLogLevel(LOG_LEVEL level) {
        logLevel = level;
    }

    static void d(String tag, String msg) {
        // Debug messages pass only while the level is DEBUG or a LOG_LEVEL constant declared
        // before it, by enum order.
        if (logLevel.compareTo(LOG_LEVEL.DEBUG) <= 0) {
            Log.d(tag, msg);
        }
    }

    /**
     * Errors are logged whatever the level is.
     */
    static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
