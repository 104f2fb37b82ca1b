/*
 * Stand-in for the vendor's app server (see CloudServer): the private data paths of the app's
 * network layer (BLPrivateDataManager). Private data is kept in memory: a user's own data by user
 * id and tag, "open" data by tag alone, a device's data by did and tag. The company private data
 * path is the one handler for its callers (the maintenance request among them): add/update store
 * an entry, "delete" and "del" remove it.
 */
package cloud;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

final class NetworkPaths {
    /** Not signed in: the request carries no user id or session. */
    static final int ERR_NOT_SIGNED_IN = -1009;
    /** The signature headers (timestamp, token) do not match the request. */
    static final int ERR_BAD_SIGNATURE = -1;

    /** Company private data per server: "userId/tag" or "open/tag" -> the stored entry. */
    private static final Map<CloudServer, Map<String, JSONObject>> COMPANY_DATA = new WeakHashMap<>();

    private NetworkPaths() {
    }

    /** The user's own company private data entry under a tag, or null. */
    static JSONObject companyData(CloudServer server, String userId, String tag) {
        synchronized (server) {
            Map<String, JSONObject> data = COMPANY_DATA.get(server);
            return data == null ? null : data.get(companyKey(userId, false, tag));
        }
    }

    static void register(CloudServer server) {
        Map<String, JSONObject> companyData = new LinkedHashMap<>();
        synchronized (server) {
            COMPANY_DATA.put(server, companyData);
        }
        Map<String, Map<String, String>> deviceData = new LinkedHashMap<>();

        server.handle("/appsync/group/companyprivatedata", request -> {
            if (!signedIn(request)) {
                return CloudServer.error(ERR_NOT_SIGNED_IN, "not signed in");
            }
            String action = param(request.query, "action");
            if ("query".equals(action)) {
                JSONObject body = request.json();
                boolean open = "open".equals(body.getString("dataLimit"));
                JSONArray list = new JSONArray();
                JSONArray tags = body.getJSONArray("mtagList");
                for (int i = 0; tags != null && i < tags.size(); i++) {
                    JSONObject item = companyData.get(companyKey(request.userId, open, tags.getString(i)));
                    if (item != null) {
                        list.add(item);
                    }
                }
                JSONObject data = new JSONObject();
                data.put("dataList", list);
                JSONObject answer = CloudServer.ok();
                answer.put("data", data);
                return answer;
            }
            JSONArray items = JSON.parseArray(new String(request.data, StandardCharsets.UTF_8));
            for (int i = 0; i < items.size(); i++) {
                JSONObject item = items.getJSONObject(i);
                String key = companyKey(request.userId, "open".equals(item.getString("dataLimit")), item.getString("mtag"));
                if ("add".equals(action) || "update".equals(action)) {
                    companyData.put(key, item);
                } else if ("delete".equals(action) || "del".equals(action)) {
                    companyData.remove(key);
                } else {
                    return CloudServer.error(-1, "unknown action " + action);
                }
            }
            return CloudServer.ok();
        });

        server.handle("/appsync/group/devprivatedata/privatedata", request -> {
            if (!signedIn(request)) {
                return CloudServer.error(ERR_NOT_SIGNED_IN, "not signed in");
            }
            String body = new String(request.data, StandardCharsets.UTF_8);
            String timestamp = request.headers.getFirst("timestamp");
            String token = md5(body + "YOUR_FAMILY_TOKEN_KEY" + timestamp + request.userId);
            if (!server.issued(timestamp) || !token.equalsIgnoreCase(request.headers.getFirst("token"))) {
                return CloudServer.error(ERR_BAD_SIGNATURE, "bad signature");
            }
            String action = param(request.query, "action");
            // "add" sends a list of devices; the other actions send {"devList": [...]}.
            JSONArray devices = "add".equals(action) ? JSON.parseArray(body) : request.json().getJSONArray("devList");
            JSONArray answerData = new JSONArray();
            for (int i = 0; devices != null && i < devices.size(); i++) {
                JSONObject device = devices.getJSONObject(i);
                String did = device.getString("did");
                Map<String, String> stored = deviceData.computeIfAbsent(did, k -> new LinkedHashMap<>());
                JSONArray dataList = device.getJSONArray("dataList");
                JSONArray tags = device.getJSONArray("mtagList");
                if ("add".equals(action) || "update".equals(action)) {
                    for (int j = 0; dataList != null && j < dataList.size(); j++) {
                        JSONObject item = dataList.getJSONObject(j);
                        stored.put(item.getString("mtag"), item.getString("data"));
                    }
                } else if ("delete".equals(action)) {
                    for (int j = 0; tags != null && j < tags.size(); j++) {
                        stored.remove(tags.getString(j));
                    }
                } else if ("query".equals(action)) {
                    JSONArray found = new JSONArray();
                    for (int j = 0; tags != null && j < tags.size(); j++) {
                        String data = stored.get(tags.getString(j));
                        if (data != null) {
                            JSONObject item = new JSONObject();
                            item.put("mtag", tags.getString(j));
                            item.put("data", data);
                            found.add(item);
                        }
                    }
                    JSONObject result = new JSONObject();
                    result.put("did", did);
                    result.put("dataList", found);
                    answerData.add(result);
                } else {
                    return CloudServer.error(-1, "unknown action " + action);
                }
            }
            JSONObject answer = CloudServer.ok();
            if ("query".equals(action)) {
                answer.put("data", answerData);
            }
            return answer;
        });
    }

    private static boolean signedIn(CloudServer.Request request) {
        String session = request.headers.getFirst("loginsession");
        return request.userId != null && !request.userId.isEmpty() && session != null && !session.isEmpty();
    }

    private static String companyKey(String userId, boolean open, String tag) {
        return open ? "open/" + tag : userId + "/" + tag;
    }

    /** One parameter of a query string, or null. */
    private static String param(String query, String name) {
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0 && pair.substring(0, eq).equals(name)) {
                    return pair.substring(eq + 1);
                }
            }
        }
        return null;
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
