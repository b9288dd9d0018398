/*
 * Static helper taking a media container and an image size; it returns null when the container has
 * no thumbnail.
 */
package de.lorletec.api.utils;

import de.lorletec.api.model.common.MediaContainer;
import de.lorletec.common.model.ImageSize;

public class MediaUtils {

    public static String getImageUrlThumb(MediaContainer media, ImageSize size) {
        if (media.getThumb() == null) {
            return null;
        }

        return null;
    }
}
