/*
 * Stand-in for the vendor's app server (see CloudServer): the paths of the family settings screen
 * and of the place pickers. Family members (the admin of the family in CloudServer's state), the
 * family icon upload (the image is kept and served at its address, which the family record keeps; the address
 * and the family's new version are answered), the
 * control-centre module flag, and the address data (countries, provinces, cities), which this
 * stand-in holds in memory and a test or runner adds with addPlace.
 */
package cloud;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

public final class FamilySetPaths {

    private static final Map<CloudServer, FamilySetPaths> INSTANCES = new WeakHashMap<>();

    /** Uploaded icons by family id. */
    private final Map<String, byte[]> mIcons = new LinkedHashMap<>();
    /** Module flags by module id. */
    private final Map<String, Integer> mModuleFlags = new LinkedHashMap<>();
    /** Address data: country code -> {"code","country","provinces":[{"code","province","cities":[...]}]}. */
    private final Map<String, JSONObject> mCountries = new LinkedHashMap<>();

    private FamilySetPaths() {
    }

    static void register(CloudServer server) {
        FamilySetPaths paths = new FamilySetPaths();
        synchronized (INSTANCES) {
            INSTANCES.put(server, paths);
        }
        server.handle("/appfront/v1/family/member/query", request -> paths.members(server, request));
        server.handle("/appfront/v1/family/icon/modify", request -> paths.editIcon(server, request));
        server.handle("/appfront/v1/family/module/modifyflag", request -> paths.editModuleFlag(server, request));
        server.handle("/appfront/v1/address/query", request -> paths.addresses());
    }

    public static FamilySetPaths of(CloudServer server) {
        synchronized (INSTANCES) {
            return INSTANCES.get(server);
        }
    }

    /** Adds a place to the address data (the province and the city may be null). */
    public void addPlace(String countryCode, String country, String provinceCode, String province,
                         String cityCode, String city) {
        synchronized (this) {
            JSONObject countryJson = mCountries.get(countryCode);
            if (countryJson == null) {
                countryJson = new JSONObject();
                countryJson.put("code", countryCode);
                countryJson.put("country", country);
                countryJson.put("provinces", new JSONArray());
                mCountries.put(countryCode, countryJson);
            }
            if (provinceCode == null) {
                return;
            }
            JSONObject provinceJson = child(countryJson.getJSONArray("provinces"), provinceCode);
            if (provinceJson == null) {
                provinceJson = new JSONObject();
                provinceJson.put("code", provinceCode);
                provinceJson.put("province", province);
                provinceJson.put("cities", new JSONArray());
                countryJson.getJSONArray("provinces").add(provinceJson);
            }
            if (cityCode != null && child(provinceJson.getJSONArray("cities"), cityCode) == null) {
                JSONObject cityJson = new JSONObject();
                cityJson.put("code", cityCode);
                cityJson.put("city", city);
                provinceJson.getJSONArray("cities").add(cityJson);
            }
        }
    }

    /**
     * The vendor's project system gives a family its project and space (the family's extend JSON,
     * which the maintenance request reads); the family's version is raised. No app screen sets them.
     */
    public static void setProject(CloudServer server, String familyId, String projectId, String spaceId) {
        JSONObject extend = new JSONObject();
        extend.put("projectid", projectId);
        extend.put("spaceid", spaceId);
        server.families.putInfo(familyId, "extend", extend.toJSONString());
        server.families.raiseVersion(familyId);
    }

    /** The icon uploaded for that family, null when none was. */
    public synchronized byte[] icon(String familyId) {
        return mIcons.get(familyId);
    }

    private static JSONObject child(JSONArray list, String code) {
        for (int i = 0; i < list.size(); i++) {
            if (code.equals(list.getJSONObject(i).getString("code"))) {
                return list.getJSONObject(i);
            }
        }
        return null;
    }

    private synchronized JSONObject addresses() {
        JSONObject answer = CloudServer.ok();
        answer.put("countries", new JSONArray(new ArrayList<Object>(mCountries.values())));
        return answer;
    }

