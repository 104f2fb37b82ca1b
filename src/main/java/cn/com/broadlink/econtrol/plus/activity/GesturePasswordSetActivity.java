/*
 * Lets the user set, change or only verify the gesture unlock pattern. Each finished drawing is
 * hashed with SHA1 and passed to setNewPassword in set mode, or to changePassword otherwise. Set
 * mode needs the same pattern drawn twice before it is stored in the settings. Change mode first
 * checks the drawing against the stored hash, then either returns RESULT_OK when only verifying or
 * continues into the two-draw set flow.
 */
package cn.com.broadlink.econtrol.plus.activity;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.common.BLEncryptUtils;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.view.BLAlert;
import cn.com.broadlink.econtrol.plus.view.BLDialogOnClickListener;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.NinePointLineView;
import cn.com.broadlink.econtrol.plus.view.NinePointView;

public class GesturePasswordSetActivity extends TitleActivity {

    private NinePointLineView   mGerstureView;
    private NinePointView       mShowNineView;
    private TextView            mDrawHintView;

    /**
     * Read from INTENT_TYPE with a default of true: true sets a new pattern, false first checks
     * the stored one.
     */
    private boolean             mSetNewPassword = true;

    /**
     * Hash of the first of the two required draws; null means the next draw is taken as the first.
     */
    private String              mFirstPassword;
    /**
     * Hash of the verified original pattern; only whether it is non-null is used, to send later
     * draws to setNewPassword.
     */
    private String              mOldPassword;

    /**
     * Read from INTENT_CODE; when set mode is off it turns the flow into a one-step check that
     * closes the screen with RESULT_OK.
     */
    private boolean             mVersifyGesturePassword = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gesture_password_set_layout);
        setTitleBackgroundColor(Color.TRANSPARENT);

        mSetNewPassword = this.getIntent().getBooleanExtra("INTENT_TYPE", true);
        mVersifyGesturePassword = this.getIntent().getBooleanExtra("INTENT_CODE", false);

        findView();
        setListener();
        initView();

        setSwipeBackEnable(false);

    }

    private void findView() {
        mDrawHintView = (TextView) findViewById(R.id.draw_password_hint);
        mShowNineView = (NinePointView) findViewById(R.id.small_nine_view);
        mGerstureView = (NinePointLineView) findViewById(R.id.password_lock);
    }

    private void setListener() {
        mGerstureView.setOnEndDrawListener(new NinePointLineView.OnEndDrawListener() {

            @Override
            public void drawEnd(String str) {
                // A null or empty result is ignored, so no state changes and the user can simply
                // draw again.
                if (str == null || str.equals("")) {
                    return;
                }
                mShowNineView.setNineValue(str);
                // Patterns are compared and stored only as this SHA1 hash, the same form the
                // settings hold.
                String strPwsswod = BLEncryptUtils.SHA1(str);

                if (mSetNewPassword) {
                    setNewPassword(strPwsswod);
                } else {
                    changePassword(strPwsswod);
                }
            }
        });
    }

    private void changePassword(String pwd) {
        if (mOldPassword == null) {
            // A wrong pattern only shows an alert and leaves mOldPassword null, so the next draw
            // is checked against the stored pattern again.
            if (pwd.equals(AppContents.getSettingInfo().getGesturePassword())) {
                if (mVersifyGesturePassword) {
                    setResult(RESULT_OK, null);
                    back();
                } else {
                    mOldPassword = pwd;
                    mDrawHintView.setText(R.string.str_settings_enter_new_gesture_password);
                }
            } else {
                BLAlert.showDilog(this, null, getString(R.string.str_settings_enter_err_original_gesture_password), getString(R.string.str_common_sure), null, null);
            }
        } else {
            setNewPassword(pwd);
        }
    }

    private void setNewPassword(String pwd) {
        if (mFirstPassword == null) {
            mFirstPassword = pwd;
            mDrawHintView.setText(R.string.str_settings_set_unlocking_pattern_again);
        } else if (mFirstPassword.equals(pwd)) {
        	// Saved before the confirmation dialog is shown; back() runs only once that dialog is
        	// dismissed.
        	AppContents.getSettingInfo().setGesturePassword(pwd);
            
            BLProgressDialog dialog = BLProgressDialog.createDialog(GesturePasswordSetActivity.this, null);
            if (mSetNewPassword) {
                dialog.toastShow(getString(R.string.str_settings_set_gesture_successfully), R.drawable.icon_ok);
            } else {
                dialog.toastShow(getString(R.string.str_settings_modify_gesture_password_successfully), R.drawable.icon_ok);
            }
            dialog.show();
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    back();
                }
            });
        } else {
            BLAlert.showDilog(this, null, getString(R.string.str_settings_err_password_verify), getString(R.string.str_common_sure), null,
                    new BLDialogOnClickListener() {

                        @Override
                        public void onPositiveClick() {
                            super.onPositiveClick();
                            // Clearing mFirstPassword restarts the two-draw sequence, and the hint
                            // and small preview are reset to match.
                            mFirstPassword = null;
                            mDrawHintView.setText(R.string.str_settings_set_unlocking_pattern);
                            mShowNineView.clearView();
                        }
                    });
        }
    }

    private void initView() {
        setBackVisible(0, 0, R.drawable.btn_back_black);
        // Title and hint follow the same two mode flags that decide how drawEnd routes each
        // drawing.
        if (mSetNewPassword) {
            setTitle(R.string.str_settings_set_gesture, getResources().getColor(R.color.bl_black_color));
            mDrawHintView.setText(R.string.str_settings_set_unlocking_pattern);
        } else {
            if(mVersifyGesturePassword){
                setTitle(R.string.str_settings_gesture_cancel, getResources().getColor(R.color.bl_black_color));
            } else {
                setTitle(R.string.str_settings_modify_gesture_password, getResources().getColor(R.color.bl_black_color));
            }
            mDrawHintView.setText(R.string.str_settings_enter_original_gesture_password);
        }
    }
}
