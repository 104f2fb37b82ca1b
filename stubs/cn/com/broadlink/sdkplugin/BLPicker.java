/* Stand-in for the vendor SDK's BLPicker (not served by any registry), for this JVM build: the
 * usage-event collector. Events are kept in memory (the latest 500) while picking runs; nothing
 * is sent anywhere. */
package cn.com.broadlink.sdkplugin;

import android.content.Context;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cn.com.broadlink.base.BLAccountLoginListener;

public class BLPicker {

    private static final int MAX_EVENTS = 500;
    private static final ArrayDeque<Map<String, Object>> EVENTS = new ArrayDeque<>();
    private static Context sContext;
    private static String sLicense, sLicenseId, sUserid;
    private static boolean sPicking;

    private static final BLAccountLoginListener LOGIN_LISTENER = new BLAccountLoginListener() {
        @Override
        public void onLogin(String userid, String loginsession) {
            synchronized (BLPicker.class) {
                sUserid = userid;
            }
        }
    };

    public static synchronized void init(Context context, String license, String licenseId) {
        sContext = context;
        sLicense = license;
        sLicenseId = licenseId;
    }

    public static BLAccountLoginListener getLoginListener() {
        return LOGIN_LISTENER;
    }

    public static synchronized void startPick() {
        sPicking = true;
    }

    public static synchronized void finish() {
        sPicking = false;
        EVENTS.clear();
    }

    public static synchronized void onEvent(String eventId, String tag, Map<String, Object> values) {
        if (!sPicking) {
            return;
        }
        Map<String, Object> event = new HashMap<>();
        event.put("values", values == null ? new HashMap<String, Object>() : new HashMap<>(values));
        event.put("id", eventId);
        event.put("tag", tag);
        event.put("userid", sUserid);
        EVENTS.addLast(event);
        while (EVENTS.size() > MAX_EVENTS) {
            EVENTS.removeFirst();
        }
    }

    /** The events picked so far, oldest first (what the collector would upload). */
    public static synchronized List<Map<String, Object>> events() {
        return new ArrayList<>(EVENTS);
    }
}
