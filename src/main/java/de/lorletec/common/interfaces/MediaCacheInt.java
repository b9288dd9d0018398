/*
 * Entry points that display an image url in an ImageView, with an optional listener, options and
 * target size. Others display a provider's content or return the cached File for a url.
 */
package de.lorletec.common.interfaces;

import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.io.File;

/**
 * Helper methods to display an image/video
 */
public interface MediaCacheInt {
    void displayImage(String imageUrl, ImageView view);

    void displayImage(String imageUrl,
                      ImageView view,
                      ImageLoadedListener listener,
                      DisplayImageOptions options,
                      ImageSize targetSize);

    void displayImage(MediaCacheContentProvider p);

    File getFile(String imageUrl);

}
