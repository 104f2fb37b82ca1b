package cn.com.broadlink.econtrol.plus.activity;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;

/**
 * The third-party platforms linked to the account, opened from the account and security screen.
 * None can be linked in this build.
 */
public class SettingThirdPlatformActivity extends TitleActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.str_settings_third_platform);
        setBackWhiteVisible();

        int padding = BLCommonUtils.dip2px(this, 16);
        TextView textView = new TextView(this);
        textView.setGravity(Gravity.CENTER);
        textView.setPadding(padding, padding, padding, padding);
        textView.setText(R.string.screens_third_services_none);
        setContentView(textView);
    }
}
