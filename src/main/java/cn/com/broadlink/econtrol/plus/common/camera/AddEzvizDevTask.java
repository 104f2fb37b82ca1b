/*
 * Binds a camera by serial number and validate code on a background thread, using EZOpenSDK, and
 * retries the add request up to five times. onPreExecute stores the SDK instance and a start time
 * that doInBackground relies on, so the task has to be started through execute. doInBackground
 * returns 200 once the device and its camera info are found; otherwise it returns an error code,
 * or 0. onPostExecute then, if needed, builds a BLDNADevice from the virtual MAC and product info,
 * and passes it with the result to the listener.
 */
package cn.com.broadlink.econtrol.plus.common.camera;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import cn.com.broadlink.econtrol.plus.activity.camera.EZUtils;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLLog;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.data.ezcam.EZBaseHttpResult;
import cn.com.broadlink.econtrol.plus.http.data.ProductInfoResult;
import cn.com.broadlink.sdk.data.controller.BLDNADevice;

import com.videogo.exception.BaseException;
import com.videogo.openapi.EZOpenSDK;
import com.videogo.openapi.bean.EZCameraInfo;
import com.videogo.openapi.bean.EZDeviceInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 海康摄像机绑定异步任务
 */
public class AddEzvizDevTask extends AsyncTask<Void, Void, Integer>{
    private static final String            TAG = "AddEzvizDevTask";

    private TaskLisener 		mTaskLisener;							/* 执行过程的回调 */
    private Context 			mContext;
    private ProductInfoResult.ProductDninfo mProductinfo;
    private BLDNADevice mConfigDeviceInfo = null;				/*配置的摄像头*/

    /**
     * Kept across retry passes, so a code from one pass decides whether the next pass waits before
     * it adds the device again. Its initial value is 0.
     */
    private int 			mErrorCode;								/* 绑定后的错误码 */
    private EZCameraInfo 	mCameraInfo;
    private String 			mDeviceSerial, mVirtualMac, mValidateCode;
    private EZOpenSDK 		mEZOpenSDK;
    /**
     * Set in onPreExecute and compared in the exception handler against a 40000 ms limit.
     */
    private long 			mStartTime;

    public interface TaskLisener {
        void onPreExecute();
        void onPostExecute(BLDNADevice devinfo, int ret);
    }

    /**
     * 萤石雲添加設備
     * @param taskLisener 执行回调
     * @param deviceSerial 设备序列号
     * @param validateCode 验证码
     */
    public AddEzvizDevTask(Context context, TaskLisener taskLisener, String deviceSerial, String validateCode, BLDNADevice devinfo) {
        mDeviceSerial = deviceSerial;
        mValidateCode = validateCode;
        this.mTaskLisener = taskLisener;
        this.mContext = context;
        mConfigDeviceInfo = devinfo;
    }

    /**
     * Without a device, a BLDNADevice is built from virtualMac after a successful bind, using the
     * default pid and type.
     */
    public AddEzvizDevTask(Context context, TaskLisener taskLisener, String virtualMac, String deviceSerial, String validateCode) {
        mDeviceSerial = deviceSerial;
        mValidateCode = validateCode;
        mVirtualMac   = virtualMac;
        this.mTaskLisener = taskLisener;
        this.mContext = context;
    }

    public AddEzvizDevTask(Context context, TaskLisener taskLisener, String virtualMac, String deviceSerial, String validateCode, ProductInfoResult.ProductDninfo productInfo) {
        mDeviceSerial = deviceSerial;
        mValidateCode = validateCode;
        mVirtualMac   = virtualMac;
        mProductinfo  = productInfo;
        this.mTaskLisener = taskLisener;
        this.mContext = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        mEZOpenSDK = EZOpenSDK.getInstance();
        mStartTime = System.currentTimeMillis();
        if(mTaskLisener != null){
            mTaskLisener.onPreExecute();
        }
    }

