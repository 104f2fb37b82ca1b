/*
 * Runs one cloud request, described by a JSON command from the JavaScript bridge, on a background
 * thread and passes the raw response text to the Cordova callback. doInBackground parses the
 * command and copies its headers. It then takes one route: host information for the base URL, a
 * multipart upload (signed to a named interface, or to the generic upload service), the older
 * private-data path that AES-encrypts the body and signs it through createHead, the linkage
 * presenter, or a signed JSON request. An exception is kept in a field, and onPostExecute, which
 * runs after doInBackground, reports it as an error; otherwise the returned string, possibly null,
 * goes to success.
 */
package cn.com.broadlink.econtrol.plus.plugin.unify;

import android.os.AsyncTask;
import android.text.TextUtils;

import cn.com.broadlink.account.BLAccountEncryptAPI;
import cn.com.broadlink.base.BLCommonTools;
import cn.com.broadlink.econtrol.plus.common.BLAppUtils;
import cn.com.broadlink.econtrol.plus.common.BLEncryptUtils;
import cn.com.broadlink.econtrol.plus.common.BLLog;
import cn.com.broadlink.econtrol.plus.http.data.UserHeadParam;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLLinkagePrensenter;
import cn.com.broadlink.econtrol.plus.okhttp.AppServiceFactory;
import cn.com.broadlink.econtrol.plus.okhttp.data.BaseDataResult;
import cn.com.broadlink.econtrol.plus.okhttp.service.AppCloudService;
import cn.com.broadlink.econtrol.plus.okhttp.service.AppCommonService;
import cn.com.broadlink.econtrol.plus.plugin.data.DataUploadFile;
import cn.com.broadlink.sdk.BLLet;

import io.reactivex.Observable;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.apache.cordova.CallbackContext;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 供JS调用的云端服务接口请求，返回数据不做处理
 */
public class TaskJsBridgeCloudService extends AsyncTask<Void, Void, String> {
    /**
     * Read only in doInBackground; nothing is parsed when the task is constructed.
     */
    private String      cmdJsonStr;//请求参数json对象的字符串
    private CallbackContext callbackContext;
    /**
     * Set only by the catch in doInBackground and read in onPostExecute; when non-null it wins
     * over any result.
     */
    private Exception       exception;
    //********************服务名称***********************
    private static final String SERVICE_DATA = "dataservice";//数据服务
    /**
     * SERVICE_DATA, SERVICE_IR and SERVICE_PRODUCT each add a path prefix to interfaceName;
     * SERVICE_PRIVATE, SERVICE_RESOURCE and SERVICE_IFTTT add no prefix and only choose the
     * request route.
     */
    private static final String SERVICE_IR = "irservice";//遥控器码库服务
    private static final String SERVICE_PRODUCT = "productservice";//产品信息服务
    private static final String SERVICE_PRIVATE = "privatedataservice";//云端私有数据服务
    private static final String SERVICE_RESOURCE = "resourceservice";//资源服务
    private static final String SERVICE_IFTTT = "iftttservice";//联动服务
    //旧家庭私有数据秘钥
    private static final String FAMILY_TOKEN_KEY = "YOUR_FAMILY_TOKEN_KEY";

    public TaskJsBridgeCloudService(String cmdJsonStrTemp,CallbackContext callbackContext) {
        this.cmdJsonStr = cmdJsonStrTemp;
        this.callbackContext = callbackContext;
    }

