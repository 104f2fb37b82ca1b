package cn.com.broadlink.econtrol.plus.common.camera;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;

import com.videogo.openapi.EZOpenSDK;

/**
 * Logs the camera SDK in with the sub-account token the app server gave (stored in the settings):
 * the SDK takes the token, and the settings record the login and its time (BLCameraInfo reads the
 * time to tell an expired login).
 */
public class CameraLoginTask extends AsyncTask<Void, Void, Boolean> {

    private final Context mContext;
    private final boolean mIsShowDialog;
    private BLProgressDialog mProgressDlg;

    public CameraLoginTask(Context context, boolean isShowDialog) {
        mContext = context;
        mIsShowDialog = isShowDialog;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (mIsShowDialog && mContext instanceof Activity) {
            mProgressDlg = BLProgressDialog.createDialog(mContext);
            mProgressDlg.show();
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        String token = AppContents.getSettingInfo().hikToken();
        if (TextUtils.isEmpty(token)) {
            return false;
        }
        EZOpenSDK.getInstance().setAccessToken(token);
        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        if (mProgressDlg != null) {
            mProgressDlg.dismiss();
            mProgressDlg = null;
        }
        AppContents.getSettingInfo().setHikLogin(result);
        if (result) {
            AppContents.getSettingInfo().setHikLoginTime(System.currentTimeMillis());
        }
    }
}
