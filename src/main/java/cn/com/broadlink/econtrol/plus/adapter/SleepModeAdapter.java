/*
 * Lists selectable air-conditioner sleep modes. Each row shows a name and an icon whose look
 * depends on whether the item is chosen. The base recycler adapter inflates item_sleep_param, and
 * onBindViewHolder only fills and restyles the row.
 */
package cn.com.broadlink.econtrol.plus.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.data.BLAcModeInfo;
import cn.com.broadlink.econtrol.plus.view.recyclerview.BLBaseRecyclerAdapter;
import cn.com.broadlink.econtrol.plus.view.recyclerview.BLBaseViewHolder;

import java.util.List;

public class SleepModeAdapter extends BLBaseRecyclerAdapter<BLAcModeInfo> {

    private Context mContext;

    public SleepModeAdapter(Context context, @NonNull List<BLAcModeInfo> data) {
        super(data, R.layout.item_sleep_param);
        mContext = context;
    }

    @Override
    public void onBindViewHolder(BLBaseViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        if (holder != null) {
            ImageView iconView = (ImageView) holder.itemView.findViewById(R.id.icon);
            TextView  name     = (TextView) holder.itemView.findViewById(R.id.name);

            name.setText(getItem(position).getName());
            // A chosen item gets sleep_blue text and the icon at index 0 of getIcons(); any other
            // item gets color_555 text and index 1, so every item's icon array needs at least two
            // entries.
            name.setTextColor(mContext.getResources().getColor(getItem(position).isChoosed() ? R.color.sleep_blue : R.color.color_555));
            iconView.setImageResource(getItem(position).getIcons()[getItem(position).isChoosed() ? 0 : 1]);
        }
    }
}
