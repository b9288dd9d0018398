/*
 * Holds one playlist entry for playback: its media source, title styling, playback and sound
 * flags, optional overlay messages, and the counters used by global timeline items. Instances come
 * from a Livestream, from a MediaDB row plus its PlaylistItem, or empty for parceling.
 * fillFromMediaDB copies database values in and reports whether anything changed. equals compares
 * a subset of the fields, and trimTitle builds a short quoted title for text output.
 */
package de.belvirel.model;

import de.belvirel.database.model.MediaDB;
import de.belvirel.database.model.MediaMessagesDB;
import de.belvirel.helper.WebUtils;
import de.lorletec.api.model.playlist.Livestream;
import de.lorletec.api.model.playlist.PlaylistItem;
import de.lorletec.common.utils.Compare;
import de.lorletec.common.utils.Empty;

import java.util.ArrayList;
import java.util.Date;

import org.parceler.Parcel;

/**
 * Slide$$Parcelable builds instances through the no-argument constructor and sets these public
 * fields directly, so renaming or removing a field needs the matching change there.
 */
@Parcel
public class Slide {

    public String mediaId;
    public boolean mediaFromSubproject;
    public String url;
    public int titleFontSize;
    public int titleColor;
    public MediaType type;
    public String title;
    public String description;
    public String thumb;
    public float duration;
    public boolean soundForeground;
    public boolean soundMuted;

    //messages
    public ArrayList<Message> messages;

    //global Timeline
    public String cloudinaryId;
    /**
     * The fields from cloudinaryId through authorAvatar are only updated by fillFromMediaDB, and
     * only for the two GLOBAL_TIMELINE types.
     */
    public Date created;
    public int shares;
    public int likes;
    public int comments;
    public String authorName;
    public String authorAvatar;


    public Slide() {
    }

    /**
     * Only type, id, duration, sound and url are set here, and title, thumb and messages stay
     * null. The url comes from WebUtils combining refId with authToken.
     */
    public Slide(Livestream playlistLivestream, String authToken) {
        this.type = MediaType.LIVESTREAM;
        this.mediaId = playlistLivestream._id;
        this.duration = playlistLivestream.duration;
        this.soundForeground = true; //livestreams always in foreground
        this.url = WebUtils.getLivestreamUrl(playlistLivestream.refId, authToken);
    }


    /**
     * Duration and sound settings come from the playlist item and are set before fillFromMediaDB.
     * That method never touches them, so they survive later refreshes.
     */
    public Slide(MediaDB media, PlaylistItem playlistItem) {
        this.duration = playlistItem.duration;
        this.soundForeground = playlistItem.soundForeground;
        this.soundMuted = playlistItem.soundMuted;
        fillFromMediaDB(media);
    }

