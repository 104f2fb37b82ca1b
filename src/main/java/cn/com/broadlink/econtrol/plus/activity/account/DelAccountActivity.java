/*
 * Runs the account deletion screen. onCreate reads the account and code from the launching Intent,
 * then starts the deletion through the shared AccountDelPresenter, passing delAccountListener. The
 * presenter reports progress through onDestroyStep, which reveals three step rows one after
 * another, and then calls either onDestroySuccess or onDestroyFail. On success a handler-driven
 * countdown runs, and toLoginActivity then finishes the other tracked activities, clears user
 * device data, logs out and opens AccountMainActivity. On failure the step number and the
 * INTENT_DATA extra go on to DelAccountFailedActivity.
 */
package cn.com.broadlink.econtrol.plus.activity.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import cn.com.broadlink.account.result.BLGetUserPhoneAndEmailResult;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.db.DatabaseHelper;
import cn.com.broadlink.econtrol.plus.mvp.presenter.AccountDelPresenter;

public class DelAccountActivity extends TitleActivity {

    @BindView(R.id.ll_destory)
    LinearLayout          mLlDestory;
    @BindView(R.id.tv_destory_title)
    TextView              mTvDestoryTitle;
    @BindView(R.id.tv_destory_tip)
    TextView              mTvDestoryTip;
    @BindView(R.id.one_step_layout)
    LinearLayout          mOneStepLayout;
    @BindView(R.id.one_step_success)
    ImageView             mOneStepSuccess;
    @BindView(R.id.one_step_loading)
    ProgressBar           mOneStepLoading;
    @BindView(R.id.tv_step_one)
    TextView              mTvStepOne;
    @BindView(R.id.center_line_one)
    View                  mCenterLineOne;
    @BindView(R.id.two_step_layout)
    LinearLayout          mTwoStepLayout;
    @BindView(R.id.two_step_success)
    ImageView             mTwoStepSuccess;
    @BindView(R.id.two_step_loading)
    ProgressBar           mTwoStepLoading;
    @BindView(R.id.tv_step_two)
    TextView              mTvStepTwo;
    @BindView(R.id.center_line_two)
    View                  mCenterLineTwo;
    @BindView(R.id.three_step_layout)
    LinearLayout          mThreeStepLayout;
    @BindView(R.id.three_step_success)
    ImageView             mThreeStepSuccess;
    @BindView(R.id.three_step_loading)
    ProgressBar           mThreeStepLoading;
    @BindView(R.id.tv_step_three)
    TextView              mTvStepThree;
    @BindView(R.id.ll_destroy_suc)
    LinearLayout          mSuccLayout;
    @BindView(R.id.tv_suc_tip)
    TextView              mSuccTip;
    @BindView(R.id.tv_countdown)
    TextView              mSuccCountDown;
    /**
     * Obtained through getInstance with this activity's context; deleteAccountTask on it drives
     * every callback of delAccountListener below.
     */
    private AccountDelPresenter mAccountDelPresenter;

    private String mAccount;

    private String mVcode;

    private Context mContext = this;

    private Handler mHandler;

    /**
     * Rebuilt on each onDestroySuccess; handler message 0 reposts it, so it runs once a second
     * until the countdown ends.
     */
    private Runnable mRunable;

