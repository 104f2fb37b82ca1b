package cn.com.broadlink.econtrol.plus.view.recyclerview;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.util.List;

/**
 * A RecyclerView adapter over a list of beans, each item inflated from one layout; subclasses
 * fill the item in onBindViewHolder.
 */
public class BLBaseRecyclerAdapter<T> extends RecyclerView.Adapter<BLBaseViewHolder> {

    protected List<T> mBeans;

    private final int mLayoutId;

    public BLBaseRecyclerAdapter(List<T> beans, int layoutId) {
        mBeans = beans;
        mLayoutId = layoutId;
    }

    @Override
    public BLBaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new BLBaseViewHolder(LayoutInflater.from(parent.getContext()).inflate(mLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(BLBaseViewHolder holder, int position) {
    }

    @Override
    public int getItemCount() {
        return mBeans == null ? 0 : mBeans.size();
    }

    /** The bean at this position, or null outside the list. */
    public T getItem(int position) {
        return mBeans != null && position >= 0 && position < mBeans.size() ? mBeans.get(position) : null;
    }
}
