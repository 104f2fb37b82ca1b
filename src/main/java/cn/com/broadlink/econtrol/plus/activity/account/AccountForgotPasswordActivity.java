/*
 * The two buttons feed one AsyncTask class, AccountTask, whose constructor flag picks the job.
 * False sends a recovery code to the typed e-mail; true resets the password with the e-mail, code
 * and new password. Each run clears the hint, shows a progress dialog, calls the account SDK off
 * the UI thread, then sorts the result. Success shows a toast and, after a reset, closes the
 * screen. An error code goes to the hint line, and a null result shows a network error toast.
 */
package cn.com.broadlink.econtrol.plus.activity.account;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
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
import cn.com.broadlink.econtrol.plus.view.InputTextView;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

/**
 * Password recovery, opened from the log-in screen (its forgot button, or the alert after a wrong
 * password): a code is sent to the account's e-mail as at sign-up, and the code sets a new
 * password (sign-up's rule); then the log-in screen is back to log in with it.
 */
public class AccountForgotPasswordActivity extends TitleActivity {

    private InputTextView mEmailView;
    private EditText mCodeView;
    private BLPasswordEditView mPwdEdit;
    private TextView mErrorHintView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_forgot_password_layout);
        setTitle(R.string.str_forgot_password);
        setBackWhiteVisible();

        mEmailView = (InputTextView) findViewById(R.id.account_email_view);
        mCodeView = (EditText) findViewById(R.id.verify_code);
        mPwdEdit = (BLPasswordEditView) findViewById(R.id.pwd_edit);
        mErrorHintView = (TextView) findViewById(R.id.err_hint_view);
        mEmailView.setTextHint(R.string.str_settings_safety_email);
        mEmailView.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        mPwdEdit.getEtPwd().setHint(R.string.str_account_new_password);

        findViewById(R.id.btn_get_code).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // As at sign-up, a code is sent only to an e-mail.
                if (!BLCommonUtils.isEmail(mEmailView.getTextString())) {
                    mErrorHintView.setText(R.string.str_account_hint_email);
                    return;
                }
                // Only the e-mail is passed, which is all the code request reads.
                new AccountTask(false).executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, mEmailView.getTextString());
            }
        });
        findViewById(R.id.btn_done).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                String code = mCodeView.getText().toString().trim();
                // The password is not trimmed, so spaces count toward its length: " abc1 " is 6
                // characters and passes the length check.
                String password = mPwdEdit.getEtPwd().getText().toString();
                // The password rule of sign-up: 6 characters at least, none Chinese.
                if (TextUtils.isEmpty(code)) {
                    mErrorHintView.setText(R.string.str_account_hint_verify_code);
                } else if (password.length() < 6 || BLCommonUtils.strContainCNChar(password)) {
                    mErrorHintView.setText(R.string.str_account_hint_password);
                } else {
                    // The argument order (e-mail, code, password) is the order doInBackground
                    // hands to retrievePassword as params[0] to params[2].
                    new AccountTask(true).executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR,
                            mEmailView.getTextString(), code, password);
                }
            }
        });
    }

    /** Sends the recovery code, or (reset) sets the new password with it. */
    private class AccountTask extends AsyncTask<String, Void, BLBaseResult> {
        /**
         * The flag is fixed per task instance. Each press creates a new task, since an AsyncTask
         * can be executed only once.
         */
        private final boolean mReset;
        private BLProgressDialog mProgressDialog;
        private String mEmail;

        AccountTask(boolean reset) {
            mReset = reset;
        }

        @Override
        protected void onPreExecute() {
            // Clearing the hint first removes a message left from an earlier check or request.
            mErrorHintView.setText(null);
            mProgressDialog = BLProgressDialog.createDialog(AccountForgotPasswordActivity.this, null);
            mProgressDialog.show();
        }

        @Override
        protected BLBaseResult doInBackground(String... params) {
            mEmail = params[0];
            // mEmail is kept only for the code-sent toast, which names the address the code went
            // to.
            return mReset ? BLAccount.retrievePassword(params[0], params[1], params[2]) : BLAccount.sendRetrieveVCode(params[0]);
        }

        @Override
        protected void onPostExecute(BLBaseResult result) {
            mProgressDialog.dismiss();
            if (result != null && result.getError() == 0) {
                if (mReset) {
                    BLCommonUtils.toastShow(AccountForgotPasswordActivity.this, R.string.str_account_password_reset_success);
                    // Finishing returns to the screen that opened this one, where the new password
                    // can be used.
                    finish();
                } else {
                    BLCommonUtils.toastShow(AccountForgotPasswordActivity.this, getString(R.string.common_account_delete_verify_code, mEmail));
                }
            } else if (result != null) {
                // Errors stay on this screen, so the user can correct the code or e-mail and try
                // again.
                mErrorHintView.setText(BLHttpErrCode.getErrorMsg(AccountForgotPasswordActivity.this, result.getError()));
            } else {
                BLCommonUtils.toastShow(AccountForgotPasswordActivity.this, R.string.str_err_network);
            }
        }
    }
}
