/*
 * Shows the privacy notice in the inherited web content area and lets the user accept it. Ticking
 * the checkbox enables the commit button, and pressing that button hands RESULT_OK with the
 * boolean extra "INTENT_CONFIG_FLAG" set to true back to the caller, then goes back.
 */
package cn.com.broadlink.econtrol.plus.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.base.cordova.BaseCordovaActivity;
import cn.com.broadlink.econtrol.plus.common.BLConvertUtils;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

public class PrivacyTermActivity extends BaseCordovaActivity {

    private CheckBox mCBAgree;
    private Button   mBtCommit;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_privacy);
        setTitle(R.string.common_pop_up_first_privacy_policy);
        findView();
        setListener();

        // Reserves 96 dp below the web content, converted to pixels for the current screen density
        // by BLConvertUtils.dip2px.
        mContentWebLayout.setPadding(0, 0, 0, BLConvertUtils.dip2px(this, 96.0F));

        loadUrl(BLApiUrls.PRIVACY_NOTICE);
    }

    private void findView() {
        mCBAgree = (CheckBox) findViewById(R.id.cb_agree);
        mBtCommit = (Button) findViewById(R.id.bt_commit);
    }

    private void setListener() {
        mCBAgree.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The commit button's enabled state follows the checkbox on every change, so
                // unticking the box disables the button again.
                if (isChecked) {
                    mBtCommit.setEnabled(true);
                } else {
                    mBtCommit.setEnabled(false);
                }
            }
        });

        mBtCommit.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // The flag is the only data returned, and this click is the only place in the
                // class that sets RESULT_OK.
                Intent intent = new Intent();
                intent.putExtra("INTENT_CONFIG_FLAG", true);
                setResult(Activity.RESULT_OK, intent);
                back();
            }
        });
    }
}
