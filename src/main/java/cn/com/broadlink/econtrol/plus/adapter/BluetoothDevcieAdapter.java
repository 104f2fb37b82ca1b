/*
 * Backs a list of Bluetooth devices, showing each device's name and a check image on the one
 * selected row. The caller passes the list to setLockDevices and then calls
 * notifyDataSetChanged(int) with the chosen position, which stores the selection and redraws.
 * getView reuses rows through the ViewHolder kept in each row's tag.
 */
package cn.com.broadlink.econtrol.plus.adapter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;

import java.util.List;

public class BluetoothDevcieAdapter extends BaseAdapter {

    /**
     * -1 matches no position, so no row shows the check image until a selection is passed in.
     */
    private int              selected_index = -1;
    private Context          context;
    private List<BluetoothDevice> lockDevices;
    private LayoutInflater mInflater;

    public BluetoothDevcieAdapter(Context context){
        this.context = context;
        this.mInflater = LayoutInflater.from(context);
    }

    /**
     * Only stores the reference. Nothing is redrawn until a notifyDataSetChanged method is called.
     */
    public void setLockDevices(List<BluetoothDevice> lockDevices){
        this.lockDevices = lockDevices;
    }

    public void notifyDataSetChanged(int selected_index) {
        this.selected_index = selected_index;
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list view asks for no rows before a list is set.
        return lockDevices == null ? 0 : lockDevices.size();
    }

    @Override
    public BluetoothDevice getItem(int position) {
        return lockDevices.get(position);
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
            convertView = mInflater.inflate(R.layout.bluetooth_item_layout,null);
            holder.tv_name     = (TextView) convertView.findViewById(R.id.tv_name);
            holder.iv_selected = (ImageView) convertView.findViewById(R.id.iv_selected);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final BluetoothDevice device = getItem(position);
        holder.tv_name.setText(device.getName());

        // Both branches are needed because a recycled row may still carry the check from another
        // position. INVISIBLE keeps the image's space, so the names stay aligned.
        if (position == selected_index) {
            holder.iv_selected.setVisibility(View.VISIBLE);
        }else{
            holder.iv_selected.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }

    static class ViewHolder {
        public ImageView iv_selected;
        public TextView tv_name;
    }

}
