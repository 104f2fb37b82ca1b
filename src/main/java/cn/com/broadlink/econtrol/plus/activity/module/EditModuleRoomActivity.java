/*
 * Lists the current family's rooms from the database in a single-choice list, with the module's
 * present room checked. The list's rows line up index for index with mRoomList. A tap on a
 * different room calls moveTo, which asks BLModulePresenter to change the module's room id. Only a
 * successful result updates the local module, stores it, raises the refresh flag and returns it to
 * the caller with RESULT_OK.
 */
package cn.com.broadlink.econtrol.plus.activity.module;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLSettings;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.FamilyRoomRelationDao;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;
import cn.com.broadlink.econtrol.plus.http.data.BaseResult;
import cn.com.broadlink.econtrol.plus.http.data.ModuleInfo;
import cn.com.broadlink.econtrol.plus.mvp.model.BLModuleModel;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLModulePresenter;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Moves the module of INTENT_MODULE to another room of the family: the rooms are listed with the
 * current one (INTENT_ROOM) checked; tapping another sends the change to the family service,
 * stores the module and returns it as INTENT_MODULE.
 */
public class EditModuleRoomActivity extends TitleActivity {

    private BLModuleInfo mModuleInfo;

    /**
     * Rooms in list order. The click handler maps a tapped position straight into this list.
     */
    private final List<BLRoomInfo> mRoomList = new ArrayList<BLRoomInfo>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_room_select);
        setBackWhiteVisible();
        setTitle(R.string.str_appliances_choose_room_please);
        mModuleInfo = (BLModuleInfo) getIntent().getSerializableExtra("INTENT_MODULE");

        List<String> names = new ArrayList<String>();
        try {
            // A failed query is only logged. It leaves the list empty, so there is nothing to tap.
            mRoomList.addAll(new FamilyRoomRelationDao(getHelper()).queryFamilyAllRoomList(HomePageActivity.mBlFamilyInfo.getFamilyId()));
        } catch (SQLException e) {
            e.printStackTrace();
        }
        for (BLRoomInfo room : mRoomList) {
            names.add(room.getName());
        }
        ListView listView = (ListView) findViewById(R.id.lv_room);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, names));
        for (int i = 0; i < mRoomList.size(); i++) {
            // The row to check is found by comparing room ids, because the module carries only its
            // room id. If no room matches, no row is checked.
            if (mRoomList.get(i).getRoomId().equals(mModuleInfo.getRoomId())) {
                listView.setItemChecked(i, true);
            }
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping the room the module is already in sends nothing, and the screen stays
                // open.
                if (!mRoomList.get(position).getRoomId().equals(mModuleInfo.getRoomId())) {
                    moveTo(mRoomList.get(position));
                }
            }
        });
    }

    private void moveTo(final BLRoomInfo room) {
        final BLModuleInfo moduleInfo = mModuleInfo;
        ModuleInfo param = new ModuleInfo(moduleInfo);
        // The request carries the new room id. mModuleInfo keeps its old room until the service
        // answers with success.
        param.setRoomid(room.getRoomId());
        new BLModulePresenter(this, HomePageActivity.mBlFamilyInfo, getHelper()).updateModuleInfo(param,
                new BLModuleModel.OnEditModuleListener() {
            @Override
            public void onResult(BaseResult result) {
                // A null result means no answer from the network, and a failed result shows the
                // service's message. In both cases the caller gets no result and the screen stays
                // open.
                if (result == null) {
                    BLCommonUtils.toastShow(EditModuleRoomActivity.this, R.string.str_err_network);
                } else if (result.isSuccess()) {
                    moduleInfo.setRoomId(room.getRoomId());
                    try {
                        new BLModuleInfoDao(getHelper()).createOrUpdate(moduleInfo);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    BLSettings.MEED_REFRESH_ROOM = true;
                    Intent intent = new Intent();
                    // The updated module, now holding the new room id, goes back to the caller as
                    // INTENT_MODULE.
                    intent.putExtra("INTENT_MODULE", moduleInfo);
                    setResult(RESULT_OK, intent);
                    back();
                } else {
                    BLCommonUtils.toastShow(EditModuleRoomActivity.this, result.getMsg());
                }
            }

            @Override
            public void onFamilyDataUpdate() {
            }
        });
    }
}
