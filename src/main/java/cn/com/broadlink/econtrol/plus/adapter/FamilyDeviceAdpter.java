/*
 * Lists two kinds of items in one adapter. SDK BLDNADevice entries sit under the free-device
 * header, and stored BLDeviceInfo entries are grouped under room-name headers. BLDNADevice rows
 * get their name and icon from a product query by pid. BLDeviceInfo rows take their name and icon
 * from a module record and their header from a room lookup, both cached per did. They also get a
 * status line built from the SDK state and cached battery or camera info, plus a category line
 * from the same product query. Product queries run as AsyncTasks and write back only while the
 * target text view's tag still equals the queried did. The module and room caches persist until
 * notifyDataSetChanged(true) clears them.
 */
package cn.com.broadlink.econtrol.plus.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLImageLoaderUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLDevStatusUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLProfileTools;
import cn.com.broadlink.econtrol.plus.data.BLDevProfileInfo;
import cn.com.broadlink.econtrol.plus.data.BLDeviceBatterInfo;
import cn.com.broadlink.econtrol.plus.data.BLModuleType;
import cn.com.broadlink.econtrol.plus.data.EZCamStatusInfo;
import cn.com.broadlink.econtrol.plus.db.DatabaseHelper;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.FamilyDeviceRelationDao;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;
import cn.com.broadlink.econtrol.plus.http.data.ProductInfoResult;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLProductManager;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.data.controller.BLDNADevice;

