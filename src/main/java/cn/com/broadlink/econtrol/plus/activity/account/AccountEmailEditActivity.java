/*
 * Two buttons drive one AsyncTask class, EmailTask. The get-code button passes only the typed
 * e-mail; the done button passes the e-mail and the code. The task tells the two jobs apart by how
 * many strings it gets. Each run shows a progress dialog, calls the account SDK off the UI thread
 * and sorts the result into four outcomes in onPostExecute.
 */
package cn.com.broadlink.econtrol.plus.activity.account;

import android.content.Intent;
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
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.common.app.BLUserInfoUint;
import cn.com.broadlink.econtrol.plus.http.BLHttpErrCode;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.InputTextView;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

/**
 * Binds or changes the account's e-mail, opened from the e-mail page ({@link AccountEmailShowActivity})
 * with the bound e-mail ({@code INTENT_EMAIL}) and, once checked, the account's password
 * ({@code INTENT_PASSWORD}, never shown). A code is sent to the new e-mail as at sign-up; with it
 * the account takes the new e-mail, which the e-mail page is handed back (its onNewIntent).
 */
public class AccountEmailEditActivity extends TitleActivity {

    private InputTextView mEmailView;
    private EditText mCodeView;
    private TextView mErrorHintView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_email_edit_layout);
        setTitle(R.string.str_account_email_edit);
        setBackWhiteVisible();

        mEmailView = (InputTextView) findViewById(R.id.account_email_view);
        mCodeView = (EditText) findViewById(R.id.verify_code);
        mErrorHintView = (TextView) findViewById(R.id.err_hint_view);
        mEmailView.setTextHint(R.string.str_settings_safety_email);
        mEmailView.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        findViewById(R.id.btn_get_code).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // As at sign-up, a code is sent only to an e-mail.
                if (!BLCommonUtils.isEmail(mEmailView.getTextString())) {
                    mErrorHintView.setText(R.string.str_account_hint_email);
                    return;
                }
                // A single argument makes the task send a code rather than change the e-mail.
                new EmailTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, mEmailView.getTextString());
            }
        });
        findViewById(R.id.btn_done).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                String code = mCodeView.getText().toString().trim();
                if (TextUtils.isEmpty(code)) {
                    mErrorHintView.setText(R.string.str_account_hint_verify_code);
                } else {
                    // The e-mail goes as it stands in the field at this moment, together with the
                    // trimmed code; two arguments select the change path.
                    new EmailTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, mEmailView.getTextString(), code);
                }
            }
        });
    }

    /** Sends the code to the new e-mail, or (with the code) changes the account's e-mail. */
    private class EmailTask extends AsyncTask<String, Void, BLBaseResult> {
        private BLProgressDialog mProgressDialog;
        private String mEmail;
        private boolean mChange;

        @Override
        protected void onPreExecute() {
            // Clearing the hint first keeps an earlier error from staying on screen while a new
            // request runs.
            mErrorHintView.setText(null);
            mProgressDialog = BLProgressDialog.createDialog(AccountEmailEditActivity.this, null);
            mProgressDialog.show();
        }

        @Override
        protected BLBaseResult doInBackground(String... params) {
            mEmail = params[0];
            // Both fields are set on the worker thread and read in onPostExecute, which AsyncTask
            // runs after doInBackground, so they are ready by then.
            mChange = params.length > 1;
            // The password comes from the opening intent, not from this form. The change call gets
            // the e-mail, the password and the code in that order.
            return mChange ? BLAccount.modifyEmail(mEmail, getIntent().getStringExtra("INTENT_PASSWORD"), params[1])
                    : BLAccount.sendModifyVCode(mEmail);
        }

        @Override
        protected void onPostExecute(BLBaseResult result) {
            mProgressDialog.dismiss();
            // An error code of 0 means success, and !mChange picks the code-sent case, so the next
            // branch is a successful change.
            if (result != null && result.getError() == 0 && !mChange) {
                BLCommonUtils.toastShow(AccountEmailEditActivity.this, getString(R.string.common_account_delete_verify_code, mEmail));
            } else if (result != null && result.getError() == 0) {
                // The account logs in with the new e-mail from now on: the stored user name follows.
                BLUserInfoUint user = AppContents.getUserInfo();
                // The stored user name is replaced only when it was the old e-mail, compared
                // case-insensitively, so names that differ only in letter case still match. Every
                // other stored field is passed back unchanged.
                if (user.getUserName() != null && user.getUserName().equalsIgnoreCase(getIntent().getStringExtra("INTENT_EMAIL"))) {
                    user.login(user.getUserId(), mEmail, null, user.getUserNickName(), user.getUserIconPath(), user.getSex(),
                            user.getBirthday(), user.getSession(), user.getPWDFlag(), user.getCountryCode());
                }
                BLCommonUtils.toastShow(AccountEmailEditActivity.this, R.string.str_account_email_changed);
                Intent intent = new Intent(AccountEmailEditActivity.this, AccountEmailShowActivity.class);
                intent.putExtra("INTENT_EMAIL", mEmail);
                // CLEAR_TOP with SINGLE_TOP reuses the e-mail page already in the stack: the
                // screens above it close, and it receives this intent in onNewIntent instead of
                // being created again.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
            } else if (result != null) {
                // A non-zero error code is turned into a readable message in the hint line. A null
                // result is taken as a network failure and shown as a toast.
                mErrorHintView.setText(BLHttpErrCode.getErrorMsg(AccountEmailEditActivity.this, result.getError()));
            } else {
                BLCommonUtils.toastShow(AccountEmailEditActivity.this, R.string.str_err_network);
            }
        }
    }
}
