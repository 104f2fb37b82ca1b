package cn.com.broadlink.econtrol.plus.plugin;

import android.os.AsyncTask;
import android.text.TextUtils;

import cn.com.broadlink.account.BLAccount;
import cn.com.broadlink.base.BLBaseResult;

import com.alibaba.fastjson.JSON;

import org.apache.cordova.CallbackContext;

/**
 * Sends a verification code to an account for a page (bridge action "accountSendVCode"): params
 * are the account and its country code. The page gets the account service's answer as JSON.
 */
public class AccountSendVCodeTask extends AsyncTask<String, Void, BLBaseResult> {

    private final CallbackContext mCallbackContext;

    public AccountSendVCodeTask(CallbackContext callbackContext) {
        mCallbackContext = callbackContext;
    }

    @Override
    protected BLBaseResult doInBackground(String... params) {
        if (params.length > 1 && !TextUtils.isEmpty(params[1])) {
            return BLAccount.sendRegVCode(params[0], params[1]);
        }
        return BLAccount.sendRegVCode(params[0]);
    }

    @Override
    protected void onPostExecute(BLBaseResult result) {
        mCallbackContext.success(JSON.toJSONString(result));
    }
}
