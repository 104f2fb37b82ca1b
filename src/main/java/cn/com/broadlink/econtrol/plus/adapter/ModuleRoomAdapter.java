/*
 * Lists modules as rows with a name, icon, room name and connection-state label; the group name is
 * always hidden. Room records are read through BLRoomInfoDao when first needed and kept in
 * mRoomMap by room id, so later rows with the same room id can skip the query. The state label
 * comes from BLLet.Controller.queryDeviceState on every bind.
 */
package cn.com.broadlink.econtrol.plus.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.common.BLImageLoaderUtils;
import cn.com.broadlink.econtrol.plus.db.DatabaseHelper;
import cn.com.broadlink.econtrol.plus.db.dao.BLRoomInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;
import cn.com.broadlink.sdk.BLLet;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;

public class ModuleRoomAdapter extends ArrayAdapter<BLModuleInfo> {
    private LayoutInflater mInflater;

    private BLRoomInfoDao mDao;

    /**
     * Room id to room record, filled lazily by getView.
     */
    private HashMap<String, BLRoomInfo> mRoomMap = new HashMap<String, BLRoomInfo>();
    private BLImageLoaderUtils mBlImageLoaderUtils;

    public ModuleRoomAdapter(Context context, List<BLModuleInfo> list , DatabaseHelper mHelper) {
        super(context, 0, 0, list);
        mInflater = LayoutInflater.from(context);
        mBlImageLoaderUtils = BLImageLoaderUtils.getInstence(context);
        // A SQLException while creating the DAO is only printed.
        try {
            mDao = new BLRoomInfoDao(mHelper);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }


    @SuppressLint("NewApi")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.user_device_list_layout, null);
            viewHolder.deviceIcon = (ImageView) convertView.findViewById(R.id.device_icon);

            viewHolder.roomName = (TextView) convertView.findViewById(R.id.device_room);
            viewHolder.groupName = (TextView) convertView.findViewById(R.id.device_group_name);
            viewHolder.deivceName = (TextView) convertView.findViewById(R.id.device_name);
            viewHolder.deviceState = (TextView) convertView.findViewById(R.id.device_state);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.groupName.setVisibility(View.GONE);
        viewHolder.deivceName.setText(getItem(position).getName());

        // A null listener means no default icon is set when loading fails.
        mBlImageLoaderUtils.displayImage(getItem(position).getIconPath(), viewHolder.deviceIcon, null);

        try {
            BLRoomInfo roomBean = mRoomMap.get(getItem(position).getRoomId());
            // A null from the map, whether the id was never looked up or the room was missing,
            // triggers the database query.
            if(roomBean == null){
                roomBean = mDao.queryForId(getItem(position).getRoomId());
                mRoomMap.put(getItem(position).getRoomId(), roomBean);
            }

            // Rows whose room is not found hide the room label.
            if (roomBean != null) {
                viewHolder.roomName.setVisibility(View.VISIBLE);
                viewHolder.roomName.setText(roomBean.getName());
            } else {
                viewHolder.roomName.setVisibility(View.GONE);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // States 1, 2 and 3 select the local-online, remote-online and offline strings. Any other
        // value shows the initialising text.
        int deviceStated = BLLet.Controller.queryDeviceState(getItem(position).getDid());
        switch ( deviceStated) {
            case  1:
                viewHolder.deviceState.setText(R.string.str_main_device_online_local);
                break;

            case  2:
                viewHolder.deviceState.setText(R.string.str_main_device_online_remote);
                break;

            case  3:
                viewHolder.deviceState.setText(R.string.str_main_device_offline);
                break;

            default:
                viewHolder.deviceState.setText(R.string.str_device_status_init);
                break;
        }

        return convertView;
    }

    /**
     * Child views found once per inflated row and kept as the row's tag.
     */
    private class ViewHolder {
        ImageView deviceIcon;
        TextView  groupName;

        TextView  roomName;

        TextView  deivceName;
        TextView  deviceState;
    }


}
