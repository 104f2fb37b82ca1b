package cn.com.broadlink.econtrol.plus.common;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes each uncaught exception to a file in the crash log folder, then hands it on to the
 * handler that was installed before.
 */
public final class BLCrashUtils implements Thread.UncaughtExceptionHandler {
    private final String mLogPath;
    private final Thread.UncaughtExceptionHandler mDefault;

    private BLCrashUtils(String logPath, Thread.UncaughtExceptionHandler defaultHandler) {
        mLogPath = logPath;
        mDefault = defaultHandler;
    }

    public static void init(String logPath) {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // installed twice by the application: keep one crash writer in front of the first handler
        if (current instanceof BLCrashUtils) {
            current = ((BLCrashUtils) current).mDefault;
        }
        Thread.setDefaultUncaughtExceptionHandler(new BLCrashUtils(logPath, current));
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        try {
            File dir = new File(mLogPath);
            dir.mkdirs();
            String name = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date()) + ".log";
            try (PrintWriter out = new PrintWriter(new FileWriter(new File(dir, name)))) {
                ex.printStackTrace(out);
            }
        } catch (Exception ignored) {
        }
        if (mDefault != null) {
            mDefault.uncaughtException(thread, ex);
        }
    }
}
