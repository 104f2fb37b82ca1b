package cn.com.broadlink.econtrol.plus.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLEncryptUtils;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.view.NinePointLineView;

/**
 * Asks for the gesture password before the home page opens: the pattern is drawn on the 3 x 3
 * field of GesturePasswordSetActivity (whose digits it stores as a SHA1 hash). The right pattern
 * opens the home page with the {@code INTENT_URL} extra of a notification.
 */
public class GestureUnlockActivity extends TitleActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gesture_unlock_layout);
        setTitle(R.string.screens_unlock);
        ((NinePointLineView) findViewById(R.id.password_lock)).setOnEndDrawListener(new NinePointLineView.OnEndDrawListener() {
            @Override
            public void drawEnd(String str) {
                checkPattern(str);
            }
        });
    }

    private void checkPattern(String pattern) {
        if (TextUtils.isEmpty(pattern)
                || !BLEncryptUtils.SHA1(pattern).equals(AppContents.getSettingInfo().getGesturePassword())) {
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
