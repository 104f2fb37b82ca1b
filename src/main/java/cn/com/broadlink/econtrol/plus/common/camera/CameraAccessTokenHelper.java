/*
 * Wraps the camera cloud calls behind a single shared helper: fetching the camera access token,
 * binding and unbinding cameras to the current family, and checking whether an account's policy
 * covers a device. Each request goes through doFamilyHttpRequest, which first fetches a server
 * timestamp and builds a signed user header. Async variants run AsyncTask subclasses on the
 * application's full executor and report through a BLCommonCallback on the UI thread, while the
 * Sync variants block the caller. A successful token fetch is pushed into EZOpenSDK and copied
 * into the app's setting info, so later camera calls depend on a token call having succeeded
 * first. delAllCamInFamilySync combines serial-number lookup over device passthrough with the
 * unbind call.
 */
package cn.com.broadlink.econtrol.plus.common.camera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.activity.product.ConfigStepActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonCallback;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLEncryptUtils;
import cn.com.broadlink.econtrol.plus.common.BLLog;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.common.app.BLConstants;
import cn.com.broadlink.econtrol.plus.data.BLCameraInfo;
import cn.com.broadlink.econtrol.plus.data.ezcam.EZBaseHttpParam;
import cn.com.broadlink.econtrol.plus.data.ezcam.EZBaseHttpResult;
import cn.com.broadlink.econtrol.plus.data.ezcam.ZEAccountCamListParam;
import cn.com.broadlink.econtrol.plus.data.ezcam.ZEAccountCamListResult;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.fragment.CameraHomeFragment;
import cn.com.broadlink.econtrol.plus.http.BLHttpPostAccessor;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.http.data.RequestTimestampResult;
import cn.com.broadlink.econtrol.plus.http.data.UserHeadParam;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLFamilyTimestampPresenter;
import cn.com.broadlink.econtrol.plus.view.BLAlert;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.BLStyleDialog;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.result.controller.BLPassthroughResult;

import com.alibaba.fastjson.JSON;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.videogo.openapi.EZOpenSDK;

public class CameraAccessTokenHelper {

    /**
     * Log tag used for every debug line this helper writes.
     */
    private static final String         TAG               = "CameraAccessTokenHelper";
    /**
     * volatile so the double-checked locking in getInstance never hands out a reference before
     * construction has finished.
     */
    private volatile static CameraAccessTokenHelper instance;
    /**
     * Sent as the appkey query parameter of the token request and inside every add and delete
     * request body.
     */
    private String                      mEzAppKey         = "YOUR_EZVIZ_APP_KEY";
    /**
     * Default product id sent in add and delete bodies, and used by delAllCamInFamilySync to
     * recognise this kind of camera.
     */
    private String                      mEzPid            = "0000000000000000000000008d270000";

    /**
     * Package-private rather than private, so classes in this package can still build their own
     * instance outside getInstance.
     */
    CameraAccessTokenHelper() {}

    public static final CameraAccessTokenHelper getInstance() {
        // The first check skips locking once the instance exists, and the second check inside the
        // lock stops two racing threads from both creating one.
        if (instance == null) {
            synchronized (CameraAccessTokenHelper.class) {
                if (instance == null) {
                    instance = new CameraAccessTokenHelper();
                }
            }
        }
        return instance;
    }

    /**
     * 获取accesstoken异步任务
     */
    private class GetTokenTask extends BaseEzTask {

        public GetTokenTask(Context mContext, boolean isShowDialog, BLCommonCallback<String> mCallBack) {
            super(mContext, isShowDialog, mCallBack);
        }

        @Override
        protected EZBaseHttpResult doInBackground(Void... params) {
            // The query string is built by hand and not encoded, so family id and app key are
            // appended exactly as stored.
            StringBuilder builder = new StringBuilder();
            builder.append(BLApiUrls.EzCameraUrl.URL_SUB_ACCOUNT_TOKEN());
            builder.append("?");
            // The family id is only added when a family is selected; without one the query starts
            // directly with appkey.
            if(HomePageActivity.mBlFamilyInfo != null){
                builder.append("familyid=");
                builder.append(HomePageActivity.mBlFamilyInfo.getFamilyId());
                builder.append("&");
            }
            builder.append("appkey=");
            builder.append(mEzAppKey);
            builder.append("&");
            builder.append("messageId=");
            // The current millisecond time is appended to the "ystoken" prefix, giving each
            // request its own messageId.
            builder.append("ystoken" + System.currentTimeMillis());
            
            return doFamilyHttpRequest(mContext, builder.toString(), JSON.toJSONString(new EZBaseHttpParam()));
        }

