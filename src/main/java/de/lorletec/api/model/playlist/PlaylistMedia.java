/*
 * Describes one media file by either a raw source URL or a cloudinary name and id, along with its
 * sizes and display texts. The URL getters prefer the cloudinary id and fall back to source when
 * the id is empty.
 */
package de.lorletec.api.model.playlist;

import de.lorletec.api.model.common.MediaTypeApi;
import de.lorletec.common.utils.Cloudinary;
import de.lorletec.common.utils.Empty;

import org.parceler.Parcel;

@Parcel
public class PlaylistMedia {

    public String id;
    public float duration;
    public String source;
    public String title;
    public String deviceId;
    public String cloudinary_name;
    public String cloudinary_id;
    public String training_tips;
    public String attention;
    public int width;
    public int height;
    /**
     * media type
     */
    public MediaTypeApi media_type;

    public PlaylistMedia() {
    }

    public PlaylistMedia(String cloudinary_id) {
        this.cloudinary_id = cloudinary_id;
    }

    public PlaylistMedia(String cloudinary_id, boolean forceAudio) {
        this.cloudinary_id = cloudinary_id;
        media_type = MediaTypeApi.audio;
    }

    /**
     * A set id with media_type audio yields the audio URL, and a set id with any other or a null
     * type yields the video URL. An id that Empty.is reports as empty yields source run through
     * fixCdn.
     */
    public String getUrl() {
        if(Empty.is(cloudinary_id)) {
            return Cloudinary.fixCdn(source);
        }
        if(MediaTypeApi.audio.equals(media_type)) {
            return Cloudinary.getAudioUrl(cloudinary_name, cloudinary_id);
        }
        return Cloudinary.getVideoUrl(cloudinary_name, cloudinary_id);
    }

    public String getVideoUrl() {
        if(Empty.is(cloudinary_id)) {
            return Cloudinary.fixCdn(source);
        }
        return Cloudinary.getVideoUrl(cloudinary_name, cloudinary_id);
    }

    /**
     * Audio media has no thumbnail; every other type, including a null one, gets a video thumbnail
     * built from name and id.
     */
    public String getThumb() {
        if(MediaTypeApi.audio.equals(media_type)) {
            return null;
        }
        return Cloudinary.getVideoThumbUrl(cloudinary_name, cloudinary_id);
    }
}
