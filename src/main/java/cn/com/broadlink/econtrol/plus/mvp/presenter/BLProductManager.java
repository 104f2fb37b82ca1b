package cn.com.broadlink.econtrol.plus.mvp.presenter;

import android.content.Context;

import cn.com.broadlink.econtrol.plus.common.BLFileUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLProfileTools;
import cn.com.broadlink.econtrol.plus.common.app.BLStorageUtils;
import cn.com.broadlink.econtrol.plus.http.BLHttpPostAccessor;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.http.data.ProductInfoResult;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The product (device model) of a product id, from the profile the app holds for it or, for a
 * product not on the phone yet, from the product cloud (whose profile is then held). Answers are
 * kept per pid; a pid neither knows fails and is asked again next time.
 */
public class BLProductManager {

    private static BLProductManager mInstance;

    private final Map<String, ProductInfoResult> mCache = new HashMap<>();

    private BLProductManager() {
    }

    public static synchronized BLProductManager getInstance() {
        if (mInstance == null) {
            mInstance = new BLProductManager();
        }
        return mInstance;
    }

    public ProductInfoResult queryProducInfo(Context context, String pid) {
        return queryProducInfo(context, pid, true);
    }

    /**
     * @param useCache false reads the profile again even when an answer is kept
     */
    public synchronized ProductInfoResult queryProducInfo(Context context, String pid, boolean useCache) {
        ProductInfoResult kept = mCache.get(pid);
        if (useCache && kept != null) {
            return kept;
        }
        ProductInfoResult result = new ProductInfoResult();
        String profile = BLProfileTools.queryProfileStrByPid(pid);
        if (profile == null || profile.trim().isEmpty()) {
            JSONObject body = new JSONObject();
            body.put("pid", pid);
            // asked in the background (also for the home page's devices): the callers decide what to show
            BLHttpPostAccessor accessor = new BLHttpPostAccessor(context);
            accessor.setToastError(false);
            ProductInfoResult cloud = accessor.execute(BLApiUrls.APPFRONT.PRODUCT_INFO_QUERY(), body.toJSONString(), ProductInfoResult.class);
            if (cloud == null || !cloud.isSuccess() || cloud.getProductinfo() == null) {
                result.setError(-1);
                result.setStatus(-1);
                result.setMsg("no product for " + pid);
                return result;
            }
            File script = new File(BLStorageUtils.getScriptAbsolutePath(pid));
            BLFileUtils.saveStringToFile(cloud.getProductinfo().getProfile(), new File(script.getParentFile(), pid + ".profile").getPath());
            mCache.put(pid, cloud);
            return cloud;
        }
        ProductInfoResult.ProductDninfo info = new ProductInfoResult.ProductDninfo();
        info.setPid(pid);
        info.setProfile(profile);
        result.setProductinfo(info);
        mCache.put(pid, result);
        return result;
    }
}
