/*
 * Holds an item's media references and picks which one to show or to turn into a Cloudinary URL.
 * Each getter walks its own fallback order and returns the first entry present, or null when none
 * is. getMedia and getThumb set isVideo on a returned video entry, so they change flags on the
 * shared MediaSimple objects.
 */
package de.lorletec.api.model.common;

import de.lorletec.api.modelR8.MediaSimple;
import de.lorletec.common.model.ImageSize;
import de.lorletec.common.utils.Cloudinary;
import de.lorletec.common.utils.Empty;

import java.util.List;

/**
 * media of any kind
 */
public class MediaContainer {
    /**
     * Set by the caller to choose between video-first and photo-first order in getMedia.
     */
    public transient boolean isVideo;

    public List<MediaSimple> headers;
    public MediaSimple photo;
    public MediaSimple thumb;
    public MediaSimple video;
    public List<MediaSimple> videos;

    /**
     * returns available media
     * @return photo, video or thumb
     */
    public MediaSimple getMedia() {
        // Video-first order: video, then the first of videos, then photo, then thumb.
        if (isVideo) {
            if (video != null) {
                video.isVideo = true;
                return video;
            }
            // The Empty check guards the get(0) below.
            if (!Empty.is(videos)) {
                MediaSimple v = videos.get(0);
                v.isVideo = true;
                return v;
            }
            if (photo != null) {
                return photo;
            }
            if (thumb != null) {
                return thumb;
            }

        } else {
            // Photo-first order: photo, thumb, video, then the first of videos.
            if (photo != null) {
                return photo;
            }
            if (thumb != null) {
                return thumb;
            }
            if (video != null) {
                video.isVideo = true;
                return video;
            }
            if (!Empty.is(videos)) {
                MediaSimple v = videos.get(0);
                v.isVideo = true;
                return v;
            }
        }

        return null;
    }

    public MediaSimple getThumb() {
        // Order here is thumb before photo, the reverse of getMedia's photo-first branch.
        if (thumb != null) {
            return thumb;
        }
        if (photo != null) {
            return photo;
        }
        if (video != null) {
            video.isVideo = true;
            return video;
        }
        if (!Empty.is(videos)) {
            MediaSimple v = videos.get(0);
            v.isVideo = true;
            return v;
        }
        return null;
    }

    /**
     * returns header photo
     * @return cloudinary photo url
     */
    public String getHeader() {
        // Uses only the first header and falls back to thumb, then photo; videos are never used
        // for a header.
        if (!Empty.is(headers)) {
            return Cloudinary.getImageUrl(headers.get(0).cloudinary_name, headers.get(0).cloudinary_id);
        } else if (thumb != null) {
            return Cloudinary.getImageUrl(thumb.cloudinary_name, thumb.cloudinary_id);
        } else if (photo != null) {
            return Cloudinary.getImageUrl(photo.cloudinary_name, photo.cloudinary_id);
        } else {
            return null;
        }
    }

    public String getVideoUrl() {
        // Reads only the videos list; the single video field is not consulted.
        if (!Empty.is(videos)) {
            return Cloudinary.getVideoUrl(videos.get(0).cloudinary_name, videos.get(0).cloudinary_id);
        } else {
            return null;
        }
    }

    public String getVideoThumb(ImageSize size) {
        // A null size returns null before videos are checked.
        if (size == null) {
            return null;
        }
        if (!Empty.is(videos)) {
            return Cloudinary.getVideoThumbUrl(size.width, size.height, videos.get(0).cloudinary_id, videos.get(0).cloudinary_name);
        } else {
            return null;
        }
    }
}
