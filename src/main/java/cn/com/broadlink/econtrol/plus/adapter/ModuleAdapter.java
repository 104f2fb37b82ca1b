/*
 * Backs a draggable grid of module tiles. getView binds each BLModuleInfo's name, icon, delete
 * button and a status row, taking the status from the endpoint status cache keyed by sub-device id
 * or device id. A Timer started in onResume and cancelled in onPause polls BLModuleStatusUtils
 * every 3000 ms while drag mode is off, and fills mModuleStatusMap, which getView then prefers for
 * the icon of T_SP modules. The drag grid calls reorderItems, setHideItem and removeItem on the
 * same list given to the constructor, and taps are forwarded by position to OnItemControlListener.
 */
package cn.com.broadlink.econtrol.plus.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.common.BLBitmapUtils;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLFileUtils;
import cn.com.broadlink.econtrol.plus.common.BLImageLoaderUtils;
import cn.com.broadlink.econtrol.plus.common.BLLog;
import cn.com.broadlink.econtrol.plus.common.app.BLModuleStatusUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLStorageUtils;
import cn.com.broadlink.econtrol.plus.data.BLModuleType;
import cn.com.broadlink.econtrol.plus.data.MessageDeviceStatusInfo;
import cn.com.broadlink.econtrol.plus.db.DatabaseHelper;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleStatusInfo;
import cn.com.broadlink.econtrol.plus.view.DragGridViewBaseAdapter;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.econtrol.plus.websocket.BLEndpointStatusManager;
import cn.com.broadlink.sdk.BLLet;

