/*
 * Collects the code, a nickname and a password for the e-mail passed in the arguments, then
 * registers the account in a background task. The click listener checks the code and the password
 * first. RegisterTask sends them with the stored e-mail. On success the host activity replaces
 * this fragment with a fresh log-in fragment and clears the back stack; on failure the error shows
 * here.
 */
package cn.com.broadlink.econtrol.plus.activity.account.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.com.broadlink.account.BLAccount;
import cn.com.broadlink.base.BLBaseResult;
import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.account.AccountMainActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.http.BLHttpErrCode;
import cn.com.broadlink.econtrol.plus.view.BLPasswordEditView;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.InputTextView;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

/**
 * Last step of sign-up: the e-mail of the step before (argument {@code INTENT_VALUE}) with the code
 * sent to it, a nickname and a password. It registers the account; the account screen then goes
 * back to the log-in fragment to log in with it.
 */
public class SignUpInfoCompleteFragmnet extends AccountBaseFragemt {

    /**
     * The e-mail to register; null when the fragment was created without arguments.
     */
    private String mAccount;
    private EditText mCodeView;
    private InputTextView mNickView;
    private BLPasswordEditView mPwdEdit;
    private TextView mErrorHintView;
    private Button mDoneBtn;

    @Override
    public View setContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.sign_up_info_complete_layout, container, false);
        mAccount = getArguments() != null ? getArguments().getString("INTENT_VALUE") : null;
        ((TextView) contentView.findViewById(R.id.account_view)).setText(mAccount);
        mCodeView = (EditText) contentView.findViewById(R.id.verify_code);
        mNickView = (InputTextView) contentView.findViewById(R.id.nick_name_view);
        mPwdEdit = (BLPasswordEditView) contentView.findViewById(R.id.pwd_edit);
        mErrorHintView = (TextView) contentView.findViewById(R.id.err_hint_view);
        mDoneBtn = (Button) contentView.findViewById(R.id.btn_sign_up);
        mNickView.setTextHint(R.string.str_account_hint_nickname);
        mDoneBtn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // The code is trimmed, but the password is not, so spaces typed in it count toward
                // its length.
                String code = mCodeView.getText().toString().trim();
                String password = mPwdEdit.getEtPwd().getText().toString();
                // Same password rule as the log-in screen: 6 characters at least, none Chinese.
                if (TextUtils.isEmpty(code)) {
                    // The code is checked before the password, so with both wrong only the code
                    // hint shows.
                    mErrorHintView.setText(R.string.str_account_hint_verify_code);
                } else if (password.length() < 6 || BLCommonUtils.strContainCNChar(password)) {
                    mErrorHintView.setText(R.string.str_account_hint_password);
                } else {
                    mErrorHintView.setText(null);
                    // The order (code, password, nickname) is the params[0..2] order
                    // doInBackground reads. The nickname may be empty here.
                    new RegisterTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR,
                            code, password, mNickView.getTextString());
                }
            }
        });
        return contentView;
    }

    private class RegisterTask extends AsyncTask<String, Void, BLBaseResult> {
        private BLProgressDialog mProgressDialog;

        @Override
        protected void onPreExecute() {
            mProgressDialog = BLProgressDialog.createDialog(getActivity(), null);
            mProgressDialog.show();
        }

        @Override
        protected BLBaseResult doInBackground(String... params) {
            // An empty nickname is sent as null rather than "".
            String nickname = TextUtils.isEmpty(params[2]) ? null : params[2];
            // BLAccount.register takes (account, password, nickname, code), not the order in which
            // the task receives its params.
            return BLAccount.register(mAccount, params[1], nickname, params[0]);
        }

        @Override
        protected void onPostExecute(BLBaseResult result) {
            // When the fragment is no longer attached, it returns before touching the activity or
            // its views.
            if (getActivity() == null) {
                return;
            }
            // Dismissed before the branches, so every outcome closes the dialog.
            mProgressDialog.dismiss();
            if (result != null && result.getError() == 0) {
                // On success the back stack is cleared and the log-in fragment is shown with no
                // bottom bar, so Back does not return to the sign-up steps.
                BLCommonUtils.toastShow(getActivity(), R.string.str_account_signup_success);
                ((AccountMainActivity) getActivity()).addFragment(new LoginFragement(), true, null);
            } else if (result != null) {
                // The service error code is shown as text, and the fields keep their input for a
                // retry.
                mErrorHintView.setText(BLHttpErrCode.getErrorMsg(getActivity(), result.getError()));
            } else {
                // A null result is reported as a network error.
                BLCommonUtils.toastShow(getActivity(), R.string.str_err_network);
            }
        }
    }
}
