/*
 * Part of the app server stand-in (CloudServer): a device module's "more" menu. Module delete
 * (/appfront/v1/family/module/del) takes the module, its module devices and each device no other
 * module names out of the family; the notification template query
 * (/appfront/v1/notification/template/query) answers the templates published for the categories
 * asked for (publishTemplate, the stand-in's own state; none until a run or test publishes one).
 */
package cloud;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

public final class ModulePaths {

    /** Per server: device category ("first category.category") -> its templates. */
    private static final Map<CloudServer, Map<String, JSONArray>> TEMPLATES = new WeakHashMap<>();

    private ModulePaths() {
    }

    private static synchronized Map<String, JSONArray> templates(CloudServer server) {
        return TEMPLATES.computeIfAbsent(server, s -> new LinkedHashMap<>());
    }

    /** Publishes a notification template of this name for a device category. */
    public static void publishTemplate(CloudServer server, String category, String name) {
        JSONObject template = new JSONObject();
        template.put("name", name);
        synchronized (server) {
            templates(server).computeIfAbsent(category, c -> new JSONArray()).add(template);
        }
    }

    static void register(CloudServer server) {
        final Map<String, JSONArray> templates = templates(server);
        server.handle("/appfront/v1/family/module/del", request -> deleteModule(server.families, request));
        server.handle("/appfront/v1/notification/template/query", request -> {
            JSONArray categories = request.json().getJSONArray("category");
            if (request.userId == null || categories == null) {
                return CloudServer.error(-1, "no user or no category");
            }
            JSONArray found = new JSONArray();
            for (int i = 0; i < categories.size(); i++) {
                JSONArray list = templates.get(categories.getString(i));
                if (list != null) {
                    found.addAll(list);
                }
            }
            JSONObject answer = CloudServer.ok();
            answer.put("templates", found);
            return answer;
        });
    }

    /** familyid, moduleid, userid and the family's version; a stale version is -2014. */
    private static JSONObject deleteModule(FamilyPaths paths, CloudServer.Request request) {
        JSONObject body = request.json();
        FamilyPaths.Family family = paths.familyOf(request.userId, body.getString("familyid"));
        if (family == null) {
            return CloudServer.error(-1, "no such family");
        }
        synchronized (paths) {
            if (!String.valueOf(family.version).equals(body.getString("version"))) {
                return CloudServer.error(-2014, "the family has changed: reload it");
            }
            String moduleId = body.getString("moduleid");
            if (!family.modules.removeIf(m -> moduleId != null && moduleId.equals(((JSONObject) m).getString("moduleId")))) {
                return CloudServer.error(-1, "no such module");
            }
            family.moduleDevs.removeIf(d -> moduleId.equals(((JSONObject) d).getString("moduleId")));
            family.devices.removeIf(device -> !named(family, ((JSONObject) device).getString("did")));
            family.version++;
            JSONObject answer = CloudServer.ok();
            answer.put("version", String.valueOf(family.version));
            return answer;
        }
    }

    private static boolean named(FamilyPaths.Family family, String did) {
        for (int i = 0; i < family.moduleDevs.size(); i++) {
            if (did != null && did.equals(family.moduleDevs.getJSONObject(i).getString("did"))) {
                return true;
            }
        }
        return false;
    }
}
