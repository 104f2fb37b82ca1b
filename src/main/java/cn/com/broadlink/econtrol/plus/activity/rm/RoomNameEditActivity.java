package cn.com.broadlink.econtrol.plus.activity.rm;

import android.os.Bundle;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;

/**
 * Naming a new room of a family (INTENT_FAMILY_ID, INTENT_TYPE, INTENT_POSITION from its callers).
 * Plain form: its title and the family it was opened for; it creates no room, so its callers get
 * no INTENT_ID back (back cancels).
 */
public class RoomNameEditActivity extends TitleActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBackWhiteVisible();
        setTitle(R.string.str_room_name_edit);
        TextView view = new TextView(this);
        String familyId = getIntent().getStringExtra("INTENT_FAMILY_ID");
        view.setText(familyId != null ? familyId : "");
        setContentView(view);
    }
}
