package cn.com.broadlink.econtrol.plus.common.app;

/**
 * App-wide values found at start: screen size, bar heights and the app's storage folder.
 */
public final class BLSettings {
    /** The longer side of the screen, in pixels. */
    public static int P_HEIGHT;
    /** The shorter side of the screen, in pixels. */
    public static int P_WIDTH;
    public static int STATUS_HEIGHT;
    public static int NAVIGATION_HEIGHT;
    /** The app's own storage folder; set by BLStorageUtils.init. */
    public static String BASE_PATH;
    /** Set when rooms changed, so the home page reloads them when it shows again. */
    public static boolean MEED_REFRESH_ROOM;

    private BLSettings() {
    }
}
