/*
 * Stand-in for the vendor's app server (see CloudServer): the IR code cloud of the RM remotes.
 * The areas (provinces and their cities) and set-top box providers of China (country code "1"),
 * the brands of each device type, brands' code trees, the codes themselves and the code libraries
 * of air conditioners (served as files), all held in memory and added by a test or runner
 * (addArea, addProvider, addBrand, addCode, addLibrary); ids of areas are given out in the order they are added. Also a
 * user's private data by family and key (/appfront/v1/family/userprivatedata/query, AES body),
 * which no app screen writes: putUserData stands for what another client stored.
 */
package cloud;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public final class IrCodePaths {

    private static final Map<CloudServer, IrCodePaths> INSTANCES = new WeakHashMap<>();

    private static final String CHINA = "1";

    /** Province code -> {"province","provinceid","provincecode"}. */
    private final Map<String, JSONObject> mProvinces = new LinkedHashMap<>();
    /** Province code -> its cities {"city","cityid","citycode"}. */
    private final Map<String, JSONArray> mCities = new LinkedHashMap<>();
    /** "province/city" -> provider names. */
    private final Map<String, List<String>> mProviders = new LinkedHashMap<>();
    /** "devtype/brandid" -> {"hotircode":{"ircodeid"},"nobyteircode":{"ircodeid"},"matchtree":{"codeList"}}. */
    private final Map<String, JSONObject> mTrees = new LinkedHashMap<>();
    /** Code id -> its functions [{"function","code"}]. */
    private final Map<String, JSONArray> mCodes = new LinkedHashMap<>();
    /** "user/family/key" -> data. */
    private final Map<String, String> mUserData = new LinkedHashMap<>();
    /** Device type -> its brands {"type","brandid","brand"}. */
    private final Map<Integer, JSONArray> mBrands = new LinkedHashMap<>();
    /** Code id -> the address of its library file. */
    private final Map<Long, String> mLibraries = new LinkedHashMap<>();
    private CloudServer mServer;
    private long mNextAreaId = 1;

    private IrCodePaths() {
    }

    static void register(CloudServer server) {
        IrCodePaths paths = new IrCodePaths();
        paths.mServer = server;
        synchronized (INSTANCES) {
            INSTANCES.put(server, paths);
        }
        server.handle("/appfront/v1/ircode/area/query", request -> paths.areas(request.json()));
        server.handle("/appfront/v1/ircode/stbprovider/query", request -> paths.providers(request.json()));
        server.handle("/appfront/v1/ircode/tree/query", request -> paths.tree(request.json()));
        server.handle("/appfront/v1/ircode/code/query", request -> paths.code(request.json()));
        server.handle("/appfront/v1/ircode/brand/query", request -> paths.brands(request.json()));
        server.handle("/appfront/v1/ircode/download/query", request -> paths.download(request.json()));
        server.handle("/appfront/v1/family/userprivatedata/query", request -> paths.userData(request));
    }

    public static IrCodePaths of(CloudServer server) {
        synchronized (INSTANCES) {
            return INSTANCES.get(server);
        }
    }

    /** Adds a province of China and (cityCode not null) one of its cities. */
    public synchronized void addArea(String provinceCode, String province, String cityCode, String city) {
        if (!mProvinces.containsKey(provinceCode)) {
            JSONObject item = new JSONObject();
            item.put("province", province);
            item.put("provinceid", mNextAreaId++);
            item.put("provincecode", provinceCode);
            mProvinces.put(provinceCode, item);
            mCities.put(provinceCode, new JSONArray());
        }
        if (cityCode != null) {
            JSONObject item = new JSONObject();
            item.put("city", city);
            item.put("cityid", mNextAreaId++);
            item.put("citycode", cityCode);
            mCities.get(provinceCode).add(item);
        }
    }

    /** Adds a set-top box provider of the city. */
    public synchronized void addProvider(String provinceCode, String cityCode, String name) {
        String key = provinceCode + "/" + cityCode;
        if (!mProviders.containsKey(key)) {
            mProviders.put(key, new ArrayList<String>());
        }
        mProviders.get(key).add(name);
    }

    /**
     * Adds a code of the brand for the device type: in the tree's list named by kind ("hotircode",
     * "nobyteircode", or "matchtree"), with its functions (name -> IR code as hex).
     */
    public synchronized void addCode(int devType, int brandId, String kind, String id, Map<String, String> functions) {
        String key = devType + "/" + brandId;
        JSONObject tree = mTrees.get(key);
        if (tree == null) {
            tree = new JSONObject();
            tree.put("hotircode", ids("ircodeid"));
            tree.put("nobyteircode", ids("ircodeid"));
            tree.put("matchtree", ids("codeList"));
            mTrees.put(key, tree);
        }
        JSONObject list = tree.getJSONObject(kind);
        list.getJSONArray("matchtree".equals(kind) ? "codeList" : "ircodeid").add(id);
        JSONArray functionList = new JSONArray();
        for (Map.Entry<String, String> entry : functions.entrySet()) {
            JSONObject function = new JSONObject();
            function.put("function", entry.getKey());
            function.put("code", entry.getValue());
            functionList.add(function);
        }
        mCodes.put(id, functionList);
    }

    /** Adds a brand of the device type. */
    public synchronized void addBrand(int devType, int brandId, String name) {
        if (!mBrands.containsKey(devType)) {
            mBrands.put(devType, new JSONArray());
        }
        JSONObject brand = new JSONObject();
        brand.put("type", devType);
        brand.put("brandid", brandId);
        brand.put("brand", name);
        mBrands.get(devType).add(brand);
    }

    /** Serves the code library (an air conditioner's) of the code id as a file. */
    public synchronized void addLibrary(long id, byte[] library) {
        String path = "/ircode/ac/" + id + ".bin";
        mServer.putFile(path, library);
        mLibraries.put(id, path);
    }

    /** Stores a user's private data of a family under the key. */
    public synchronized void putUserData(String userId, String familyId, String key, String data) {
        mUserData.put(userId + "/" + familyId + "/" + key, data);
    }

    private static JSONObject ids(String name) {
        JSONObject list = new JSONObject();
        list.put(name, new JSONArray());
        return list;
    }

    private synchronized JSONObject areas(JSONObject body) {
        if (!CHINA.equals(body.getString("countrycode"))) {
            return CloudServer.error(-1, "no areas of country " + body.getString("countrycode"));
        }
        JSONArray data;
        if ("getprovince".equals(body.getString("type"))) {
            data = new JSONArray(new ArrayList<Object>(mProvinces.values()));
        } else if ("getcity".equals(body.getString("type"))) {
            data = mCities.get(body.getString("provincecode"));
            if (data == null) {
                return CloudServer.error(-1, "no province " + body.getString("provincecode"));
            }
        } else {
            return CloudServer.error(-1, "unknown type " + body.getString("type"));
        }
        JSONObject answer = CloudServer.ok();
        answer.put("data", data);
        return answer;
    }

    private synchronized JSONObject providers(JSONObject body) {
        List<String> names = mProviders.get(body.getString("provincecode") + "/" + body.getString("citycode"));
        JSONArray list = new JSONArray();
        if (names != null) {
            for (String name : names) {
                JSONObject item = new JSONObject();
                item.put("providername", name);
                item.put("providerid", list.size() + 1);
                list.add(item);
            }
        }
        JSONObject answer = CloudServer.ok();
        answer.put("providerinfo", list);
        return answer;
    }

    private synchronized JSONObject tree(JSONObject body) {
        JSONObject tree = mTrees.get(body.getIntValue("devtype") + "/" + body.getIntValue("brandid"));
        if (tree == null) {
            return CloudServer.error(-1, "no codes of this brand");
        }
        JSONObject answer = CloudServer.ok();
        answer.put("respbody", tree);
        return answer;
    }

    private synchronized JSONObject code(JSONObject body) {
        JSONArray functions = mCodes.get(body.getString("ircodeid"));
        if (functions == null) {
            return CloudServer.error(-1, "no code " + body.getString("ircodeid"));
        }
        JSONObject answer = CloudServer.ok();
        answer.put("functionList", functions);
        return answer;
    }

    private synchronized JSONObject brands(JSONObject body) {
        JSONArray brands = mBrands.get(body.getIntValue("devtype"));
        JSONObject answer = CloudServer.ok();
        answer.put("brandlist", brands != null ? brands : new JSONArray());
        return answer;
    }

    private synchronized JSONObject download(JSONObject body) {
        String path = mLibraries.get(body.getLongValue("irid"));
        if (path == null) {
            return CloudServer.error(-1, "no library of code " + body.getLongValue("irid"));
        }
        JSONObject answer = CloudServer.ok();
        answer.put("downloadurl", path);
        answer.put("name", String.valueOf(body.getLongValue("irid")));
        return answer;
    }

    private synchronized JSONObject userData(CloudServer.Request request) {
        if (request.userId == null || request.userId.isEmpty()) {
            return CloudServer.error(-1009, "not signed in");
        }
        JSONObject body = request.json();
        JSONObject answer = CloudServer.ok();
        answer.put("data", mUserData.get(request.userId + "/" + body.getString("familyid") + "/" + body.getString("key")));
        return answer;
    }
}
