package cn.com.broadlink.econtrol.plus.common;

import java.lang.reflect.Method;

/**
 * Facts about the phone's system build.
 */
public final class BLRomUtils {

    private BLRomUtils() {
    }

    /** The MIUI version name (e.g. "V8"), or null on any other system. */
    public static String getMIUIVersion() {
        try {
            Class<?> properties = Class.forName("android.os.SystemProperties");
            Method get = properties.getMethod("get", String.class);
            String version = (String) get.invoke(null, "ro.miui.ui.version.name");
            return version == null || version.isEmpty() ? null : version;
        } catch (Exception e) {
            return null;
        }
    }
}
