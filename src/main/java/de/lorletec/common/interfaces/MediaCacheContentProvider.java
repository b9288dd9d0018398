package de.lorletec.common.interfaces;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;

import okhttp3.Callback;

/**
 * An object needs to implement this interface if it 'want' to display an image and
 * receives information about the playback state
 */
public interface MediaCacheContentProvider extends ImageLoadingListener, Callback {
    /**
     * Return an image url to display; {@link #onImageLoaded} is called when the image is loaded
     */
    String getImageUrl();

    /**
     * Receives the bitmap for getImageUrl(). This type is itself an ImageLoadingListener and an
     * OkHttp Callback, so an implementation can be handed straight to the loader and to a call.
     * MediaCacheContentProviderAdapter routes those callbacks here and to onCompleteNetwork,
     * passing null when loading failed or was cancelled.
     */
    void onImageLoaded(Bitmap result);

    /**
     * Display the image.
     *
     * @param imageLoader preconfigured image loader
     */
    void displayImage(ImageLoader imageLoader);

    /**
     * Display the image at the given url.
     */
    void displayImage(ImageLoader imageLoader, String url);

    /**
     * Return a video url to play.
     */
    String getVideoUrl();

    /**
     * Returns true if {@link #getImageUrl()} and {@link #getVideoUrl()} is empty
     */
    boolean isEmpty();

    /**
     * Call when the player could not prepare the media
     *
     * @param show if true content should be shown to the user
     */
    void onPlayerError(String msg, boolean show);

    /**
     * Call when the player could not prepare the media. Show error on UI.
     *
     * @param show if true content should be shown to the user
     */
    void onPlayerErrorUi(String msg, boolean show);

    /**
     * Call when a network request has completed.
     *
     * @param show true if the request was successful
     */
    void onCompleteNetwork(String msg, File f, boolean show);

    /**
     * The parents content is shown. Release / hide unused data, stop audio if playing, etc.
     */
    void release();

    /**
     * Returns true if network is not available.
     */
    boolean networkNotAvail();

    /**
     * Call when the video is ready to start.
     */
    void onVideoReadyToStart(boolean canBeShown);
}
