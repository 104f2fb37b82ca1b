/*
 * Part of the app server stand-in (CloudServer): what the add-a-device path asks about products -
 * the check of a third-party device's serial (a camera's) before it is configured
 * (/appfront/v1/thirddev/check: body userid, familyid, type, serialids; per serial its check status,
 * ThirdDevConstants.Validity's numbers, and the MAC the device is added under: one made at the
 * serial's first check and kept). A serial is unknown (0) until refused with refuse(...) (2).
 * Also the rooms a run or test starts from (addRoom), answered in the whole family data.
 * The product cloud, from the stand-ins' one product list (products.Products): the product page
 * (/h5/products.html, each product an entry that calls the bridge's openProductAddPage with its pid,
 * as the vendor's page does) and one product by pid (/appfront/v1/product/info/query: pid, name,
 * model and the profile as text; an unknown pid is an error).
 */
package cloud;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import products.Products;

public final class ProductPaths {

    private static final SecureRandom RANDOM = new SecureRandom();

    /** Serial -> the MAC given at its first check. */
    private final Map<String, String> mMacs = new HashMap<>();
    /** Serials the vendor does not allow. */
    private final Set<String> mRefused = new HashSet<>();
    private final CloudServer mServer;

    private static final Map<CloudServer, ProductPaths> PATHS = new HashMap<>();

    private ProductPaths(CloudServer server) {
        mServer = server;
    }

    static void register(CloudServer server) {
        ProductPaths paths = new ProductPaths(server);
        synchronized (PATHS) {
            PATHS.put(server, paths);
        }
        server.handle("/appfront/v1/thirddev/check", paths::check);
        server.handle("/appfront/v1/product/info/query", ProductPaths::product);
        StringBuilder page = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>Products</title>\n"
                + "<script src=\"file:///android_asset/js/cordova.js\"></script>\n<script>\nfunction add(pid) {\n"
                + "  cordova.exec(null, null, 'BLNativeBridge', 'openProductAddPage', [JSON.stringify({pid: pid, gatewayDid: ''})]);\n"
                + "}\n</script></head>\n<body><ul>\n");
        for (int i = 0; i < Products.all().size(); i++) {
            JSONObject product = Products.all().getJSONObject(i);
            page.append("<li onclick=\"add('").append(product.getString("pid")).append("')\">")
                    .append(product.getString("name")).append(" (").append(product.getString("model")).append(")</li>\n");
        }
        server.putFile("/h5/products.html", page.append("</ul></body></html>\n").toString().getBytes(StandardCharsets.UTF_8));
    }

    private static JSONObject product(CloudServer.Request request) {
        JSONObject product = Products.find(request.json().getString("pid"));
        if (product == null) {
            return CloudServer.error(-1, "no such product");
        }
        JSONObject info = new JSONObject();
        info.put("pid", product.getString("pid"));
        info.put("name", product.getString("name"));
        info.put("model", product.getString("model"));
        info.put("profile", product.getJSONObject("profile").toJSONString());
        JSONObject answer = CloudServer.ok();
        answer.put("productinfo", info);
        return answer;
    }

    /** The vendor no longer allows this serial: its check answers status 2. */
    public static void refuse(CloudServer server, String serial) {
        ProductPaths paths;
        synchronized (PATHS) {
            paths = PATHS.get(server);
        }
        synchronized (paths) {
            paths.mRefused.add(serial);
        }
    }

    /** A room of this user's family, as the whole family data answers it; its id. */
    public static String addRoom(CloudServer server, String userId, String familyId, String name) {
        return server.families.newRoom(server.families.familyOf(userId, familyId), name);
    }

    private synchronized JSONObject check(CloudServer.Request request) {
        JSONObject body = request.json();
        if (mServer.families.familyOf(body.getString("userid"), body.getString("familyid")) == null) {
            return CloudServer.error(-1, "no such family");
        }
        JSONArray list = new JSONArray();
        JSONArray serials = body.getJSONArray("serialids");
        for (int i = 0; serials != null && i < serials.size(); i++) {
            String serial = serials.getString(i);
            String mac = mMacs.computeIfAbsent(serial, s -> {
                byte[] bytes = new byte[6];
                RANDOM.nextBytes(bytes);
                StringBuilder out = new StringBuilder();
                for (byte b : bytes) {
                    out.append(out.length() > 0 ? ":" : "").append(String.format("%02X", b & 0xff));
                }
                return out.toString();
            });
            JSONObject item = new JSONObject();
            item.put("serialid", serial);
            item.put("mac", mac);
            item.put("checkstatus", mRefused.contains(serial) ? 2 : 0);
            list.add(item);
        }
        JSONObject answer = CloudServer.ok();
        answer.put("productlist", list);
        return answer;
    }
}