    @Override
    protected String doInBackground(Void... params) {
        // Stays null, so a route that ends without returning (a null upload result or a null
        // response body) completes with success(null).
        String resultJsonStr = null;
        try {
            HashMap<String, String> headerMap = new HashMap<String, String>();

            // A malformed command throws JSONException here, which the catch below turns into an
            // error callback.
            JSONObject hostJson = new JSONObject(cmdJsonStr);
            // optString gives an empty string for a missing key, so these values are never null; a
            // missing method means the non-multipart branch.
            String mathod = hostJson.optString("method");
            String serviceName = hostJson.optString("serviceName");//若此值不为空，interfaceName需要补充指定的路径
            String interfaceName = hostJson.optString("interfaceName");
            String httpBody = hostJson.optString("httpBody");//接口形参json对象字符串转换成的字符串
            String filePath = hostJson.optString("filePath");

            // The header is itself a JSON object in string form; each value goes through
            // optString, so numbers arrive as text.
            String strHeaderMap = hostJson.optString("header");
            if (!TextUtils.isEmpty(strHeaderMap)) {
                JSONObject jsonHeaderMap = new JSONObject(strHeaderMap);
                Iterator<String> keys = jsonHeaderMap.keys();
                String key;
                String jsonString;
                while (keys.hasNext()) {
                    key = keys.next();
                    jsonString = jsonHeaderMap.optString(key);
                    headerMap.put(key, jsonString);
                    BLLog.i("BLNativeBridge", key + ":" + jsonString);
                }
            }
            // These two names make no request: serviceHost reports the protocol and either the
            // resolved IP or the host name of AppServiceFactory.BASE_URL, and the serviceName
            // prefixing is skipped.
            if (interfaceName.equals("URL_HOST_IP") || interfaceName.equals("URL_HOST_NAME")) {
                return serviceHost(interfaceName, AppServiceFactory.BASE_URL);
            } else if (!TextUtils.isEmpty(serviceName)) {
                if (SERVICE_DATA.equals(serviceName)) {
                    interfaceName = "/dataservice/" + interfaceName;
                } else if (SERVICE_IR.equals(serviceName)) {
                    interfaceName = "/publicircode/" + interfaceName;
                } else if (SERVICE_PRODUCT.equals(serviceName)) {
                    interfaceName = "/ec4/" + interfaceName;
                }
            }

            // The file at filePath is sent as form part "file" under its own name, and httpBody
            // goes as a plain-text description part.
            if (mathod != null && mathod.equals("multipart")) {
                File file = new File(filePath);
                RequestBody fileBody = RequestBody.create(MediaType.parse("application/octet-stream"), file);
                MultipartBody.Part part = MultipartBody.Part.createFormData("file", file.getName(), fileBody);
                RequestBody descriptionBody = RequestBody.create(MediaType.parse("text/plain"), httpBody);
                String sign;
                if (!TextUtils.isEmpty(interfaceName)) {//指定接口时以表单方式上传到该接口，否则走通用文件上传
                    // The sign is the SHA1 of the corrected URL, the current time in whole
                    // seconds, a salt and the license id; for example 1234567 ms contributes 1234.
                    sign = BLEncryptUtils.SHA1(AppServiceFactory.urlCorrect(interfaceName) + (System.currentTimeMillis() / 1000) + "YOUR_SIGN_SALT" + BLLet.getLicenseId());
                    headerMap.put("sign", sign);
                    // blockingSingle waits on this background thread for the single emission, and
                    // that response is returned as is.
                    return IAppCloudService.Creater.newService().multiPartRequest(headerMap, interfaceName, part, descriptionBody).blockingSingle();
                } else {
                    // With no interface name the generic upload service is used, and its typed
                    // result is reshaped into JSON with status and msg, plus data only on success
                    // with non-null data.
                    BaseDataResult<DataUploadFile> result = AppCommonService.Creater.newService().uploadFile(part, descriptionBody).blockingSingle();
                    if (result != null) {
                        JSONObject jsonResult = new JSONObject();
                        jsonResult.put("status", result.getStatus());
                        jsonResult.put("msg", result.getMsg());
                        if (result.isSuccess() && result.getData() != null) {
                            JSONObject jsonData = new JSONObject(result.getData());
                            jsonResult.put("data", jsonData);
                        }
                        return jsonResult.toString();
                    }
                }
            } else {
                // Checked before the linkage route, so an old private-data path goes here whatever
                // serviceName says.
                if (isPrivateDataOldItfs(interfaceName) || SERVICE_PRIVATE.equals(serviceName) || SERVICE_RESOURCE.equals(serviceName)) {
                    //旧家庭私有数据服务接口、云端私有数据服务及资源服务单独处理
                    return privateDataOldItfsRequest(interfaceName, httpBody);
                } else if (SERVICE_IFTTT.equals(serviceName)) {
                    //联动服务
                    return new BLLinkagePrensenter(BLAppUtils.getApp()).linkageService(interfaceName, httpBody);
                } else {
                    // Same signing as the multipart route; put after the copied headers, so it
                    // replaces any "sign" from the header JSON.
                    final String sign = BLEncryptUtils.SHA1(AppServiceFactory.urlCorrect(interfaceName) + (System.currentTimeMillis() / 1000) + "YOUR_SIGN_SALT" + BLLet.getLicenseId());
                    MediaType jsonType = MediaType.parse("application/json; charset=utf-8");
                    RequestBody descriptionBody = RequestBody.create(jsonType, httpBody);
                    headerMap.put("sign", sign);
                    Observable<ResponseBody> observable = IAppCloudService.Creater.newService().request(headerMap, interfaceName, descriptionBody);
                    // If the observable signals an error, blockingSingle throws and the catch
                    // reports it.
                    ResponseBody result = observable.blockingSingle();
                    if (result != null) {
                        // string() reads the whole body at once.
                        return result.string();
                    }
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            exception = ex;
        }
        return resultJsonStr;
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        // String.valueOf turns a null exception message into the text "null" rather than passing
        // null.
        if (exception != null) {
            callbackContext.error(String.valueOf(exception.getMessage()));
        } else {
            callbackContext.success(s);
        }
    }

    private String urlProtocol(String strUrl) {//获取服务协议
        String protocol = null;
        try {
            URL url = new URL(strUrl);
            protocol = url.getProtocol();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return protocol;
    }

    /**
     * Both host name and IP are computed on each call; the JSON holds protocol plus hostIP for
     * "URL_HOST_IP", and protocol plus hostName for any other name.
     */
    private String serviceHost(String strInterfaceName, String strUrl) {//获取服务Host name
        String serviceProtocol = urlProtocol(strUrl);
        String serviceHostName = cn.com.broadlink.base.BLCommonTools.urlHost(strUrl);
        String serviceHostIP = cn.com.broadlink.base.BLCommonTools.hostInetAddress(serviceHostName);
        JSONObject hostJsonObj = new JSONObject();
        try {
            hostJsonObj.put("protocol", serviceProtocol);
            if (strInterfaceName.equals("URL_HOST_IP")) {
                hostJsonObj.put("hostIP", serviceHostIP);
            } else {
                hostJsonObj.put("hostName", serviceHostName);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return hostJsonObj.toString();
    }

    //判断是否是旧的云端私有数据服务接口
    private boolean isPrivateDataOldItfs(String itfsName) {
        // A substring match, so the path matches with or without a leading slash or a longer
        // prefix.
        return itfsName.contains("ec4/v1/family/privatedata");
    }

    /**
     * 旧家庭私有数据和一些服务接口旧版服务单独处理
     */
    private String privateDataOldItfsRequest(String itfsName, String httpBody) {

        // Example: "ec4/v1/family/privatedata" becomes "/ec4/v1/family/privatedata" before being
        // appended to BASE_URL.
        String itfs = (itfsName.startsWith("/")) ? itfsName : "/" + itfsName;
        String url = AppServiceFactory.BASE_URL + itfs;
        // One seconds timestamp feeds both the AES key and the token header, so both must use this
        // same value.
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);


        // The key is the MD5 of the timestamp plus the encrypted account token, turned into bytes;
        // httpBody is encrypted without padding.
        byte[] data = BLEncryptUtils.aesNoPadding(cn.com.broadlink.base.BLCommonTools.parseStringToByte(cn.com.broadlink.base.BLCommonTools.md5(timestamp + BLAccountEncryptAPI.a().blAccountTokenEncrypt())),httpBody);
        Map<String,String> headMaps = createHead(httpBody,timestamp);
        // Sends the encrypted bytes with the signed headers and blocks for a String response.
        return AppCloudService.getInstance().request(url,headMaps,data,String.class).blockingSingle();
    }

    /**
     * The token is the MD5 of body, family key, timestamp and user id; the same license id is sent
     * under both "licenseid" and "lid".
     */
    private Map<String,String> createHead(String httpBodyStr, String timestamp){
        UserHeadParam params = AppServiceFactory.getBaseHttpHeader();
        String loginsession = params.getLoginsession();
        String data = httpBodyStr + FAMILY_TOKEN_KEY + timestamp + params.getUserid();
        Map<String,String> headers = new HashMap<>();
        headers.put("timestamp", String.valueOf(timestamp));
        headers.put("token", cn.com.broadlink.base.BLCommonTools.md5(data));
        headers.put("userid", params.getUserid());
        headers.put("loginsession", loginsession);
        headers.put("licenseid", params.getLicenseid());
        headers.put("lid", params.getLicenseid());
        return headers;
    }
}
