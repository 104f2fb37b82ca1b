/*
 * Shows album rows with a circular cover image, a title and tags. Each row inflates
 * ms1_xima_album_item_layout once and is then reused through a ViewHolder tag. Covers are
 * requested from the BLImageLoaderUtils instance obtained in the constructor, and a load listener
 * replaces each loaded bitmap with a circular copy.
 */
package cn.com.broadlink.econtrol.plus.adapter.ms1;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.common.BLBitmapUtils;
import cn.com.broadlink.econtrol.plus.common.BLImageLoaderUtils;
import cn.com.broadlink.econtrol.plus.http.data.MS1XiMaAlbumsResult;

import com.norvidor.lib.imageloader.core.listener.SimpleImageLoadingListener;

import java.util.List;

public class XimaAlbumAdapter extends ArrayAdapter<MS1XiMaAlbumsResult.XiMaAlbumInfo> {
    
    private LayoutInflater          mInflater;
    private BLImageLoaderUtils      mBitmapUtils;
    
    public XimaAlbumAdapter(Context context, List<MS1XiMaAlbumsResult.XiMaAlbumInfo> objects) {
        // Both resource ids are 0 because getView inflates its own layout.
        super(context, 0, 0, objects);
        mBitmapUtils = BLImageLoaderUtils.getInstence(context);
        
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder  = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.ms1_xima_album_item_layout, null);
            
            holder.icon = (ImageView) convertView.findViewById(R.id.album_icon);
            holder.name = (TextView) convertView.findViewById(R.id.album_name);
            holder.tags = (TextView) convertView.findViewById(R.id.album_tags);
            
            convertView.setTag(holder);
            
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        
        // Requests the small cover image for the icon view. When loading completes, the listener
        // sets a circular version made by BLBitmapUtils.toImageCircle on the view the loader
        // passes back, in place of the plain bitmap.
        mBitmapUtils.displayImage(getItem(position).getCover_url_small(), holder.icon, new SimpleImageLoadingListener(){
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                ((ImageView )view).setImageBitmap(BLBitmapUtils.toImageCircle(loadedImage));
            }
        });
        
        // Title and tags are set on every bind, so a recycled row never shows the previous album's
        // text.
        holder.name.setText(getItem(position).getTitle());
        holder.tags.setText(getItem(position).getTags());
        
        return convertView;
    }
    
    class ViewHolder {
        ImageView   icon;
        TextView    name;
        TextView    tags;
    }
         
}
