package cn.com.broadlink.econtrol.plus.activity.account;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;

/**
 * Sets a password for an account that has none yet (signed in by phone), opened from the account
 * and security screen with the account's phone ({@code INTENT_PHONE}), which it shows.
 */
public class AccountForgotPasswordResetActivity extends TitleActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.str_account_password_reset);
        setBackWhiteVisible();

        int padding = BLCommonUtils.dip2px(this, 16);
        TextView textView = new TextView(this);
        textView.setGravity(Gravity.CENTER);
        textView.setPadding(padding, padding, padding, padding);
        textView.setText(getIntent().getStringExtra("INTENT_PHONE"));
        setContentView(textView);
    }
}
