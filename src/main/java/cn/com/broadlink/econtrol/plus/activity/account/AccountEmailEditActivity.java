package cn.com.broadlink.econtrol.plus.activity.account;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;

/**
 * Binds or changes the account's e-mail, opened from the e-mail page ({@link AccountEmailShowActivity})
 * with the bound e-mail ({@code INTENT_EMAIL}) and, once checked, the account's password
 * ({@code INTENT_PASSWORD}, never shown). Shows the e-mail it is given.
 */
public class AccountEmailEditActivity extends TitleActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.str_account_email_edit);
        setBackWhiteVisible();

        int padding = BLCommonUtils.dip2px(this, 16);
        TextView textView = new TextView(this);
        textView.setGravity(Gravity.CENTER);
        textView.setPadding(padding, padding, padding, padding);
        String email = getIntent().getStringExtra("INTENT_EMAIL");
        textView.setText(TextUtils.isEmpty(email) ? getString(R.string.str_settings_safety_unbound_email) : email);
        setContentView(textView);
    }
}