import com.alibaba.fastjson.JSON;
import com.norvidor.lib.imageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class ModuleAdapter extends ArrayAdapter<BLModuleInfo> implements DragGridViewBaseAdapter {

    private LayoutInflater mInflater;

    private Context        mContext;

    private DatabaseHelper mHelper;

    private OnItemControlListener mOnControlListener;

    private List<BLModuleInfo>    mModuleList;

    /**
     * True while the grid is in drag mode: tiles show their delete buttons, and the timer task
     * skips its status poll.
     */
    private boolean                          mDrage;

    /**
     * Position whose tile is drawn INVISIBLE, leaving a gap while it is dragged; -1 hides nothing.
     */
    private int                              mHidePosition         = -1;

    /**
     * Module id to the latest status stored by refreshModuleState; an entry exists only after a
     * poll for that module succeeded.
     */
    private HashMap<String, BLModuleStatusInfo> mModuleStatusMap      = new HashMap<String, BLModuleStatusInfo>();

    private Timer                            mRefreshModuleTimer;

    private int                              mRefreshTime          = 0;

    private BLModuleStatusUtils              mBlModuleStatusUtils;

    private BLImageLoaderUtils              mBlImageLoaderUtils;

    private Handler mHandler;

    public ModuleAdapter(Context context, DatabaseHelper helper,
            OnItemControlListener listener, List<BLModuleInfo> list) {
        super(context, 0, 0, list);
        this.mContext = context;
        this.mHelper = helper;
        this.mBlModuleStatusUtils = BLModuleStatusUtils.getInstance();
        this.mBlImageLoaderUtils = BLImageLoaderUtils.getInstence(mContext);
        this.mOnControlListener = listener;
        this.mModuleList = list;
        this.mInflater = LayoutInflater.from(context);

        mHandler = new Handler();

    }

    @Override
    public void reorderItems(int originalPosition, int newPosition) {
        // Moves the item by a chain of adjacent swaps, so every item in between shifts one place.
        // Example: [A,B,C,D] from 0 to 2 swaps (0,1) giving [B,A,C,D], then (1,2) giving
        // [B,C,A,D]. A source of -1 changes nothing. No notifyDataSetChanged is called here, so
        // the caller must refresh the view.
        if (originalPosition != newPosition) {
            if (originalPosition == -1) {
                return;
            }

            BLModuleInfo temp = mModuleList.get(originalPosition);
            if (originalPosition < newPosition) {
                for (int i = originalPosition; i < newPosition; i++) {
                    Collections.swap(mModuleList, i, i + 1);
                }
            } else if (originalPosition > newPosition) {
                for (int i = originalPosition; i > newPosition; i--) {
                    Collections.swap(mModuleList, i, i - 1);
                }
            }
            // After the swaps the moved item already sits at newPosition, so this writes the same
            // object back.
            mModuleList.set(newPosition, temp);

        }
    }

    public boolean isDrage() {
        return mDrage;
    }

    public void setDrag(boolean drag) {
        this.mDrage = drag;
        // Rebinds every tile so the delete buttons appear or disappear at once.
        super.notifyDataSetChanged();
    }

    @Override
    public void setHideItem(int hidePosition) {
        this.mHidePosition = hidePosition;
        notifyDataSetChanged();
    }

    @Override
    public void removeItem(int removePosition) {
        mModuleList.remove(removePosition);
        notifyDataSetChanged();
    }

    @Override
    public int getItemHeight() {
        return BLCommonUtils.dip2px(this.getContext(), 100.0F);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // The holder is built once per inflated view and kept as its tag; updateItemView reads the
        // same tag to reach the child views.
        if (convertView == null) {

            convertView = mInflater.inflate(R.layout.module_item_layout, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {

            holder = (ViewHolder) convertView.getTag();
        }

        // Visibility is set both ways because a recycled view may still carry INVISIBLE from the
        // hidden position.
        if (mHidePosition == position) {
            convertView.setVisibility(View.INVISIBLE);
        } else {
            convertView.setVisibility(View.VISIBLE);
        }

        holder.moduleName.setText(getItem(position).getName());
        // With a polled status present, showMoudStatus loads an icon only for T_SP modules.
        // Otherwise the module's own icon path is used.
        if (mModuleStatusMap.get(getItem(position).getModuleId()) != null) {
            showMoudStatus(getItem(position), holder.moduleIcon);
        } else {
            showModuleIcoc(getItem(position), getItem(position).getIconPath(), holder.moduleIcon);
        }


        // Status lookup key: the sub-device id when one is set, else the device id. updateItemView
        // must pass the same kind of id.
        refreshDeviceStatus(holder, TextUtils.isEmpty(getItem(position).getSubDevId())?getItem(position).getDid(): getItem(position).getSubDevId() , position);

        if (mDrage) {
            // Modules of type T_CTRL_CENTRE and type 4 never get a delete button, even in drag
            // mode.
            if (getItem(position).getType() == BLModuleType.T_CTRL_CENTRE
                    || getItem(position).getType() == 4) {
                holder.deleteButton.setVisibility(View.GONE);
            } else {
                holder.deleteButton.setVisibility(View.VISIBLE);
            }
            // The click listener is attached again on each bind so the captured position matches
            // the item now shown.
            holder.deleteButton.setOnClickListener(new OnSingleClickListener() {

                @Override
                public void doOnClick(View v) {
                    if (mOnControlListener != null) {
                        mOnControlListener.onItemDeleteClick(position);
                    }
                }
            });
        } else {
            holder.deleteButton.setVisibility(View.GONE);
        }

        convertView.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                if (mOnControlListener != null) {
                    mOnControlListener.onItemOpenClick(v, position);
                }
            }
        });

        return convertView;
    }


    /**
     * Maps the adapter position to a child index by subtracting the first visible position.
     * Example: first visible 6 and position 9 give child 3. An index that is negative or not below
     * the child count means the tile is off screen, and nothing is done; getView binds it when it
     * scrolls in.
     */
    public void updateItemView(GridView gridView, int position ,  MessageDeviceStatusInfo messageDeviceStatusInfo){

        if(gridView != null){
            int visiblePosition = gridView.getFirstVisiblePosition();
            int count = gridView.getChildCount();
            int index = position - visiblePosition ;// 得到要更新的item的view

            if (index >= 0  && index < count ) {
                View view = gridView.getChildAt(index);// 从view中取得holder
                ViewHolder holder = (ViewHolder) view.getTag();
                refreshDeviceStatus(holder, messageDeviceStatusInfo.getDeviceId(), position);
            }

        }

    }

    /**
     * Reads the cached status message and shows exactly one of spinner, power checkbox or state
     * icon. Text is red for state 3 and grey otherwise. With no message, only the arrow icon is
     * shown and the status text is not touched.
     */
    private void refreshDeviceStatus(ViewHolder holder, String deviceId, final int position) {
        final MessageDeviceStatusInfo messageDeviceStatusInfo = BLEndpointStatusManager.getInstance().getCacheMessage(deviceId);
        BLLog.d("updateItemView", ">>"+deviceId+"   "+ JSON.toJSONString(messageDeviceStatusInfo));
        if(messageDeviceStatusInfo != null) {
            holder.moduleStatus.setText(messageDeviceStatusInfo.getDescription());
            holder.moduleStatus.setTextColor(mContext.getResources().getColor(R.color.text_999));
            // 3: device offline
            if(messageDeviceStatusInfo.getDeviceState() == 3){
                holder.moduleStatus.setTextColor(mContext.getResources().getColor(R.color.text_ff4929));

                holder.moduleProgress.setVisibility(View.GONE);
                holder.modulePowerSwitch.setVisibility(View.GONE);
                holder.moduleStateIcon.setVisibility(View.VISIBLE);
                holder.moduleStateIcon.setImageResource(0);
                holder.moduleStateIcon.setImageResource(R.drawable.icon_device_offline);

            }else {
                switch (messageDeviceStatusInfo.getDeviceState()) {
                    // 0: state still being initialised
                    case 0:
                        holder.moduleProgress.setVisibility(View.VISIBLE);
                        holder.modulePowerSwitch.setVisibility(View.GONE);
                        holder.moduleStateIcon.setVisibility(View.GONE);
                        break;

                    // Any other state shows the power checkbox only when the message has a
                    // non-empty power parameter list and a status map; otherwise it shows the
                    // arrow icon.
                    default:
                        holder.moduleProgress.setVisibility(View.GONE);
                        if (messageDeviceStatusInfo.getPwrParamList() == null || messageDeviceStatusInfo.getPwrParamList().isEmpty() || messageDeviceStatusInfo.getStatusMap() == null) {
                            holder.moduleStateIcon.setVisibility(View.VISIBLE);
                            holder.modulePowerSwitch.setVisibility(View.GONE);
                            holder.moduleStateIcon.setImageResource(R.drawable.icon_shortcut_right_arrow);
                        } else {
                            holder.moduleStateIcon.setVisibility(View.GONE);
                            holder.modulePowerSwitch.setVisibility(View.VISIBLE);
                            // The switch counts as on if any power parameter maps to Integer 1.
                            // Example: params [p1, p2] with {p1:0, p2:1} is checked. Missing
                            // entries count as off.
                            boolean switchOn = false;
                            Map<String, Object> statusMap = messageDeviceStatusInfo.getStatusMap();
                            for (String param : messageDeviceStatusInfo.getPwrParamList()) {
                                Object value = statusMap.get(param);
                                if (value != null && ((Integer) value) == 1) {
                                    switchOn = true;
                                    break;
                                }
                            }
                            // setChecked can fire a listener left from an earlier bind of this
                            // recycled view. The isPressed guard lets only user touches reach
                            // onShortcutClick, with the new checked state.
                            holder.modulePowerSwitch.setChecked(switchOn);
                            holder.modulePowerSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                                @Override
                                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                                    if (mOnControlListener != null && compoundButton.isPressed()) {
                                        mOnControlListener.onShortcutClick(position, messageDeviceStatusInfo.getPwrParamList(), isChecked);
                                    }
                                }
                            });
                        }
                }
            }
        }else{
            holder.moduleProgress.setVisibility(View.GONE);
            holder.modulePowerSwitch.setVisibility(View.GONE);

            holder.moduleStateIcon.setVisibility(View.VISIBLE);
            holder.moduleStateIcon.setImageResource(R.drawable.icon_shortcut_right_arrow);
        }
    }

    /**
     * Returns null until a timer poll has stored a status for that module id.
     */
    public BLModuleStatusInfo queryModuleState(String moduleId){
        return  mModuleStatusMap.get(moduleId);
    }

    /**
     * The caller checks that a map entry exists, so the lookup for T_SP is non-null; other types
     * leave the icon untouched.
     */
    private void showMoudStatus(BLModuleInfo moduleBean, ImageView ivIcon) {
        switch (moduleBean.getType()) {
            case BLModuleType.T_SP:
                BLModuleStatusInfo moduleStatusInfo = mModuleStatusMap
                        .get(moduleBean.getModuleId());
                showModuleIcoc(moduleBean, moduleStatusInfo.getIconPath(), ivIcon);
                break;
            default:
                break;
        }
    }

    /**
     * 显示在线 离线
     *
     * @param moduleBean
     * @param iconUrl
     * @param ivIcon
     */
    private void showModuleIcoc(BLModuleInfo moduleBean, String iconUrl, final ImageView ivIcon) {

        // An empty URL leaves the ImageView as it was.
        if(TextUtils.isEmpty(iconUrl)){
            return ;
        }

        // For device state 3, a grey copy of the icon is cached under OFF_LINE_ICON, named by the
        // URL's file name. If it is absent, the original is loaded, turned grey, saved as PNG at
        // quality 100 and shown. If it exists, its local path replaces the URL for the load below.
        if (!TextUtils.isEmpty(moduleBean.getDid())&&BLLet.Controller.queryDeviceState(moduleBean.getDid()) == 3) {

            final String fileName = BLFileUtils.getFileNameByUrl(iconUrl);
            final String fullOffLineIcoValue = BLStorageUtils.OFF_LINE_ICON + File.separator + fileName;
            File file = new File(fullOffLineIcoValue);
            if (!file.exists()) { // 如果图片不存在 读取原始的图片
                mBlImageLoaderUtils.displayImage(iconUrl, ivIcon, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        super.onLoadingComplete(imageUri, view, loadedImage);
                        if(loadedImage == null) {
                            ((ImageView) view).setImageResource(R.drawable.default_module_icon);
                            view.setTag(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.default_module_icon));
                        }else{
                            Bitmap grayBitMap = BLBitmapUtils.bitmap2Gray(loadedImage);
                            BLFileUtils.saveBitmapToFile(grayBitMap, Bitmap.CompressFormat.PNG, 100, BLStorageUtils.OFF_LINE_ICON, fileName);
                            ((ImageView) view).setImageBitmap(grayBitMap);
                            view.setTag(grayBitMap);
                        }
                    }
                });
            }else{
                iconUrl = fullOffLineIcoValue;
            }
        }


        // Runs for every non-empty URL. The ImageView's own tag gets the loaded bitmap, or the
        // decoded default icon when loading returns null; this is separate from the tile's tag,
        // which holds the ViewHolder.
        mBlImageLoaderUtils.displayImage(iconUrl, ivIcon, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                super.onLoadingComplete(imageUri, view, loadedImage);
                if(loadedImage == null) {
                    ((ImageView) view).setImageResource(R.drawable.default_module_icon);
                    view.setTag(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.default_module_icon));
                }else{
                    view.setTag(loadedImage);
                }

            }
        });

    }

    /**
     * Looks up the seven child views of a tile once, when it is inflated.
     */
    private static class ViewHolder {

        ImageView  deleteButton;

        ImageView  moduleIcon;

        TextView   moduleName;

        TextView   moduleStatus;

        ImageView  moduleStateIcon;

        ProgressBar moduleProgress;

        CheckBox modulePowerSwitch;

        public ViewHolder(View view) {

            deleteButton = (ImageView) view.findViewById(R.id.btn_delete);
            moduleIcon = (ImageView) view.findViewById(R.id.module_icon);
            moduleName = (TextView) view.findViewById(R.id.module_name);
            moduleStatus = (TextView) view.findViewById(R.id.module_status);
            moduleProgress = (ProgressBar)view.findViewById(R.id.module_progress);
            moduleStateIcon = (ImageView) view.findViewById(R.id.module_state_icon);
            modulePowerSwitch = (CheckBox)view.findViewById(R.id.module_power_switch);
        }
    }

    /**
     * True if any module wants its state shown; an empty list gives false, so onResume starts no
     * timer.
     */
    private boolean isMeedRefresh() {
        for (BLModuleInfo moduleBean :
                mModuleList) {
            if (moduleBean.isNeedShowState()) {
                return true;
            }
        }

        return false;
    }

    public void onPause() {

        // A cancelled java.util.Timer cannot be scheduled again, so the field is cleared to let
        // onResume create a new one.
        if (mRefreshModuleTimer != null) {
            mRefreshModuleTimer.cancel();
            mRefreshModuleTimer = null;
        }
    }

    public void onResume() {

        // Starts a timer only if none is running. It runs at once (delay 0), then every 3000 ms on
        // the Timer's background thread.
        if (isMeedRefresh() && (mRefreshModuleTimer == null)) {
            if (mRefreshModuleTimer == null) {
                mRefreshModuleTimer = new Timer();
                mRefreshModuleTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (!ModuleAdapter.this.mDrage) {
                            refreshModuleState();
                        }
                    }

                }, 0, 3000);
            }
        }
    }

    /**
     * Runs on the timer thread and only stores results in mModuleStatusMap, with no
     * notifyDataSetChanged, so new icons appear at the next bind.
     */
    private void refreshModuleState() {
        final int size = mModuleList.size();
        for (int i = 0; i < size; i++) {
            BLModuleInfo moduleBean = mModuleList.get(i);
            if (moduleBean.isNeedShowState()) {
                mBlModuleStatusUtils.queryStatus(mHelper, moduleBean, new BLModuleStatusUtils.OnQueryListener() {

                    @Override
                    public void success(BLModuleInfo module, int type, BLModuleStatusInfo moduleStatusInfo) {
                        mModuleStatusMap.put(module.getModuleId(), moduleStatusInfo);

                    }
                });
            }

        }
    }

    /**
     * Positions passed here are the adapter positions captured when the tile was bound.
     */
    public interface OnItemControlListener {

        public void onItemOpenClick(View parent, int position);

        public void onItemDeleteClick(int position);

        /**
         * Receives the power parameter names from the status message and the checkbox's new state.
         */
        public void onShortcutClick(int index, List<String> msgList, boolean isOn);
    }

}
