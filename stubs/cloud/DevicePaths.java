/*
 * Stand-in for the vendor's app server (see CloudServer): the firmware versions published for a
 * device type. publishFirmware (the stand-in's own state) adds a version with its change log; its
 * file lies under /fw/<type>/<version>.bin on this server and its date is the server clock's day
 * at publishing. The query answers every version of the type asked for.
 */
package cloud;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

public final class DevicePaths {

    /** Per server: device type -> its published versions. */
    private static final Map<CloudServer, Map<Integer, JSONArray>> FIRMWARE = new WeakHashMap<>();

    private DevicePaths() {
    }

    private static synchronized Map<Integer, JSONArray> firmware(CloudServer server) {
        Map<Integer, JSONArray> state = FIRMWARE.get(server);
        if (state == null) {
            state = new LinkedHashMap<>();
            FIRMWARE.put(server, state);
        }
        return state;
    }

    /** Publishes a firmware version for a device type. */
    public static void publishFirmware(CloudServer server, int deviceType, String version, String changelogCn,
                                       String changelogEn) {
        JSONObject info = new JSONObject();
        info.put("version", version);
        info.put("url", "https://" + server.host() + "/fw/" + deviceType + "/" + version + ".bin");
        info.put("date", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
        JSONObject changelog = new JSONObject();
        changelog.put("cn", changelogCn);
        changelog.put("en", changelogEn);
        info.put("changelog", changelog);
        synchronized (server) {
            firmware(server).computeIfAbsent(deviceType, type -> new JSONArray()).add(info);
        }
    }

    static void register(CloudServer server) {
        final Map<Integer, JSONArray> firmware = firmware(server);
        server.handle("/appfront/v1/firmware/version/query", request -> {
            JSONObject body = request.json();
            if (body == null || !body.containsKey("devicetype")) {
                return CloudServer.error(-1, "no devicetype");
            }
            JSONObject answer = CloudServer.ok();
            JSONArray versions = firmware.get(body.getIntValue("devicetype"));
            answer.put("versions", versions == null ? new JSONArray() : versions);
            return answer;
        });
    }
}
