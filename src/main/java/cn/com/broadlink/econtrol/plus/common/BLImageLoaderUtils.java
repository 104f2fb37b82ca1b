package cn.com.broadlink.econtrol.plus.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.ImageView;

import com.norvidor.lib.imageloader.core.ImageLoader;
import com.norvidor.lib.imageloader.core.listener.ImageLoadingListener;

/**
 * The app's one entry to the image loader: shows pictures (family, scene and device icons) on
 * image views and decodes local pictures.
 */
public final class BLImageLoaderUtils {
    private static BLImageLoaderUtils sInstance;

    private BLImageLoaderUtils() {
    }

    public static synchronized BLImageLoaderUtils getInstence(Context context) {
        if (sInstance == null) {
            sInstance = new BLImageLoaderUtils();
        }
        return sInstance;
    }

    /** Shows the picture at uri on imageView; the listener (may be null) hears the outcome. */
    public void displayImage(String uri, ImageView imageView, ImageLoadingListener listener) {
        ImageLoader.getInstance().displayImage(uri, imageView, listener);
    }

    /** Decodes a local picture (a path or a file:// URI) on the calling thread; null if it cannot. */
    public Bitmap loadImageSync(String uri) {
        if (uri == null) {
            return null;
        }
        String path = uri.startsWith("file://") ? Uri.parse(uri).getPath() : uri;
        return path == null ? null : BitmapFactory.decodeFile(path);
    }
}