import com.bumptech.glide.Glide;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FamilyDeviceAdpter extends ArrayAdapter<Object> {
    private LayoutInflater mInflater;
    private Context mContext;
    private BLImageLoaderUtils mBLBlImageLoaderUtils;
    private FamilyDeviceRelationDao mDao;
    private BLModuleInfoDao mModuleInfoDao;
    /**
     * Both caches are keyed by did and filled on first use from getView. A stored null reads back
     * the same as a missing key, so a did without a result is queried again on every bind.
     */
    private Map<String, BLModuleInfo> mModuleMap = new HashMap<String, BLModuleInfo>();
    private Map<String, BLRoomInfo> mDevRoomMap = new HashMap<String, BLRoomInfo>();
    /**
     * Maps a did to its product query task. Entries are removed in onPostExecute.
     */
    private HashMap<String, QueryProduInfoTask> mTaskManger = new HashMap<String, QueryProduInfoTask>();

    public FamilyDeviceAdpter(Context context, DatabaseHelper databaseHelper,
            List<Object> objects) {
        super(context, 0, 0, objects);
        mContext = context;
        mBLBlImageLoaderUtils = BLImageLoaderUtils.getInstence(context);
        mInflater = LayoutInflater.from(context);
        try {
            mModuleInfoDao = new BLModuleInfoDao(databaseHelper);
            mDao = new FamilyDeviceRelationDao(databaseHelper);
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Passing true drops the cached module and room records so the next draw reloads them from the
     * database, for example after the family changes. Passing false only redraws.
     */
    public void notifyDataSetChanged(boolean isFamilychanger) {
        if (isFamilychanger){
            mDevRoomMap.clear();
            mModuleMap.clear();
        }
        super.notifyDataSetChanged();
    }

    /**
     * Returns the cached module for did, or queries the database and caches the result.
     */
    public BLModuleInfo queryDeviceModule(String did) {
        BLModuleInfo mModuleInfo = mModuleMap.get(did);
        if (mModuleInfo == null) {
            try {
                List<BLModuleInfo> mModuleInfos = mModuleInfoDao.queryModuleInfoByDeviceId(did);
                // A single record is taken as is. Among several, the last T_DEVICE record with an
                // empty sub-device id wins, because the loop does not stop at the first match. No
                // records, or no match, gives null.
                if (mModuleInfos.size() == 1) {
                    mModuleInfo = mModuleInfos.get(0);
                }else {
                    for (int i =0 ;i<mModuleInfos.size();i++){
                        if (mModuleInfos.get(i).getType()== BLModuleType.T_DEVICE){
                            if(TextUtils.isEmpty(mModuleInfos.get(i).getSubDevId())){
                                mModuleInfo = mModuleInfos.get(i);
                            }
                        }
                    }
                }
            }
            catch (SQLException ex) {
                ex.printStackTrace();
            }
            mModuleMap.put(did, mModuleInfo);
        }
        return mModuleInfo;
    }

    /**
     * Same caching pattern as queryDeviceModule, using the family relation DAO. A SQLException
     * leaves the result null.
     */
    public BLRoomInfo queryDeviceRoom(String did) {
        BLRoomInfo blRoomInfo = mDevRoomMap.get(did);
        try {
            if (blRoomInfo == null) {
                blRoomInfo = mDao.queryDeviceRoom(did);
                mDevRoomMap.put(did, blRoomInfo);
            }
        }
        catch (SQLException ex) {
            ex.printStackTrace();
        }
        return blRoomInfo;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        View view = convertView;
        if (view == null) {
            holder = new ViewHolder();
            view = mInflater.inflate(R.layout.user_device_list_layout, null);
            holder.lineView = view.findViewById(R.id.line_view);
            holder.deviceIcon = (ImageView) view.findViewById(R.id.device_icon);
            holder.deviceCategroy = (TextView) view.findViewById(R.id.device_room);
            holder.hintView = (TextView) view.findViewById(R.id.dissociate_hint_view);
            holder.groupName = (TextView) view.findViewById(R.id.device_group_name);
            holder.deivceName = (TextView) view.findViewById(R.id.device_name);
            holder.deviceState = (TextView) view.findViewById(R.id.device_state);
            // This ImageView is never attached to the layout. It only holds the battery drawable
            // and level, which are later copied onto the state text as a compound drawable.
            holder.imgIcon = new ImageView(view.getContext());
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // The hint is hidden first so that position 0 and recycled rows start hidden.
        holder.hintView.setVisibility(View.GONE);

        if (position > 0) {
            // The hint appears only on the first BLDeviceInfo that directly follows a BLDNADevice,
            // i.e. where the two kinds of item meet.
            if (getItem(position - 1) instanceof BLDNADevice && getItem(position) instanceof BLDeviceInfo) {
                holder.hintView.setVisibility(View.VISIBLE);
            } else {
                holder.hintView.setVisibility(View.GONE);
            }
        }

        // Resets the color, texts, tags and icon because the view may be recycled from another
        // item. Clearing the tags also stops an older product query from writing into this row.
        holder.deviceState.setTextColor(getContext().getResources().getColor(R.color.gray));
        holder.deivceName.setText("");
        holder.deviceCategroy.setText("");
        holder.deivceName.setTag(null);
        holder.deviceCategroy.setTag(null);
        holder.deviceIcon.setImageResource(R.drawable.icon_noname);
        final Object mDevInfo = getItem(position);
        // BLDNADevice rows get no room line and no divider. Their name and icon come only from the
        // product query.
        if (mDevInfo instanceof BLDNADevice) {

            final BLDNADevice probeDevInfo = (BLDNADevice) mDevInfo;
            holder.deviceCategroy.setVisibility(View.GONE);
            holder.lineView.setVisibility(View.GONE);
            // The free-device header shows only at position 0, so these entries are expected first
            // in the list.
            if (position == 0) {
                holder.groupName.setVisibility(View.VISIBLE);
                holder.groupName.setText(R.string.str_main_free_device);
            } else {
                holder.groupName.setVisibility(View.GONE);
            }

            holder.deviceState.setText("");
            showProducInfo(probeDevInfo.getDid(), probeDevInfo.getPid(), holder.deivceName, holder.deviceIcon, new QueryProductListener() {

                @Override
                public void onQueryResult(TextView tvModelTxtView, ImageView ivShortcuticon, ProductInfoResult result) {
                    // A failed or empty product result falls back to the device's own name and the
                    // placeholder icon.
                    if (result == null || !result.isSuccess()) {
                        tvModelTxtView.setText(probeDevInfo.getName());
                        ivShortcuticon.setImageResource(R.drawable.icon_noname);
                    } else {
                        tvModelTxtView.setText(result.getProductinfo().getModel());
                        // Loads the product's shortcut icon through the URL built by
                        // dnaKitIconUrl, with the placeholder shown while loading.
                        Glide.with(mContext).load(BLCommonUtils.dnaKitIconUrl(result.getProductinfo().getShortcuticon())).placeholder(R.drawable.icon_noname).dontTransform().into(ivShortcuticon);

                    }
                }
            });
        } else {
            holder.deviceCategroy.setVisibility(View.VISIBLE);
            holder.lineView.setVisibility(View.VISIBLE);
            // Any non-BLDNADevice item is treated as a BLDeviceInfo. showModleItemView casts it
            // without checking.
            showModleItemView(holder, position);
        }

        return view;

    }

    /**
     * Fills the header text first, then decides the header and divider visibility and the name and
     * icon, and finally the status and category lines.
     */
    private void showModleItemView(ViewHolder holder, int position) {

        BLDeviceInfo mDevInfo = (BLDeviceInfo) getItem(position);
        BLDevProfileInfo devProfileInfo = BLProfileTools.queryProfileInfoByPid(mDevInfo.getPid());
        //显示分组
        showGroupName(devProfileInfo, holder, mDevInfo);
        showDevMessage(position, devProfileInfo, holder, mDevInfo);
        //show 设备状态，以及分组
        showDevNetStateAndRoom(holder, mDevInfo, devProfileInfo);
    }

    private void showGroupName(BLDevProfileInfo devProfileInfo, ViewHolder holder, BLDeviceInfo mDevInfo) {
        holder.groupName.setText(getGroupRoomName(devProfileInfo, mDevInfo));
    }

    /**
     * Uses the cached room name for the did, or the other-room string when no room is found.
     */
    private String getGroupRoomName(BLDevProfileInfo devProfileInfo, BLDeviceInfo mDevInfo) {
        BLRoomInfo roomInfo = queryDeviceRoom(mDevInfo.getDid());
        if (roomInfo != null) {
            return roomInfo.getName();
        } else {
            return mContext.getString(R.string.str_appliances_other_room);//普通设备 无分组
        }
    }

    private void showDevMessage(int position, BLDevProfileInfo devProfileInfo, ViewHolder holder, BLDeviceInfo mDevInfo) {
        // A header and divider show at position 0, after a non-BLDeviceInfo item, or when the room
        // name differs from the previous item's. E.g. rooms Hall, Hall, Kitchen show headers on
        // items 0 and 2 only. Position 0 hides the divider.
        if (position == 0) {
            holder.lineView.setVisibility(View.GONE);
            holder.groupName.setVisibility(View.VISIBLE);
        } else {
            Object lastDev = getItem(position - 1);
            if (lastDev instanceof BLDeviceInfo) {
                BLDeviceInfo lastDevInfo = (BLDeviceInfo) lastDev;
                BLDevProfileInfo mLastProfile = BLProfileTools.queryProfileInfoByPid(lastDevInfo.getPid());
                // Compares the computed names, so two devices both without a room share the
                // other-room header.
                if (getGroupRoomName(devProfileInfo, mDevInfo).equals(getGroupRoomName(mLastProfile, lastDevInfo))) {
                    holder.lineView.setVisibility(View.GONE);
                    holder.groupName.setVisibility(View.GONE);
                } else {
                    holder.lineView.setVisibility(View.VISIBLE);
                    holder.groupName.setVisibility(View.VISIBLE);
                }
            } else {
                holder.lineView.setVisibility(View.VISIBLE);
                holder.groupName.setVisibility(View.VISIBLE);
            }
        }

        // With no module record, the name stays empty and the icon stays icon_noname from the
        // reset in getView. For modules whose type passes isRmModule, the device's name is shown
        // instead of the module's name.
        BLModuleInfo mModuleInfo = queryDeviceModule(mDevInfo.getDid());
        if (mModuleInfo != null) {
            if (BLModuleType.isRmModule(mModuleInfo.getType())) {
                holder.deivceName.setText(mDevInfo.getName());
            } else {
                holder.deivceName.setText(mModuleInfo.getName());
            }
            mBLBlImageLoaderUtils.displayImage(mModuleInfo.getIconPath(), holder.deviceIcon, null);
        }
    }

    private void showDevNetStateAndRoom(ViewHolder holder, BLDeviceInfo mDevInfo, BLDevProfileInfo devProfileInfo) {
        // Without a profile for the pid, the state is cleared and the category line is not updated.
        if (devProfileInfo == null) {
            holder.deviceState.setText("");
            holder.deviceState.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            return;
        }

        // Calls queryAsync for this device, then reads queryCachedInfo for it. The cached object
        // may be null, battery info or camera info.
        BLDevStatusUtils.getInstance().queryAsync(mDevInfo);
        Object statusObj = BLDevStatusUtils.getInstance().queryCachedInfo(mDevInfo);

        // For this pid the state text is left empty and no compound drawables are set.
        if (mDevInfo.getPid().equals("00000000000000000000000001a50000")) {
            holder.deviceState.setText("");
        } else if (statusObj instanceof EZCamStatusInfo || mDevInfo.getPid().equals("0000000000000000000000008d270000")) {
            EZCamStatusInfo ezCamStatusInfo = (EZCamStatusInfo) statusObj;
            if (ezCamStatusInfo != null) {
                // Any camera state other than 1 shows the offline text.
                if (ezCamStatusInfo.state != 1) {
                    holder.deviceState.setText(R.string.str_main_device_offline);
                } else {
                    holder.deviceState.setText("");
                }
            }
        } else {
            // imgIcon is cleared first so a battery drawable from an earlier bind does not carry
            // over.
            BLDeviceBatterInfo blDeviceBatterInfo = null;
            holder.imgIcon.setImageDrawable(null);
            if (statusObj instanceof BLDeviceBatterInfo) {
                blDeviceBatterInfo = (BLDeviceBatterInfo) statusObj;
            }

            switch (BLLet.Controller.queryDeviceState(mDevInfo.getDid())) {
                case 3:
                    // Offline battery devices whose info has isWifiType set show the sleep text
                    // instead of the offline text.
                    holder.deviceState.setText((blDeviceBatterInfo != null && blDeviceBatterInfo.isWifiType) ? R.string.str_main_device_sleep : R.string.str_main_device_offline);
                    break;
                case 1:
                case 2:
                    holder.deviceState.setText("");
                    // A negative gearVal means no battery display. Otherwise the charging or
                    // normal battery drawable is chosen and its level is set to gearVal.
                    if (blDeviceBatterInfo != null && blDeviceBatterInfo.gearVal >= 0) {
                        if (blDeviceBatterInfo.batteryState) {
                            holder.imgIcon.setImageResource(R.drawable.level_img_battery_charging);
                        } else {
                            holder.imgIcon.setImageResource(R.drawable.level_img_battery);
                        }
                        holder.imgIcon.setImageLevel(blDeviceBatterInfo.gearVal);
                    }
                    break;
                default:
                    break;
            }

            // The battery drawable, if any, goes on the left and the gray arrow on the right. Both
            // are set on every pass so stale drawables are replaced.
            Drawable imgResource = holder.imgIcon == null ? null : holder.imgIcon.getDrawable();
            Drawable imgJt = mContext.getResources().getDrawable(R.drawable.arrow_gray_right);
            holder.deviceState.setCompoundDrawablesWithIntrinsicBounds(imgResource, null, imgJt, null);
            //改变图标文本间距
            boolean hasBattery = blDeviceBatterInfo != null && blDeviceBatterInfo.gearVal >= 0;
            if (hasBattery) {
                holder.deviceState.setCompoundDrawablePadding(BLCommonUtils.dip2px(getContext(), 2.5F));
            } else {
                holder.deviceState.setCompoundDrawablePadding(BLCommonUtils.dip2px(getContext(), 5.0F));
            }
        }
        //设备分类
        holder.deviceCategroy.setVisibility(View.VISIBLE);
        // The category line is filled by the product query even for the camera and fixed-pid
        // cases. No icon view is passed because only text is written.
        showProducInfo(mDevInfo.getDid(), mDevInfo.getPid(), holder.deviceCategroy, null, new QueryProductListener() {

            @Override
            public void onQueryResult(TextView tvModelTxtView, ImageView ivShortcuticon, ProductInfoResult result) {
                if (result != null && result.isSuccess()) {
                    String devType = result.getProductinfo().getBrandname();
                    // An empty brand shows the model alone. Otherwise the brand and model are
                    // joined by two spaces, e.g. brand A with model M1 gives "A  M1".
                    tvModelTxtView.setText(devType.equals("") ? result.getProductinfo().getModel() : devType + "  " + result.getProductinfo().getModel());
                }
            }
        });
    }

    private class ViewHolder {
        View lineView;
        ImageView deviceIcon;
        TextView groupName;
        TextView deviceCategroy;
        TextView deivceName;
        TextView hintView;
        TextView deviceState;
        ImageView imgIcon;
    }

    /**
     * Bundles what onPostExecute needs: the queried did, the views to fill and the callback that
     * fills them.
     */
    private class ProductDownLoadHolder {
        String did;
        TextView textView;
        ImageView iconView;
        QueryProductListener queryProductListener;
    }

    private interface QueryProductListener {
        void onQueryResult(TextView tvModelTxtView, ImageView ivShortcuticon, ProductInfoResult result);
    }

    /**
     * Tags the text view with did, then either hands the holder to a task already mapped for the
     * did or starts a new task with the pid. A null listener does nothing and leaves the tag
     * unchanged.
     */
    private void showProducInfo(String did, String pid, TextView textView, ImageView iconView, QueryProductListener queryProductListener) {
        if (queryProductListener == null) {
            return;
        }
        ProductDownLoadHolder hoder = new ProductDownLoadHolder();
        hoder.did = did;
        // This tag is what onPostExecute checks. Rebinding the view to another did changes the tag
        // and cancels the write-back.
        textView.setTag(did);
        hoder.textView = textView;
        hoder.iconView = iconView;
        hoder.queryProductListener = queryProductListener;
        if (mTaskManger.containsKey(did)) {
            QueryProduInfoTask infoTask = mTaskManger.get(did);
            infoTask.addHolder(hoder);
        } else {
            QueryProduInfoTask infoTask = new QueryProduInfoTask();
            infoTask.addHolder(hoder);
            infoTask.executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR,
                    new String[] { pid });
        }
    }

    /**
     * Runs one product query per task on EControlApplication.FULL_TASK_EXECUTOR. The result is
     * delivered on the UI thread through onPostExecute.
     */
    private class QueryProduInfoTask extends AsyncTask<String, Void, ProductInfoResult> {
        private ProductDownLoadHolder hoder;
        private BLProductManager productManager;

        public QueryProduInfoTask() {
            super();
            productManager = BLProductManager.getInstance();
        }

        /**
         * A task holds a single holder, so each call replaces the previous one and only the latest
         * receives the result.
         */
        void addHolder(ProductDownLoadHolder hoder) {
            this.hoder = hoder;
        }

        @Override
        protected ProductInfoResult doInBackground(String... params) {
            // params[0] is the pid passed from showProducInfo. The false argument is passed
            // through to queryProducInfo unchanged.
            return productManager.queryProducInfo(mContext, params[0], false);
        }

        @Override
        protected void onPostExecute(ProductInfoResult result) {
            super.onPostExecute(result);
            if (hoder != null) {
                // The result is delivered only if the text view still carries this did. A view
                // recycled to another device is left alone, though the listener still gets a null
                // or failed result as is.
                if (hoder.did != null && hoder.did.equals(hoder.textView.getTag())) {
                    hoder.queryProductListener.onQueryResult(hoder.textView, hoder.iconView, result);
                }
                // Drops the task's mapping for the did whether or not the result was delivered.
                mTaskManger.remove(hoder.did);
            }
        }
    }

}
