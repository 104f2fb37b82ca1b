package cn.com.broadlink.econtrol.plus.mvp.presenter;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import com.alibaba.fastjson.JSON;

import java.io.File;

import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLEncryptUtils;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.common.app.BLStorageUtils;
import cn.com.broadlink.econtrol.plus.http.BLDownLoadAccessser;
import cn.com.broadlink.econtrol.plus.http.BLHttpPostAccessor;
import cn.com.broadlink.econtrol.plus.http.DownloadParameter;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.http.data.RMIrDateDownLoadParam;
import cn.com.broadlink.econtrol.plus.http.data.RmBrandListResult;
import cn.com.broadlink.econtrol.plus.http.data.RmCodeDownIoadInfo;
import cn.com.broadlink.econtrol.plus.http.data.RmIrTreeResult;
import cn.com.broadlink.econtrol.plus.http.data.RmTvCodeInfoResult;
import cn.com.broadlink.econtrol.plus.http.data.UserHeadParam;
import cn.com.broadlink.sdk.BLLet;

/**
 * The IR code cloud: the brands of a device type, a brand's code tree, single codes and code libraries, asked as the area and provider lists
 * are (signed head, JSON body). Blocking; call off the main thread. Null when the request fails.
 */
public class BLIRServicePresenter {

    private final Context mContext;

    public BLIRServicePresenter(Context context) {
        mContext = context;
    }

    /** The code tree of the brand for the device type. */
    public RmIrTreeResult getIrCodeTree(int type, int brandId) {
        JSONObject body = new JSONObject();
        try {
            body.put("devtype", type);
            body.put("brandid", brandId);
        } catch (JSONException e) {
            return null;
        }
        return post(BLApiUrls.IrdaAPI.CLOUD_IRCODE_TREE(), body.toString(), RmIrTreeResult.class);
    }

    /** The code with this id; null also when the cloud answers an error. */
    public RmTvCodeInfoResult getIrCode(String id) {
        JSONObject body = new JSONObject();
        try {
            body.put("ircodeid", id);
        } catch (JSONException e) {
            return null;
        }
        RmTvCodeInfoResult result = post(BLApiUrls.IrdaAPI.CLOUD_IRCODE_INFO(), body.toString(), RmTvCodeInfoResult.class);
        return result != null && result.getError() == 0 ? result : null;
    }

    /** The brands of the device type; null when the cloud answers an error. */
    public RmBrandListResult getBrandList(int type) {
        JSONObject body = new JSONObject();
        try {
            body.put("devtype", type);
        } catch (JSONException e) {
            return null;
        }
        RmBrandListResult result = post(BLApiUrls.IrdaAPI.CLOUD_BRAND_LIST(), body.toString(), RmBrandListResult.class);
        return result != null && result.getError() == 0 ? result : null;
    }

    /**
     * Downloads the code library of this id where RMNewCloudAcMatchActivity reads it (conCode/, the
     * MD5 of its address) and returns the address; null when it has none or the download fails.
     */
    public String downloadCodeLibrary(String id) {
        RMIrDateDownLoadParam param = new RMIrDateDownLoadParam();
        param.setIrid(Long.parseLong(id));
        RmCodeDownIoadInfo info = post(BLApiUrls.IrdaAPI.CLOUD_IRCODE_DOWNLOAD(), JSON.toJSONString(param), RmCodeDownIoadInfo.class);
        if (info == null || info.getDownloadurl() == null) {
            return null;
        }
        String url = info.getDownloadurl();
        String path = BLStorageUtils.CONCODE_PATH + File.separator + BLEncryptUtils.MD5String(url);
        Boolean done = new BLDownLoadAccessser(mContext).execute(url, null, new DownloadParameter(path + ".tmp", path));
        return done != null && done ? url : null;
    }

    private <T> T post(String url, String body, Class<T> resultType) {
        UserHeadParam head = new UserHeadParam();
        head.setLoginsession(AppContents.getUserInfo().getSession());
        head.setUserid(AppContents.getUserInfo().getUserId());
        head.setLanguage(BLCommonUtils.getLanguage());
        head.setLicenseid(BLLet.getLicenseId());
        head.setTimestamp(String.valueOf(System.currentTimeMillis() / 1000));
        head.setSign(url.replaceAll("\\?.+", ""), body);
        return new BLHttpPostAccessor(mContext).execute(url, head, body, resultType);
    }
}
