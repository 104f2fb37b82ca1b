package cn.com.broadlink.econtrol.plus.data;

/**
 * Product ids (pid) the app treats specially, and the checks on them.
 */
public class BLPidConstants {

    /** EZVIZ camera added through the vendor's cloud. */
    public static final String PID_EZ_CAMERA = "0000000000000000000000008d270000";

    /** Second EZVIZ camera model. */
    public static final String PID_EZ_CAMERA_2 = "00000000000000000000000045500000";

    /** EZVIZ camera added through the EZVIZ account. */
    public static final String PID_EZ_ACCOUNT_CAMERA = "00000000000000000000000021270000";

    /** Camera lock (handled as a lock, not as a camera). */
    public static final String PID_LOCK_CAMERA = "00000000000000000000000001a50000";

    /** Sensors whose linkage condition keeps a single parameter. */
    public static final String PID_SENSOR_1 = "0000000000000000000000005d9c0000";
    public static final String PID_SENSOR_2 = "000000000000000000000000659c0000";
    public static final String PID_SENSOR_3 = "0000000000000000000000005b9c0000";

    private static final String[] CAMERA_PIDS = {PID_EZ_CAMERA, PID_EZ_CAMERA_2, PID_EZ_ACCOUNT_CAMERA};

    private static final String[] SENSOR_PIDS = {PID_SENSOR_1, PID_SENSOR_2, PID_SENSOR_3};

    /** True for the camera pids. */
    public static boolean isCamera(String pid) {
        return contains(CAMERA_PIDS, pid);
    }

    /** True for the sensor pids. */
    public static boolean isSensorDev(String pid) {
        return contains(SENSOR_PIDS, pid);
    }

    private static boolean contains(String[] pids, String pid) {
        if (pid == null) {
            return false;
        }
        for (String item : pids) {
            if (item.equalsIgnoreCase(pid)) {
                return true;
            }
        }
        return false;
    }
}
