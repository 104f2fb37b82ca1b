/*
 * Shows each device with the name and icon of its module record from the database, plus a status
 * line from the SDK's device state. queryDevModuleInfo looks up the records once per refresh, both
 * in the constructor and on every notifyDataSetChanged. It caches them in a map keyed by did plus
 * pdid. getView reads only that map, so scrolling does no database work.
 */
package cn.com.broadlink.econtrol.plus.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.common.BLImageLoaderUtils;
import cn.com.broadlink.econtrol.plus.db.DatabaseHelper;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.sdk.BLLet;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;

public class DevModuleAdapter extends ArrayAdapter<BLDeviceInfo> {
    private LayoutInflater mInflater;
    private BLImageLoaderUtils mImageLoaderUtils;
    private BLModuleInfoDao mDao;
    /**
     * Holds whatever the DAO returned for each key, possibly null, which getView treats as no
     * module. Entries for the same key are overwritten on each refresh.
     */
    private HashMap<String, BLModuleInfo> mModuleInfoMap = new HashMap<String, BLModuleInfo>();

    public DevModuleAdapter(Context context, DatabaseHelper databaseHelper, List<BLDeviceInfo> list) {
        super(context, 0, list);
        mInflater = LayoutInflater.from(context);
        mImageLoaderUtils = BLImageLoaderUtils.getInstence(context);
        try {
            mDao = new BLModuleInfoDao(databaseHelper);
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
        queryDevModuleInfo();
    }

    /**
     * Reloads the module records before the redraw, so items added to or changed in the array show
     * their module on the next draw.
     */
    @Override
    public void notifyDataSetChanged() {
        queryDevModuleInfo();
        super.notifyDataSetChanged();
    }

    private void queryDevModuleInfo() {
        try {
            for (int i = 0; i < getCount(); i++) {
                BLDeviceInfo bLDeviceInfo = getItem(i);
                // With a pdid set, the record is looked up by pdid with the device's own did as
                // the sub id. Otherwise it is looked up by did with a null sub id. E.g. did D2
                // with pdid P1 queries (P1, D2), and did D1 with an empty pdid queries (D1, null).
                String did = TextUtils.isEmpty(bLDeviceInfo.getPdid()) ? bLDeviceInfo.getDid() : bLDeviceInfo.getPdid();
                String subDid = TextUtils.isEmpty(bLDeviceInfo.getPdid()) ? null : bLDeviceInfo.getDid();
                BLModuleInfo mModuleInfo = mDao.queryModuleInfoByDeviceId(did, subDid);
                // This is plain string concatenation, so a null pdid becomes the text "null": did
                // D1 with pdid null gives the key D1null. getView builds the key the same way, and
                // the two must stay identical.
                String key = bLDeviceInfo.getDid() + bLDeviceInfo.getPdid();
                mModuleInfoMap.put(key, mModuleInfo);
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        View view = convertView;
        if (view == null) {
            holder = new ViewHolder();
            view = mInflater.inflate(R.layout.dev_module_layout, null);
            holder.devIconView = (ImageView) view.findViewById(R.id.device_icon);
            holder.devNameView = (TextView) view.findViewById(R.id.device_name);
            holder.devStateView = (TextView) view.findViewById(R.id.dev_status_view);
            // Keeps the layout's original text colors so they can be put back on a recycled row.
            holder.stateTextColors = holder.devStateView.getTextColors();
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        String key = getItem(position).getDid() + getItem(position).getPdid();
        BLModuleInfo mModuleInfo = mModuleInfoMap.get(key);
        // Without module info the name and icon views are cleared.
        if (mModuleInfo != null) {
            holder.devNameView.setText(mModuleInfo.getName());
            mImageLoaderUtils.displayImage(mModuleInfo.getIconPath(), holder.devIconView, null);
        } else {
            holder.devNameView.setText(null);
            holder.devIconView.setImageDrawable(null);
        }

        // The default colors are restored first because state 3 below turns the text red, and a
        // reused row would otherwise keep that color.
        holder.devStateView.setTextColor(holder.stateTextColors);
        // State 3 selects the offline text in red, 1 and 2 select the local and remote online
        // texts, and any other value selects the initial-status text.
        switch (BLLet.Controller.queryDeviceState(getItem(position).getDid())) {
            case 3:
                holder.devStateView.setTextColor(getContext().getResources().getColor(R.color.red));
                holder.devStateView.setText(R.string.str_main_device_offline);
                break;
            case 1:
                holder.devStateView.setText(R.string.str_main_device_online_local);
                break;
            case 2:
                holder.devStateView.setText(R.string.str_main_device_online_remote);
                break;
            default:
                holder.devStateView.setText(R.string.str_device_status_init);
                break;
        }
        return view;

    }

    private class ViewHolder {
        ImageView devIconView;
        TextView devNameView;
        TextView devStateView;
        ColorStateList stateTextColors;
    }

}
