package cn.com.broadlink.econtrol.plus.view.recyclerview;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

/**
 * The holder of {@link BLBaseRecyclerAdapter}: one item view, looked up by id.
 */
public class BLBaseViewHolder extends RecyclerView.ViewHolder {

    public BLBaseViewHolder(View itemView) {
        super(itemView);
    }

    /** Sets the text of the item's TextView with this id. */
    public void setTextView(int id, CharSequence text) {
        ((TextView) itemView.findViewById(id)).setText(text);
    }
}
