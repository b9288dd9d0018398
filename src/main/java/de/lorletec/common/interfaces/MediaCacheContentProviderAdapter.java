/*
 * Gives default behaviour for MediaCacheContentProvider so subclasses override only what they
 * need. Image loader outcomes go to onImageLoaded, and OkHttp outcomes go to onCompleteNetwork
 * with a null message and file. The other methods do nothing or return null or false, so isEmpty
 * reports false by default.
 */
package de.lorletec.common.interfaces;

import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

public class MediaCacheContentProviderAdapter implements MediaCacheContentProvider {
    @Override
    public void onLoadingStarted(String imageUri, View view) {

    }

    @Override
    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        // Failure and cancellation both report a null bitmap, so onImageLoaded cannot tell them
        // apart.
        onImageLoaded(null);
    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        onImageLoaded(loadedImage);
    }

    @Override
    public void onLoadingCancelled(String imageUri, View view) {
        onImageLoaded(null);
    }

    @Override
    public void onFailure(Call call, IOException e) {
        // The IOException is dropped, and only show=false is passed on.
        onCompleteNetwork(null, null, false);
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        // show follows Response.isSuccessful(), which is true for 2xx status codes.
        onCompleteNetwork(null, null, response.isSuccessful());
    }

    @Override
    public String getImageUrl() {
        // A null url means the provider has no image to show.
        return null;
    }

    @Override
    public void onImageLoaded(Bitmap result) {

    }

    @Override
    public void displayImage(ImageLoader imageLoader) {

    }

    @Override
    public void displayImage(ImageLoader imageLoader, String imagePath) {

    }

    @Override
    public String getVideoUrl() {
        return null;
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    public void onPlayerError(String msg, boolean show) {

    }

    @Override
    public void onPlayerErrorUi(String msg, boolean show) {

    }

    @Override
    public void onCompleteNetwork(String msg, File f, boolean show) {

    }

    @Override
    public void release() {

    }

    @Override
    public boolean networkNotAvail() {
        return false;
    }

    @Override
    public void onVideoReadyToStart(boolean canShowVideo) {

    }
}
