/*
 * Lets the user choose whether the deletion code goes to the phone or to the email held in the
 * INTENT_DATA result. It then opens DelAccountVCodeActivity with the chosen address as
 * INTENT_VALUE. Each button is hidden when its address is empty.
 */
package cn.com.broadlink.econtrol.plus.activity.account;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import cn.com.broadlink.account.result.BLGetUserPhoneAndEmailResult;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

public class DelAccountTipActivity extends TitleActivity {

    @BindView(R.id.btn_msg_auth)
    Button   mBtnMsgAuth;
    @BindView(R.id.btn_email_auth)
    TextView mBtnEmailAuth;

    private BLGetUserPhoneAndEmailResult mUserPhoneAndEmailResult;
    private String mAccount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_del_account_tip);
        ButterKnife.bind(this);
        setTitle(R.string.common_account_delete_risk_warn);
        setBackWhiteVisible();
        // Must be present: initView and both click handlers call methods on it with no null check.
        mUserPhoneAndEmailResult = getIntent().getParcelableExtra("INTENT_DATA");
        initView();
        setListener();
    }

    private void initView() {
        // TextUtils.isEmpty treats null and an empty string alike, so either one hides the button.
        if(TextUtils.isEmpty(mUserPhoneAndEmailResult.getPhone())){
            mBtnMsgAuth.setVisibility(View.GONE);
        }
        if(TextUtils.isEmpty(mUserPhoneAndEmailResult.getEmail())){
            mBtnEmailAuth.setVisibility(View.GONE);
        }
    }

    private void setListener(){
        mBtnMsgAuth.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // mAccount is set only here and in the email handler, just before toVerifyCodePage
                // reads it.
                mAccount = mUserPhoneAndEmailResult.getPhone();
                toVerifyCodePage();
            }
        });
        mBtnEmailAuth.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                mAccount = mUserPhoneAndEmailResult.getEmail();
                toVerifyCodePage();
            }
        });
    }

    private void toVerifyCodePage(){
        Intent intent = new Intent(DelAccountTipActivity.this,DelAccountVCodeActivity.class);
        intent.putExtra("INTENT_VALUE",mAccount);
        intent.putExtra("INTENT_DATA",mUserPhoneAndEmailResult);
        startActivity(intent);
        // Finishing here keeps this screen off the back stack once the code page is open.
        finish();
    }
}
