/*
 * Stand-in for the vendor's app server (see CloudServer): the paths of the About screens and the
 * maintenance request. The app version query answers the newest release published for the
 * caller's package (publishRelease, the stand-in's own state), or the caller's own version when
 * none is newer. The company private data (the maintenance request among it) is NetworkPaths'.
 */
package cloud;

import com.alibaba.fastjson.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

public final class AboutPaths {

    private static final class State {
        /** Package name -> its newest release {versionName, version, url}. */
        final Map<String, JSONObject> releases = new LinkedHashMap<>();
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
        return NetworkPaths.companyData(server, userId, mtag);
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
    }
}
