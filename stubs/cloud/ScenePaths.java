/*
 * Part of the app server stand-in (CloudServer): the scene editor's paths. A picture upload (the
 * scene icon, multipart: AES "text" {userid} and "picdata"; the picture is kept and served at the
 * address answered), a module modified together with its room and its module devices (the scene's
 * commands). Each change raises the family's version (module delete: ModulePaths).
 */
package cloud;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

final class ScenePaths {

    private ScenePaths() {
    }

    static void register(CloudServer server) {
        server.handle("/appfront/v1/family/pic/upload", request -> uploadPic(server, request));
        server.handle("/appfront/v1/family/module/modifywithroom", request -> modifyWithRoom(server.families, request));
    }

    private static JSONObject uploadPic(CloudServer server, CloudServer.Request request) {
        Map<String, byte[]> parts = FamilySetPaths.parts(request);
        byte[] text = parts.get("text");
        byte[] picture = parts.get("picdata");
        if (text == null || picture == null || picture.length == 0) {
            return CloudServer.error(-1, "text and picdata are needed");
        }
        JSONObject body = JSONObject.parseObject(new String(
                server.decrypt(request.headers.getFirst("timestamp"), text), StandardCharsets.UTF_8));
        if (request.userId == null || !request.userId.equals(body.getString("userid"))) {
            return CloudServer.error(-1009, "not signed in");
        }
        String path = "/appfront/v1/family/pic/" + UUID.randomUUID().toString().replace("-", "") + ".png";
        server.putFile(path, picture);
        JSONObject answer = CloudServer.ok();
        answer.put("picpath", "https://" + server.host() + path);
        return answer;
    }

    /** The stored module of this id in the family, or null. */
    private static JSONObject module(FamilyPaths.Family family, String moduleId) {
        for (int i = 0; moduleId != null && i < family.modules.size(); i++) {
            if (moduleId.equals(family.modules.getJSONObject(i).getString("moduleId"))) {
                return family.modules.getJSONObject(i);
            }
        }
        return null;
    }

    /** Drops the module devices of the module. */
    private static void dropModuleDevs(FamilyPaths.Family family, String moduleId) {
        for (int i = family.moduleDevs.size() - 1; i >= 0; i--) {
            if (moduleId.equals(family.moduleDevs.getJSONObject(i).getString("moduleId"))) {
                family.moduleDevs.remove(i);
            }
        }
    }

    /**
     * CreateModuleParam for a module the family holds: its fields are replaced by the ones sent, its
     * room is newroomid, and its module devices are the ones sent, in their order.
     */
    private static JSONObject modifyWithRoom(FamilyPaths paths, CloudServer.Request request) {
        JSONObject body = request.json();
        JSONObject sent = body.getJSONObject("moduleinfo");
        FamilyPaths.Family family = paths.familyOf(request.userId, request.headers.getFirst("familyid"));
        if (family == null || sent == null) {
            return CloudServer.error(-1, "no such family or no module");
        }
        synchronized (paths) {
            if (!String.valueOf(family.version).equals(body.getString("version"))) {
                return CloudServer.error(-2014, "the family has changed: reload it");
            }
            JSONObject stored = module(family, sent.getString("moduleid"));
            if (stored == null) {
                return CloudServer.error(-1, "no such module");
            }
            String[][] names = {{"name", "name"}, {"icon", "iconPath"}, {"moduletype", "type"}, {"extend", "extend"},
                    {"extern", "extern"}, {"flag", "flag"}, {"scenetype", "sceneType"}};
            for (String[] name : names) {
                if (sent.containsKey(name[0])) {
                    stored.put(name[1], sent.get(name[0]));
                }
            }
            stored.put("roomId", body.containsKey("newroomid") ? body.getString("newroomid") : sent.getString("roomid"));
            String moduleId = stored.getString("moduleId");
            dropModuleDevs(family, moduleId);
            JSONArray devs = sent.getJSONArray("moduledev");
            for (int i = 0; devs != null && i < devs.size(); i++) {
                JSONObject dev = devs.getJSONObject(i);
                JSONObject moduleDev = new JSONObject();
                moduleDev.put("moduleId", moduleId);
                moduleDev.put("did", dev.getString("did"));
                moduleDev.put("sdid", dev.getString("sdid"));
                moduleDev.put("orderIndex", dev.getIntValue("order"));
                moduleDev.put("extend", dev.getString("content"));
                family.moduleDevs.add(moduleDev);
            }
            family.version++;
            JSONObject answer = CloudServer.ok();
            answer.put("moduleid", moduleId);
            answer.put("version", String.valueOf(family.version));
            return answer;
        }
    }

}