        @Override
        protected void onPostExecute(EZBaseHttpResult result) {

            // This override does not call the base onPostExecute, so it closes the progress dialog
            // itself before reporting the result.
            if (mIsShowDialog && mContext instanceof Activity && mProgressDlg != null) {
                mProgressDlg.dismiss();
                mProgressDlg = null;
            }

            if (result != null) {
                BLLog.d(TAG, "GetTokenTask ->" + result.toString());
            }

            // Success needs both the success flag and a data block; a null result, which
            // doFamilyHttpRequest returns when the timestamp fetch fails, reaches onFail with an
            // empty message.
            if (result != null && result.isSuccess() && result.data != null) {
                // The token is given to EZOpenSDK before it is saved to settings, so SDK calls
                // made from the callback already use it.
                EZOpenSDK.getInstance().setAccessToken(result.data.accessToken);
                AppContents.getSettingInfo().setHikTokenExpire(result.data.expireTime);
                AppContents.getSettingInfo().setHikToken(result.data.accessToken);
                AppContents.getSettingInfo().setHikAccountId(result.data.accountId);

                if (mCallBack != null) {
                    // Unlike the base task, success passes the access token itself to the
                    // callback, not the server message.
                    mCallBack.onSucc(result.data.accessToken);
                }
            } else {
                if (mCallBack != null) {
                    mCallBack.onFail(result == null ? "" : result.getMsg());
                }
            }
        }
    }

    /**
     * Shared AsyncTask base: an optional progress dialog and result logging, plus a mapping of the
     * result to onSucc or onFail; subclasses supply only the request in doInBackground.
     */
    private class BaseEzTask extends AsyncTask<Void, Void, EZBaseHttpResult> {
        protected BLCommonCallback<String> mCallBack;
        protected boolean                  mIsShowDialog = false;
        protected BLProgressDialog         mProgressDlg;
        /**
         * Held for the whole task and used to create the dialog and to send the request.
         */
        protected Context mContext;

        public BaseEzTask(Context mContext, boolean mIsShowDialog, BLCommonCallback<String> mCallBack) {
            this.mContext = mContext;
            this.mCallBack = mCallBack;
            this.mIsShowDialog = mIsShowDialog;
        }

        /**
         * This constructor leaves mIsShowDialog false, so a subclass that wants a dialog must set
         * the flag before execute, as DelDevTask does.
         */
        public BaseEzTask(Context mContext, BLCommonCallback<String> mCallBack) {
            this.mContext = mContext;
            this.mCallBack = mCallBack;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A dialog is only created when the context is an Activity, since it needs an activity
            // window; for any other context the task runs with no visible progress.
            if (mIsShowDialog && mContext instanceof Activity) {
                mProgressDlg = BLProgressDialog.createDialog(mContext);
                mProgressDlg.show();
            }
        }

        @Override
        protected EZBaseHttpResult doInBackground(Void... params) {
            // The base request does nothing, so a task that is not overridden always ends in
            // onFail with an empty message.
            return null;
        }

        @Override
        protected void onPostExecute(EZBaseHttpResult result) {
            super.onPostExecute(result);

            if (mIsShowDialog && mContext instanceof Activity && mProgressDlg != null) {

                mProgressDlg.dismiss();
                mProgressDlg = null;
            }

            if (result != null) {
                BLLog.d(TAG, getClass().getSimpleName() + " ->" + result.toString());
            }

            // Only isSuccess is checked here; the data block is not needed, and onSucc receives
            // the server message.
            if (result != null && result.isSuccess()) {
                if (mCallBack != null) {
                    mCallBack.onSucc(result.getMsg());
                }
            } else {
                if (mCallBack != null) {
                    mCallBack.onFail(result == null ? "" : result.getMsg());
                }
            }
        }

    }

    /**
     * 按家庭添加摄像机异步任务
     */
    private class AddDevTask extends BaseEzTask {
        private String deviceSerial;
        private String validateCode;

        public AddDevTask(Context mContext, BLCommonCallback<String> mCallBack, String deviceSerial,
                String validateCode) {
            super(mContext, mCallBack);
            this.deviceSerial = deviceSerial;
            this.validateCode = validateCode;
        }

        @Override
        protected EZBaseHttpResult doInBackground(Void... params) {
            return doFamilyHttpRequest(
                    mContext,
                    BLApiUrls.EzCameraUrl.URL_ADD_DEV(),
                    JSON.toJSONString(new EZBaseHttpParam(deviceSerial, validateCode, mEzAppKey, mEzPid)));
        }
    }

