/*
 * Binds an image URL, and optionally a video URL, to an image view or an ExoPlayerView thumbnail,
 * with a fragment or activity as host, for use as a media-cache content provider. displayImage
 * starts an image-loader request with this object as the listener. When a network download
 * completes, control hops to the host's UI thread and the cached file is loaded into the view. A
 * loaded image becomes the video thumbnail before playback starts, and is then handed to the
 * onContentDisplayed hook. Every callback first checks isReleased, so a finished or detached host,
 * or a call to release, turns later events into no-ops.
 */
package de.belvirel.cache;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.alsavio.ExoPlayerView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import de.belvirel.helper.NetworkUtil;
import de.lorletec.common.interfaces.MediaCacheContentProviderAdapter;
import de.lorletec.common.utils.Empty;
import de.lorletec.common.view.ImageViewAwareCompat;

import java.io.File;

public class MediaCacheContent extends MediaCacheContentProviderAdapter  {
    private static final String TAG = "DBG.MediaCacheContent";
    private static final boolean DEBUG = false;
    /**
     * Lifecycle host. The constructors set either fragment or activity, never both.
     */
    public Fragment fragment;
    public Activity activity;
    public String imageUrl;
    public String videoUrl;
    public ExoPlayerView videoView;
    public ImageView imageView;
    /**
     * Passed straight to the image loader. They stay null unless the five-argument constructor or
     * a direct field assignment sets them.
     */
    public DisplayImageOptions options;
    public ImageSize imageSize;

    public MediaCacheContent(Fragment fragment, String imageUrl, String videoUrl, ExoPlayerView videoView) {
        this.fragment = fragment;
        this.imageUrl = imageUrl;
        this.videoUrl = videoUrl;
        this.videoView = videoView;
        // The image target is the player's thumbnail view, so the loaded image becomes the video's
        // poster.
        imageView = videoView.getThumbView();
    }

    public MediaCacheContent(Fragment fragment, String imageUrl, ImageView imageView) {
        this(fragment, imageUrl, imageView, null, null);
    }

    public MediaCacheContent(Activity activity, String imageUrl, ImageView imageView) {
        this.activity = activity;
        this.imageUrl = imageUrl;
        this.imageView = imageView;
    }

    public MediaCacheContent(Fragment fragment, String imageUrl, ImageView imageView, DisplayImageOptions options, ImageSize imageSize) {
        this.fragment = fragment;
        this.imageUrl = imageUrl;
        this.imageView = imageView;
        this.options = options;
        this.imageSize = imageSize;
    }

    @Override
    public boolean isEmpty() {
        // Empty when neither URL is set, or when no view exists to show them. A video URL with a
        // null imageView is still non-empty while videoView is set.
        return (Empty.is(imageUrl) && Empty.is(videoUrl)) || (imageView == null && videoView == null);
    }

    private boolean isReleased() {
        // && binds tighter than ||, so this reads: no host at all, or no view at all. Either case
        // leaves nothing to update.
        if (activity == null && fragment == null || imageView == null && videoView == null)
            return true;
        if (activity != null) {
            // If both fields are set through the public fields, the activity branch wins and the
            // fragment is not checked.
            if (activity.isFinishing() || activity.isDestroyed())
                return true;
        } else {
            // A fragment without an activity counts as released, whether it is not yet attached or
            // already gone.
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
        // Clearing host and views makes isReleased return true, so every later callback becomes a
        // no-op. The player is released before its reference is dropped.
        activity = null;
        fragment = null;
        imageView = null;
        if (videoView != null) {
            videoView.release();
            videoView = null;
        }
    }

    @Override
    public void displayImage(ImageLoader imageLoader) {
        if (isReleased()) {
            return;
        }
        // This object is the loading listener, so the result comes back through onImageLoaded.
        imageLoader.displayImage(imageUrl, new ImageViewAwareCompat(imageView), options, imageSize, this, null);
    }

    @Override
    public void displayImage(ImageLoader imageLoader, String media) {
        if (isReleased())
            return;

        // Same as above, but shows the given media URI instead of imageUrl.
        imageLoader.displayImage(media, new ImageViewAwareCompat(imageView), options, imageSize, this, null);
    }

    @Override
    public boolean networkNotAvail() {
        // Context is taken from the activity, then the fragment, then the image view. With none of
        // them the method returns false, meaning the network counts as available.
        if (activity != null) {
            return NetworkUtil.isNetworkNotAvailable(activity);
        }
        if (fragment != null && fragment.getContext() != null) {
            return NetworkUtil.isNetworkNotAvailable(fragment.getContext());
        }
        if (imageView != null) {
            return NetworkUtil.isNetworkNotAvailable(imageView.getContext());
        }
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
            // The result is posted to the host's UI thread because views are touched next. If the
            // fragment has no activity at this point, the result is dropped.
            activity.runOnUiThread(() -> runOnUiThreadInt(success, toCache, url));
        } else if (fragment.getActivity() != null) {
            fragment.getActivity().runOnUiThread(() -> runOnUiThreadInt(success, toCache, url));
        }

    }

    private void runOnUiThreadInt(boolean success, File toCache, String url) {
        // Checked again because the host may finish between posting and running.
        if (isReleased()) {
            return;
        }
        if (success && toCache != null) {
            // Prefixes the cached file's absolute path with a file scheme, so the loader reads the
            // local copy instead of the network.
            final String fileUri = "file:/" + toCache.getAbsolutePath();

            ImageViewAwareCompat imageView2 = new ImageViewAwareCompat(imageView);

            ImageLoader instance = ImageLoader.getInstance();

            instance.displayImage(fileUri, imageView2, options, imageSize, MediaCacheContent.this, null);

        } else {
            // On failure the video still starts, without a thumbnail, and the hook receives null.
            onImageDisplayedInt(null);
        }
    }

    @Override
    public void onImageLoaded(Bitmap loadedImage) {
        if (isReleased()) {
            return;
        }
        onImageDisplayedInt(loadedImage);
    }

    private void onImageDisplayedInt(Bitmap loadedImage) {
        // Callers have already checked isReleased. For video content, the bitmap (or null) becomes
        // the thumbnail and playback starts with this object as listener.
        if (videoView != null) {
            videoView.displayThumbAndPlay(loadedImage, this);
        }

        onContentDisplayed(loadedImage);
    }

    @Override
    public void onPlayerError(String streamURL, boolean errorIsSource) {
        if (isReleased()) {
            return;
        }

        // Player errors reach the UI handler only while the host is alive.
        onPlayerErrorUi(streamURL, errorIsSource);
    }

    /**
     * Subclass hook, called after the image is shown, or with null after a failed download.
     */
    public void onContentDisplayed(Bitmap loadedImage) {
        // override me to use this event
    }
}
