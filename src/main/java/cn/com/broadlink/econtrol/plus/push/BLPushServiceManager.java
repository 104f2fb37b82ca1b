package cn.com.broadlink.econtrol.plus.push;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;

import cn.com.broadlink.base.BLBaseResult;
import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLLog;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.http.BLHttpPostAccessor;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.http.data.BaseResult;
import cn.com.broadlink.econtrol.plus.http.data.UserHeadParam;
import cn.com.broadlink.econtrol.plus.mvp.itfs.BasePushListener;
import cn.com.broadlink.sdk.BLLet;

/**
 * Links the phone's push channel (the Aliyun push device id) to the signed-in user on the app
 * server, so the server's messages for the user reach this phone, and unlinks it at log-out.
 * <p>
 * Requests: POST {@code /appfront/v1/pushmsg/register} and {@code /appfront/v1/pushmsg/unregister},
 * JSON body {"userid", "devicetoken", "os":"android", "language"}, the user's id and session in
 * the headers; the answer is an error/status/msg result.
 */
public class BLPushServiceManager {
    private static final String TAG = "BLPushServiceManager";

    public static final String URL_PUSH_REGISTER = "/appfront/v1/pushmsg/register";
    public static final String URL_PUSH_UNREGISTER = "/appfront/v1/pushmsg/unregister";

    private static BLPushServiceManager sInstance;

    private final Context mContext;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private BLPushServiceManager(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized BLPushServiceManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new BLPushServiceManager(context);
        }
        return sInstance;
    }

    /** Tells the server, in the background, that the user's messages go to this phone. */
    public void reportPushServiceToken() {
        run(new Runnable() {
            @Override
            public void run() {
                BaseResult result = post(URL_PUSH_REGISTER);
                BLLog.d(TAG, "push token report: " + (result == null ? "failed" : result.getStatus() + " " + result.getMsg()));
            }
        });
    }

    /**
     * Unlinks this phone from the user in the background; the listener hears the outcome on the
     * main thread.
     */
    public void logoutUser(final BasePushListener listener) {
        run(new Runnable() {
            @Override
            public void run() {
                final BaseResult result = post(URL_PUSH_UNREGISTER);
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener == null) {
                            return;
                        }
                        if (result != null && result.isSuccess()) {
                            listener.onSucc(new BLBaseResult(result.getStatus(), result.getMsg()));
                        } else {
                            listener.onFail(result == null ? null : result.getMsg());
                        }
                    }
                });
            }
        });
    }

    /** The push channel's device id, or null before the channel registered. */
    private static String deviceToken() {
        EControlApplication app = EControlApplication.getInstance();
        return app == null || app.mAliPushService == null ? null : app.mAliPushService.getDeviceId();
    }

    private BaseResult post(String path) {
        String userId = AppContents.getUserInfo().getUserId();
        String token = deviceToken();
        if (userId == null || token == null || BLApiUrls.BASE_APP_MANAGE == null) {
            return null;
        }
        JSONObject body = new JSONObject();
        body.put("userid", userId);
        body.put("devicetoken", token);
        body.put("os", "android");
        body.put("language", BLCommonUtils.getLanguage());

        UserHeadParam head = new UserHeadParam();
        head.setUserid(userId);
        head.setLoginsession(AppContents.getUserInfo().getSession());
        head.setLicenseid(BLLet.getLicenseId());

        BLHttpPostAccessor accessor = new BLHttpPostAccessor(mContext);
        accessor.setToastError(false);
        return accessor.execute(BLApiUrls.BASE_APP_MANAGE + path, head, body.toJSONString(), BaseResult.class);
    }

    private static void run(Runnable task) {
        if (EControlApplication.FULL_TASK_EXECUTOR != null) {
            EControlApplication.FULL_TASK_EXECUTOR.execute(task);
        } else {
            new Thread(task).start();
        }
    }
}
