/*
 * Part of the app server stand-in (CloudServer): module modify. The lock's set-up stores its keys
 * in the module's extend through it, the home page's drag stores each module's order; a family with
 * the lock's module in it (as module add leaves it) is made with familyWithModule, and a module is
 * added to a family with addModule, for a run or test to start from.
 */
package cloud;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.Headers;

import java.nio.charset.StandardCharsets;

public final class LockPaths {

    private LockPaths() {
    }

    static void register(CloudServer server) {
        server.handle("/appfront/v1/family/module/modify", request -> modifyModule(server.families, request));
    }

    /**
     * A new family of this user with one module for the device did (module add's path and
     * answer); gives the family id, the module id and the family version.
     */
    public static String[] familyWithModule(CloudServer server, String userId, String familyName, String did,
                                            String moduleName, int moduleType) {
        FamilyPaths.Family family = server.families.newFamily(userId, familyName);
        String moduleId = addModule(server, userId, family.id, null, did, moduleName, moduleType);
        return new String[]{family.id, moduleId, String.valueOf(family.version)};
    }

    /**
     * A module added to the user's family through module add's path (in the room roomId and for
     * the device did, each when not null), placed after the family's other modules; gives its id.
     */
    public static String addModule(CloudServer server, String userId, String familyId, String roomId, String did,
                                   String moduleName, int moduleType) {
        FamilyPaths.Family family = server.families.familyOf(userId, familyId);
        JSONObject module = new JSONObject();
        module.put("name", moduleName);
        module.put("moduletype", moduleType);
        module.put("order", family.modules.size());
        if (roomId != null) {
            module.put("roomid", roomId);
        }
        JSONArray devs = new JSONArray();
        if (did != null) {
            JSONObject dev = new JSONObject();
            dev.put("did", did);
            devs.add(dev);
        }
        module.put("moduledev", devs);
        JSONObject body = new JSONObject();
        body.put("userid", userId);
        body.put("version", String.valueOf(family.version));
        body.put("moduleinfo", module);
        Headers headers = new Headers();
        headers.add("familyid", family.id);
        return server.families.addModule(new CloudServer.Request(userId, headers, null,
                body.toJSONString().getBytes(StandardCharsets.UTF_8))).getString("moduleid");
    }

    /** The stored module of this id in the family, null when there is none. */
    public static JSONObject module(CloudServer server, String userId, String familyId, String moduleId) {
        FamilyPaths.Family family = server.families.familyOf(userId, familyId);
        return family == null ? null : find(family, moduleId);
    }

    private static JSONObject find(FamilyPaths.Family family, String moduleId) {
        for (int i = 0; moduleId != null && i < family.modules.size(); i++) {
            if (moduleId.equals(family.modules.getJSONObject(i).getString("moduleId"))) {
                return family.modules.getJSONObject(i);
            }
        }
        return null;
    }

    /**
     * CreateModuleParam for a module the family holds: its fields are replaced by the ones sent
     * (name, icon, type, extend, extern, room, flags, order), the family's version is raised.
     */
    private static JSONObject modifyModule(FamilyPaths paths, CloudServer.Request request) {
        JSONObject body = request.json();
        JSONObject module = body.getJSONObject("moduleinfo");
        FamilyPaths.Family family = paths.familyOf(request.userId, request.headers.getFirst("familyid"));
        if (family == null || module == null) {
            return CloudServer.error(-1, "no such family or no module");
        }
        synchronized (paths) {
            if (!String.valueOf(family.version).equals(body.getString("version"))) {
                return CloudServer.error(-2014, "the family has changed: reload it");
            }
            JSONObject stored = find(family, module.getString("moduleid"));
            if (stored == null) {
                return CloudServer.error(-1, "no such module");
            }
            String[][] names = {{"name", "name"}, {"icon", "iconPath"}, {"moduletype", "type"}, {"extend", "extend"},
                    {"extern", "extern"}, {"roomid", "roomId"}, {"followdev", "followDev"}, {"flag", "flag"},
                    {"order", "orderIndex"}, {"scenetype", "sceneType"}};
            for (String[] name : names) {
                if (module.containsKey(name[0])) {
                    stored.put(name[1], module.get(name[0]));
                }
            }
            family.version++;
            JSONObject answer = CloudServer.ok();
            answer.put("version", String.valueOf(family.version));
            return answer;
        }
    }
}
