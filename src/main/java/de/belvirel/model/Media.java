/*
 * Media item whose concrete MediaType is worked out lazily from the raw media_type string and its
 * tags, and whose playback URL depends on that type. getRealMediaType resolves the type once and
 * caches it. For global-timeline items, that step may also overwrite the Cloudinary name, id and
 * source. getSource reads the cached field directly, so an item whose type has not been resolved
 * yet takes the non-video branch.
 */
package de.belvirel.model;

import com.google.gson.annotations.SerializedName;

import de.lorletec.api.model.SourceObject;
import de.lorletec.api.model.common.BaseResponse;
import de.lorletec.api.model.playlist.Livestream;
import de.lorletec.api.modelR8.MediaSimple;
import de.lorletec.common.utils.Cloudinary;
import de.lorletec.common.utils.Empty;
import de.lorletec.common.utils.L;

import java.util.List;

public class Media extends BaseResponse {

    private static final String TAG = "DBG.Media";
    private static final boolean DEBUG = false;

    public static final String TAG_DAILY_NEWS = "daily-news";
    public static final String TAG_GLOBAL_TIMELINE = "ds-global-status";
    private static final String TAG_WEATHER = "weather-video";
    private static final String TAG_SKY = "sky-video";
    public static final String TAG_VID_WITH_MESSAGES = "ds-video";

    /** id of the activity when media is related to an activity */
    @SerializedName("activity_id")
    public SourceObject sourceObject;
    public String news_id;
    /** the url; can also be empty */
    private String source;
    public float duration;
    public int title_color;
    public int title_font_size;
    /** image/video/website */
    public String media_type;
    public String desc;
    public String title;

    private List<Message> messages;
	private List<String> tags;

    private MediaType mediaType;

    private String cloudinary_name;
    private String cloudinary_id;

    public String sub_project;

    public Media() {
    }

    /**
     * Id and update time come from the livestream, Cloudinary name, id and duration from the item.
     * The type is set up front, so getRealMediaType never runs initMediaType for it unless type is
     * null.
     */
    public Media(Livestream livestream, MediaSimple item, MediaType type) {
        this._id = livestream._id;
        this.mediaType = type;
        this.cloudinary_name = item.cloudinary_name;
        this.cloudinary_id = item.cloudinary_id;
        this.duration = item.duration;
        this.updated = livestream.updated;
    }

	public String getSource() {
        // The video-like types VIDEO, VIDEO_TAGESSHAU, LIVESTREAM and VIDEO_WITH_MESSAGES build
        // the URL from the Cloudinary name and id. Every other type, including a still-null type,
        // passes the stored source through Cloudinary.fixCdn.
        if (mediaType == MediaType.VIDEO
                || mediaType == MediaType.VIDEO_TAGESSHAU
                || mediaType == MediaType.LIVESTREAM
                || mediaType == MediaType.VIDEO_WITH_MESSAGES) {
            return Cloudinary.getVideoUrl(cloudinary_name, cloudinary_id);
        } else {
            return Cloudinary.fixCdn(source);
        }
	}

    public String getCloudinary_name() {
        return cloudinary_name;
    }

    public void setCloudinary_name(String cloudinary_name) {
        this.cloudinary_name = cloudinary_name;
    }

    public String getCloudinary_id() {
        return cloudinary_id;
    }

    public void setCloudinary_id(String cloudinary_id) {
        this.cloudinary_id = cloudinary_id;
    }

    public List<Message> getMessages() {
        return messages;
    }

    public void setMessages(List<Message> messages) {
        // A null or empty list is ignored, so an existing message list is kept rather than
        // cleared.
        if (Empty.is(messages)) {
            return;
        }
        this.messages = messages;
    }

    public MediaType getRealMediaType() {
        if (mediaType != null) {
            return mediaType;
        }
        // The first call resolves the type from media_type and tags and stores it in mediaType;
        // later calls return that cached value.
        initMediaType();
        return mediaType;

    }

    private void initMediaType() {
        try {
            // A null media_type throws on toUpperCase and an unknown name throws from valueOf;
            // both end as UNKNOWN. For example, "video" becomes VIDEO.
            mediaType = MediaType.valueOf(media_type.toUpperCase());
        } catch (Exception e) {
            L.w(TAG, "Unknown media type. MediaID: " + _id);
            mediaType = MediaType.UNKNOWN;
        }
        // Tags refine the base type, so a VIDEO tagged daily-news becomes VIDEO_TAGESSHAU.
        if (mediaType == MediaType.VIDEO && !Empty.is(tags)) {
            if (tags.contains(TAG_DAILY_NEWS)) {
                mediaType = MediaType.VIDEO_TAGESSHAU;
            }
        } else if (mediaType == MediaType.WEBSITE && !Empty.is(tags)) {
            if (tags.contains(TAG_VID_WITH_MESSAGES)) {
                mediaType = MediaType.VIDEO_WITH_MESSAGES;
            } else if (tags.contains(TAG_GLOBAL_TIMELINE)) {
                // A global-timeline item without its activity source object becomes DELETED and
                // keeps its old source.
                if (this.sourceObject == null) {
                    mediaType = MediaType.DELETED;
                    return;
                }
                // The activity's source media replaces this item's Cloudinary fields. A video gets
                // a ready video URL as source; an image gets the processed Cloudinary name joined
                // to the id with an underscore.
                MediaSimple image = sourceObject.getSourceMedia();
                if (image != null) {
                    this.cloudinary_name = image.cloudinary_name;
                    this.cloudinary_id = image.cloudinary_id;
                    if (image.isVideo) {
                        mediaType = MediaType.GLOBAL_TIMELINE_VIDEO;
                        source = Cloudinary.getVideoUrl(cloudinary_name, cloudinary_id);
                    } else {
                        cloudinary_name = Cloudinary.getCloudinaryName(cloudinary_name);
                        mediaType = MediaType.GLOBAL_TIMELINE_IMAGE;
                        source = cloudinary_name + "_" + cloudinary_id;
                    }
                } else {
                    // Without source media the item is still an image but has no source. Because
                    // GLOBAL_TIMELINE_IMAGE is not a video type, getSource then returns
                    // fixCdn(null).
                    mediaType = MediaType.GLOBAL_TIMELINE_IMAGE;
                    source = null;
                }
            }
        }
    }
}
