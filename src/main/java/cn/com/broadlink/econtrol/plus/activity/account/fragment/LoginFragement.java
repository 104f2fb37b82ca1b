/*
 * Login screen shown inside AccountMainActivity. The login button is enabled only while the
 * account is an email or phone number and the password has at least 6 characters with no Chinese
 * characters. A click runs LoginTask only if the agreement box is ticked. LoginTask logs in off
 * the UI thread, stores the session in AppContents, sets up the family manager and pulls the cloud
 * family data. It then opens HomePageActivity or WelcomeHomePageActivity and finishes the host.
 * Register first opens PrivacyTermActivity for a result and adds SignUpFragment only when the
 * terms come back accepted.
 */
package cn.com.broadlink.econtrol.plus.activity.account.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.com.broadlink.account.BLAccount;
import cn.com.broadlink.base.BLLoginResult;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.activity.PrivacyTermActivity;
import cn.com.broadlink.econtrol.plus.activity.SelectServerActivity;
import cn.com.broadlink.econtrol.plus.activity.WelcomeHomePageActivity;
import cn.com.broadlink.econtrol.plus.activity.account.AccountForgotPasswordActivity;
import cn.com.broadlink.econtrol.plus.activity.account.AccountMainActivity;
import cn.com.broadlink.econtrol.plus.base.cordova.BaseCordovaActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLSpanUtils;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.common.app.AppServiceManager;
import cn.com.broadlink.econtrol.plus.http.BLHttpErrCode;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.view.BLAlert;
import cn.com.broadlink.econtrol.plus.view.BLDialogOnClickListener;
import cn.com.broadlink.econtrol.plus.view.BLPasswordEditView;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.InputTextView;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

/**
 * Every listener and task here reaches the host through mActivity, which onCreate sets before any
 * view is built.
 */
public class LoginFragement extends AccountBaseFragemt {
    /**
     * Request code for the privacy terms page
     */
    private final int           REQUEST_PRIVACY = 9;
    /**
     * Account Login Activity
     */
    private AccountMainActivity mActivity;
    /**
     * Account View
     */
    private InputTextView       mAccoutView;

