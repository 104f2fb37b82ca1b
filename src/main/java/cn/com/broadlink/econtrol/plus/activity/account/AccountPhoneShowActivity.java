/*
 * Shows the phone number passed by the caller in a single centred text view with padding. There is
 * no layout file and nothing can be edited.
 */
package cn.com.broadlink.econtrol.plus.activity.account;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;

/**
 * Shows the phone bound to the account ({@code INTENT_PHONE}), opened from the account and security
 * screen.
 */
public class AccountPhoneShowActivity extends TitleActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.str_account_phone_show);
        setBackWhiteVisible();

        int padding = BLCommonUtils.dip2px(this, 16);
        TextView textView = new TextView(this);
        textView.setGravity(Gravity.CENTER);
        textView.setPadding(padding, padding, padding, padding);
        String phone = getIntent().getStringExtra("INTENT_PHONE");
        // TextUtils.isEmpty covers both a missing extra (null) and an empty one, so the unbound
        // text shows instead of a blank screen.
        textView.setText(TextUtils.isEmpty(phone) ? getString(R.string.str_account_phone_unbound) : phone);
        setContentView(textView);
    }
}
