package cn.com.broadlink.econtrol.plus.activity.family;

import android.os.AsyncTask;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.BaseActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;

/**
 * Creates a family of the given name for the signed-in user behind a progress dialog; a failure
 * is shown as a toast, a success handed to {@link #onCreated()} while the screen is still open.
 */
public abstract class CreateFamilyTask extends AsyncTask<Void, Void, Boolean> {
    protected final BaseActivity mActivity;
    private final String mName;
    private BLProgressDialog mProgressDialog;

    protected CreateFamilyTask(BaseActivity activity, String name) {
        mActivity = activity;
        mName = name;
    }

    @Override
    protected void onPreExecute() {
        mProgressDialog = BLProgressDialog.createDialog(mActivity, R.string.screens_creating_family);
        mProgressDialog.show();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return mActivity.mApplication.mBLFamilyManager.createFamily(mActivity.getHelper(), mName);
    }

    @Override
    protected void onPostExecute(Boolean success) {
        mProgressDialog.dismiss();
        if (mActivity.isFinishing()) {
            return;
        }
        if (success != null && success) {
            onCreated();
        } else {
            BLCommonUtils.toastShow(mActivity, R.string.screens_create_family_failed);
        }
    }

    protected abstract void onCreated();
}
