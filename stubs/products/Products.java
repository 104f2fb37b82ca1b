/* Stand-in data of the vendor's product cloud (no registry serves it): reads products.json beside
 * this file, the one product list that the app server stand-in's product page and product query
 * (cloud.ProductPaths) and the SDK stand-in's resource download (BLLet.Controller) answer from. */
package products;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class Products {

    private static JSONArray sProducts;

    private Products() {
    }

    /** Every product, in the file's order. */
    public static synchronized JSONArray all() {
        if (sProducts == null) {
            try (InputStream in = Products.class.getResourceAsStream("products.json")) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                sProducts = JSON.parseObject(new String(out.toByteArray(), StandardCharsets.UTF_8)).getJSONArray("products");
            } catch (IOException e) {
                throw new IllegalStateException("products.json", e);
            }
        }
        return sProducts;
    }

    /** The product of a pid, or null. */
    public static JSONObject find(String pid) {
        for (int i = 0; i < all().size(); i++) {
            if (all().getJSONObject(i).getString("pid").equals(pid)) {
                return all().getJSONObject(i);
            }
        }
        return null;
    }
}
