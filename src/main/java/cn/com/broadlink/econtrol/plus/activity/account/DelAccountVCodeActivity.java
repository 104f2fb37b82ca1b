/*
 * Asks the server to send an account-deletion verification code for the account passed in the
 * starting intent. The user enters the code, and once AccountDelPresenter accepts it, the code is
 * handed to DelAccountActivity. RequestVerifyCodeTask sends a code when the screen opens and again
 * from the re-request button. Each successful send starts a one-second countdown that keeps the
 * re-request button disabled until it reaches zero. The next button asks for confirmation, checks
 * the input locally, then asks the presenter to verify it; checkListener receives the outcome.
 */
package cn.com.broadlink.econtrol.plus.activity.account;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import cn.com.broadlink.account.BLAccount;
import cn.com.broadlink.account.result.BLGetUserPhoneAndEmailResult;
import cn.com.broadlink.base.BLBaseResult;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLRegexUtils;
import cn.com.broadlink.econtrol.plus.common.BLSpanUtils;
import cn.com.broadlink.econtrol.plus.http.BLHttpErrCode;
import cn.com.broadlink.econtrol.plus.mvp.presenter.AccountDelPresenter;
import cn.com.broadlink.econtrol.plus.view.BLAlert;
import cn.com.broadlink.econtrol.plus.view.BLDialogOnClickListener;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.BLToast;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

public class DelAccountVCodeActivity extends TitleActivity {

    @BindView(R.id.tv_tip)
    TextView mTvTip;
    @BindView(R.id.time_hint_view)
    TextView mTimeHintView;
    @BindView(R.id.tv_error)
    TextView mTvError;
    @BindView(R.id.btn_next)
    Button mBtNext;
    /**
     * 重新获取验证码
     */
    @BindView(R.id.reget_verity_code)
    Button mVerifyCodeBtn;
    @BindView(R.id.verify_code)
    EditText mVerifyCodeView;
    private AccountDelPresenter mAccountDelPresenter;
    /**
     * Non-null only while a countdown runs; startDelayTimer relies on this to avoid scheduling a
     * second timer, and stopDelayTimer sets it back to null.
     */
    private Timer               mVerfiyCodeDelayTimer;
    private static final int MAX_TIME = 60;

