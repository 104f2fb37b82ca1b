/*
 * Part of the app server stand-in (CloudServer): a family's linkages (automation rules) as the
 * app adds, changes, deletes and lists them (BLLinkagePrensenter's cloud mode). The body is the
 * LinkageInfo JSON the app sends; the family is the "familyid" header, and only a family the
 * caller administers has linkages here. Each linkage is kept as sent, with the rule id this
 * server gives it on add.
 */
package cloud;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

final class LinkagePaths {

    /** Linkages by family id, each list in the order they were added. */
    private final Map<String, JSONArray> mLinkages = new LinkedHashMap<>();
    private int mNextRule = 1;

    private LinkagePaths() {
    }

    static void register(CloudServer server) {
        LinkagePaths paths = new LinkagePaths();
        server.handle("/appfront/v1/linkage/add", request -> paths.add(server, request));
        server.handle("/appfront/v1/linkage/update", request -> paths.update(server, request));
        server.handle("/appfront/v1/linkage/delete", request -> paths.delete(server, request));
        server.handle("/appfront/v1/linkage/query", request -> paths.query(server, request));
    }

    /** The family's list, or null when the caller does not administer the family of the header. */
    private JSONArray linkagesOf(CloudServer server, CloudServer.Request request) {
        String familyId = request.headers.getFirst("familyid");
        if (server.families.familyOf(request.userId, familyId) == null) {
            return null;
        }
        return mLinkages.computeIfAbsent(familyId, id -> new JSONArray());
    }

    private static int indexOf(JSONArray list, String ruleId) {
        for (int i = 0; ruleId != null && i < list.size(); i++) {
            if (ruleId.equals(list.getJSONObject(i).getString("ruleid"))) {
                return i;
            }
        }
        return -1;
    }

    /** Keeps the linkage under a new rule id; answers the id. */
    private JSONObject add(CloudServer server, CloudServer.Request request) {
        JSONArray list = linkagesOf(server, request);
        if (list == null) {
            return CloudServer.error(-1, "no such family");
        }
        JSONObject linkage = request.json();
        String ruleId = "rule-" + mNextRule++;
        linkage.put("ruleid", ruleId);
        list.add(linkage);
        JSONObject answer = CloudServer.ok();
        answer.put("ruleid", ruleId);
        return answer;
    }

    /** Replaces the stored linkage of the same rule id. */
    private JSONObject update(CloudServer server, CloudServer.Request request) {
        JSONArray list = linkagesOf(server, request);
        if (list == null) {
            return CloudServer.error(-1, "no such family");
        }
        JSONObject linkage = request.json();
        int index = indexOf(list, linkage.getString("ruleid"));
        if (index < 0) {
            return CloudServer.error(-1, "no such linkage");
        }
        list.set(index, linkage);
        JSONObject answer = CloudServer.ok();
        answer.put("ruleid", linkage.getString("ruleid"));
        return answer;
    }

    private JSONObject delete(CloudServer server, CloudServer.Request request) {
        JSONArray list = linkagesOf(server, request);
        if (list == null) {
            return CloudServer.error(-1, "no such family");
        }
        int index = indexOf(list, request.json().getString("ruleid"));
        if (index < 0) {
            return CloudServer.error(-1, "no such linkage");
        }
        list.remove(index);
        return CloudServer.ok();
    }

    /** The family's linkages ({"linkages": [...]}). */
    private JSONObject query(CloudServer server, CloudServer.Request request) {
        JSONArray list = linkagesOf(server, request);
        if (list == null) {
            return CloudServer.error(-1, "no such family");
        }
        JSONObject answer = CloudServer.ok();
        answer.put("linkages", list);
        return answer;
    }
}
