/*
 * Performs a GET or POST, described by a JSON string from the JavaScript bridge, on a background
 * thread and reports the outcome to a Cordova callback. doInBackground builds headers from the
 * current user id, session and license id. It lets headerJson entries override those under
 * lower-cased keys, turns the "bodys" int array into bytes, and asks AppCloudService for either a
 * String or a byte[] response. It returns that response, the caught exception, or null.
 * onPostExecute switches on that type: error, text success, byte success, or an empty success.
 */
package cn.com.broadlink.econtrol.plus.plugin.unify;

import android.os.AsyncTask;
import android.text.TextUtils;

import cn.com.broadlink.econtrol.plus.common.BLLog;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.okhttp.service.AppCloudService;
import cn.com.broadlink.sdk.BLLet;

import java.util.HashMap;
import java.util.Iterator;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONObject;

public class TaskJsBridgeHttpRequest extends AsyncTask<String,Void,Object> {

    private CallbackContext callbackContext;

    public TaskJsBridgeHttpRequest(CallbackContext callbackContext) {
        this.callbackContext = callbackContext;
    }

    @Override
    protected Object doInBackground(String... params) {

        // The JSON request must be the first execute argument.
        String jsonData = params[0];
        try {
            if(!TextUtils.isEmpty(jsonData)){
                JSONObject json = new JSONObject(jsonData);
                String method      = json.optString("method");
                String url         = json.optString("url");
                JSONObject headerJson   = json.optJSONObject("headerJson");
                JSONArray bodys        = json.optJSONArray("bodys");//请求体字节数组
                String resultTpye = json.optString("resultDataType");

                BLLog.i("BLNativeBridge","method:"+method);
                BLLog.i("BLNativeBridge","url:"+url);
                BLLog.i("BLNativeBridge","headerJson:"+headerJson);
                // Only the exact lowercase "get" and "post" are handled; any other method, or
                // empty input, returns null and ends in an empty success.
                if(url != null && method != null && (method.equals("get") || method.equals("post"))) {
                    HashMap headerMap = new HashMap<>();
                    headerMap.put("userid", AppContents.getUserInfo().getUserId());
                    headerMap.put("loginsession", AppContents.getUserInfo().getSession());
                    headerMap.put("licenseid", BLLet.getLicenseId());
                    if(headerJson != null){
                        Iterator<String> keys = headerJson.keys();
                        while(keys.hasNext()){
                            String key = keys.next();

                            // Lower-casing lets, for example, "UserId" replace the default
                            // "userid"; values keep their JSON type via opt.
                            headerMap.put(key.toLowerCase() , headerJson.opt(key) );
                        }
                    }

                    byte[] parameters = null;
                    if(bodys != null){
                        parameters = new byte[bodys.length()];
                        for(int i = 0 ;i < bodys.length(); i++){
                            // Each int is narrowed to a byte, so 255 becomes -1 and 256 becomes 0.
                            parameters[i] = (byte) bodys.getInt(i);
                        }
                    }

                    // An empty type or "string" in any case gives text; any other value, such as
                    // "bytes", gives a byte array.
                    if (TextUtils.isEmpty(resultTpye) || resultTpye.toLowerCase().equals("string")) {
                        return AppCloudService.getInstance().request(url,headerMap,parameters,String.class).blockingSingle();
                    } else {
                        return AppCloudService.getInstance().request(url,headerMap,parameters,byte[].class).blockingSingle();
                    }
                }
            }
        }catch (Exception ex){
            BLLog.e("BLNativeBridge",ex.getMessage());
            // Returned rather than thrown, so onPostExecute can report it on the main thread.
            return ex;
        }

        return null;
    }

    @Override
    protected void onPostExecute(Object result) {
        super.onPostExecute(result);
        if (callbackContext != null) {
            // doInBackground returns only an exception, a String, a byte array or null, so
            // anything else non-null here is cast to bytes.
            if (result instanceof Exception) {
                callbackContext.error(String.valueOf(((Exception) result).getMessage()));
            } else if (result != null) {
                if (result instanceof String) {
                    String objStr = (String) result;
                    callbackContext.success(objStr);
                } else {
                    byte[] objByte = (byte[]) result;
                    callbackContext.success(objByte);
                }
            } else {
                callbackContext.success();
            }
        }
    }
}
