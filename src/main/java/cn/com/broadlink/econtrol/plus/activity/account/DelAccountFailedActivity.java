/*
 * Shows why account deletion failed and lets the user start over. The failing step arrives as
 * INTENT_VALUE. At step 2 the back button is hidden and a message that the user cannot quit is
 * shown; for any other step the back button calls back(). Try again returns to
 * DelAccountTipActivity with the same INTENT_DATA.
 */
package cn.com.broadlink.econtrol.plus.activity.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import cn.com.broadlink.account.result.BLGetUserPhoneAndEmailResult;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

public class DelAccountFailedActivity extends TitleActivity {

    @BindView(R.id.tv_title)
    TextView mTvTitle;
    @BindView(R.id.tv_fail_tip)
    TextView mTvFailTip;
    @BindView(R.id.btn_try_again)
    Button   mBtnTryAgain;
    private int mStep;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_del_account_failed);
        ButterKnife.bind(this);
        setTitle(R.string.common_account_delete_entrance);
        setSwipeBackEnable(false);
        setBackWhiteVisible();
        // Defaults to 0 when the extra is missing, which takes the branch used for every step
        // other than 2.
        mStep = getIntent().getIntExtra("INTENT_VALUE",0);
        initView();
        setListener();
    }

    private void initView() {
        if (mStep == 2) {
            setBackVisibility(View.GONE);
            mTvFailTip.setText(getString(R.string.common_account_delete_error_no_quit));
        } else {
            setLeftButtonOnClickListener(new OnSingleClickListener() {
                @Override
                public void doOnClick(View v) {
                    back();
                }
            });
            mTvFailTip.setText(getString(R.string.common_account_delete_error_home_data));
        }
    }

    private void setListener() {
        mBtnTryAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The INTENT_DATA extra is forwarded unchanged. This screen finishes, so the
                // restarted flow does not stack on top of it.
                BLGetUserPhoneAndEmailResult result = getIntent().getParcelableExtra("INTENT_DATA");
                Intent intent = new Intent(DelAccountFailedActivity.this, DelAccountTipActivity.class);
                intent.putExtra("INTENT_DATA",result);
                startActivity(intent);
                finish();
            }
        });
    }
}
