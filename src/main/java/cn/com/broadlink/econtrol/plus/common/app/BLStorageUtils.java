package cn.com.broadlink.econtrol.plus.common.app;

import android.content.Context;

import java.io.File;

/**
 * The app's storage folders, under BLSettings.BASE_PATH; init makes them.
 */
public final class BLStorageUtils {
    public static String CACHE_PATH;
    public static String PRODUCT_INFO_PATH;
    public static String OFF_LINE_ICON;
    public static String CONCODE_PATH;
    public static String CRASH_LOG_PATH;

    private BLStorageUtils() {
    }

    public static void init(Context context) {
        File base = context.getExternalFilesDir(null);
        if (base == null) {
            base = context.getFilesDir();
        }
        BLSettings.BASE_PATH = new File(base, "eControl").getPath();
        CACHE_PATH = folder("cache");
        PRODUCT_INFO_PATH = folder("productInfo");
        OFF_LINE_ICON = folder("offlineIcon");
        CONCODE_PATH = folder("conCode");
        CRASH_LOG_PATH = folder("crash");
    }

    private static String folder(String name) {
        File dir = new File(BLSettings.BASE_PATH, name);
        dir.mkdirs();
        return dir.getPath();
    }
}
