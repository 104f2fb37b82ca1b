/*
 * Displays the email passed in the INTENT_EMAIL extra, or an unbound notice when the extra is
 * empty, and sends the bind or modify button to AccountEmailEditActivity. When the user has a
 * password set, it first prompts for it and checks it off the UI thread in CheckPasswordTask. A
 * correct password is forwarded to the edit page together with the email. Session errors log the
 * user out and restart at AccountMainActivity, other errors re-show the prompt after a message,
 * and a null result shows a network toast. initView runs from both onCreate and onNewIntent, so
 * the screen reflects the latest delivered intent.
 */
package cn.com.broadlink.econtrol.plus.activity.account;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.com.broadlink.account.BLAccount;
import cn.com.broadlink.base.BLBaseResult;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.http.BLHttpErrCode;
import cn.com.broadlink.econtrol.plus.view.BLAlert;
import cn.com.broadlink.econtrol.plus.view.BLDialogOnClickListener;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

/**
 * Email information show and check password
 * 
 */
public class AccountEmailShowActivity extends TitleActivity {
    /**
     * UI Element
     */
    private TextView mEmailView;
    /**
     * Its label switches between bind and modify, depending on whether initView found an email.
     */
    private Button   mBindButton;
    /**
     * Email from the most recent intent; it may be null or empty and is forwarded unchanged to the
     * edit page.
     */
    private String   mEamilString;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_email_show_layout);
        setTitle(R.string.str_settings_safety_email);
        setBackWhiteVisible();
        // findView must precede setListener and initView, since both use the views it looks up.
        findView();
        setListener();
        initView(getIntent());
    }

    @Override
    protected void onNewIntent( Intent intent ) {
        super.onNewIntent(intent);
        // setIntent is not called, so getIntent() still returns the first intent; only this
        // initView call sees the new extra.
        initView(intent);
    }

    /**
     * findViewById
     */
    private void findView() {
        mEmailView = (TextView) findViewById(R.id.email_tv);
        mBindButton = (Button) findViewById(R.id.btn_bind);

    }

    /**
     * setListener
     */
    private void setListener() {
        mBindButton.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick( View view ) {
                // Users without a password skip verification, and the edit page then receives no
                // INTENT_PASSWORD extra.
                if(AppContents.getUserInfo().isPwdSetted()){
                    showInputPasswordAlert();
                } else {
                    gotoActivity();
                }
              
            }
        });

    }
    
    /**
     * Open the email edit page
     */
    private void gotoActivity(){
        Intent intent = new Intent();
        // Only the email is sent on this path, unlike the verified path in onPostExecute, which
        // also adds INTENT_PASSWORD.
        intent.putExtra("INTENT_EMAIL", mEamilString);
        intent.setClass(AccountEmailShowActivity.this, AccountEmailEditActivity.class);
        AccountEmailShowActivity.this.startActivity(intent);
    }

    /**
     * Ask the user to input the password
     */
    private void showInputPasswordAlert() {
        BLAlert.showPwdEditDilog(this, getString(R.string.str_settings_safety_verify_original_phone_password),
                getString(R.string.str_settings_safety_enter_original_email_password), null,
                getString(R.string.str_settings_safety_original_phone_password), getString(R.string.str_common_sure),
                getString(R.string.str_common_cancel), new BLAlert.BLEditDialogOnClickListener() {

                    @Override
                    public void onClink( String inputString ) {
                        // Empty input starts no check and nothing further is shown from here.
                        if(TextUtils.isEmpty(inputString)) {
                            return;
                        } else {
                            // A fresh task is created for every attempt, because an AsyncTask
                            // instance can be executed only once.
                            new CheckPasswordTask().execute(inputString);
                        }

                    }

                    @Override
                    public void onClinkCacel( String inputString ) {
                    }
                });

    }

    /**
     * Show password Error will show it again
     * 
     * @param result
     */
    private void showPasswordAlert( BLBaseResult result ) {
        String msg = getString(R.string.str_settings_safety_error_original_phone_password);
        // A wrong password shows a fixed message. Other codes use the mapped message, falling back
        // to the server's own message when the mapping returns null.
        if(result.getError() != BLHttpErrCode.ERR_WRONG_PASSWORD) {
            String error = BLHttpErrCode.getErrorMsg(this, result.getError());
            msg = error != null ? error : result.getMsg();
        }
        BLAlert.showDilog(this, null, msg, getString(R.string.str_common_sure), null, new BLDialogOnClickListener() {

            @Override
            public void onPositiveClick() {
                super.onPositiveClick();
                // Confirming the error reopens the prompt, so the user repeats until the check
                // succeeds or they cancel.
                showInputPasswordAlert();
            }

        });
    }

    /**
     * initView
     * 
     * @param intent
     */
    private void initView( Intent intent ) {
        // A missing extra gives null, which TextUtils.isEmpty treats the same as an empty string.
        mEamilString = intent.getStringExtra("INTENT_EMAIL");
        if(TextUtils.isEmpty(mEamilString)){
            mEmailView.setText(R.string.str_settings_safety_unbound_email);
            mBindButton.setText(R.string.str_settings_safety_bound_email);
        }else{
            mEmailView.setText(getString(R.string.str_settings_safety_email)+":"+mEamilString);
            mBindButton.setText(R.string.str_settings_satety_modify_email);
        }
    }

    /**
     * check password task
     * 
     */
    class CheckPasswordTask extends AsyncTask<String, Void, BLBaseResult> {

        private BLProgressDialog blProgressDialog;
        private String           userPassword;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is shown on the UI thread before the background work and dismissed first
            // in onPostExecute, whatever the outcome.
            blProgressDialog = BLProgressDialog.createDialog(AccountEmailShowActivity.this, null);
            blProgressDialog.show();
        }

        @Override
        protected BLBaseResult doInBackground( String... params ) {
            // Kept in a field so onPostExecute, running on the UI thread, can forward it to the
            // edit page.
            userPassword = params[0];
            return BLAccount.checkUserPassword(userPassword);
        }

        @Override
        protected void onPostExecute( BLBaseResult result ) {
            super.onPostExecute(result);
            blProgressDialog.dismiss();
            // An error code of 0 means the password was accepted.
            if(result != null && result.getError() == 0) {
                Intent intent = new Intent();
                intent.putExtra("INTENT_PASSWORD", userPassword);
                intent.putExtra("INTENT_EMAIL", mEamilString);
                intent.setClass(AccountEmailShowActivity.this, AccountEmailEditActivity.class);
                AccountEmailShowActivity.this.startActivity(intent);
            } else if(result != null 
                    && (result.getError() == BLHttpErrCode.ERR_SESSION_INVALID||result.getError() == BLHttpErrCode.ERR_SESSION_EXPIRED
                    ||result.getError() == BLHttpErrCode.ERR_NOT_SIGNED_IN)) {
                // Covers the session-invalid, session-expired and not-signed-in codes.
                BLCommonUtils.toastShow(AccountEmailShowActivity.this, BLHttpErrCode.getErrorMsg(AccountEmailShowActivity.this, result.getError()));
                // Session is no longer valid: log out and return to the account page
                AppContents.getUserInfo().loginOut();
                // This static family info is shared across activities and is reset together with
                // the logout.
                HomePageActivity.mBlFamilyInfo = null;
                Intent intent = new Intent(AccountEmailShowActivity.this, AccountMainActivity.class);
                // CLEAR_TOP plus NEW_TASK removes activities above an existing AccountMainActivity
                // instead of stacking another one.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                AccountEmailShowActivity.this.startActivity(intent);
            } else if(result != null) {
                // Any other non-null error, including a wrong password, goes to the retry alert.
                showPasswordAlert(result);
            } else {
                // A null result is reported as a network failure.
                BLCommonUtils.toastShow(AccountEmailShowActivity.this, R.string.str_err_network);
            }
        }
    }
}
