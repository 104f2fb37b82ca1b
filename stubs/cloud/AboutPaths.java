/*
 * Stand-in for the vendor's app server (see CloudServer): the paths of the About screens and the
 * maintenance request. The app version query answers the newest release published for the
 * caller's package (publishRelease, the stand-in's own state), or the caller's own version when
 * none is newer. The company private data (the maintenance request among it) is kept per user
 * and key ("mtag") in memory.
 */
package cloud;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

public final class AboutPaths {

    private static final class State {
        /** Package name -> its newest release {versionName, version, url}. */
        final Map<String, JSONObject> releases = new LinkedHashMap<>();
        /** User id -> (mtag -> the stored entry). */
        final Map<String, Map<String, JSONObject>> privateData = new LinkedHashMap<>();
    }

    private static final Map<CloudServer, State> STATES = new WeakHashMap<>();

    private AboutPaths() {
    }

    private static synchronized State state(CloudServer server) {
        State state = STATES.get(server);
        if (state == null) {
            state = new State();
            STATES.put(server, state);
        }
        return state;
    }

    /** Publishes a release of an app; its apk lies under /app/ on this server. */
    public static void publishRelease(CloudServer server, String packageName, String versionName, int version) {
        JSONObject release = new JSONObject();
        release.put("versionName", versionName);
        release.put("version", version);
        release.put("url", "https://" + server.host() + "/app/" + packageName + "-" + versionName + ".apk");
        synchronized (server) {
            state(server).releases.put(packageName, release);
        }
    }

    /** The user's stored private data entry under a key, or null. */
    public static JSONObject privateData(CloudServer server, String userId, String mtag) {
        synchronized (server) {
            Map<String, JSONObject> entries = state(server).privateData.get(userId);
            return entries == null ? null : entries.get(mtag);
        }
    }

    static void register(CloudServer server) {
        final State state = state(server);
        server.handle("/appfront/v1/app/version/query", request -> {
            JSONObject body = request.json();
            JSONObject release = state.releases.get(body.getString("packageName"));
            JSONObject answer = CloudServer.ok();
            if (release != null && release.getIntValue("version") > body.getIntValue("version")) {
                answer.putAll(release);
            } else {
                answer.put("versionName", body.getString("versionName"));
                answer.put("version", body.getIntValue("version"));
            }
            return answer;
        });
        server.handle("/appsync/group/companyprivatedata", request -> {
            if (request.userId == null) {
                return CloudServer.error(-1, "no user");
            }
            Map<String, JSONObject> entries = state.privateData.get(request.userId);
            if (entries == null) {
                entries = new LinkedHashMap<>();
                state.privateData.put(request.userId, entries);
            }
            String action = request.param("action");
            if ("query".equals(action)) {
                JSONArray keys = request.json().getJSONArray("mtagList");
                JSONArray found = new JSONArray();
                for (int i = 0; keys != null && i < keys.size(); i++) {
                    JSONObject entry = entries.get(keys.getString(i));
                    if (entry != null) {
                        found.add(entry);
                    }
                }
                JSONObject data = new JSONObject();
                data.put("dataList", found);
                JSONObject answer = CloudServer.ok();
                answer.put("data", data);
                return answer;
            }
            JSONArray list = JSONArray.parseArray(new String(request.data, StandardCharsets.UTF_8));
            for (int i = 0; i < list.size(); i++) {
                JSONObject entry = list.getJSONObject(i);
                if ("add".equals(action) || "update".equals(action)) {
                    // add and update both store the entry under its key
                    entries.put(entry.getString("mtag"), entry);
                } else if ("del".equals(action)) {
                    entries.remove(entry.getString("mtag"));
                } else {
                    return CloudServer.error(-1, "unknown action " + action);
                }
            }
            return CloudServer.ok();
        });
    }
}