    private BLProgressDialog mProgessDialog;
    private String  mAccount;
    private Context mContext  = this;
    /**
     * Seconds left in the countdown; it changes only inside the timer's UI-thread runnable and is
     * reset to MAX_TIME when the countdown stops.
     */
    private int     mDelayTime = MAX_TIME;//倒计时时长

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_del_account_vcode);
        ButterKnife.bind(this);

        setTitle(R.string.common_account_delete_entrance);
        setBackWhiteVisible();
        // This account receives the code and appears in the tip text, so it is read before
        // initView and before the first code request.
        mAccount = getIntent().getStringExtra("INTENT_VALUE");
        mAccountDelPresenter = AccountDelPresenter.getInstance(mContext);
        initView();
        setListener();
        // A code is requested as soon as the screen opens, without waiting for the user.
        new RequestVerifyCodeTask().execute();
    }

    private void initView() {
        mProgessDialog = BLProgressDialog.createDialog(mContext);
        String format = String.format(getString(R.string.common_account_delete_verify_code), mAccount);
        String[] split = format.split(Pattern.quote(mAccount));
        BLSpanUtils spanUtils = new BLSpanUtils();
        spanUtils.append(split[0]).setForegroundColor(getResources().getColor(R.color.text_hint));
        spanUtils.append(mAccount).setBold().setForegroundColor(getResources().getColor(R.color.theme_normal));
        // When the account ends the text, split drops the trailing empty piece and returns one
        // element, so the second piece is optional.
        if (split.length > 1) {
            spanUtils.append(split[1]).setForegroundColor(getResources().getColor(R.color.text_hint));
        }
        mTvTip.setText(spanUtils.create());
    }

    private void setListener() {
        mBtNext.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {

                // An empty field only shows a toast; the confirmation dialog appears only when
                // something was typed.
                if (TextUtils.isEmpty(mVerifyCodeView.getText().toString())) {
                    BLToast.show(mContext, getString(R.string.str_account_hint_pw_phone));
                } else {
                    BLAlert.showDilog(DelAccountVCodeActivity.this,
                            getString(R.string.str_common_hint),
                            getString(R.string.common_pop_up_delete_account_content),
                            getString(R.string.str_common_delete),
                            getString(R.string.str_common_cancel),
                            new BLDialogOnClickListener() {
                                @Override
                                public void onPositiveClick() {
                                    super.onPositiveClick();
                                    // Input made only of whitespace, or flagged for special
                                    // characters or emoji, gets an inline error and is not sent to
                                    // the presenter.
                                    if (BLRegexUtils.isSpecialChar(mVerifyCodeView.getText().toString()) || BLRegexUtils
                                            .isEmoji(mVerifyCodeView.getText().toString()) || mVerifyCodeView.getText().toString().trim().length() == 0) {
                                        mTvError.setVisibility(View.VISIBLE);
                                        mTvError.setText(getString(R.string.common_general_cannot_cantain_special_characters));
                                    } else {
                                        mAccountDelPresenter.checkVerifyCode(mAccount, mVerifyCodeView.getText().toString(), mProgessDialog, checkListener);
                                    }
                                }
                            }
                    );
                }
            }
        });

        mVerifyCodeBtn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                new RequestVerifyCodeTask().execute();
            }
        });
    }

    private void toDestroyActivity() {
        // Forwarded unchanged, so the next screen gets the same parcel this one was started with.
        BLGetUserPhoneAndEmailResult getUserPhoneAndEmailResult = getIntent().getParcelableExtra("INTENT_DATA");
        Intent intent = new Intent(this, DelAccountActivity.class);
        intent.putExtra("INTENT_ACCOUNT", mAccount);
        intent.putExtra("INTENT_CODE", mVerifyCodeView.getText().toString());
        intent.putExtra("INTENT_DATA", getUserPhoneAndEmailResult);
        startActivity(intent);
        // Finishing removes this screen from the back stack, so going back from the deletion
        // screen does not return here.
        finish();

    }

    /**
     * Error text goes to the inline error view; on success the progress dialog is dismissed before
     * moving to the next screen.
     */
    private AccountDelPresenter.ICheckVCodeListener checkListener = new AccountDelPresenter.ICheckVCodeListener() {
        @Override
        public void showErrorTip(String error) {
            mTvError.setVisibility(View.VISIBLE);
            mTvError.setText(error);
        }

        @Override
        public void checkVCodeSuccess() {
            mProgessDialog.dismiss();
            toDestroyActivity();
        }
    };

    /**
     * 开始倒计时
     */
    private void startDelayTimer() {
        if (mVerfiyCodeDelayTimer == null) {
            mVerfiyCodeDelayTimer = new Timer();
            // Fires at once and then every 1000 ms; each tick hops to the UI thread, so the view
            // updates and the counter change happen on the main thread. The first tick turns 60
            // into 59, so the hint counts 59 down to 0, and at 0 the timer is stopped.
            mVerfiyCodeDelayTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mVerifyCodeBtn.setClickable(false);
                            mVerifyCodeBtn.setTextColor(getResources().getColor(R.color.gray));
                            mTimeHintView.setVisibility(View.VISIBLE);
                            mDelayTime--;
                            mTimeHintView.setText(getString(R.string.str_account_signup_waiting_for_verify_code, mDelayTime));
                            if (mDelayTime == 0) {
                                stopDelayTimer();
                            }
                        }
                    });
                }

            }, 0, 1000);

        }
    }

    /**
     * 停止倒计时
     */

    private void stopDelayTimer() {
        if (mVerfiyCodeDelayTimer != null) {
            mVerfiyCodeDelayTimer.cancel();
            mVerfiyCodeDelayTimer.purge();
            mVerfiyCodeDelayTimer = null;
        }
        // Resetting here makes the next countdown start from MAX_TIME again.
        mDelayTime = MAX_TIME;
        mVerifyCodeBtn.setClickable(true);
        mVerifyCodeBtn.setTextColor(getResources().getColor(R.color.rmac_notify));
        mTimeHintView.setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops further ticks that would otherwise touch the views of a destroyed
        // activity.
        if (mVerfiyCodeDelayTimer != null) {
            mVerfiyCodeDelayTimer.cancel();
            mVerfiyCodeDelayTimer = null;
        }
    }

    /**
     * 请求验证码
     */
    class RequestVerifyCodeTask extends AsyncTask<String, Void, BLBaseResult> {

        /**
         * Each task creates its own dialog, so one request never dismisses another request's
         * dialog.
         */
        BLProgressDialog blProgressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            blProgressDialog = BLProgressDialog.createDialog(mContext, null);
            blProgressDialog.show();
        }

        @Override
        protected BLBaseResult doInBackground(String... voids) {
            // Runs on the AsyncTask worker thread; the result is handled in onPostExecute on the
            // main thread.
            return BLAccount.sendDestroyCode(mAccount, null);
        }

        @Override
        protected void onPostExecute(BLBaseResult baseResult) {
            super.onPostExecute(baseResult);
            blProgressDialog.dismiss();
            // Error 0 means the code was sent and starts the countdown; a non-zero error shows the
            // message mapped by BLHttpErrCode, and a null result is reported as a network error.
            if (baseResult != null && baseResult.getError() == 0) {
                startDelayTimer();
            } else if (baseResult != null) {
                BLCommonUtils.toastShow(mContext, BLHttpErrCode.getErrorMsg(mContext, baseResult.getError()));
            } else {
                BLCommonUtils.toastShow(mContext, R.string.str_err_network);
            }
        }
    }
}
