package cn.com.broadlink.econtrol.plus.common.app;

import android.content.Context;

import java.io.File;
import java.util.Locale;

import cn.com.broadlink.sdk.BLLet;

/**
 * The app's storage folders, under BLSettings.BASE_PATH; init makes them. A device's web page
 * (H5) and control script live in the vendor SDK's UI folder: the page of product pid in
 * {@code <ui>/<pid>/}, with its texts per language in {@code <ui>/<pid>/<language>/}, and the script
 * in {@code <ui>/../script/<pid>.script}.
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

    /** The folder of a product's web page. */
    public static String getH5Folder(String pid) {
        return BLLet.Controller.queryUIPath() + File.separator + pid;
    }

    /**
     * The folder of a product's page in the phone's language: "zh-cn"-style, then the bare language
     * ("en"), then "en"; the page folder itself when none of them exists.
     */
    public static String languageFolder(String pid) {
        String folder = getH5Folder(pid);
        Locale locale = Locale.getDefault();
        String language = locale.getLanguage().toLowerCase(Locale.US);
        String[] candidates = {language + "-" + locale.getCountry().toLowerCase(Locale.US), language, "en"};
        for (String candidate : candidates) {
            File dir = new File(folder, candidate);
            if (dir.isDirectory()) {
                return dir.getPath();
            }
        }
        return folder;
    }

    /** The product page's start page. */
    public static String getH5IndexPath(String pid) {
        return languageFolder(pid) + File.separator + "index.html";
    }

    /** The product page's device parameter page. */
    public static String getH5DeviceParamPath(String pid) {
        return languageFolder(pid) + File.separator + "deviceParam.html";
    }

    /** The product's UI texts script ("var strings = {...};"). */
    public static String uiStringJSPath(String pid) {
        return languageFolder(pid) + File.separator + "strings.js";
    }

    /** The product's control script. */
    public static String getScriptAbsolutePath(String pid) {
        File script = new File(new File(BLLet.Controller.queryUIPath()).getParentFile(), "script");
        return new File(script, pid + ".script").getPath();
    }
}
