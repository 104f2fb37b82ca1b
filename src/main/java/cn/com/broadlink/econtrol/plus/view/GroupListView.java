package cn.com.broadlink.econtrol.plus.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * A list of groups, each a header row followed by its child rows. A tap reports the group and
 * the child position (-1 for the header row).
 */
public class GroupListView extends ListView {

    public interface OnItemClickListener {
        void onItemClick(GroupListView parent, View v, int groupPosition, int childPosition);
    }

    /** Each row's group and child position (child -1 for a header), set by the subclass. */
    protected int[][] mRowPositions = new int[0][];

    public GroupListView(Context context) {
        super(context);
    }

    public GroupListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnItemClickListener(final OnItemClickListener listener) {
        super.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null && position < mRowPositions.length) {
                    listener.onItemClick(GroupListView.this, view, mRowPositions[position][0], mRowPositions[position][1]);
                }
            }
        });
    }
}
