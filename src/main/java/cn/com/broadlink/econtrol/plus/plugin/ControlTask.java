package cn.com.broadlink.econtrol.plus.plugin;

import android.app.Activity;
import android.os.AsyncTask;
import android.text.TextUtils;

import cn.com.broadlink.sdk.BLLet;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.apache.cordova.CallbackContext;

/**
 * A page's device control (bridge action "devicecontrol"): params are did, sub-device did, key and
 * the control data (JSON, e.g. {"act":"set","params":[...],"vals":[[{"val":..,"idx":1}]]}). The
 * SDK's answer (JSON with status, msg and data) goes to the page as it is: through success when
 * its status is 0, through error otherwise.
 */
public class ControlTask extends AsyncTask<String, Void, String> {

    /** The SDK command of a standard control, used when the page names none. */
    private static final String DEFAULT_COMMAND = "dev_ctrl";

    private final Activity mActivity;
    private final String mCommand;
    private final CallbackContext mCallbackContext;

    public ControlTask(Activity activity, String controlHandler, CallbackContext callbackContext) {
        mActivity = activity;
        mCommand = TextUtils.isEmpty(controlHandler) ? DEFAULT_COMMAND : controlHandler;
        mCallbackContext = callbackContext;
    }

    @Override
    protected String doInBackground(String... params) {
        String did = params[0];
        String sdid = TextUtils.isEmpty(params[1]) ? null : params[1];
        return BLLet.Controller.dnaControl(did, sdid, params[3], mCommand, null);
    }

    @Override
    protected void onPostExecute(String result) {
        if (mActivity.isFinishing()) {
            return;
        }
        JSONObject object = result == null ? null : JSON.parseObject(result);
        if (object != null && object.getIntValue("status") == 0) {
            mCallbackContext.success(result);
        } else {
            mCallbackContext.error(result);
        }
    }
}
