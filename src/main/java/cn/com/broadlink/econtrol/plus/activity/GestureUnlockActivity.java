package cn.com.broadlink.econtrol.plus.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLEncryptUtils;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

/**
 * Asks for the gesture password before the home page opens. The pattern is typed as the digits
 * of its points in drawing order (the string GesturePasswordSetActivity stores as a SHA1 hash).
 * The right pattern opens the home page with the {@code INTENT_URL} extra of a notification.
 */
public class GestureUnlockActivity extends TitleActivity {

    private EditText mPatternView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.screens_unlock);

        int padding = BLCommonUtils.dip2px(this, 16);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setPadding(padding, padding, padding, padding);

        TextView hintView = new TextView(this);
        hintView.setGravity(Gravity.CENTER);
        hintView.setText(R.string.screens_unlock_hint);
        layout.addView(hintView);

        mPatternView = new EditText(this);
        mPatternView.setSingleLine(true);
        mPatternView.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        mPatternView.setHint(R.string.screens_unlock_pattern_digits);
        layout.addView(mPatternView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        Button unlockButton = new Button(this);
        unlockButton.setText(R.string.screens_unlock);
        unlockButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                checkPattern(mPatternView.getText().toString().trim());
            }
        });
        layout.addView(unlockButton);

        setContentView(layout);
    }

    private void checkPattern(String pattern) {
        if (TextUtils.isEmpty(pattern)
                || !BLEncryptUtils.SHA1(pattern).equals(AppContents.getSettingInfo().getGesturePassword())) {
            mPatternView.setText(null);
            BLCommonUtils.toastShow(this, R.string.screens_unlock_wrong);
            return;
        }

        mApplication.mBLFamilyManager.init(getHelper(), AppContents.getUserInfo().getUserId());
        Intent intent = new Intent(this, HomePageActivity.class);
        intent.putExtra("INTENT_URL", getIntent().getStringExtra("INTENT_URL"));
        // As after a plain start: the home page checks the cloud for family changes.
        intent.putExtra("INTENT_ACTION", true);
        startActivity(intent);
        finish();
    }
}
