// Stand-in for the image loader's SimpleImageLoadingListener, for this JVM (Robolectric) build only.
package com.norvidor.lib.imageloader.core.listener;

import android.graphics.Bitmap;
import android.view.View;

import com.norvidor.lib.imageloader.core.assist.FailReason;

/** A listener that does nothing; the app overrides the events it cares about and calls super. */
public class SimpleImageLoadingListener implements ImageLoadingListener {

    @Override
    public void onLoadingStarted(String imageUri, View view) {
    }

    @Override
    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
    }

    @Override
    public void onLoadingCancelled(String imageUri, View view) {
    }
}