    /**
     * Seconds left in the success countdown; onDestroySuccess sets it and mRunable decrements it
     * before each message.
     */
    private int mIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_del_account_main);
        ButterKnife.bind(this);
        setTitle(R.string.common_account_delete_entrance);
        setSwipeBackEnable(false);
        setBackWhiteVisible();
        // initData must run before startDelete, because the listener callbacks use mHandler, which
        // initData creates.
        mAccountDelPresenter = AccountDelPresenter.getInstance(mContext);
        initData();
        startDelete();
    }

    private void initData() {
        mAccount = getIntent().getStringExtra("INTENT_ACCOUNT");
        mVcode = getIntent().getStringExtra("INTENT_CODE");
        // A Handler built with no arguments binds to the looper of the thread that creates it,
        // here the UI thread during onCreate, so handleMessage may touch views. Message 0 queues
        // the next tick and shows the remaining seconds; message 1 ends the countdown by leaving
        // for the account screen.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 0: {
                        mHandler.postDelayed(mRunable, 1000);
                        mSuccCountDown.setText(getString(R.string.common_account_delete_process_complete_tip, String.valueOf(mIndex)));
                        break;
                    }
                    case 1:
                        toLoginActivity();
                        break;
                    default:
                        break;
                }
            }
        };
    }

    private void startDelete() {
        // The progress panel is shown and the success panel hidden before the task starts, so only
        // one panel is visible at a time.
        mSuccLayout.setVisibility(View.GONE);
        mLlDestory.setVisibility(View.VISIBLE);
        mAccountDelPresenter.deleteAccountTask(mAccount, mVcode, delAccountListener);
    }

    /**
     * Callback target for the presenter: it hands over this activity's database helper and turns
     * step and result reports into view changes.
     */
    private AccountDelPresenter.IDelAccountListener delAccountListener = new AccountDelPresenter.IDelAccountListener() {

        @Override
        public DatabaseHelper getDBHelper() {
            return getHelper();
        }

        @Override
        public void onDestroyStep(int step) {
            // Each branch changes only the views for its own transition, so steps are expected in
            // the order 0, 1, 2, 3. Step 2, for instance, leaves row one's success icon as step 1
            // set it. A step outside 0 to 3 changes nothing. The row in progress gets the
            // theme_normal color and a spinner; a finished row gets text_emphasis and its success
            // icon.
            if (step == 0) {
                mOneStepLayout.setVisibility(View.VISIBLE);
                mTwoStepLayout.setVisibility(View.GONE);
                mThreeStepLayout.setVisibility(View.GONE);
                mCenterLineOne.setVisibility(View.GONE);
                mCenterLineTwo.setVisibility(View.GONE);

                mOneStepLoading.setVisibility(View.VISIBLE);
                mOneStepSuccess.setVisibility(View.GONE);

                mTvStepOne.setTextColor(getResources().getColor(R.color.theme_normal));
            } else if (step == 1) {
                mOneStepLoading.setVisibility(View.GONE);
                mOneStepSuccess.setVisibility(View.VISIBLE);

                mTvStepOne.setTextColor(getResources().getColor(R.color.text_emphasis));

                mCenterLineOne.setVisibility(View.VISIBLE);

                mTwoStepLayout.setVisibility(View.VISIBLE);
                mTwoStepLoading.setVisibility(View.VISIBLE);
                mTwoStepSuccess.setVisibility(View.GONE);

                mTvStepTwo.setTextColor(getResources().getColor(R.color.theme_normal));
            } else if (step == 2) {
                mTvStepTwo.setTextColor(getResources().getColor(R.color.text_emphasis));

                mTwoStepLoading.setVisibility(View.GONE);
                mTwoStepSuccess.setVisibility(View.VISIBLE);
                mCenterLineTwo.setVisibility(View.VISIBLE);

                mThreeStepLayout.setVisibility(View.VISIBLE);

                mThreeStepLoading.setVisibility(View.VISIBLE);
                mThreeStepSuccess.setVisibility(View.GONE);

                mTvStepThree.setTextColor(getResources().getColor(R.color.theme_normal));
            } else if (step == 3) {
                mTvStepThree.setTextColor(getResources().getColor(R.color.text_emphasis));
                mThreeStepLoading.setVisibility(View.GONE);
                mThreeStepSuccess.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onDestroySuccess() {
            mSuccLayout.setVisibility(View.VISIBLE);
            mLlDestory.setVisibility(View.GONE);
            // The countdown starts at 3. Each run comes one second after it is posted and decrements, so the text
            // shows 3, 2, 1. When mIndex reaches 0, message 1 is sent, about three seconds in.
            mIndex = 3;
            mSuccCountDown.setText(getString(R.string.common_account_delete_process_complete_tip, mIndex));
            // Drops any countdown runnable or message still queued, so a repeated success report
            // cannot run two countdowns at once.
            mHandler.removeCallbacksAndMessages(null);
            mRunable = new Runnable() {
                @Override
                public void run() {
                    mIndex--;
                    if (mIndex > 0) {
                        mHandler.sendEmptyMessage(0);
                    } else {
                        mHandler.sendEmptyMessage(1);
                    }
                }
            };
            mHandler.postDelayed(mRunable, 1000);
        }

        @Override
        public void onDestroyFail(int step) {
            // The INTENT_DATA extra this activity was started with is passed through unchanged, so
            // the failure screen can restart the flow with it. Finishing keeps back navigation
            // from returning to this progress screen.
            BLGetUserPhoneAndEmailResult result = getIntent().getParcelableExtra("INTENT_DATA");
            Intent intent = new Intent(DelAccountActivity.this, DelAccountFailedActivity.class);
            intent.putExtra("INTENT_VALUE", step);
            intent.putExtra("INTENT_DATA", result);
            startActivity(intent);
            finish();
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes any countdown tick still queued, so toLoginActivity cannot run after this
        // activity has been destroyed.
        mHandler.removeCallbacksAndMessages(null);
    }

    private void toLoginActivity() {
        // Finishes every tracked activity except instances of this class. This one finishes itself
        // at the end, after AccountMainActivity has been started.
        for (Activity activity : mApplication.mActivityList) {
            if (!(activity instanceof DelAccountActivity)) {
                activity.finish();
            }
        }
        // Per-user device data is cleared and the user logged out before the account screen opens.
        mApplication.mBLDeviceManager.clearUserDevDate();
        AppContents.getUserInfo().loginOut();
        Intent intent = new Intent();
        intent.setClass(this, AccountMainActivity.class);
        startActivity(intent);
        finish();
    }

}
