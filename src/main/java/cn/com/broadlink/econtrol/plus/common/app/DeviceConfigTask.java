/*
 * Prepares a discovered device for adding and routes to the next screen. doInBackground looks up
 * product info by pid when none was given, pairs up to five times when the device has no pDid,
 * then returns the UI script download result. onPostExecute stays silent on null, shows a toast on
 * false and calls switchActivity on true. switchActivity reads the device profile to optionally
 * push the saved peak time on a separate thread, then picks the camera flow, the smart-plug screen
 * or the common module screen. The camera flow chains a serial-number query, a verification-code
 * dialog and an add task, all reading mConfigDeviceInfo from doInBackground.
 */
package cn.com.broadlink.econtrol.plus.common.app;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.BaseActivity;
import cn.com.broadlink.econtrol.plus.activity.product.AddModuleCommActivity;
import cn.com.broadlink.econtrol.plus.activity.sp.SPJoinUpActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.camera.AddEzvizDevTask;
import cn.com.broadlink.econtrol.plus.common.camera.CameraAccessTokenHelper;
import cn.com.broadlink.econtrol.plus.data.BLDevProfileInfo;
import cn.com.broadlink.econtrol.plus.data.BLDevSrvConstans;
import cn.com.broadlink.econtrol.plus.data.ezcam.EZBaseHttpResult;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;
import cn.com.broadlink.econtrol.plus.fragment.CameraHomeFragment;
import cn.com.broadlink.econtrol.plus.http.data.ProductInfoResult;
import cn.com.broadlink.econtrol.plus.http.data.UserPeakTimeInfo;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLProductManager;
import cn.com.broadlink.econtrol.plus.view.BLAlert;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.data.controller.BLDNADevice;
import cn.com.broadlink.sdk.param.controller.BLStdControlParam;
import cn.com.broadlink.sdk.result.controller.BLPairResult;
import cn.com.broadlink.sdk.result.controller.BLPassthroughResult;
import cn.com.broadlink.sdk.result.controller.BLStdControlResult;

public class DeviceConfigTask extends AsyncTask<BLDNADevice, Void, Boolean> {

    /**
     * Shows the dialogs and toasts and starts the next screen; it is held for the whole task,
     * including the nested camera tasks and dialog callbacks.
     */
    private BaseActivity          mContext;
    /**
     * May be null at construction; doInBackground then fills it by pid, and it is later passed to
     * the next screen as INTENT_MODEL.
     */
    private ProductInfoResult.ProductDninfo mProductinfo;
    private BLRoomInfo            mRoomInfo;
    private BLProgressDialog      blProgressDialog;
    /**
     * Set from the first execute argument; every step after doInBackground reads it, and it
     * carries the paired id and key once pairing succeeds.
     */
    private BLDNADevice           mConfigDeviceInfo;
    private EControlApplication   mApplication;

    public DeviceConfigTask(BaseActivity context, BLRoomInfo roomInfo, ProductInfoResult.ProductDninfo productInfo) {
        this.mContext = context;
        this.mProductinfo = productInfo;
        this.mRoomInfo = roomInfo;

        // The cast requires the application object to be an EControlApplication; it supplies the
        // SDK utilities used for the script download.
        mApplication = (EControlApplication) context.getApplication();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Created on the UI thread before the background work starts, and dismissed in
        // onPostExecute whatever the result.
        blProgressDialog = BLProgressDialog.createDialog(mContext, null);
        blProgressDialog.show();
    }

    @Override
    protected Boolean doInBackground(BLDNADevice... device) {

        // Only the first argument is used; calling execute with no arguments would throw
        // ArrayIndexOutOfBoundsException here.
        mConfigDeviceInfo = device[0];

        if (mConfigDeviceInfo == null) {
            // False here leads to the download-failure toast in onPostExecute, not to the silent
            // stop.
            return false;
        }


        if (mProductinfo == null) {
            ProductInfoResult productInfoResult = BLProductManager.getInstance().queryProducInfo(mContext, mConfigDeviceInfo.getPid());
            if (productInfoResult == null || !productInfoResult.isSuccess() || productInfoResult.getProductinfo() == null) {
                // Returning null rather than false makes onPostExecute close the dialog without
                // any message.
                return null;
            }
            mProductinfo = productInfoResult.getProductinfo();
        }

        boolean pairSuccess = false;
        // A non-empty pDid skips pairing, so the device keeps whatever id and key it already
        // carries.
        if (TextUtils.isEmpty(mConfigDeviceInfo.getpDid())) {
            // Up to five attempts; the first success copies the returned id and key onto the
            // device. The j >= 4 branch ends the loop on the fifth failure, e.g. failures at j = 0
            // through 4 leave pairSuccess false, and the task returns null.
            for (int j = 0; j < 5; j++) {
                BLPairResult pairResult = BLLet.Controller.pair(mConfigDeviceInfo);
                if (pairResult.succeed()) {
                    mConfigDeviceInfo.setId(pairResult.getId());
                    mConfigDeviceInfo.setKey(pairResult.getKey());
                    pairSuccess = true;
                    break;
                } else if (j >= 4) {
                    pairSuccess = false;
                    break;
                }
            }
            if (!pairSuccess) {
                return null;
            }
        }

        // This synchronous download's result becomes the task result; only true reaches
        // switchActivity.
        return mApplication.mBLSDKUtils.downLoadDevUiScriptSync(mConfigDeviceInfo.getPid());
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        blProgressDialog.dismiss();

        // Null covers a failed product lookup or a failed pairing; the user gets no message in
        // either case.
        if (result == null) {
            return;
        } else if (!result) {
            BLCommonUtils.toastShow(mContext, R.string.downing_res_fail);
            return;
        }

        switchActivity(mConfigDeviceInfo);

    }

