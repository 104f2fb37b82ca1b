package cn.com.broadlink.econtrol.plus.mvp.presenter;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.http.BLHttpPostAccessor;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.http.data.RmIrTreeResult;
import cn.com.broadlink.econtrol.plus.http.data.RmTvCodeInfoResult;
import cn.com.broadlink.econtrol.plus.http.data.UserHeadParam;
import cn.com.broadlink.sdk.BLLet;

/**
 * The IR code cloud: a brand's code tree and single codes, asked as the area and provider lists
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