    /**
     * @return true if something has changed
     */
    public boolean fillFromMediaDB(MediaDB media) {
        boolean changed = false;
        // Each field below follows the same pattern: it is copied only when different, and the
        // change is flagged. A second call with an unchanged MediaDB therefore returns false.
        if (!Compare.equals(mediaId, media.getMediaId())) {
            mediaId = media.getMediaId();
            changed = true;
        }


        String newUrl = media.getUrl();
        if (!Compare.equals(url, newUrl)) {
            this.url = newUrl;
            changed = true;
        }
        if (!Compare.equals(titleFontSize, media.getTitleFontSize())) {
            titleFontSize = media.getTitleFontSize();
            changed = true;
        }
        if (!Compare.equals(titleColor, media.getTitleColor())) {
            titleColor = media.getTitleColor();
            changed = true;
        }
        if (!Compare.equals(thumb, media.getThumb())) {
            thumb = media.getThumb();
            changed = true;
        }
        if (!Compare.equals(title, media.getTitle())) {
            title = media.getTitle();
            changed = true;
        }
        if (!Compare.equals(description, media.getDescription())) {
            description = media.getDescription();
            changed = true;
        }

        // type is updated before the type-specific branch, so the branch follows the new type. For
        // example, a slide switched to VIDEO_WITH_MESSAGES gets its messages loaded in this same
        // call.
        if (this.type != media.getMediaType()) {
            this.type = media.getMediaType();
            changed = true;
        }
        boolean newMediaFromSubproject = media.isMediaFromSubproject();
        if (this.mediaFromSubproject != newMediaFromSubproject) {
            this.mediaFromSubproject = newMediaFromSubproject;
            changed = true;
        }


        //in case of VIDEO_WITH_MESSAGES, compare with messages
        if (type == MediaType.VIDEO_WITH_MESSAGES) {
            // The list is rebuilt from the database on every call and compared as a whole, and
            // null database messages yield an empty list rather than null.
            ArrayList<Message> newMessages = new ArrayList<>();
            ArrayList<MediaMessagesDB> messagesDB = (ArrayList<MediaMessagesDB>) media.getMessages();
            if (messagesDB != null) {
                for (MediaMessagesDB messageDB : messagesDB) {
                    newMessages.add(new Message(messageDB));
                }
            }
            // The rebuilt list is swapped in only when Compare.equalsList reports a difference;
            // otherwise the existing list object is kept.
            if (!Compare.equalsList(newMessages, messages)) {
                messages = newMessages;
                changed = true;
            }
        } else if (type == MediaType.GLOBAL_TIMELINE_IMAGE || type == MediaType.GLOBAL_TIMELINE_VIDEO) {
            // Timeline counters and author data are refreshed only for the two global timeline
            // types; for other types they keep whatever they held.
            if (!Compare.equals(cloudinaryId, media.getCloudinaryId())) {
                cloudinaryId = media.getCloudinaryId();
                changed = true;
            }
            if (!Compare.equals(created, media.getCreated())) {
                created = media.getCreated();
                changed = true;
            }
            if (!Compare.equals(likes, media.getLikes())) {
                likes = media.getLikes();
                changed = true;
            }
            if (!Compare.equals(shares, media.getShares())) {
                shares = media.getShares();
                changed = true;
            }
            if (!Compare.equals(comments, media.getComments())) {
                comments = media.getComments();
                changed = true;
            }
            if (!Compare.equals(authorAvatar, media.getAuthorAvatar())) {
                authorAvatar = media.getAuthorAvatar();
                changed = true;
            }
            if (!Compare.equals(authorName, media.getAuthorName())) {
                authorName = media.getAuthorName();
                changed = true;
            }
        }

        return changed;
    }


    @Override
    public String toString() {
        // String.valueOf keeps a null type printable as "null".
        return String.valueOf(type) + " " + mediaId + " " + url;
    }


    /**
     * Compares duration, type, sound flags, mediaId, url, thumb, title, description and messages.
     * titleFontSize, titleColor, mediaFromSubproject and the timeline fields are not considered,
     * so two slides that differ only in those are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Slide)) return false;

        Slide slide = (Slide) o;

        // Float.compare treats NaN as equal to NaN and tells 0.0 from -0.0, unlike ==.
        if (Float.compare(slide.duration, duration) != 0) return false;
        if (type != slide.type) return false;
        if (soundForeground != slide.soundForeground) return false;
        if (soundMuted != slide.soundMuted) return false;
        if (mediaId != null ? !mediaId.equals(slide.mediaId) : slide.mediaId != null)
            return false;
        if (url != null ? !url.equals(slide.url) : slide.url != null)
            return false;
        if (thumb != null ? !thumb.equals(slide.thumb) : slide.thumb != null)
            return false;
        if (title != null ? !title.equals(slide.title) : slide.title != null)
            return false;
        if (description != null ? !description.equals(slide.description) : slide.description != null)
            return false;

        return Compare.equalsList(slide.messages, messages);

    }

    /**
     * The result is always wrapped in backticks. Titles of up to 30 characters are kept whole, and
     * longer ones are cut, so a 45-character title yields its first 30 characters.
     */
    public String trimTitle() {
        if (Empty.is(title)) {
            // When Empty.is reports the title empty, a fixed placeholder is returned instead.
            return "`EMPTY`";
        } else if (title.length() < 31) {
            return "`" + title + "`";
        } else {
            return "`" + title.substring(0, 30) + "`";
        }
    }


}
