// Stand-in for the image loader's ImageLoader, for this JVM (Robolectric) build only. (The first
// commit calls it only through the app's own BLImageLoaderUtils.) A local file (a path or file:// URI)
// is decoded and shown at once; an http/https image is downloaded on a thread of its own (with the
// headers of HttpHeaderFactoryer) and shown on the main thread. The listener hears onLoadingStarted
// then onLoadingComplete with the bitmap, or onLoadingFailed (NETWORK_DENIED for a failed download,
// IO_ERROR for no URI or a missing file, DECODING_ERROR for data that is no image).
package com.norvidor.lib.imageloader.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.norvidor.lib.imageloader.core.assist.FailReason;
import com.norvidor.lib.imageloader.core.listener.ImageLoadingListener;
import com.norvidor.lib.imageloader.download.HttpHeaderFactoryer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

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
            download(uri, imageView, listener);
            return;
        } else {
            String path = lower.startsWith("file://") ? Uri.parse(uri).getPath() : uri;
            File file = path == null ? null : new File(path);
            if (file == null || !file.isFile()) {
                failure = new FailReason(FailReason.FailType.IO_ERROR, new FileNotFoundException(uri));
            } else {
                show(uri, imageView, listener, BitmapFactory.decodeFile(file.getAbsolutePath()));
                return;
            }
        }
        if (listener != null) {
            listener.onLoadingFailed(uri, imageView, failure);
        }
    }

    private static void show(String uri, ImageView imageView, ImageLoadingListener listener, Bitmap bitmap) {
        if (bitmap == null) {
            if (listener != null) {
                listener.onLoadingFailed(uri, imageView, new FailReason(FailReason.FailType.DECODING_ERROR, null));
            }
            return;
        }
        if (imageView != null) {
            imageView.setImageBitmap(bitmap);
        }
        if (listener != null) {
            listener.onLoadingComplete(uri, imageView, bitmap);
        }
    }

    private static void download(String uri, ImageView imageView, ImageLoadingListener listener) {
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
                for (Map.Entry<String, String> header : HttpHeaderFactoryer.getHeaders().entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
                try (InputStream in = connection.getInputStream()) {
                    Bitmap bitmap = BitmapFactory.decodeStream(in);
                    main.post(() -> show(uri, imageView, listener, bitmap));
                }
            } catch (IOException e) {
                if (listener != null) {
                    main.post(() -> listener.onLoadingFailed(uri, imageView, new FailReason(FailReason.FailType.NETWORK_DENIED, e)));
                }
            }
        }, "image-download").start();
    }
}
