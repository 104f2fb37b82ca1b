package cn.com.broadlink.econtrol.plus.activity.authorize;

import android.os.Bundle;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;

/**
 * The authorisations of the family given by the {@code INTENT_FAMILY_ID} extra.
 */
public class AuthCenterActivity extends TitleActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.screens_auth_center);
        setBackWhiteVisible();

        TextView textView = new TextView(this);
        textView.setText(getString(R.string.screens_family_of, familyName()));
        setContentView(textView);
    }

    /** The name of the family given by INTENT_FAMILY_ID ("" when it is not stored). */
    private String familyName() {
        BLFamilyInfo family = mApplication.mBLFamilyManager.queryFamilyInfo(getIntent().getStringExtra("INTENT_FAMILY_ID"));
        return family != null ? family.getName() : "";
    }
}
