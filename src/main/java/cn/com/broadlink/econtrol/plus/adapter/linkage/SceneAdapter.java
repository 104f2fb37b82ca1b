package cn.com.broadlink.econtrol.plus.adapter.linkage;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Scenes a linkage can run: each row shows the scene's name and a check mark when its module id
 * is among the selected ones.
 */
public class SceneAdapter extends ArrayAdapter<BLModuleInfo> {

    private List<String> mSelectedIds = new ArrayList<String>();
    private LayoutInflater mInflater;

    public SceneAdapter(Context context, List<BLModuleInfo> scenes) {
        super(context, 0, 0, scenes);
        mInflater = LayoutInflater.from(context);
    }

    /** Redraws the rows with these module ids marked as selected. */
    public void notifyDataSetChanged(List<String> selectedIds) {
        mSelectedIds = selectedIds != null ? selectedIds : new ArrayList<String>();
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.linkage_scene_item_layout, parent, false);
        }
        BLModuleInfo scene = getItem(position);
        ((TextView) convertView.findViewById(R.id.tv_name)).setText(scene.getName());
        ((ImageView) convertView.findViewById(R.id.iv_selected))
                .setVisibility(mSelectedIds.contains(scene.getModuleId()) ? View.VISIBLE : View.INVISIBLE);
        return convertView;
    }
}