    /**
     * 解绑摄像机异步任务
     */
    private class DelDevTask extends BaseEzTask {
        private String deviceSerial;

        public DelDevTask(Context mContext, BLCommonCallback<String> mCallBack, boolean mIsShowDialog,
                String deviceSerial) {
            super(mContext, mCallBack);
            this.deviceSerial = deviceSerial;
            // Set after super so it is already in place when onPreExecute decides on the dialog.
            this.mIsShowDialog = mIsShowDialog;
        }

        @Override
        protected EZBaseHttpResult doInBackground(Void... params) {
            return doFamilyHttpRequest(
                    mContext,
                    BLApiUrls.EzCameraUrl.URL_DEL_DEV(),
                    JSON.toJSONString(new EZBaseHttpParam(deviceSerial, null, mEzAppKey, mEzPid)));
        }
    }

    public void loginCamera(Context context) {
        loginCamera(context, true);
    }

    /**
     * Only after a token has been fetched and stored does the login task start; a failed fetch
     * shows the server message, or an empty toast when no response came back.
     */
    public void loginCamera(final Context mContext, final boolean isShowDlg) {

        getAccessTokenAsync(mContext, isShowDlg, new BLCommonCallback<String>() {
            @Override
            public void onSucc(String msg) {
                new CameraLoginTask(mContext, isShowDlg).execute();
            }

            @Override
            public void onFail(String msg) {
                BLCommonUtils.toastShow(mContext, msg);
            }
        });
    }

    public void configCamera(final Context mContext, final boolean isShowDlg) {

        getAccessTokenAsync(mContext, isShowDlg, new BLCommonCallback<String>() {
            @Override
            public void onSucc(String msg) {
                //跳转配置流程
                BLCameraInfo.toType = null;
                Intent intent = new Intent();
                // FLAG_ACTIVITY_NEW_TASK is needed because mContext may not be an Activity, and
                // Android rejects startActivity from other contexts without it.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setClass(mContext, ConfigStepActivity.class);
                mContext.startActivity(intent);
            }

            @Override
            public void onFail(String msg) {
                BLCommonUtils.toastShow(mContext, msg);
            }
        });
    }

    public void getAccessTokenAsync(Context mContext, boolean isShowDialog, BLCommonCallback<String> callback) {
        new GetTokenTask(mContext, isShowDialog, callback)
                .executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
    }

    /**
     * Builds the same query as GetTokenTask and stores the token the same way, but runs the
     * request on the calling thread, as the task classes do from doInBackground.
     */
    public EZBaseHttpResult getAccessTokenSync(Context mContext) {

        StringBuilder builder = new StringBuilder();
        builder.append(BLApiUrls.EzCameraUrl.URL_SUB_ACCOUNT_TOKEN());
        builder.append("?");
        if(HomePageActivity.mBlFamilyInfo != null){
            builder.append("familyid=");
            builder.append(HomePageActivity.mBlFamilyInfo.getFamilyId());
            builder.append("&");
        }
        builder.append("appkey=");
        builder.append(mEzAppKey);
        builder.append("&");
        builder.append("messageId=");
        builder.append("ystoken" + System.currentTimeMillis());
        
        EZBaseHttpResult result = doFamilyHttpRequest(mContext, builder.toString(),
                JSON.toJSONString(new EZBaseHttpParam()));
        if (result != null) {
            BLLog.d(TAG, "getAccessTokenSync ->" + result.toString());
        }
        // The raw result is returned even on failure, so callers can inspect it with isHttpReqSucc
        // or parseErrMsg.
        if (result != null && result.isSuccess() && result.data != null) {
            EZOpenSDK.getInstance().setAccessToken(result.data.accessToken);
            AppContents.getSettingInfo().setHikTokenExpire(result.data.expireTime);
            AppContents.getSettingInfo().setHikToken(result.data.accessToken);
            AppContents.getSettingInfo().setHikAccountId(result.data.accountId);
        }
        return result;
    }

    public void addDevAsync(Context mContext, BLCommonCallback<String> callback, String deviceSerial,
            String validateCode) {
        new AddDevTask(mContext, callback, deviceSerial, validateCode)
                .executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
    }

    public EZBaseHttpResult addDevSync(Context mContext, String deviceSerial, String validateCode, String pid) {
        // An empty or null pid falls back to the default: addDevSync(ctx, sn, code, null) sends
        // mEzPid, while a given pid replaces it.
        String devPid = TextUtils.isEmpty(pid) ? mEzPid : pid;
        return doFamilyHttpRequest(
                mContext,
                BLApiUrls.EzCameraUrl.URL_ADD_DEV(),
                JSON.toJSONString(new EZBaseHttpParam(deviceSerial, validateCode, mEzAppKey, devPid)));
    }

