/*
 * Holds process-wide settings for the HTTP layer. init stores the license id, host and interceptor
 * listener, and from the host it builds the HTTPS base URL and the scene WebSocket URL. init must
 * run before any AppServiceRetrofitFactory is constructed, because that constructor reads BASE_URL
 * once. The interceptors later read the listener and the per-request header values from here.
 */
package cn.com.broadlink.econtrol.plus.okhttp;

import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.http.data.UserHeadParam;

public class AppServiceFactory {

    /**
     * Static and mutable; stays null until init runs.
     */
    public static String BASE_URL;
    public static String SCENE_WEB_SOCKET_URL;
    public static String HSOT;
    private static String mLid;
    private static IRxHttpInterceptorListener mIRxHttpInterceptorListener;

    public static void init(String lid, String host, IRxHttpInterceptorListener listener) {
        mLid = lid;
        HSOT = host;
        BASE_URL = String.format("https://%s", HSOT);
        SCENE_WEB_SOCKET_URL = String.format("wss://%s/appfront/v1/scenewb/runningstatus", host);
        mIRxHttpInterceptorListener = listener;
    }

    /**
     * 如果传入的是相对路径，拼上服务器地址，否则不处理
     */
    public static String urlCorrect(String url) {
        // A url that starts with "http" (this includes "https") is returned unchanged and null
        // stays null. A relative path is appended directly to BASE_URL, so it needs its own
        // leading slash.
        if (url != null && !url.startsWith("http")) {
            return BASE_URL + url;
        }
        return url;
    }

    /**
     * 获取消息拦截接口
     */
    static IRxHttpInterceptorListener getRxHttpInterceptorListener() {
        return mIRxHttpInterceptorListener;
    }

    /**
     * 获取http请求的header数据
     */
    public static UserHeadParam getBaseHttpHeader() {
        UserHeadParam mUserHeadParam = new UserHeadParam();
        // Reads the current family and user through static state; if either is null this throws,
        // and HttpHeaderInterceptor catches the exception.
        mUserHeadParam.setFamilyid(HomePageActivity.mBlFamilyInfo.getFamilyId());
        mUserHeadParam.setUserid(AppContents.getUserInfo().getUserId());
        mUserHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
        mUserHeadParam.setLicenseid(mLid);
        return mUserHeadParam;
    }

}
