/*
 * Lists SD card paths from an MS1SDInfo list in ms1_bind_soure_item_layout rows, labelling each
 * row with the last segment of its path. Rows are reused through a ViewHolder kept as the view
 * tag. The list is held by reference, so getCount and getView see its current contents on each
 * call.
 */
package cn.com.broadlink.econtrol.plus.adapter.ms1;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.http.data.MS1SDInfo;

import java.util.List;

public class MS1SDCardSourceAdapter extends BaseAdapter {
    
    private Context             mContext;
    private LayoutInflater      mInflater;
    private List<MS1SDInfo>     mSDCardPathList;
    
    public MS1SDCardSourceAdapter(Context context,List<MS1SDInfo> sdCardPathList){
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        mSDCardPathList = sdCardPathList;
    }

    @Override
    public int getCount() {
        return mSDCardPathList.size();
    }

    @Override
    public Object getItem(int position) {
        return mSDCardPathList.get(position);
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
        
        // Takes the text after the last '/'. The path /mnt/sdcard/music gives music. A path with
        // no '/' gives the whole path, because lastIndexOf returns -1 and adding 1 makes 0. A path
        // ending in '/' gives an empty label.
        holder.name.setText(mSDCardPathList.get(position).getPath().substring(mSDCardPathList.get(position).getPath().lastIndexOf("/")+1));
        
        // Every bind clears the bind value's drawables and hides the icon, so recycled rows never
        // keep them.
        holder.bindName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        holder.bindIcon.setVisibility(View.INVISIBLE);
        
        // Only the last row drops its divider. The others set it visible again in case the
        // recycled row was the last one before.
        if(position == getCount()-1){
            holder.lineView.setVisibility(View.GONE);
        }else{
            holder.lineView.setVisibility(View.VISIBLE);
        }
        
        return convertView;
    }

    /**
     * Caches the four child views looked up when a row is first inflated.
     */
    class ViewHolder {
        TextView         name;
        TextView         bindName;
        TextView         bindIcon;
        View             lineView;
    }

}