    public void delDevAsync(Context mContext, BLCommonCallback<String> callback, boolean isShowDialog,
            String deviceSerial) {
        new DelDevTask(mContext, callback, isShowDialog, deviceSerial)
                .executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
    }

    /**
     * showToastError is handed to the HTTP accessor, so batch callers can pass false to keep
     * repeated failures silent.
     */
    public EZBaseHttpResult delDevSync(Context context, String deviceSerial, Boolean showToastError) {
        return doFamilyHttpRequest(context, BLApiUrls.EzCameraUrl.URL_DEL_DEV(),
                JSON.toJSONString(new EZBaseHttpParam(deviceSerial, null, mEzAppKey, mEzPid)), showToastError);
    }

    public EZBaseHttpResult delDevSync(Context context, String deviceSerial) {
        return delDevSync(context, deviceSerial, true);
    }

    public byte[] getSerialNum() {
        JsonObject jsonup = new JsonObject();
        jsonup.addProperty("command", "get_serial_number");
        // The command is framed with its character length: the JSON
        // {"command":"get_serial_number"} is 31 characters, so the bytes sent are "LEN:31", a
        // newline, then the JSON.
        String localSendData = "LEN:" + jsonup.toString().length() + "\n" + jsonup.toString();
        return localSendData.getBytes();
    }

