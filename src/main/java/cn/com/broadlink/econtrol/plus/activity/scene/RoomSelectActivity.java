/*
 * Lists the rooms of the home screen's current family and lets the user choose at most one of
 * them. Save returns that choice as INTENT_VALUE with RESULT_OK. The row click listener, the
 * adapter's checkmark and saveBack all share mSelectRoomId. The adapter holds the same list object
 * as mRoomList, so refilling that list updates the rows.
 */
package cn.com.broadlink.econtrol.plus.activity.scene;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.db.dao.FamilyRoomRelationDao;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class RoomSelectActivity extends TitleActivity {

    private Context            mContext             = this;
    private ListView            mRoomListView;
    /**
     * Taken from HomePageActivity's static field; when it is null, no query runs and the list
     * stays empty.
     */
    private BLFamilyInfo       mBlFamilyInfo;
    private RoomAdapter        mRoomAdapter         = null;
    private List<BLRoomInfo>     mRoomList            = new ArrayList<BLRoomInfo>();
    /**
     * Room id to return; null means nothing is selected.
     */
    private String             mSelectRoomId;
    private BLRoomInfo          mRoomInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_room_select);
        setBackWhiteVisible();
        setTitle(R.string.str_device_property_manage_locations);
        mBlFamilyInfo = HomePageActivity.mBlFamilyInfo;
        // Optional preselected room passed by the caller.
        mRoomInfo = (BLRoomInfo) getIntent().getSerializableExtra("INTENT_ROOM");
        initView();
        setListener();
    }

    private void initView() {
        mRoomListView = (ListView) findViewById(R.id.lv_room);
        // The list is filled before the adapter is created, and the adapter keeps this same list
        // reference.
        queryRoomList();
        if (mRoomAdapter == null) {
            mRoomAdapter = new RoomAdapter(mContext, mRoomList);
            mRoomListView.setAdapter(mRoomAdapter);
        }

        // Seeding mSelectRoomId here means saving without any tap returns the original room.
        if (mRoomInfo != null) {
            mRoomAdapter.notifyDataSetChanged(mRoomInfo.getRoomId());
            mSelectRoomId = mRoomInfo.getRoomId();
        }
    }

    private void setListener() {
        mRoomListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                BLRoomInfo blRoomInfo = mRoomList.get(i);
                // Tapping the selected room clears the choice, and tapping another room replaces
                // it. With A selected, tapping A gives null and tapping B gives B.
                if (blRoomInfo.getRoomId().equals(mSelectRoomId)) {
                    mSelectRoomId = null;
                } else {
                    mSelectRoomId = blRoomInfo.getRoomId();
                }
                // The custom overload is the only path that passes the selection to the adapter
                // for drawing.
                mRoomAdapter.notifyDataSetChanged(mSelectRoomId);
            }
        });

        setRightButtonOnClickListener(R.string.str_common_save, getResources().getColor(R.color.bl_white), new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                saveBack();
            }
        });
    }

    private void queryRoomList() {
        if (mBlFamilyInfo != null) {
            FamilyRoomRelationDao familyRoomRelationDaoDao;
            try {
                familyRoomRelationDaoDao = new FamilyRoomRelationDao(getHelper());
                // Clearing first keeps repeated queries from duplicating rooms; if the query
                // throws, the list stays empty.
                mRoomList.clear();
                mRoomList.addAll(familyRoomRelationDaoDao.queryFamilyAllRoomList(mBlFamilyInfo.getFamilyId()));
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    private void saveBack() {
        Intent intent = new Intent();
        // May be null, so the caller receives a null room id when nothing is selected.
        intent.putExtra("INTENT_VALUE", mSelectRoomId);
        setResult(Activity.RESULT_OK, intent);
        back();
    }

    private class RoomAdapter extends BaseAdapter {
        private List<BLRoomInfo> mMyRoomList = new ArrayList<BLRoomInfo>();
        private String selectRoomId;

        private LayoutInflater mInflater;

        private RoomAdapter(Context context, List<BLRoomInfo> roomList) {
            super();
            this.mMyRoomList = roomList;
            this.mInflater = LayoutInflater.from(context);
            mContext = context;
        }

        /**
         * Stores the id to highlight, then asks the list view to redraw every row.
         */
        private void notifyDataSetChanged(String selectRoomId) {
            this.selectRoomId = selectRoomId;
            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mMyRoomList.size();
        }

        @Override
        public BLRoomInfo getItem(int position) {
            return mMyRoomList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the row id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder = null;
            // Rows are inflated once and reused through the tag-stored ViewHolder, so each bind
            // must reset both name and checkmark.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = this.mInflater.inflate(R.layout.linkage_scene_item_layout, null);
                holder.sceneName = (TextView) convertView.findViewById(R.id.tv_name);
                holder.selectView = (ImageView) convertView.findViewById(R.id.iv_selected);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.sceneName.setText(getItem(position).getName());

            // Non-matching rows become INVISIBLE rather than GONE, so the checkmark still keeps
            // its space in the layout.
            if (null != selectRoomId && selectRoomId.equals(getItem(position).getRoomId())) {
                holder.selectView.setVisibility(View.VISIBLE);
                holder.selectView.setImageResource(R.drawable.icon_list_checkmark);
            } else {
                holder.selectView.setVisibility(View.INVISIBLE);
            }
            return convertView;
        }

        class ViewHolder {
            TextView sceneName;
            ImageView selectView;
        }
    }

}
