/*
 * Failure and cancellation reach onCompleted with a null bitmap and success with the loaded one,
 * so a subclass overrides one method and checks for null. onLoadingStarted keeps the inherited
 * no-op.
 */
package de.lorletec.common.interfaces;

import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

/**
 * A {@link SimpleImageLoadingListener} that reports every loading outcome through {@link #onCompleted}
 */
public class ImageLoadedListener extends SimpleImageLoadingListener {

    @Override
    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        onCompleted(imageUri, view, null);
    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        onCompleted(imageUri, view, loadedImage);
    }

    @Override
    public void onLoadingCancelled(String imageUri, View view) {
        onCompleted(imageUri, view, null);
    }

    public void onCompleted(String imageUri, View view, Bitmap loadedImage) {
    }

    /**
     * This class never calls this hook, and it does nothing by default.
     */
    public void onCompletedFile(String imageUri, View view, String file) {
    }

}
