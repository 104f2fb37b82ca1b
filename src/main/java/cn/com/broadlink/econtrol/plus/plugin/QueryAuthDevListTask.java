/*
 * Asks the SDK on a background thread which dids a ticket covers, then answers the page with the
 * ticket and that list.
 */
package cn.com.broadlink.econtrol.plus.plugin;

import android.app.Activity;
import android.os.AsyncTask;

import cn.com.broadlink.sdk.BLLet;

import java.util.List;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Which devices a ticket (from the device authorization screen) opens to the page (bridge action
 * "checkDeviceAuth"): the page gets {"status":0,"ticket":..,"dids":[...]}.
 */
public class QueryAuthDevListTask extends AsyncTask<Void, Void, List<String>> {

    private final Activity mActivity;
    private final String mTicket;
    private final CallbackContext mCallbackContext;

    public QueryAuthDevListTask(Activity activity, String ticket, CallbackContext callbackContext) {
        mActivity = activity;
        mTicket = ticket;
        mCallbackContext = callbackContext;
    }

    @Override
    protected List<String> doInBackground(Void... voids) {
        return BLLet.Controller.queryDeviceAuth(mTicket);
    }

    @Override
    protected void onPostExecute(List<String> dids) {
        // A finishing screen gets no reply, so in that case this task never calls the page's
        // callback.
        if (mActivity.isFinishing()) {
            return;
        }
        JSONObject result = new JSONObject();
        try {
            result.put("status", 0);
            result.put("ticket", mTicket);
            result.put("dids", new JSONArray(dids));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mCallbackContext.success(result.toString());
    }
}