    /** The members of a family the caller belongs to: its admin (type 0). */
    private JSONObject members(CloudServer server, CloudServer.Request request) {
        JSONObject body = request.json();
        String familyId = body.getString("familyid");
        String admin = server.families.adminOf(familyId);
        if (admin == null || !admin.equals(request.userId)) {
            return CloudServer.error(-2014, "no such family of this user");
        }
        JSONObject member = new JSONObject();
        member.put("userid", admin);
        member.put("type", 0);
        JSONArray list = new JSONArray();
        list.add(member);
        JSONObject answer = CloudServer.ok();
        answer.put("familymember", list);
        return answer;
    }

    /**
     * A multipart upload: "text" is the AES body {userid, familyid, version} (read with the key of
     * the timestamp header), "picdata" the image. The icon is kept and the family's version raised.
     */
    private JSONObject editIcon(CloudServer server, CloudServer.Request request) {
        Map<String, byte[]> parts = parts(request);
        byte[] text = parts.get("text");
        byte[] image = parts.get("picdata");
        if (text == null || image == null) {
            return CloudServer.error(-1, "text and picdata are needed");
        }
        JSONObject body = JSONObject.parseObject(new String(
                server.decrypt(request.headers.getFirst("timestamp"), text), StandardCharsets.UTF_8));
        String familyId = body.getString("familyid");
        String admin = server.families.adminOf(familyId);
        if (admin == null || !admin.equals(request.userId)) {
            return CloudServer.error(-2014, "no such family of this user");
        }
        int version = server.families.raiseVersion(familyId);
        synchronized (this) {
            mIcons.put(familyId, image);
        }
        String path = "/appfront/v1/family/icon/" + familyId + "_" + version + ".png";
        server.putFile(path, image);
        String url = "https://" + server.host() + path;
        server.families.putInfo(familyId, "iconPath", url);
        JSONObject answer = CloudServer.ok();
        answer.put("iconpath", url);
        answer.put("version", String.valueOf(version));
        return answer;
    }

    /** Sets a module's flag in a family of the caller; the family's version is raised. */
    private JSONObject editModuleFlag(CloudServer server, CloudServer.Request request) {
        JSONObject body = request.json();
        String familyId = body.getString("familyid");
        String admin = server.families.adminOf(familyId);
        if (admin == null || !admin.equals(request.userId) || body.getString("moduleid") == null) {
            return CloudServer.error(-2014, "no such family or module of this user");
        }
        synchronized (this) {
            mModuleFlags.put(body.getString("moduleid"), body.getIntValue("newflag"));
        }
        JSONObject answer = CloudServer.ok();
        answer.put("version", String.valueOf(server.families.raiseVersion(familyId)));
        return answer;
    }

    /** The parts of a multipart/form-data body by name. */
    static Map<String, byte[]> parts(CloudServer.Request request) {
        Map<String, byte[]> parts = new LinkedHashMap<>();
        String type = request.headers.getFirst("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (at < 0) {
            return parts;
        }
        byte[] boundary = ("--" + type.substring(at + "boundary=".length())).getBytes(StandardCharsets.UTF_8);
        byte[] data = request.data;
        int start = indexOf(data, boundary, 0);
        while (start >= 0) {
            int headStart = start + boundary.length + 2;
            int next = indexOf(data, boundary, headStart);
            if (next < 0 || headStart > data.length) {
                break;
            }
            int headEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.UTF_8), headStart);
            if (headEnd < 0 || headEnd > next) {
                break;
            }
            String head = new String(data, headStart, headEnd - headStart, StandardCharsets.UTF_8);
            int nameAt = head.indexOf("name=\"");
            if (nameAt >= 0) {
                String name = head.substring(nameAt + 6, head.indexOf('"', nameAt + 6));
                parts.put(name, Arrays.copyOfRange(data, headEnd + 4, next - 2));
            }
            start = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
