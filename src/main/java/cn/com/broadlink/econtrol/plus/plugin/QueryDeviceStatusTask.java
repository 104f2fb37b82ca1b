package cn.com.broadlink.econtrol.plus.plugin;

import android.app.Activity;
import android.os.AsyncTask;
import android.text.TextUtils;

import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.sdk.BLLet;

import org.apache.cordova.CallbackContext;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A page's device state query (bridge action "devStatusQuery"): the parameter (JSON) may name a
 * "did"; otherwise the page's own device is asked for (through its gateway when it has one). The
 * page gets {"status":0,"did":..,"state":n} with the SDK's state (1 local, 2 remote, 3 offline);
 * an unreadable parameter gets status -1.
 */
public class QueryDeviceStatusTask extends AsyncTask<String, Void, String> {

    private final Activity mActivity;
    private final BLDeviceInfo mDeviceInfo;
    private final CallbackContext mCallbackContext;

    public QueryDeviceStatusTask(Activity activity, BLDeviceInfo deviceInfo, CallbackContext callbackContext) {
        mActivity = activity;
        mDeviceInfo = deviceInfo;
        mCallbackContext = callbackContext;
    }

    @Override
    protected String doInBackground(String... params) {
        JSONObject result = new JSONObject();
        try {
            String did = TextUtils.isEmpty(params[0]) ? null : new JSONObject(params[0]).optString("did");
            if (TextUtils.isEmpty(did) && mDeviceInfo != null) {
                did = TextUtils.isEmpty(mDeviceInfo.getPdid()) ? mDeviceInfo.getDid() : mDeviceInfo.getPdid();
            }
            result.put("status", 0);
            result.put("did", did);
            result.put("state", BLLet.Controller.queryDeviceState(did));
        } catch (JSONException e) {
            return "{\"status\":-1}";
        }
        return result.toString();
    }

    @Override
    protected void onPostExecute(String result) {
        if (!mActivity.isFinishing()) {
            mCallbackContext.success(result);
        }
    }
}