    public CameraHomeFragment.SerialNumberInfo getSerialNum(byte[] data) {

        // Bytes are decoded with the platform charset and trimmed so trailing padding or newlines
        // do not break parsing.
        String json = new String(data).trim();

        Gson gson = new Gson();
        CameraHomeFragment.SerialNumberInfo info = null;
        try {
            info = gson.fromJson(json, CameraHomeFragment.SerialNumberInfo.class);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return info;
    }

    /**
     * 判断返回数据是否成功
     */
    public boolean isHttpReqSucc(EZBaseHttpResult result) {
        // A null result counts as failure; only an error code of exactly 0 counts as success.
        return result != null && result.getError() == 0;
    }

    /**
     * 处理返回数据错误情况
     */
    public void handleErr(Context context, EZBaseHttpResult result) {
        // Nothing is shown for null or successful results, so the method can be called on any
        // result.
        if (result != null && result.getError() != 0) {
            BLCommonUtils.toastShow(context, parseErrMsg(result));
        }
    }

    public String parseErrMsg(EZBaseHttpResult result) {

        if (result != null && result.getError() != 0) {

            if (TextUtils.isEmpty(result.detailMsg)) {
                // Without detail the text is message plus code, e.g. "fail[-1]"; with detail "bad
                // sn" and code "X1" it becomes "fail[-1] - bad sn[X1]".
                return String.format("%s[%d]", result.getMsg(), result.getError());
            } else {
                return String.format("%s[%d] - %s[%s]", result.getMsg(), result.getError(),
                        result.detailMsg, result.code);
            }
        }
        return "";
    }

    public void showCameraNeedUnbind(Context context, BLStyleDialog.OnBLDialogBtnListener listener) {

        BLAlert.showAlert(context, null, context.getString(R.string.tip_ezccamera_need_unbind),
                context.getString(R.string.str_common_sure), listener, null, null);
    }

    public void showCameraNeedUnbindFromFamily(Context context, BLStyleDialog.OnBLDialogBtnListener listener) {

        BLAlert.showAlert(context, null, context.getString(R.string.tip_ezccamera_need_unbind_from_family),
                context.getString(R.string.str_common_sure), listener, null, null);
    }


    /**
     * 萤石相关http请求，带签名认证
     */
    private EZBaseHttpResult doFamilyHttpRequest(Context context, String request, String postJson, Boolean showToastError) {
        // A fresh server timestamp is required for every call; if it cannot be fetched, or reports
        // an error, no request is sent and null is returned.
        RequestTimestampResult timestamp = BLFamilyTimestampPresenter.getTimestamp(context);
        if (timestamp != null && timestamp.getError() == 0) {
        	
        	// The signature is the MD5 of the body, the fixed salt text, the timestamp and the
        	// user id concatenated in that order, so the body must not change after this point.
        	UserHeadParam userHeadParam = new UserHeadParam(timestamp.getTimestamp(),
                    BLEncryptUtils.MD5String(postJson + "YOUR_SIGN_SALT" + timestamp.getTimestamp() + AppContents.getUserInfo().getUserId()));
        	userHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
        	userHeadParam.setUserid(AppContents.getUserInfo().getUserId());
        	// The family id header is only set when a family is selected, matching the optional
        	// familyid query of the token call.
        	if (HomePageActivity.mBlFamilyInfo != null) {
        	    userHeadParam.setFamilyid(HomePageActivity.mBlFamilyInfo.getFamilyId());
        	}
            BLEncryptUtils.aesNoPadding(BLCommonUtils.parseStringToByte(timestamp.getKey()), postJson);

            BLHttpPostAccessor accessor = new BLHttpPostAccessor(context);
            accessor.enableJsonLog(true);
            // Async callers reach this through the three-argument overload, which passes false, so
            // only explicit delDevSync calls can toast errors.
            accessor.setToastError(showToastError);
            EZBaseHttpResult result = accessor.execute(request, userHeadParam, postJson, EZBaseHttpResult.class);
            if (null != result) {
                BLLog.d(TAG, String.format("%s [ %s ] -> %s", request, postJson, result));
            }
            return result;
        }
        return null;
    }

    /**
     * Default overload used by the tasks and the token and add calls: error toasts are turned off
     * and callers handle failure themselves.
     */
    private EZBaseHttpResult doFamilyHttpRequest(Context context, String request, String postJson) {
        return doFamilyHttpRequest(context, request, postJson, false);
    }

    public boolean isAccountHasCamSync(Context mContext, final String accessToken, final String snStr) {

        BLHttpPostAccessor accessor = new BLHttpPostAccessor(mContext);
        accessor.enableJsonLog(true);

        // This call goes straight to the account policy endpoint with no signed header; the access
        // token in the parameter object authenticates it.
        ZEAccountCamListResult result = accessor.execute("https://open.ys7.com/api/lapp/ram/account/get",
                null,
                new ZEAccountCamListParam(accessToken),
                ZEAccountCamListResult.class);
        if (null != result) {
            BLLog.d(TAG, "snStr -> " + snStr);
            BLLog.d(TAG, "isAccountHasCamSync -> " + JSON.toJSONString(result, true));
            // Each level of the policy is checked for null, so a missing policy simply yields
            // false.
            if (result.data != null && result.data.policy != null && result.data.policy.Statement != null) {
                for (ZEAccountCamListResult.DataBean.PolicyBean.StatementBean stat : result.data.policy.Statement) {
                    // A statement matches when its Resource text contains "dev:" followed by the
                    // serial, e.g. serial ABC123 matches any resource containing "dev:ABC123".
                    if (stat.Resource.contains("dev:" + snStr)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * 回收所有摄像机
     */
    public void delAllCamInFamilySync(
            EControlApplication app) {

        // Only devices with one of the two camera product ids are handled; each one is unbound by
        // serial and failures are not reported back.
        for (BLDeviceInfo dev : app.mBLDeviceManager.getDevList()) {
            String snStr = "";
            // snStr is reset for every device, so an empty value means no serial was found and the
            // unbind step is skipped.
            if (dev.getPid().equals("00000000000000000000000021270000") || dev.getPid().equals(
                    mEzPid)) {

                if (dev.getPid().equals(
                        "00000000000000000000000021270000")) {

                    // 3次重试机制
                    for (int i = 0; i < 3; i++) {

                        // Up to three passthrough attempts ask the device for its serial; the loop
                        // stops at the first reply that parses with code 0.
                        BLPassthroughResult mpassthroughResult = BLLet.Controller.dnaPassthrough(dev.getDid(), null,
                                getSerialNum());
                        if (mpassthroughResult != null && mpassthroughResult.succeed()) {
                            CameraHomeFragment.SerialNumberInfo serial = getSerialNum(mpassthroughResult.getData());
                            if (serial != null && serial.getCode() == 0) {
                                snStr = serial.getSerial_number();
                                break;
                            }
                        }
                    }

                } else if (dev.getPid().equals(mEzPid)) {

                    // For the default product id no device round trip is made; the serial is
                    // derived from the device id and its extend data.
                    snStr = BLConstants.EZCameraConstants.getExtendSn(dev.getDid(), dev.getExtend());
                }

                if (!TextUtils.isEmpty(snStr)) {
                    // 3次重试机制
                    for (int i = 0; i < 3; i++) {
                        // Up to three unbind attempts with error toasts turned off, stopping at
                        // the first success; if all three fail the device is left bound.
                        EZBaseHttpResult result = delDevSync(app, snStr, false);
                        if(result != null && result.isSuccess()){
                            break;
                        }
                    }
                }
            }
        }
    }

}
