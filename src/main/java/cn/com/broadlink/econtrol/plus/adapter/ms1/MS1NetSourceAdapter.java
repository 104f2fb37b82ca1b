/*
 * Lists network radio channels from an MS1NetRadioInfo list in rows of ms1_bind_soure_item_layout,
 * reusing each row through a ViewHolder kept as its tag. The list is held by reference, so
 * getCount and getView read its current contents on each call. The locale is checked once, in the
 * constructor.
 */
package cn.com.broadlink.econtrol.plus.adapter.ms1;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.db.data.MS1NetRadioInfo;

import java.util.List;

public class MS1NetSourceAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater mInflater;
    private List<MS1NetRadioInfo> mNetSourceList;
    /**
     * Set once from BLCommonUtils.isZh at construction. A later locale change does not update it.
     */
    private boolean isZH;

    public MS1NetSourceAdapter(Context context, List<MS1NetRadioInfo> sourceList) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        mNetSourceList = sourceList;
        isZH = BLCommonUtils.isZh(mContext);
    }

    @Override
    public int getCount() {
        return mNetSourceList.size();
    }

    @Override
    public Object getItem(int position) {
        return mNetSourceList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();

            convertView = mInflater.inflate(R.layout.ms1_bind_soure_item_layout, null);

            holder.name = (TextView) convertView.findViewById(R.id.source_name);
            holder.bindName = (TextView) convertView.findViewById(R.id.bind_value);
            holder.bindIcon = (TextView) convertView.findViewById(R.id.source_icon);
            holder.lineView = convertView.findViewById(R.id.line_view);

            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Chinese locales always show the channel name. Other locales show the English name,
        // falling back to the channel name when the English name is empty.
        if (isZH || TextUtils.isEmpty(mNetSourceList.get(position).getChannelEnName())) {
            holder.name.setText(mNetSourceList.get(position).getChannelName());
        } else {
            holder.name.setText(mNetSourceList.get(position).getChannelEnName());
        }

        // Clears the bind value's drawables and hides the icon on every bind, so a recycled row
        // carries neither over.
        holder.bindName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        holder.bindIcon.setVisibility(View.INVISIBLE);

        // The divider is hidden only on the last row. Every other row sets it visible again,
        // because a recycled row may have been the last one before.
        if (position == getCount() - 1) {
            holder.lineView.setVisibility(View.GONE);
        } else {
            holder.lineView.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    class ViewHolder {
        TextView name;
        TextView bindName;
        TextView bindIcon;
        View lineView;
    }

}
