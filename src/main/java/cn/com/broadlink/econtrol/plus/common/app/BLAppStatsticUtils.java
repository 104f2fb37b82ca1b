package cn.com.broadlink.econtrol.plus.common.app;

import java.util.Map;

import cn.com.broadlink.econtrol.plus.common.BLLog;

/**
 * Usage statistics of the screens (clicks, slides, voice commands). This build has no statistics
 * service, so each event goes to the log.
 */
public final class BLAppStatsticUtils {
    private static final String TAG = "BLAppStatstic";

    private BLAppStatsticUtils() {
    }

    public static void setEventOnClick(String eventId) {
        setEventOnClick(eventId, null);
    }

    public static void setEventOnClick(String eventId, Map<String, String> params) {
        BLLog.d(TAG, "click " + eventId + (params == null ? "" : " " + params));
    }

    public static void setEventOnSlide(String eventId) {
        BLLog.d(TAG, "slide " + eventId);
    }

    public static void setEventVoiceContrl(String eventId, String command) {
        BLLog.d(TAG, "voice " + eventId + " " + command);
    }
}
