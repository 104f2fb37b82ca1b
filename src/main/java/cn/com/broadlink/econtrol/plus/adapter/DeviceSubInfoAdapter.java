/*
 * Binds sub-device records to recycler rows built from item_device_sub_info. Each row's five text
 * views show the name with room, the model and type, the did, the hardware version and, when
 * present, the software version. The base adapter receives the list and layout in the constructor
 * and supplies the rows and items.
 */
package cn.com.broadlink.econtrol.plus.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.data.BLDeviceSubInfo;
import cn.com.broadlink.econtrol.plus.view.recyclerview.BLBaseRecyclerAdapter;
import cn.com.broadlink.econtrol.plus.view.recyclerview.BLBaseViewHolder;

import java.util.List;

public class DeviceSubInfoAdapter extends BLBaseRecyclerAdapter<BLDeviceSubInfo> {

    private Context mContext;

    public DeviceSubInfoAdapter(Context context, @NonNull List<BLDeviceSubInfo> subDevs) {
        super(subDevs, R.layout.item_device_sub_info);
        mContext = context;
    }

    @Override
    public void onBindViewHolder(BLBaseViewHolder holder, int position) {
        // Runs the base class's binding before these fields are filled.
        super.onBindViewHolder(holder, position);

        if (holder == null) {
            return;
        }

        final TextView tvDevName  = (TextView) holder.itemView.findViewById(R.id.tv_dev_name);
        final TextView tvDevModel = (TextView) holder.itemView.findViewById(R.id.tv_dev_model);
        final TextView tvDevId    = (TextView) holder.itemView.findViewById(R.id.tv_dev_id);
        final TextView tvDevhW    = (TextView) holder.itemView.findViewById(R.id.tv_dev_hw);
        final TextView tvDevSw    = (TextView) holder.itemView.findViewById(R.id.tv_dev_sw);

        BLDeviceSubInfo subDevInfo = getItem(position);
        if (subDevInfo != null) {
            String roomName = subDevInfo.getRoom();
            // The room is appended in brackets only when it is set: name Lamp in room Hall gives
            // "Lamp [Hall]". The name label and a full-width colon go in front.
            tvDevName.setText(String.format("%s：%s", mContext.getString(R.string.str_common_name), TextUtils.isEmpty(roomName) ? subDevInfo.getName() : subDevInfo.getName() + " [" + roomName + "]"));
            tvDevModel.setText(String.format("%s：%s (%s)", mContext.getString(R.string.str_devices_type), subDevInfo.getModel(), subDevInfo.getType()));
            tvDevId.setText(String.format("did：%s", subDevInfo.getDid()));
            tvDevhW.setText(String.format("hw：v%s", subDevInfo.getHardwareVer()));
            // Visibility is set in both branches because a recycled row may keep the state left by
            // an earlier item. GONE removes the line's space entirely.
            if (!TextUtils.isEmpty(subDevInfo.getSoftwareVersion())) {
                tvDevSw.setVisibility(View.VISIBLE);
                tvDevSw.setText(String.format("sw：v%s", subDevInfo.getSoftwareVersion()));
            } else {
                tvDevSw.setVisibility(View.GONE);
            }
        }
    }
}
