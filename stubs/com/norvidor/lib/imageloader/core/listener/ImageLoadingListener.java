// Stand-in for the image loader's ImageLoadingListener, for this JVM (Robolectric) build only.
package com.norvidor.lib.imageloader.core.listener;

import android.graphics.Bitmap;
import android.view.View;

import com.norvidor.lib.imageloader.core.assist.FailReason;

/** Events of one display request, on the main thread. */
public interface ImageLoadingListener {
    void onLoadingStarted(String imageUri, View view);

    void onLoadingFailed(String imageUri, View view, FailReason failReason);

    void onLoadingComplete(String imageUri, View view, Bitmap loadedImage);

    void onLoadingCancelled(String imageUri, View view);
}