    private void switchActivity(BLDNADevice deviceInfo) {
        // If no profile exists for the pid, nothing further happens once the dialog closes.
        BLDevProfileInfo devProfile = BLProfileTools.queryProfileInfoByPid(deviceInfo.getPid());
        if (devProfile != null) {

            // Only the first suid's interface list is checked; a "tmrtsk" entry starts the
            // peak-time push, which runs on its own thread and does not hold up the navigation
            // below.
            if (devProfile.getSuids().get(0).getIntfsList().contains("tmrtsk")) {
                new SavePeakTimeThread(deviceInfo).start();
            }
            // This pid is handled as an Ezviz camera
            if (mConfigDeviceInfo.getPid().equals("00000000000000000000000021270000")) {
                addEzCamera();
            } else {
                // A smart-plug service category opens the smart-plug screen; every other category
                // goes to the common module screen.
                if (BLDevSrvConstans.isSPCategory(devProfile.getSrvs())) {
                    toSmartPlugConfigActivity();
                } else {
                    toCommonConfigActivity();
                }
            }
        }
    }

    /**
     * Sends the user's saved peak-time window to the device through a standard control call, with
     * up to three attempts.
     */
    private class SavePeakTimeThread extends Thread {

        private BLDNADevice       deviceInfo;
        private BLStdControlParam controlParam;

        public SavePeakTimeThread(BLDNADevice deviceInfo) {
            this.deviceInfo = deviceInfo;

            // Runs on the UI thread inside switchActivity. A value of the form "A-B" splits into
            // start A and end B; with no saved peak time, controlParam stays null and run does
            // nothing.
            UserPeakTimeInfo peakTimeInfo = AppContents.getSettingInfo().getPeakTimeInfo();
            if (peakTimeInfo != null && !TextUtils.isEmpty(peakTimeInfo.getPvetime())) {
                String[] time = peakTimeInfo.getPvetime().split("-");
                controlParam = BLDevCtrDataUtils.setPeakTime(time[0], time[1]);
            }
        }

        @Override
        public void run() {
            super.run();

            if(controlParam != null){
                // Stops at the first non-null result that succeeded; after three failures the push
                // is dropped without telling the user.
                for(int i=0; i<3; i++){
                    BLStdControlResult controlResult = BLLetWrapperUtil.dnaCtrl(deviceInfo.getPid(), deviceInfo.getDid(), null, controlParam);
                    if(controlResult != null && controlResult.succeed()){
                        break;
                    }
                }
            }
        }
    }

    /**
     * Registers the device with the SDK and asks it for its serial number; on success it refreshes
     * the camera access token and returns the serial, otherwise null.
     */
    @SuppressLint("StaticFieldLeak")
    private void addEzCamera() {
        new AsyncTask<Void, Void, String>() {

            BLProgressDialog progressDialog;

            @Override
            protected String doInBackground(Void... successCode) {

                BLLet.Controller.addDevice(mConfigDeviceInfo);
                BLPassthroughResult passthroughResult = null;
                for (int i = 0; i < 3; i++) {
                    // The loop keeps the last result, so the check below sees the attempt that
                    // succeeded or the third failure.
                    passthroughResult = BLLet.Controller.dnaPassthrough(mConfigDeviceInfo.getDid(), null, CameraAccessTokenHelper.getInstance().getSerialNum());
                    if (passthroughResult != null && passthroughResult.succeed()) {
                        break;
                    }
                }
                if (passthroughResult != null && passthroughResult.succeed()) {

                    final CameraHomeFragment.SerialNumberInfo serialNumberInfo = CameraAccessTokenHelper.getInstance().getSerialNum(passthroughResult.getData());
                    // Any code other than 0, or a null parse result, returns null, which
                    // onPostExecute turns into the serial-number failure toast.
                    if(serialNumberInfo != null && serialNumberInfo.getCode() == 0) {
                        EZBaseHttpResult ezBaseHttpResult;
                        // The token fetch is retried up to three times, but the serial is returned
                        // whether or not any attempt succeeded.
                        for (int i = 0; i < 3; i++) {
                            ezBaseHttpResult = CameraAccessTokenHelper.getInstance().getAccessTokenSync(mContext);
                            if (ezBaseHttpResult != null && ezBaseHttpResult.isSuccess()) {
                                break;
                            }
                        }
                        return serialNumberInfo.getSerial_number();
                    }
                    return null;
                }
                return null;
            }

            @Override
            public void onPreExecute() {
                progressDialog = BLProgressDialog.createDialog(mContext, null);
                progressDialog.show();
            }

            @Override
            protected void onPostExecute(String serialNumberInfo) {
                super.onPostExecute(serialNumberInfo);
                progressDialog.dismiss();

                if (!TextUtils.isEmpty(serialNumberInfo)) {
                    showEzCamVrfCodeDlg(serialNumberInfo);
                } else {
                    BLCommonUtils.toastShow(mContext, R.string.get_serial_nul_fail);
                }
            }
        }.executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
    }

