/*
 * Checks the new password locally, then sends the old and new passwords to the account service on
 * a background executor while a progress dialog shows. The click listener starts
 * ChangePasswordTask with the old password first and the new one second. The task's result decides
 * the outcome: success closes the screen, a service error code stays as text under the fields for
 * another try, and no result at all counts as a network failure.
 */
package cn.com.broadlink.econtrol.plus.activity.account;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.com.broadlink.account.BLAccount;
import cn.com.broadlink.base.BLBaseResult;
import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.http.BLHttpErrCode;
import cn.com.broadlink.econtrol.plus.view.BLPasswordEditView;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

/**
 * Changes the signed-in account's password, opened from the account and security screen: the old
 * password (checked by the account service) and a new one (sign-up's rule).
 */
public class AccountPasswordChangeActivity extends TitleActivity {

    /**
     * Both fields are BLPasswordEditView; their text is read through getEtPwd().
     */
    private BLPasswordEditView mOldPwdEdit;
    private BLPasswordEditView mPwdEdit;
    private TextView mErrorHintView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_password_change_layout);
        setTitle(R.string.str_account_password_change);
        setBackWhiteVisible();

        mOldPwdEdit = (BLPasswordEditView) findViewById(R.id.old_pwd_edit);
        mPwdEdit = (BLPasswordEditView) findViewById(R.id.pwd_edit);
        mErrorHintView = (TextView) findViewById(R.id.err_hint_view);
        mOldPwdEdit.getEtPwd().setHint(R.string.str_account_old_password);
        mPwdEdit.getEtPwd().setHint(R.string.str_account_new_password);
        findViewById(R.id.btn_done).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                String password = mPwdEdit.getEtPwd().getText().toString();
                // Only the new password is checked here, for example "abc12" (5 characters) is
                // refused. The old one is sent as typed and judged by the service.
                if (password.length() < 6 || BLCommonUtils.strContainCNChar(password)) {
                    mErrorHintView.setText(R.string.str_account_hint_password);
                } else {
                    // The argument order (old, new) is the order doInBackground reads as params[0]
                    // and params[1].
                    new ChangePasswordTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR,
                            mOldPwdEdit.getEtPwd().getText().toString(), password);
                }
            }
        });
    }

    private class ChangePasswordTask extends AsyncTask<String, Void, BLBaseResult> {
        private BLProgressDialog mProgressDialog;

        @Override
        protected void onPreExecute() {
            // Clears the message of an earlier failed try so it does not stay visible while the
            // new request runs.
            mErrorHintView.setText(null);
            mProgressDialog = BLProgressDialog.createDialog(AccountPasswordChangeActivity.this, null);
            mProgressDialog.show();
        }

        @Override
        protected BLBaseResult doInBackground(String... params) {
            // Blocking service call, run on the executor thread, not the UI thread.
            return BLAccount.modifyPassword(params[0], params[1]);
        }

        @Override
        protected void onPostExecute(BLBaseResult result) {
            // Dismissed before the branches, so the dialog closes whatever the result.
            mProgressDialog.dismiss();
            // An error code of 0 means the password was changed.
            if (result != null && result.getError() == 0) {
                BLCommonUtils.toastShow(AccountPasswordChangeActivity.this, R.string.str_account_password_changed);
                finish();
            } else if (result != null) {
                // A non-zero code is turned into readable text by BLHttpErrCode, and the screen
                // stays open.
                mErrorHintView.setText(BLHttpErrCode.getErrorMsg(AccountPasswordChangeActivity.this, result.getError()));
            } else {
                // A null result is reported as a network error.
                BLCommonUtils.toastShow(AccountPasswordChangeActivity.this, R.string.str_err_network);
            }
        }
    }
}
