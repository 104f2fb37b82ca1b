package cn.com.broadlink.econtrol.plus.activity.account;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;

/**
 * Password recovery, opened from the log-in screen (its forgot button, or the alert after a wrong
 * password). Shows the extras its caller passes: the page id and the notification URL to open
 * once signed in.
 */
public class AccountForgotPasswordActivity extends TitleActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.str_forgot_password);
        setBackWhiteVisible();

        int padding = BLCommonUtils.dip2px(this, 16);
        TextView textView = new TextView(this);
        textView.setGravity(Gravity.CENTER);
        textView.setPadding(padding, padding, padding, padding);
        String url = getIntent().getStringExtra("INTENT_URL");
        textView.setText("INTENT_PAGE_ID: " + getIntent().getIntExtra("INTENT_PAGE_ID", 0)
                + (TextUtils.isEmpty(url) ? "" : "\nINTENT_URL: " + url));
        setContentView(textView);
    }
}
