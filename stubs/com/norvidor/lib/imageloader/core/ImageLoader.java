// Stand-in for the image loader's ImageLoader, for this JVM (Robolectric) build only. (The first
// commit calls it only through the app's own BLImageLoaderUtils.) It loads nothing from the network:
// a local file (a path or file:// URI) is decoded and shown, and the listener hears
// onLoadingStarted then onLoadingComplete with the bitmap; anything else ends in onLoadingFailed
// (NETWORK_DENIED for http/https, IO_ERROR for no URI or a missing file, DECODING_ERROR otherwise).
package com.norvidor.lib.imageloader.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.ImageView;

import com.norvidor.lib.imageloader.core.assist.FailReason;
import com.norvidor.lib.imageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.io.FileNotFoundException;

public class ImageLoader {

    private static final ImageLoader INSTANCE = new ImageLoader();

    private ImageLoader() {
    }

    public static ImageLoader getInstance() {
        return INSTANCE;
    }

    /** Shows the image on imageView (on the calling thread) and reports to the listener, if any. */
    public void displayImage(String uri, ImageView imageView, ImageLoadingListener listener) {
        if (listener != null) {
            listener.onLoadingStarted(uri, imageView);
        }
        FailReason failure;
        String lower = uri == null ? "" : uri.toLowerCase(java.util.Locale.ROOT);
        if (uri == null || uri.isEmpty()) {
            failure = new FailReason(FailReason.FailType.IO_ERROR, new FileNotFoundException("no image URI"));
        } else if (lower.startsWith("http://") || lower.startsWith("https://")) {
            failure = new FailReason(FailReason.FailType.NETWORK_DENIED, null);
        } else {
            String path = lower.startsWith("file://") ? Uri.parse(uri).getPath() : uri;
            File file = path == null ? null : new File(path);
            if (file == null || !file.isFile()) {
                failure = new FailReason(FailReason.FailType.IO_ERROR, new FileNotFoundException(uri));
            } else {
                Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                if (bitmap != null) {
                    if (imageView != null) {
                        imageView.setImageBitmap(bitmap);
                    }
                    if (listener != null) {
                        listener.onLoadingComplete(uri, imageView, bitmap);
                    }
                    return;
                }
                failure = new FailReason(FailReason.FailType.DECODING_ERROR, null);
            }
        }
        if (listener != null) {
            listener.onLoadingFailed(uri, imageView, failure);
        }
    }
}
