/*
 * Reads the family's rooms through FamilyRoomRelationDao on the main thread during onCreate and
 * lists their names, in the order the query returns them, in a plain list view.
 */
package cn.com.broadlink.econtrol.plus.activity.family;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.BLLog;
import cn.com.broadlink.econtrol.plus.db.dao.FamilyRoomRelationDao;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;

/**
 * The rooms of the family given by the {@code INTENT_FAMILY_ID} extra, by name, as the database
 * holds them (the family settings count the same rooms).
 */
public class FamilyRoomListActivity extends TitleActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.screens_family_rooms);
        setBackWhiteVisible();

        List<String> names = new ArrayList<>();
        try {
            // The family id is null when the extra is absent; it is passed to the query as it is.
            for (BLRoomInfo room : new FamilyRoomRelationDao(getHelper()).queryFamilyAllRoomList(getIntent().getStringExtra("INTENT_FAMILY_ID"))) {
                names.add(room.getName());
            }
        } catch (SQLException e) {
            BLLog.e("FamilyRoomListActivity", "the rooms could not be read: " + e);
        }
        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        setContentView(listView);
    }
}
