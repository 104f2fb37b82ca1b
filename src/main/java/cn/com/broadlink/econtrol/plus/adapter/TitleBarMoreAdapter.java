/*
 * Binds a list of items into rows of title_more_item_layout for a title-bar menu. Subclasses
 * supply each row's label through text(position), and getView inflates a row once and then reuses
 * it through a holder stored in the view's tag.
 */
package cn.com.broadlink.econtrol.plus.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;

import java.util.List;

public abstract class TitleBarMoreAdapter<T> extends ArrayAdapter {

    private LayoutInflater mInflater;

    /**
     * Caches the row's child views so a recycled row skips findViewById. getView stores it as the
     * row's tag.
     */
    public class TitleViewHolder {
        public ImageView moreIconView;
        public TextView  moreTextView;
    }

    /**
     * Passes 0 as the layout resource because getView inflates its own row layout.
     */
    public TitleBarMoreAdapter(@NonNull Context context, @NonNull List<T> objects) {
        super(context, 0, objects);
        mInflater = LayoutInflater.from(context);
    }

    /**
     * Returns the label for the item at position. getView calls it on every bind, for new and
     * recycled rows alike.
     */
    protected abstract String text(int position);

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TitleViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new TitleViewHolder();
            convertView = mInflater.inflate(R.layout.title_more_item_layout, null);
            viewHolder.moreIconView = (ImageView) convertView.findViewById(R.id.more_icon_view);
            viewHolder.moreTextView = (TextView) convertView.findViewById(R.id.more_textview);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (TitleViewHolder) convertView.getTag();
        }
        viewHolder.moreTextView.setText(text(position));
        return convertView;
    }

}