    /**
     * Agree CheckBox
     */
    private CheckBox            mAgreeCheck;
    /**
     * 同意服务协议
     */
    private TextView            mAgreeContent;
    /**
     * Login Button
     */
    private Button              mLoginBtn;
    /**
     * Forgot Button
     */
    private Button              mForgotBtn;
    /**
     * Register Button
     */
    private Button              mRegisterBtn;
    /**
     * Facebook Login Button
     */
    private ImageButton         mFaceBookLoginBtn;
    /**
     * WeChat Login Button
     */
    private ImageButton         mWeChatLoginBtn;
    /**
     * Password View
     */
    private BLPasswordEditView  mPwdEdit;
    /**
     * Select Server
     */
    private TextView            mBtnSelectServer;
    /**
     * Third Layout
     */
    private FrameLayout         mThirdPlatformLayout;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast throws ClassCastException if any other activity hosts this fragment;
        // taobaoWebLogin, addFragment, getNotifyUrl and mClearGesturePassword are all reached
        // through it.
        mActivity = (AccountMainActivity) getActivity();
    }

    @Override
    public View setContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.login_fragment_layout, container, false);
        // findView must run first, because setListener and initView dereference the view fields it
        // assigns; listeners are attached before initView fills in the saved user name.
        findView(contentView);
        setListener();
        initView();
        initAgreeView();
        return contentView;
    }

    private void findView(View contentView) {
        mAccoutView = (InputTextView) contentView.findViewById(R.id.account_view);
        mAgreeCheck = (CheckBox) contentView.findViewById(R.id.cb_agree);
        mAgreeContent = (TextView) contentView.findViewById(R.id.tv_agree_content);
        mLoginBtn = (Button) contentView.findViewById(R.id.btn_login);
        mForgotBtn = (Button) contentView.findViewById(R.id.btn_forget);
        mRegisterBtn = (Button) contentView.findViewById(R.id.btn_register);
        mFaceBookLoginBtn = (ImageButton) contentView.findViewById(R.id.btn_login_facebook);
        mWeChatLoginBtn = (ImageButton) contentView.findViewById(R.id.btn_login_wechat);
        mPwdEdit = (BLPasswordEditView) contentView.findViewById(R.id.pwd_edit);
        mBtnSelectServer = (TextView) contentView.findViewById(R.id.tv_select_server);
        mThirdPlatformLayout = (FrameLayout) contentView.findViewById(R.id.third_platform_layout);
        // Hide third-party login
        mThirdPlatformLayout.setVisibility(View.GONE);
    }


    private void initAgreeView() {
        // Builds the sentence "have read" + privacy terms + "and" + user agreement, where only the
        // two term parts are tappable.
        String name = getString(R.string.terms_have_read);
        String termsPrivacy = getString(R.string.terms_privacy);
        String and = getString(R.string.common_and);
        String termsAgreement = getString(R.string.terms_agreement);

        BLSpanUtils spanUtils = new BLSpanUtils();
        spanUtils.append(name);
        // The privacy part opens the privacy notice URL in BaseCordovaActivity through
        // toUrlActivity.
        spanUtils.append(termsPrivacy).setSpans(new Clickable(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                toUrlActivity(BLApiUrls.PRIVACY_NOTICE, getString(R.string.str_title_privacy_statement));
            }
        }),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanUtils.append(and);
        // The agreement part opens the user agreement URL the same way.
        spanUtils.append(termsAgreement).setSpans(new Clickable(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                toUrlActivity(BLApiUrls.USER_AGREEMENT, getString(R.string.str_user_agree));
            }
        }),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        mAgreeContent.setText(spanUtils.create());
        // A ClickableSpan only receives taps when the TextView uses LinkMovementMethod.
        mAgreeContent.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void initServerView() {
        // The value is passed to getString, so it is a string resource id; any value of 0 or below
        // falls back to the China server label.
        int serverName = AppServiceManager.getInstance().getServerName();
        mBtnSelectServer.setText(getString(serverName>0?serverName:R.string.str_select_server_china));

    }


    @Override
    public void onResume() {
        super.onResume();
        // Refreshed on every resume rather than once, so the label changes after returning from
        // SelectServerActivity.
        initServerView();
    }

    private void setListener() {
        // Facebook Login Button click
        mFaceBookLoginBtn.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                // In a Chinese locale the same button starts the Taobao web login instead of
                // Facebook; initView picks the matching icon with the same test.
                if (BLCommonUtils.isZh(getActivity())) {
                    mActivity.taobaoWebLogin();
                } else {
                    mActivity.faceBookLogin();
                }
            }
        });
        mWeChatLoginBtn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                mActivity.weChatLogin();
            }
        });
        // Account EditView TextChanged
        mAccoutView.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each account edit re-checks both fields, so the button reflects the current
                // password too.
                mLoginBtn.setEnabled(checkInputNameAndPassword(
                        mAccoutView.getTextString(), mPwdEdit.getEtPwd().getText().toString()));
            }
        });

        // Password EditView TextChanged
        mPwdEdit.setOnTextChangeListener(new BLPasswordEditView.BLOnTextChangedListener() {

            @Override
            public void onTextChanged(Editable s) {
                // Uses the new password text passed in, together with the current account text.
                mLoginBtn.setEnabled(checkInputNameAndPassword(
                        mAccoutView.getTextString(), s.toString()));
            }
        });

        // Login Button click
        mLoginBtn.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                String account = mAccoutView.getTextString();
                String password = mPwdEdit.getEtPwd().getText().toString();

                // The checkbox is not part of the enable check, so an enabled button can still be
                // blocked here by the agreement alert.
                if (mAgreeCheck.isChecked()) {
                    // A new task is created per click because an AsyncTask instance can be
                    // executed only once.
                    LoginTask loginTask = new LoginTask();
                    loginTask.execute(account, password);

                } else {
                    showAgreeAlert();
                }
            }
        });

        // Forgot Button click
        mForgotBtn.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                toActivity(AccountForgotPasswordActivity.class);
            }
        });

        // Register Button click
        mRegisterBtn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                Intent intent = new Intent(mActivity,PrivacyTermActivity.class);
                // Started for a result so onActivityResult can continue to sign-up only after the
                // terms are accepted.
                startActivityForResult(intent,REQUEST_PRIVACY);
            }
        });
        mBtnSelectServer.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                toActivity(SelectServerActivity.class);
            }
        });
    }


    private void showAgreeAlert(){
        // Only the first button text is given (the second is null), and the positive handler does
        // nothing beyond the base call, so the dialog only informs.
        BLAlert.showDilog(getActivity(),getString(R.string.str_common_hint),getString(R.string.terms_accept_first),getString(R.string.str_common_done),null,new BLDialogOnClickListener(){
            @Override
            public void onPositiveClick() {
                super.onPositiveClick();
            }
        });
    }
    /**
     * 跳转到SignUp界面
     */
    private void toSignUpFragment(){
        SignUpFragment signup = new SignUpFragment();
        mActivity.addFragment(signup, false, AccountMainActivity.BottomBar.Login);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Example: RESULT_OK with INTENT_CONFIG_FLAG true opens sign-up; a cancelled result, null
        // data or a missing flag leaves the login screen as it is.
        if(resultCode== Activity.RESULT_OK){
            switch (requestCode) {
                case REQUEST_PRIVACY:
                    if (data != null && data.getBooleanExtra("INTENT_CONFIG_FLAG", false)) {
                        toSignUpFragment();
                    }
                    break;
            }
        }
    }

    /**
     * Check Account Input
     */
    private boolean checkInputNameAndPassword(String accountName, String password) {

        if (accountName.length() <= 0 || (!BLCommonUtils.isEmail(accountName) && !BLCommonUtils.isPhone(accountName))
                || password.length() < 6 || BLCommonUtils.strContainCNChar(password)) {
            return false;
        }
        return true;
    }

    private void initView() {
        mAccoutView.setTextHint(R.string.str_account_hint_account);
        // Email-address input type so the keyboard suits an email or phone account.
        mAccoutView.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        // Prefills the last stored user name so a returning user only types the password.
        mAccoutView.setText(AppContents.getUserInfo().getUserName());
        if (BLCommonUtils.isZh(getActivity())) {
            mFaceBookLoginBtn.setImageResource(R.drawable.icon_login_taobao);
        } else {
            mFaceBookLoginBtn.setImageResource(R.drawable.icon_login_facebook);
        }
    }

    /**
     * error alert
     *
     * @param loginResult
     */
    private void loginErrAlert(BLLoginResult loginResult) {

        // A wrong password or an unregistered account gets a dialog whose positive button leads to
        // password recovery and whose other button retries; every other error code becomes a toast
        // with its mapped message.
        if (loginResult.getError() == BLHttpErrCode.ERR_WRONG_PASSWORD
                || loginResult.getError() == BLHttpErrCode.ERR_ACCOUNT_NOT_REGISTERED) {
            BLAlert.showDilog(getActivity(), getString(R.string.str_trouble_logging_in),
                    getString(R.string.str_trouble_logging_in_hint),
                    getString(R.string.str_get_started), getString(R.string.str_try_again), new BLDialogOnClickListener() {
                        @Override
                        public void onPositiveClick() {
                            super.onPositiveClick();
                            toActivity(AccountForgotPasswordActivity.class);
                        }
                    });
        } else {
            BLCommonUtils.toastShow(getActivity(), BLHttpErrCode.getErrorMsg(getActivity(), loginResult.getError()));
        }
    }

    /**
     * Goto Activity
     *
     * @param clazz
     */
    private <T> void toActivity(Class<T> clazz) {
        Intent intent = new Intent();
        // The host's notify URL is forwarded only when non-empty; the target activity is then
        // responsible for using it.
        String notifyUrl = mActivity.getNotifyUrl();
        if (!TextUtils.isEmpty(notifyUrl)) {
            intent.putExtra("INTENT_URL", notifyUrl);
        }
        // Every target gets PAGE_HOME as the page id, including the forgot-password and
        // server-selection screens.
        intent.putExtra("INTENT_PAGE_ID", HomePageActivity.PAGE_HOME);
        intent.setClass(getActivity(), clazz);
        startActivity(intent);
    }

    /**
     * go to html page
     *
     * @param url
     * @param title
     */
    private void toUrlActivity(String url, String title) {
        Intent intent = new Intent();
        intent.putExtra("INTENT_TITLE", title);
        intent.putExtra("INTENT_URL", url);
        intent.setClass(getActivity(), BaseCordovaActivity.class);
        startActivity(intent);
    }

    /**
     * Login Task
     */
    private class LoginTask extends AsyncTask<String, Void, Boolean> {
        /**
         * Progress Dialog
         */
        private BLProgressDialog blProgressDialog;
        /**
         * Login Result
         */
        private BLLoginResult    loginResult;
        /**
         * Account Input
         */
        private String           userName;
        /**
         * Password Input
         */
        private String           userPassword;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress dialog is created on the UI thread before doInBackground starts, and
            // onPostExecute dismisses it.
            blProgressDialog = BLProgressDialog.createDialog(getActivity(), R.string.str_account_loggingin);
            blProgressDialog.show();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Cleared first so onPostExecute never sees a stale result; a null result there means
            // the login produced no response and is shown as a network error.
            loginResult = null;
            // Login request
            userName = params[0];
            userPassword = params[1];

            // Blocking network call, hence its place in doInBackground.
            loginResult = BLAccount.login(userName, userPassword);

            // Error code 0 means success; any other code skips the local setup, and onPostExecute
            // reports it through loginErrAlert.
            if (loginResult != null && loginResult.getError() == 0) {
                // Stores user id, name, password, profile fields and login session so later
                // screens and the next launch can use them.
                AppContents.getUserInfo().login(loginResult.getUserid(), userName, userPassword,
                        loginResult.getNickname(), loginResult.getIconpath(), loginResult.getSex(), loginResult.getBirthday(),
                        loginResult.getLoginsession(), loginResult.getPwdflag(), loginResult.getCountrycode());
                // The family manager is initialised for the new user id before the cloud family
                // data is pulled into the local database.
                mApplication.mBLFamilyManager.init(getHelper(), AppContents.getUserInfo().getUserId());
                // The sync result decides the next screen: true leads to HomePageActivity, false
                // to WelcomeHomePageActivity.
                return mApplication.mBLFamilyManager.checkoutCloudBaseFamilyDataToDB(getHelper());
            }

            // Returned for a failed or missing login; onPostExecute tells this apart from a failed
            // sync by looking at loginResult.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Once the fragment has left its activity there is no screen to update, so it returns
            // before touching any view.
            if (blProgressDialog == null || getActivity() == null) {
                return;
            }
            blProgressDialog.dismiss();
            if (loginResult != null && loginResult.getError() == 0 && result != null) {
                // The host can ask for the local gesture password to be wiped on a successful
                // login.
                if (mActivity.mClearGesturePassword) {
                    // Clear local gesture password
                    AppContents.getSettingInfo().setGesturePassword(null);
                }

                if (result) {
                    toActivity(HomePageActivity.class);
                } else {
                    toActivity(WelcomeHomePageActivity.class);
                }
                // Finishing the host removes the login screen from the back stack after
                // navigation.
                getActivity().finish();
            } else if (loginResult != null && loginResult.getError() != 0) {
                // Login Err Alert
                loginErrAlert(loginResult);
            } else {
                // Reached only when loginResult is null, meaning no response came back.
                BLCommonUtils.toastShow(getActivity(), R.string.str_err_network);
            }
        }
    }

    private class Clickable extends ClickableSpan {
        private View.OnClickListener mListener;

        public Clickable(View.OnClickListener listener) {
            mListener = listener;
        }

        @Override
        public void onClick(View widget) {
            // Makes the tap highlight transparent so a tapped term is not drawn with a coloured
            // background.
            if (widget instanceof TextView) {
                ((TextView) widget).setHighlightColor(getResources().getColor(android.R.color.transparent));
            }
            mListener.onClick(widget);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            // Term links use the theme colour with no underline.
            ds.setColor(getContext().getResources().getColor(R.color.theme_normal));
            ds.setUnderlineText(false);
        }
    }
}
