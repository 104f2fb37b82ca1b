package cn.com.broadlink.econtrol.plus.activity.family;

import android.os.Bundle;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;

/**
 * The rooms of the family given by the {@code INTENT_FAMILY_ID} extra.
 */
public class FamilyRoomListActivity extends TitleActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.screens_family_rooms);
        setBackWhiteVisible();

        TextView textView = new TextView(this);
        textView.setText(getString(R.string.screens_family_of, String.valueOf(getIntent().getStringExtra("INTENT_FAMILY_ID"))));
        setContentView(textView);
    }
}
