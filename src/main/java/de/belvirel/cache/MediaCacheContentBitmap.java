/*
 * Loads an image into a Bitmap on behalf of a fragment or activity host, without binding it to any
 * view, and hands the result to the onBitmapLoaded hook that subclasses override. displayImage
 * starts an image-loader load with this object as listener. When a network download completes,
 * control hops to the host's UI thread and the image is reloaded from the cached file;
 * onImageLoaded then forwards the decoded bitmap. Every entry point first checks isReleased, which
 * turns true once release clears the host or once the host is finishing, detached or destroyed.
 */
package de.belvirel.cache;

import android.app.Activity;
import android.graphics.Bitmap;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import de.belvirel.helper.NetworkUtil;
import de.lorletec.common.interfaces.MediaCacheContentProviderAdapter;
import de.lorletec.common.utils.Empty;

import java.io.File;

public class MediaCacheContentBitmap extends MediaCacheContentProviderAdapter {
    private static final String TAG = "DBG.MediaCacheContent";
    private static final boolean DEBUG = false;
    /**
     * Only the fragment is set by the constructor. Activity, videoUrl, options and imageSize stay
     * null unless assigned through these public fields.
     */
    public Fragment fragment;
    public Activity activity;
    public String imageUrl;
    public String videoUrl;
    public DisplayImageOptions options;
    public ImageSize imageSize;

    public MediaCacheContentBitmap(Fragment fragment, String imageUrl) {
        this.fragment = fragment;
        this.imageUrl = imageUrl;
    }

    @Override
    public boolean isEmpty() {
        // There is no view, so emptiness depends only on the two URLs.
        return (Empty.is(imageUrl) && Empty.is(videoUrl));
    }

    private boolean isReleased() {
        // Only a missing host counts as released here. Activity is preferred when both fields are
        // set.
        if (activity == null && fragment == null)
            return true;
        if (activity != null) {
            if (activity.isFinishing() || activity.isDestroyed())
                return true;
        } else {
            FragmentActivity fragmentActivity = fragment.getActivity();
            if (fragmentActivity == null)
                return true;
            if (fragmentActivity.isFinishing() || fragment.isDetached())
                return true;
        }

        return false;
    }

    @Override
    public void release() {
        // Clearing both hosts makes isReleased true, so pending callbacks are ignored.
        activity = null;
        fragment = null;
    }

    @Override
    public void displayImage(ImageLoader imageLoader) {
        if (isReleased()) {
            return;
        }
        // loadImage decodes without a target view. The bitmap arrives in onImageLoaded through
        // this listener.
        imageLoader.loadImage(imageUrl, imageSize, options, this, null);
    }

    @Override
    public void displayImage(ImageLoader imageLoader, String media) {
        if (isReleased())
            return;

        imageLoader.loadImage(media, imageSize, options, this, null);
    }

    @Override
    public boolean networkNotAvail() {
        if (activity != null) {
            return NetworkUtil.isNetworkNotAvailable(activity);
        }
        if (fragment != null && fragment.getContext() != null) {
            return NetworkUtil.isNetworkNotAvailable(fragment.getContext());
        }
        // Without a host context, the network is reported as available.
        return false;
    }

    @Override
    public String getVideoUrl() {
        return videoUrl;
    }

    @Override
    public String getImageUrl() {
        return imageUrl;
    }

    @Override
    public void onCompleteNetwork(String url, File toCache, boolean success) {
        if (isReleased()) {
            return;
        }
        if (activity != null) {
            // Posted to the UI thread; dropped if the fragment has no activity.
            activity.runOnUiThread(() -> runOnUiThreadInt(success, toCache, url));
        } else if (fragment.getActivity() != null) {
            fragment.getActivity().runOnUiThread(() -> runOnUiThreadInt(success, toCache, url));
        }

    }

    private void runOnUiThreadInt(boolean success, File toCache, String url) {
        // Rechecked because the host may finish before the posted runnable runs.
        if (isReleased()) {
            return;
        }
        if (success && toCache != null) {
            final String fileUri = "file:/" + toCache.getAbsolutePath();

            ImageLoader instance = ImageLoader.getInstance();

            instance.loadImage(fileUri, imageSize, options, MediaCacheContentBitmap.this, null);

        } else {
            // A failed or missing download still fires the hook, with a null bitmap.
            onBitmapLoaded(null);
        }
    }

    @Override
    public void onImageLoaded(Bitmap bitmap) {
        if (isReleased()) {
            return;
        }
        onBitmapLoaded(bitmap);
    }

    @Override
    public void onPlayerError(String streamURL, boolean errorIsSource) {
        if (isReleased()) {
            return;
        }

        onPlayerErrorUi(streamURL, errorIsSource);
    }

    /**
     * Override point. The bitmap is null when the download failed.
     */
    public void onBitmapLoaded(Bitmap bitmap) {
        // override me to use this event
    }
}
