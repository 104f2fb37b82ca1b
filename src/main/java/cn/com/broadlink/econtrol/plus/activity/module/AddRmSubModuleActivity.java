/*
 * Collects a name and a room for an RM's sub-module, then hands them to AddModuleHelper. onCreate
 * fills the room grid from the current family's rooms in the database, and the grid's rows keep
 * the same order as mRoomList, so a checked position maps straight to a BLRoomInfo. save() reads
 * that position back and checks the name and the room before it builds the module from the
 * intent's extras.
 */
package cn.com.broadlink.econtrol.plus.activity.module;

import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.activity.product.service.AddModuleHelper;
import cn.com.broadlink.econtrol.plus.common.app.BLModuleUtils;
import cn.com.broadlink.econtrol.plus.db.dao.FamilyRoomRelationDao;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;

/**
 * Adding an appliance of an RM as a module: its name (INTENT_NAME to start with) and room
 * (INTENT_ROOM, else the family's first), then a module of INTENT_TYPE with INTENT_EXTEND (the
 * matched code) under the RM (INTENT_DEVICE), added as AddModuleCommActivity adds modules
 * (AddModuleHelper), and back to the home page.
 */
public class AddRmSubModuleActivity extends TitleActivity {

    /**
     * Rooms in the order the grid shows them. save() indexes this list by the grid's checked
     * position, so it must not be reordered after the adapter is set.
     */
    private final List<BLRoomInfo> mRoomList = new ArrayList<BLRoomInfo>();

    private EditText mNameInputView;

    private TextView mHintView;

    private GridView mRoomView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBackWhiteVisible();
        setTitle(R.string.str_add_rm_sub_module);
        setContentView(R.layout.add_module_comm_layout);
        // The shared add-module layout has a load-info section and a clear button that this screen
        // does not use, so both are hidden.
        findViewById(R.id.select_loadinfo_layout).setVisibility(View.GONE);
        findViewById(R.id.name_clear).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.info_type)).setText(getIntent().getStringExtra("INTENT_NAME"));
        mNameInputView = (EditText) findViewById(R.id.name_input);
        mNameInputView.setText(getIntent().getStringExtra("INTENT_NAME"));
        mHintView = (TextView) findViewById(R.id.tv_duplicate_name_hint);
        mRoomView = (GridView) findViewById(R.id.location_list);
        mRoomView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        List<String> names = new ArrayList<String>();
        BLRoomInfo given = (BLRoomInfo) getIntent().getSerializableExtra("INTENT_ROOM");
        try {
            // A database failure is only logged. The grid then shows no rooms, and save() stops at
            // the choose-room hint.
            mRoomList.addAll(new FamilyRoomRelationDao(getHelper()).queryFamilyAllRoomList(HomePageActivity.mBlFamilyInfo.getFamilyId()));
        } catch (SQLException e) {
            e.printStackTrace();
        }
        for (BLRoomInfo room : mRoomList) {
            names.add(room.getName());
        }
        mRoomView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_activated_1, names));
        // The first room is checked by default. The loop below moves the check to the room whose
        // id matches INTENT_ROOM; in single-choice mode each setItemChecked replaces the earlier
        // check.
        mRoomView.setItemChecked(0, true);
        for (int i = 0; i < mRoomList.size(); i++) {
            if (given != null && mRoomList.get(i).getRoomId().equals(given.getRoomId())) {
                mRoomView.setItemChecked(i, true);
            }
        }
        findViewById(R.id.done_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    private void save() {
        String name = mNameInputView.getText().toString().trim();
        int position = mRoomView.getCheckedItemPosition();
        // getCheckedItemPosition returns -1 when nothing is checked. The range test turns that, or
        // an out-of-range index, into null, so the room hint is shown.
        BLRoomInfo room = position >= 0 && position < mRoomList.size() ? mRoomList.get(position) : null;
        // The hint is shown first, and each failing check only sets its text; the success branch
        // hides it again. The checks run in order (empty name, then no room, then a name already
        // used in that room), so only the first failure is reported.
        mHintView.setVisibility(View.VISIBLE);
        if (name.isEmpty()) {
            mHintView.setText(R.string.err_null_name);
        } else if (room == null) {
            mHintView.setText(R.string.str_appliances_choose_room_please);
        } else if (BLModuleUtils.nameExist(getHelper(), room.getRoomId(), name)) {
            mHintView.setText(R.string.str_device_add_duplicate_name_hint);
        } else {
            mHintView.setVisibility(View.GONE);
            BLDeviceInfo rm = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");
            // subModule takes the module type from INTENT_TYPE, which is 0 when the extra is
            // absent. saveCommonModule then gets the name, INTENT_ICON, the room id and
            // INTENT_EXTEND.
            AddModuleHelper.getInstance(this, null, rm.cloneBLDNADevice(), mRoomList, null)
                    .subModule(getIntent().getIntExtra("INTENT_TYPE", 0))
                    .saveCommonModule(name, getIntent().getStringExtra("INTENT_ICON"), room.getRoomId(),
                            getIntent().getStringExtra("INTENT_EXTEND"));
        }
    }
}
