package cn.com.broadlink.econtrol.plus.activity.account;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.activity.account.fragment.LoginFragement;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.PrivacyDialogUtil;
import cn.com.broadlink.econtrol.plus.common.app.BLPreferencesUtils;
import cn.com.broadlink.econtrol.plus.view.BLAlert;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

import com.tencent.mm.opensdk.modelmsg.SendAuth;

/**
 * The account screen of a user who is not signed in. It opens on the log-in fragment and hosts the
 * sign-up fragments ({@link #addFragment}); on the first run it shows the privacy dialog once: agreeing stores the
 * answer, exiting closes the app.
 */
public class AccountMainActivity extends TitleActivity {

    /** Boolean extra: the gesture password is cleared once the user has signed in. */
    public static final String INTENT_CLEAR_GESTURE_PASSWORD = "INTENT_CLEAR_GESTURE_PASSWORD";

    /**
     * The link shown under a fragment.
     */
    public enum BottomBar {
        /** "Already have an account? Log in": back to the first (log-in) fragment. */
        Login
    }

    /** Read by the log-in fragment: clear the gesture password after signing in. */
    public boolean mClearGesturePassword;

    private String mNotifyUrl;
    private FrameLayout mContentLayout;
    private TextView mBottomBarView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.screens_account);

        mNotifyUrl = getIntent().getStringExtra("INTENT_URL");
        mClearGesturePassword = getIntent().getBooleanExtra(INTENT_CLEAR_GESTURE_PASSWORD, false);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        mContentLayout = new FrameLayout(this);
        mContentLayout.setId(R.id.screens_account_content);
        layout.addView(mContentLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        int padding = BLCommonUtils.dip2px(this, 16);
        mBottomBarView = new TextView(this);
        mBottomBarView.setGravity(Gravity.CENTER);
        mBottomBarView.setPadding(padding, padding, padding, padding);
        mBottomBarView.setVisibility(View.GONE);
        mBottomBarView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                showBottomBar(null);
            }
        });
        layout.addView(mBottomBarView);

        setContentView(layout);

        if (savedInstanceState == null) {
            addFragment(new LoginFragement(), true, null);
        }

        if (!PrivacyDialogUtil.isHasShowDialog(this)) {
            PrivacyDialogUtil.showPricyDialog(this, new BLAlert.DialogOnClickListener() {
                @Override
                public void onPositiveClick() {
                    BLPreferencesUtils.putBoolean(AccountMainActivity.this, PrivacyDialogUtil.SHOW_PRICY_DIALOG, true);
                }

                @Override
                public void onNegativeClick() {
                    EControlApplication.getInstance().finish();
                }
            });
        }
    }

    /**
     * The URL of the notification that started the app, to open once the user is signed in.
     */
    public String getNotifyUrl() {
        return mNotifyUrl;
    }

    /**
     * Taobao sign-in: the authorisation page ({@link TaobaoAuthActivity}).
     */
    public void taobaoWebLogin() {
        startActivity(new Intent(this, TaobaoAuthActivity.class));
    }

    /**
     * WeChat sign-in: asks the WeChat app for an authorisation code.
     */
    public void weChatLogin() {
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "login";
        mApplication.mIwxApi.sendReq(req);
    }

    /**
     * Facebook sign-in needs Facebook's login library, which this build does not hold (the log-in
     * fragment hides the third-platform buttons): the user is told so.
     */
    public void faceBookLogin() {
        BLCommonUtils.toastShow(this, R.string.str_login_facebook_unavailable);
    }

    /**
     * Shows a fragment in the screen.
     *
     * @param fragment       the fragment
     * @param clearBackStack true for a first fragment (the back stack is emptied); false pushes
     *                       the fragment so Back returns to the one before
     * @param bottomBar      the link shown under it, or null for none
     */
    public void addFragment(Fragment fragment, boolean clearBackStack, BottomBar bottomBar) {
        FragmentManager fm = getSupportFragmentManager();
        if (clearBackStack) {
            fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            fm.beginTransaction().replace(R.id.screens_account_content, fragment).commitAllowingStateLoss();
        } else {
            fm.beginTransaction().replace(R.id.screens_account_content, fragment).addToBackStack(null)
                    .commitAllowingStateLoss();
        }
        showBottomBar(bottomBar);
    }

    private void showBottomBar(BottomBar bottomBar) {
        if (bottomBar == BottomBar.Login) {
            mBottomBarView.setText(R.string.screens_have_account_login);
            mBottomBarView.setVisibility(View.VISIBLE);
        } else {
            mBottomBarView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            showBottomBar(null);
        }
    }
}
