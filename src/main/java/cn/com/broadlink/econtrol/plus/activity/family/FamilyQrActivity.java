package cn.com.broadlink.econtrol.plus.activity.family;

import android.os.Bundle;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;

/**
 * The QR code that joins the family given by the {@code INTENT_FAMILY_ID} extra; {@code INTENT_TYPE} true when it is opened to deliver the family.
 */
public class FamilyQrActivity extends TitleActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.screens_family_qr);
        setBackWhiteVisible();

        TextView textView = new TextView(this);
        textView.setText(getString(R.string.screens_family_of, familyName()));
        if (getIntent().getBooleanExtra("INTENT_TYPE", false)) {
            textView.append("\n" + getString(R.string.str_family_set_deliver));
        }
        setContentView(textView);
    }

    /** The name of the family given by INTENT_FAMILY_ID ("" when it is not stored). */
    private String familyName() {
        BLFamilyInfo family = mApplication.mBLFamilyManager.queryFamilyInfo(getIntent().getStringExtra("INTENT_FAMILY_ID"));
        return family != null ? family.getName() : "";
    }
}