    @Override
    protected Integer doInBackground(Void... params) {
        // Each pass ends with a 5.5 s sleep, unless a continue skips it. So a null device info, a
        // null camera info or code -30101 retries immediately.
        for (int i = 0; i < 5; i++) {
            try {
                // An offline code from the previous pass waits 4 s more before the add is tried again.
                if (mErrorCode==120007||mErrorCode==120029) { // offline
                    Thread.sleep(4000);
                    Log.w(TAG, "offline or info==null, retry: "+i);
                }
                // Product info pid wins over the configured device's pid. The literal is used only
                // when neither is present.
                String pid = "0000000000000000000000008d270000";
                if (mProductinfo != null) {
                    pid = mProductinfo.getPid();
                } else if (mConfigDeviceInfo != null) {
                    pid = mConfigDeviceInfo.getPid();
                }
                EZBaseHttpResult result = CameraAccessTokenHelper.getInstance().addDevSync(mContext, mDeviceSerial, mValidateCode, pid);
                boolean isSuccess = CameraAccessTokenHelper.getInstance().isHttpReqSucc(result);
                if (isSuccess) {
                    EZDeviceInfo info = mEZOpenSDK.getDeviceInfo(mDeviceSerial);
                    if(null == info){
                        Log.e(TAG, "EZOpenSDK.getDeviceInfo() return null");
                        continue;
                    }
                    // Reaching this point returns 200 or retries. When a validate code is present,
                    // it is stored in settings and set on a player before success is reported.
                    mCameraInfo = EZUtils.getCameraInfoFromDevice(info, 0);
                    if(null != mCameraInfo) {
                        if(!TextUtils.isEmpty(mValidateCode)) {
                            //check validate.
                            AppContents.getSettingInfo().setHikVerifyCode(mCameraInfo.getDeviceSerial(), mValidateCode);
                            mEZOpenSDK.createPlayer(mDeviceSerial, mCameraInfo.getCameraNo()).setPlayVerifyCode(mValidateCode);
                            //turn off device encryption.
                            if(EZOpenSDK.getInstance().setDeviceEncryptStatus(info.getDeviceSerial(), mValidateCode, false)){
                                info.setIsEncrypt(0);
                            }
                        }
                        return 200;
                    }
                    Log.e(TAG, "mCameraInfo null");
                    continue;
                } else {
                    // If result is null, or its code string does not parse, mErrorCode keeps its
                    // previous value. On the first pass that is 0, which the else branch below
                    // then returns.
                    if(result != null){
                        try{
                            if(!TextUtils.isEmpty(result.code)) {
                                mErrorCode = Integer.parseInt(result.code);
                            }else{
                                mErrorCode = result.getError();
                            }
                        }catch (NumberFormatException e){
                            e.printStackTrace();
                        }
                    }
                    // Code 20017 deletes the device on the server and falls through to the sleep,
                    // so the add is tried again on the next pass.
                    if (20017 == mErrorCode) {
                        //should delete
                        CameraAccessTokenHelper.getInstance().delDevSync(mContext, mDeviceSerial);
                    } else if (-30101 == mErrorCode) {
                        continue;
                    } else {
                        return mErrorCode;
                    }
                }
            } catch (BaseException e) {
                e.printStackTrace();
                mErrorCode = e.getErrorCode();
                // The delete happens here too, but the check below still returns unless the code
                // is the offline one.
                if (20017 == mErrorCode) {
                    //should delete
                    CameraAccessTokenHelper.getInstance().delDevSync(mContext, mDeviceSerial);
                }

                // keep retrying only while the device is offline and within 40s
                if (120007 != mErrorCode || (System.currentTimeMillis()-mStartTime) > 40000) {
                    return e.getErrorCode();
                }
            } catch (Exception e) {
                // Any other exception is only printed; the pass then sleeps and retries.
                e.printStackTrace();
            }
            try {
                Thread.sleep(5500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // 0 means all five passes ended without success or a returned error code.
        return 0;
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);
        // The device is built only on success with camera info. The listener is called below in
        // every case, possibly with a null device and a non-200 result.
        if ( result !=null && result == 200 && mCameraInfo != null){
            // A caller-supplied device is left untouched; a device is only built when there is
            // none and a virtual MAC exists.
            if((mConfigDeviceInfo == null) && !TextUtils.isEmpty(mVirtualMac)) {
                mConfigDeviceInfo = new BLDNADevice();
                mConfigDeviceInfo.setMac(mVirtualMac);
                mConfigDeviceInfo.setDid(genDidByMac());
                if (mProductinfo != null && !TextUtils.isEmpty(mProductinfo.getPid())) {
                    mConfigDeviceInfo.setPid(mProductinfo.getPid());
                    // Requires the pid to be at least 28 characters long, because pidToDevType
                    // takes a substring ending at index 28.
                    mConfigDeviceInfo.setType((int) pidToDevType(mProductinfo.getPid()));
                } else {
                    mConfigDeviceInfo.setPid("0000000000000000000000008d270000");
                    mConfigDeviceInfo.setType(10125);
                }
                mConfigDeviceInfo.setName(mCameraInfo.getCameraName());
                mConfigDeviceInfo.setKey(getkey());

                // The extend JSON carries the camera serial and protocol 8. If put fails, the
                // string written is whatever the object holds at that point.
                JSONObject json = new JSONObject();
                try {
                    json.put("ezCameraSn", mDeviceSerial);
                    json.put("protocol", Integer.parseInt("8"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                mConfigDeviceInfo.setExtend(json.toString());
            }

            if (mConfigDeviceInfo != null) {
                BLLog.i("ezcam", String.format("devinfo[%s, %s]", mConfigDeviceInfo.getDid(), mConfigDeviceInfo.getExtend()));
            }
        }
        if(mTaskLisener != null){
            mTaskLisener.onPostExecute(mConfigDeviceInfo,result);
        }
    }

    @NonNull
    private String genDidByMac(){
        String devId = null;
        if (!TextUtils.isEmpty(mVirtualMac)) {
            devId = mVirtualMac.replace(":", "");
            devId = devId.replace(" ", "");
            devId = devId.trim();
            // The length is captured before the loop because devId grows as zeros are prepended.
            int len = devId.length();
            if (devId.length() < 32) {
                for (int i = 0; i < 32-len; i++) {
                    devId = "0" + devId;
                }
            }
        }
        return devId;
    }

    private String getkey() {
        return BLCommonUtils.bytesToHexString(new byte[16]);
    }

    private long pidToDevType(String pid) {
        // Takes the four characters at indexes 24 to 27 of the pid and passes them to hexto10. The
        // caller casts the result to int for the device type.
        return BLCommonUtils.hexto10(pid.substring(24, 28));
    }

}