    /**
     * Asks for the camera's verification code; cancelling or confirming an empty entry ends the
     * flow without a message.
     */
    private void showEzCamVrfCodeDlg(final String mSerialNo) {

        BLAlert.showEditDilog(mContext, mContext.getString(R.string.verify_code_title), null, null,
                null, mContext.getString(R.string.str_common_sure),
                mContext.getString(R.string.str_common_cancel), new BLAlert.BLEditDialogOnClickListener() {

                    @Override
                    public void onClinkCacel(String text) {

                    }

                    @Override
                    public void onClink(String text) {
                        if (!TextUtils.isEmpty(text)) {
                            doAddDev(mSerialNo, text);
                        }
                    }
                });
    }

    private void doAddDev(final String mSerialNo, String text) {
        new AddEzvizDevTask(mContext, new AddEzvizDevTask.TaskLisener() {
            BLProgressDialog progressDialog;

            @Override
            public void onPreExecute() {
                progressDialog = BLProgressDialog.createDialog(mContext, null);
                progressDialog.show();
            }

            @Override
            public void onPostExecute(BLDNADevice deviceInfo, int errorCode) {
                progressDialog.dismiss();

                // These four codes show the needs-unbind prompt, 20019 shows the
                // unbind-from-family prompt, and 120010 reopens the verification dialog so the
                // user can enter the code again.
                if (errorCode == 105001
                        || errorCode == 120022
                        || errorCode == 120024
                        || errorCode == 120013) {

                    CameraAccessTokenHelper.getInstance().showCameraNeedUnbind(mContext, null);
                } else if (errorCode == 20019) {
                    CameraAccessTokenHelper.getInstance().showCameraNeedUnbindFromFamily(mContext, null);
                } else if (errorCode == 120010) {
                    showEzCamVrfCodeDlg(mSerialNo);
                } else {

                    // 200 with a device opens the common module screen and also passes the serial
                    // as INTENT_EXTEND; 200 with a null device does nothing; any other code is
                    // shown as a raw number.
                    if (errorCode == 200) {
                        if (deviceInfo != null) {
                            Intent intent = new Intent();
                            intent.putExtra("INTENT_DEVICE", deviceInfo);
                            intent.putExtra("INTENT_ROOM", mRoomInfo);
                            intent.putExtra("INTENT_MODEL", mProductinfo);
                            intent.putExtra("INTENT_EXTEND", mSerialNo);
                            intent.setClass(mContext, AddModuleCommActivity.class);
                            mContext.startActivity(intent);
                        }
                    } else {
                        BLCommonUtils.toastShow(mContext, "Error code:" + errorCode);
                    }
                }
            }
        }, mSerialNo, text, mConfigDeviceInfo).executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
    }

    private void toSmartPlugConfigActivity() {
        Intent intent = new Intent();
        intent.putExtra("INTENT_DEVICE", mConfigDeviceInfo);
        intent.putExtra("INTENT_ROOM", mRoomInfo);
        intent.putExtra("INTENT_MODEL", mProductinfo);
        intent.setClass(mContext, SPJoinUpActivity.class);
        mContext.startActivity(intent);
    }

    /**
     * The plain path passes the same three extras the smart-plug path passes, without the serial
     * extra the camera path adds.
     */
    private void toCommonConfigActivity() {
        Intent intent = new Intent();
        intent.putExtra("INTENT_MODEL", mProductinfo);
        intent.putExtra("INTENT_DEVICE", mConfigDeviceInfo);
        intent.putExtra("INTENT_ROOM", mRoomInfo);
        intent.setClass(mContext, AddModuleCommActivity.class);
        mContext.startActivity(intent);
    }

    private void showMessage(final String message) {
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BLCommonUtils.toastShow(mContext, message);
            }
        });
    }
}
