package cn.com.broadlink.econtrol.plus.activity.set;

import android.os.Bundle;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;

/**
 * The local electricity price of the family given by the {@code INTENT_FAMILY_ID} extra.
 */
public class LocalElectricityActivity extends TitleActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.screens_local_electricity);
        setBackWhiteVisible();

        TextView textView = new TextView(this);
        textView.setText(getString(R.string.screens_family_of, String.valueOf(getIntent().getStringExtra("INTENT_FAMILY_ID"))));
        setContentView(textView);
    }
}
