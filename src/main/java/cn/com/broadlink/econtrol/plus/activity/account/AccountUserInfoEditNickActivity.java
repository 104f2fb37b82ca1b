/*
 * Prefills the input with the nickname from the cached user info (AppContents). On Done it trims
 * the input, refuses an empty result, and sends the nickname to the account service in
 * EditNickTask. Only after the service accepts it is the cached user info updated and the screen
 * closed. If the request fails, the cache keeps the old nickname.
 */
package cn.com.broadlink.econtrol.plus.activity.account;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.com.broadlink.account.BLAccount;
import cn.com.broadlink.base.BLBaseResult;
import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.http.BLHttpErrCode;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.InputTextView;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

/**
 * Edits the account's nickname, opened from the account and security screen with the one stored;
 * a saved nickname is stored in the user info, which that screen and the me tab read on resume.
 */
public class AccountUserInfoEditNickActivity extends TitleActivity {

    private InputTextView mNickView;
    private TextView mErrorHintView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_nickname_edit_layout);
        setTitle(R.string.str_account_nickname);
        setBackWhiteVisible();

        mNickView = (InputTextView) findViewById(R.id.nick_name_view);
        mErrorHintView = (TextView) findViewById(R.id.err_hint_view);
        mNickView.setTextHint(R.string.str_account_hint_nickname);
        // Starts from the cached nickname, so Done without edits sends the same name again.
        mNickView.setText(AppContents.getUserInfo().getUserNickName());
        findViewById(R.id.btn_done).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // Trimming means input of only spaces becomes empty and is refused; " Tom " is
                // sent as "Tom".
                String nickname = mNickView.getTextString().trim();
                if (TextUtils.isEmpty(nickname)) {
                    mErrorHintView.setText(R.string.str_account_nickname_empty);
                } else {
                    new EditNickTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, nickname);
                }
            }
        });
    }

    private class EditNickTask extends AsyncTask<String, Void, BLBaseResult> {
        private BLProgressDialog mProgressDialog;
        /**
         * Keeps the exact value sent, so onPostExecute stores what the service accepted, not
         * whatever the field holds by then.
         */
        private String mNickname;

        @Override
        protected void onPreExecute() {
            mErrorHintView.setText(null);
            mProgressDialog = BLProgressDialog.createDialog(AccountUserInfoEditNickActivity.this, null);
            mProgressDialog.show();
        }

        @Override
        protected BLBaseResult doInBackground(String... params) {
            // Written on the background thread and read in onPostExecute; AsyncTask makes this
            // write visible on the UI thread.
            mNickname = params[0];
            return BLAccount.modifyUserNickname(mNickname);
        }

        @Override
        protected void onPostExecute(BLBaseResult result) {
            mProgressDialog.dismiss();
            if (result != null && result.getError() == 0) {
                // The cache changes only after an error code of 0, so a failed request leaves the
                // old nickname in place.
                AppContents.getUserInfo().setUserNickName(mNickname);
                finish();
            } else if (result != null) {
                // A service error stays under the field, and the user can edit and retry.
                mErrorHintView.setText(BLHttpErrCode.getErrorMsg(AccountUserInfoEditNickActivity.this, result.getError()));
            } else {
                // A null result is reported as a network error.
                BLCommonUtils.toastShow(AccountUserInfoEditNickActivity.this, R.string.str_err_network);
            }
        }
    }
}
