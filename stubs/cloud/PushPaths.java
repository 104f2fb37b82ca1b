/*
 * Stand-in for the vendor's app server (see CloudServer): the push message paths. The app's push
 * registration (the push channel's device token of a user) is kept per user; the user's messages,
 * which the vendor's push service would send, are put here with putMessage, newest first, each with
 * whether the user has read it.
 */
package cloud;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public final class PushPaths {

    private static final Map<CloudServer, PushPaths> INSTANCES = new WeakHashMap<>();

    /** The push registration ({"userid","devicetoken","os","language"}) by user id. */
    private final Map<String, JSONObject> mRegistrations = new HashMap<>();
    /** Messages ({"messageid","content","queryed"}) by user id, newest last. */
    private final Map<String, List<JSONObject>> mMessages = new HashMap<>();

    private PushPaths() {
    }

    static void register(CloudServer server) {
        PushPaths paths = new PushPaths();
        synchronized (INSTANCES) {
            INSTANCES.put(server, paths);
        }
        server.handle("/appfront/v1/pushmsg/register", paths::register);
        server.handle("/appfront/v1/pushmsg/unregister", paths::unregister);
        server.handle("/appfront/v1/pushmsg/query", paths::query);
    }

    public static PushPaths of(CloudServer server) {
        synchronized (INSTANCES) {
            return INSTANCES.get(server);
        }
    }

    /** A message for the user, as the push service sends it; read says whether the user has read it. */
    public synchronized void putMessage(String userId, String content, boolean read) {
        List<JSONObject> messages = mMessages.computeIfAbsent(userId, id -> new ArrayList<>());
        JSONObject message = new JSONObject();
        message.put("messageid", userId + "-" + (messages.size() + 1));
        message.put("content", content);
        message.put("queryed", read);
        messages.add(message);
    }

    /** The push registration of the user, or null. */
    public synchronized JSONObject registration(String userId) {
        return mRegistrations.get(userId);
    }

    private synchronized JSONObject register(CloudServer.Request request) {
        JSONObject body = request.json();
        String userId = body.getString("userid");
        if (userId == null || !userId.equals(request.userId) || body.getString("devicetoken") == null) {
            return CloudServer.error(-1, "no user or device token");
        }
        mRegistrations.put(userId, body);
        return CloudServer.ok();
    }

    private synchronized JSONObject unregister(CloudServer.Request request) {
        String userId = request.json().getString("userid");
        if (userId == null || !userId.equals(request.userId)) {
            return CloudServer.error(-1, "no user");
        }
        mRegistrations.remove(userId);
        return CloudServer.ok();
    }

    private synchronized JSONObject query(CloudServer.Request request) {
        JSONObject body = request.json();
        String userId = body.getString("userid");
        if (userId == null || !userId.equals(request.userId)) {
            return CloudServer.error(-1, "no user");
        }
        List<JSONObject> messages = mMessages.getOrDefault(userId, new ArrayList<>());
        int count = body.getIntValue("count");
        JSONArray data = new JSONArray();
        for (int i = messages.size() - 1; i >= 0 && (count <= 0 || data.size() < count); i--) {
            JSONObject message = messages.get(i).clone();
            if (!body.getBooleanValue("queryedflagenable")) {
                message.remove("queryed");
            }
            data.add(message);
        }
        JSONObject answer = CloudServer.ok();
        answer.put("data", data);
        return answer;
    }
}
