/*
 * Part of the app server stand-in (CloudServer): the user's families as the app reads and changes
 * them - version query, whole family data (rooms, modules, module devices, devices), family add,
 * room add (body familyid and name; answer the room's roomid and the new version) and module add. Every change raises the family's version, so the app's version check reloads it.
 * It is the one family record of the family cloud: the SDK stand-in's BLFamily.modifyFamilyInfo
 * (location, icon path, ...) and the icon upload (FamilySetPaths) change it, and the whole family
 * data answers it (FamilySetPaths.setProject stands for the vendor's project system, which sets
 * the project and space ids of its extend).
 */
package cloud;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import cn.com.broadlink.family.BLFamily;
import cn.com.broadlink.family.params.BLFamilyInfo;
import cn.com.broadlink.family.result.BLFamilyInfoResult;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.data.controller.BLDNADevice;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class FamilyPaths {

    static final class Family {
        final String id;
        final String adminId;
        String name;
        int version = 1;
        final JSONArray rooms = new JSONArray();
        final JSONArray modules = new JSONArray();
        final JSONArray moduleDevs = new JSONArray();
        final JSONArray devices = new JSONArray();
        /** The family's own fields (BLFamilyInfo's names) beyond id, name, version and admin. */
        final JSONObject info = new JSONObject();

        Family(String id, String adminId, String name) {
            this.id = id;
            this.adminId = adminId;
            this.name = name;
        }
    }

    private final Map<String, Family> mFamilies = new LinkedHashMap<>();

    private FamilyPaths() {
    }

    static void register(CloudServer server) {
        FamilyPaths paths = new FamilyPaths();
        server.families = paths;
        BLFamily.setFamilyCloud(paths::modifyInfo);
        server.handle("/appfront/v1/family/version/query", paths::versionQuery);
        server.handle("/appfront/v1/family/allinfo/query", paths::allInfoQuery);
        server.handle("/appfront/v1/family/add", paths::addFamily);
        server.handle("/appfront/v1/family/room/add", paths::addRoom);
        server.handle("/appfront/v1/family/module/add", paths::addModule);
    }

    /** The family's admin id, null when there is no such family. */
    synchronized String adminOf(String familyId) {
        Family family = familyId == null ? null : mFamilies.get(familyId);
        return family != null ? family.adminId : null;
    }

    /** A new family of this user (the admin), as family add makes it. */
    synchronized Family newFamily(String userId, String name) {
        Family family = new Family(newId(), userId, name);
        mFamilies.put(family.id, family);
        return family;
    }

    /** Removes every family this user administers; gives how many there were. */
    synchronized int deleteFamiliesOf(String userId) {
        List<Family> families = familiesOf(userId);
        for (Family family : families) {
            mFamilies.remove(family.id);
        }
        return families.size();
    }

    /** Raises the family's version by one and gives the new one. */
    synchronized int raiseVersion(String familyId) {
        return ++mFamilies.get(familyId).version;
    }

    /** Sets one of the family's own fields (BLFamilyInfo's name), as the family data answers it. */
    synchronized void putInfo(String familyId, String key, Object value) {
        mFamilies.get(familyId).info.put(key, value);
    }

    /** The family of this id when the user administers it, else null. */
    synchronized Family familyOf(String userId, String familyId) {
        Family family = familyId == null ? null : mFamilies.get(familyId);
        return family == null || !family.adminId.equals(userId) ? null : family;
    }

    /** The SDK's family modify: the family's fields as sent, then a new version; the family answered. */
    synchronized BLFamilyInfoResult modifyInfo(String userId, BLFamilyInfo sent) {
        BLFamilyInfoResult result = new BLFamilyInfoResult();
        Family family = familyOf(userId, sent.getFamilyId());
        if (family == null) {
            result.setError(-2014);
            result.setMsg("no such family of this user");
            return result;
        }
        if (sent.getFamilyName() != null) {
            family.name = sent.getFamilyName();
        }
        Object[][] fields = {{"iconPath", sent.getFamilyIconPath()}, {"description", sent.getFamilyDescription()},
                {"postcode", sent.getFamilyPostcode()}, {"address", sent.getFamilyMailaddress()},
                {"country", sent.getFamilyCountry()}, {"province", sent.getFamilyProvince()},
                {"city", sent.getFamilyCity()}, {"area", sent.getFamilyArea()},
                {"longitude", sent.getFamilyLongitude()}, {"latitude", sent.getFamilyLatitude()},
                {"orderIndex", sent.getFamilyOrder()}};
        for (Object[] field : fields) {
            family.info.put((String) field[0], field[1]);
        }
        family.version++;
        BLFamilyInfo answer = sent.copy();
        answer.setFamilyName(family.name);
        answer.setFamilyVersion(String.valueOf(family.version));
        result.setFamilyInfo(answer);
        result.setMsg("ok");
        return result;
    }

    private JSONObject versionQuery(CloudServer.Request request) {
        JSONArray list = new JSONArray();
        for (Family family : familiesOf(request.userId)) {
            JSONObject item = new JSONObject();
            item.put("familyid", family.id);
            item.put("version", String.valueOf(family.version));
            list.add(item);
        }
        JSONObject answer = CloudServer.ok();
        answer.put("familyinfo", list);
        return answer;
    }

    private JSONObject allInfoQuery(CloudServer.Request request) {
        JSONArray all = new JSONArray();
        JSONArray asked = request.json().getJSONArray("familyinfo");
        for (int i = 0; asked != null && i < asked.size(); i++) {
            JSONObject item = asked.getJSONObject(i);
            Family family = familyOf(request.userId, item.getString("familyid"));
            JSONObject data = new JSONObject();
            if (family == null) {
                JSONObject gone = new JSONObject();
                gone.put("familyId", item.getString("familyid"));
                data.put("familystate", 2);
                data.put("familyinfo", gone);
            } else if (String.valueOf(family.version).equals(item.getString("version"))) {
                data.put("familystate", 0);
                data.put("familyinfo", familyJson(family));
            } else {
                data.put("familystate", 1);
                data.put("familyinfo", familyJson(family));
                data.put("roominfo", family.rooms);
                data.put("moduleinfo", family.modules);
                data.put("moduledev", family.moduleDevs);
                data.put("deviceinfo", family.devices);
            }
            all.add(data);
        }
        JSONObject answer = CloudServer.ok();
        answer.put("allinfo", all);
        return answer;
    }

    private JSONObject addFamily(CloudServer.Request request) {
        String name = request.json().getString("name");
        if (request.userId == null || name == null || name.trim().isEmpty()) {
            return CloudServer.error(-1, "a family needs a user and a name");
        }
        Family family = new Family(newId(), request.userId, name);
        synchronized (this) {
            mFamilies.put(family.id, family);
        }
        JSONObject answer = CloudServer.ok();
        answer.put("familyid", family.id);
        return answer;
    }

    /** A new room of this name in the family; its id. */
    synchronized String newRoom(Family family, String name) {
        JSONObject room = new JSONObject();
        room.put("roomId", newId());
        room.put("name", name);
        family.rooms.add(room);
        family.version++;
        return room.getString("roomId");
    }

    private JSONObject addRoom(CloudServer.Request request) {
        JSONObject body = request.json();
        Family family = familyOf(request.userId, body.getString("familyid"));
        String name = body.getString("name");
        if (family == null || name == null || name.trim().isEmpty()) {
            return CloudServer.error(-1, "no such family or no name");
        }
        JSONObject answer = CloudServer.ok();
        answer.put("roomid", newRoom(family, name.trim()));
        answer.put("version", String.valueOf(family.version));
        return answer;
    }

    /**
     * CreateModuleParam: the module goes into the family (its room, when one is named), each of its
     * module devices is stored with it, and a device it names that the family does not hold yet
     * becomes one of the family's devices, with the fields the add carries for it (deviceinfo), else
     * those the SDK's device cloud knows.
     */
    JSONObject addModule(CloudServer.Request request) {
        JSONObject body = request.json();
        JSONObject module = body.getJSONObject("moduleinfo");
        Family family = familyOf(request.userId, request.headers.getFirst("familyid"));
        if (family == null || module == null) {
            return CloudServer.error(-1, "no such family or no module");
        }
        if (!String.valueOf(family.version).equals(body.getString("version"))) {
            return CloudServer.error(-2014, "the family has changed: reload it");
        }
        synchronized (this) {
            String moduleId = newId();
            // CreateModuleParam's names on the way in, the stored module's (BLModuleInfo) on the way out
            String[][] names = {{"name", "name"}, {"icon", "iconPath"}, {"moduletype", "type"}, {"extend", "extend"},
                    {"extern", "extern"}, {"roomid", "roomId"}, {"followdev", "followDev"}, {"flag", "flag"},
                    {"order", "orderIndex"}, {"scenetype", "sceneType"}};
            JSONObject stored = new JSONObject();
            for (String[] name : names) {
                if (module.containsKey(name[0])) {
                    stored.put(name[1], module.get(name[0]));
                }
            }
            stored.put("moduleId", moduleId);
            stored.put("familyId", family.id);
            JSONArray devs = module.getJSONArray("moduledev");
            for (int i = 0; devs != null && i < devs.size(); i++) {
                JSONObject dev = devs.getJSONObject(i);
                JSONObject moduleDev = new JSONObject();
                moduleDev.put("moduleId", moduleId);
                moduleDev.put("did", dev.getString("did"));
                moduleDev.put("sdid", dev.getString("sdid"));
                moduleDev.put("orderIndex", dev.getIntValue("order"));
                moduleDev.put("extend", dev.getString("content"));
                family.moduleDevs.add(moduleDev);
                if (i == 0) {
                    stored.put("did", dev.getString("did"));
                    stored.put("subDevId", dev.getString("sdid"));
                }
                if (dev.getString("did") != null && findDevice(family, dev.getString("did")) == null) {
                    JSONObject device = new JSONObject();
                    device.put("did", dev.getString("did"));
                    device.put("name", module.getString("name"));
                    device.put("familyId", family.id);
                    device.put("roomId", module.getString("roomid"));
                    JSONObject carried = carriedDevice(body, dev.getString("did"));
                    BLDNADevice known = BLLet.Controller.known(dev.getString("did"));
                    if (carried != null) {
                        for (String field : new String[]{"pdid", "pid", "mac", "deviceType", "key", "password", "terminalId", "extend"}) {
                            device.put(field, carried.get(field));
                        }
                    } else if (known != null) {
                        device.put("pdid", known.getpDid());
                        device.put("pid", known.getPid());
                        device.put("mac", known.getMac());
                        device.put("deviceType", known.getType());
                        device.put("key", known.getKey());
                        device.put("password", known.getPassword());
                        device.put("terminalId", known.getId());
                    }
                    family.devices.add(device);
                }
            }
            family.modules.add(stored);
            family.version++;
            JSONObject answer = CloudServer.ok();
            answer.put("moduleid", moduleId);
            answer.put("version", String.valueOf(family.version));
            return answer;
        }
    }

    /** The device of this did as the module add carries it (CreateModuleParam's deviceinfo), or null. */
    private static JSONObject carriedDevice(JSONObject body, String did) {
        JSONArray devices = body.getJSONArray("deviceinfo");
        for (int i = 0; devices != null && i < devices.size(); i++) {
            if (did.equals(devices.getJSONObject(i).getString("did"))) {
                return devices.getJSONObject(i);
            }
        }
        return null;
    }

    static JSONObject findDevice(Family family, String did) {
        for (int i = 0; i < family.devices.size(); i++) {
            if (did.equals(family.devices.getJSONObject(i).getString("did"))) {
                return family.devices.getJSONObject(i);
            }
        }
        return null;
    }

    private synchronized List<Family> familiesOf(String userId) {
        List<Family> list = new ArrayList<>();
        for (Family family : mFamilies.values()) {
            if (family.adminId.equals(userId)) {
                list.add(family);
            }
        }
        return list;
    }

    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static JSONObject familyJson(Family family) {
        JSONObject info = new JSONObject();
        info.putAll(family.info);
        info.put("familyId", family.id);
        info.put("name", family.name);
        info.put("version", String.valueOf(family.version));
        info.put("adminId", family.adminId);
        return info;
    }
}
