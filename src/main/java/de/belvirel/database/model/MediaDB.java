/*
 * Room entity for one media item that refreshes itself from an API Media object and persists
 * itself together with its timed messages. The constructor sets the key and delegates to update.
 * Update copies the fields, stamps dateRetrieved, clears dateCached, inserts or updates this row
 * through MediaDao, and then replaces this id's rows in media_messages. The URL getters turn the
 * stored type, Cloudinary ids, source and screen size into display and thumbnail addresses.
 * isUrlChanged compares an API item with a stored row to tell whether its address changed.
 */
package de.belvirel.database.model;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import de.belvirel.database.MediaDao;
import de.belvirel.database.MediaMessagesDao;
import de.belvirel.model.Media;
import de.belvirel.model.MediaType;
import de.belvirel.model.Message;
import de.lorletec.api.modelR8.MediaSimple;
import de.lorletec.common.utils.Cloudinary;
import de.lorletec.common.utils.Compare;
import de.lorletec.common.utils.Empty;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.joda.time.LocalDateTime;

@Entity(tableName = "media")
public class MediaDB {

    @PrimaryKey
    @NonNull
    @ColumnInfo(name = "media_id")
    private String mediaId;

    @ColumnInfo(name = "media_type")
    private MediaType mediaType;

    private String source;

    private String description;

    private String title;

    @ColumnInfo(name = "playlist_id")
    private String playlistId;

    @ColumnInfo(name = "date_updated")
    private Date dateUpdated;

    @ColumnInfo(name = "cloudinary_name")
    private String cloudinaryName;

    @ColumnInfo(name = "cloudinary_id")
    private String cloudinaryId;

    /**
     * The stored size is used by getUrl() without arguments, by the IMAGE thumbnail, and by global
     * timeline video URLs; a 0 width makes those video URLs null.
     */
    @ColumnInfo(name = "screen_width")
    private int screenWidth;

    @ColumnInfo(name = "screen_height")
    private int screenHeight;

    // last time retrieved
    @ColumnInfo(name = "date_retrieved")
    private Date dateRetrieved;

    // cache actual until date
    @ColumnInfo(name = "date_cached")
    private Date dateCached;

    /**
     * Not a column: messages live in media_messages keyed by parent_id. It stays null until update
     * or loadMessages fills it.
     */
    @Ignore
    private List<MediaMessagesDB> messages;

    private int duration;

    private Date created;

    private int likes;

    private int shares;

    private int comments;

    @ColumnInfo(name = "author_name")
    private String authorName;

    @ColumnInfo(name = "author_avatar")
    private String authorAvatar;

    @ColumnInfo(name = "sub_project")
    private String subProject;
    // font color when adding text to the image
    @ColumnInfo(name = "title_color")
    private int titleColor;
    // font size when adding text to the image
    @ColumnInfo(name = "title_font_size")
    private int titleFontSize;

    public MediaDB() {
    }

    /**
     * The key is set first because update writes the row and its messages under mediaId; with a
     * null mediaAPI only the key is set and nothing is stored.
     */
    public MediaDB(String otpMediaId,
                   String playlistId,
                   Media mediaAPI,
                   int width,
                   int height,
                   MediaDao mediaDao,
                   MediaMessagesDao messagesDao,
                   boolean insert) {
        this.mediaId = otpMediaId;
        update(mediaAPI, playlistId, width, height, mediaDao, messagesDao, insert);
    }

    public void update(Media mediaAPI,
                       String playlistId,
                       int width,
                       int height,
                       MediaDao mediaDao,
                       MediaMessagesDao messagesDao,
                       boolean insert) {

        // Null input leaves every field and both tables unchanged.
        if (mediaAPI == null) return;

        mediaType = mediaAPI.getRealMediaType();
        // Rounds the API duration to whole units, so 12.5 becomes 13 and 12.4 becomes 12.
        duration = Math.round(mediaAPI.duration);
        dateUpdated = mediaAPI.getUpdated();
        subProject = mediaAPI.sub_project;
        source = mediaAPI.getSource();
        title = mediaAPI.title;
        titleFontSize = mediaAPI.title_font_size;
        titleColor = mediaAPI.title_color;

        cloudinaryName = mediaAPI.getCloudinary_name();
        cloudinaryId = mediaAPI.getCloudinary_id();
        // reset the cached date after retrieve
        dateCached = null;
        // last time retrieved
        dateRetrieved = LocalDateTime.now().toDate();

        // Global timeline items take description, counts, creation date and author from
        // sourceObject when present, with the avatar being the Cloudinary id of the owner's media.
        // Without sourceObject they fall back to desc and keep any earlier counts and author.
        if (mediaType == MediaType.GLOBAL_TIMELINE_IMAGE || mediaType == MediaType.GLOBAL_TIMELINE_VIDEO) {
            if (mediaAPI.sourceObject != null) {
                description = mediaAPI.sourceObject.body_str;

                created = mediaAPI.sourceObject.created;
                likes = mediaAPI.sourceObject.act_lke_count;
                shares = mediaAPI.sourceObject.act_share_count;
                comments = mediaAPI.sourceObject.act_cmn_count;
                if (mediaAPI.sourceObject.owner != null) {
                    authorName = mediaAPI.sourceObject.owner.username;
                    MediaSimple media = mediaAPI.sourceObject.owner.getMedia();
                    if (media != null) {
                        authorAvatar = media.cloudinary_id;
                    }
                }
            } else {
                description = mediaAPI.desc;
            }
        } else {
            description = mediaAPI.desc;
        }

        // this video is not loaded with width / height
        if (mediaType == MediaType.GLOBAL_TIMELINE_VIDEO) {
            // Zero marks the size as unknown, and getUrl then returns null for this type.
            screenWidth = 0;
            screenHeight = 0;
        } else {
            screenWidth = width;
            screenHeight = height;
        }

        // the playlist id this otpMedia comes from
        this.playlistId = playlistId;

        // insert new or update
        if (insert) {
            // The row is written before the messages because media_messages holds a foreign key on
            // media_id, so message rows need their parent to exist.
            mediaDao.insert(this);
        } else {
            mediaDao.update(this);
        }

        //remove all previous messages for this id
        messagesDao.deleteById(mediaId);
        // The list ends non-null even when the API has no messages, so a later loadMessages will
        // not query the table.
        messages = new ArrayList<>();

        // Each API message becomes one row whose parentId is this mediaId, with stop mapped to
        // end; the rows deleted just above are replaced in one insertAll call.
        if (!Empty.is(mediaAPI.getMessages())) {

            // add new messages
            messages = new ArrayList<>();

            MediaMessagesDB mediaMessagesDB;
            for (Message message : mediaAPI.getMessages()) {
                mediaMessagesDB = new MediaMessagesDB();
                mediaMessagesDB.id = message._id;
                mediaMessagesDB.parentId = mediaId;
                mediaMessagesDB.start = message.start;
                mediaMessagesDB.end = message.stop;
                mediaMessagesDB.message = message.message;
                messages.add(mediaMessagesDB);
            }
            messagesDao.insertAll(messages);
        }

    }


    public Date getDateCached() {
        return dateCached;
    }

    public void setDateCached(Date dateCached) {
        this.dateCached = dateCached;
    }

    public String getMediaId() {
        return mediaId;
    }

    public void setMediaId(String id) {
        this.mediaId = id;
    }

    public MediaType getMediaType() {
        return mediaType;
    }

    public void setMediaType(MediaType mediaType) {
        this.mediaType = mediaType;
    }

    public String getSource() {
        // fixCdn is applied on read, so the stored column keeps the raw source.
        return Cloudinary.fixCdn(source);
    }

    public void setSource(String source) {
        this.source = source;
    }

    public Date getDateUpdated() {
        return dateUpdated;
    }

    public void setDateUpdated(Date dateUpdated) {
        this.dateUpdated = dateUpdated;
    }

    public String getCloudinaryName() {
        return cloudinaryName;
    }

    public void setCloudinaryName(String cloudinaryName) {
        this.cloudinaryName = cloudinaryName;
    }

    public String getCloudinaryId() {
        return cloudinaryId;
    }

    public void setCloudinaryId(String cloudinaryId) {
        this.cloudinaryId = cloudinaryId;
    }

    public String getPlaylistId() {
        return playlistId;
    }

    public void setPlaylistId(String playlistId) {
        this.playlistId = playlistId;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public void setScreenWidth(int width) {
        this.screenWidth = width;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public void setScreenHeight(int height) {
        this.screenHeight = height;
    }


    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Ignore
    public String getUrl() {
        return getUrl(screenWidth, screenHeight);
    }

    @Ignore
    public String getRealUrl(int width, int height) {
        // WEBSITE media falls through getUrl to its source, and then the requested size is
        // appended as viewport parameters; 1280 by 720 adds viewportwidth=1280 and
        // viewportheight=720. Other types, or a website whose screenWidth is 0, return the getUrl
        // result unchanged.
        String url = getUrl(width, height);
        // intern calculation as if its a website we need to set the
        // receiving screen height and width and not the media image width
        if (mediaType == MediaType.WEBSITE && screenWidth > 0) {
            Uri uri = Uri.parse(url).buildUpon()
                    .appendQueryParameter("viewportwidth", "" + width)
                    .appendQueryParameter("viewportheight", "" + height)
                    .build();
            url = uri.toString();
        }
        return url;
    }

    @Ignore
    public String getUrl(int width, int height) {
        // Only the IMAGE branch uses width and height. An IMAGE or GLOBAL_TIMELINE_IMAGE without a
        // Cloudinary id reaches the last branch and returns the source.
        if (mediaType == MediaType.IMAGE && !Empty.is(cloudinaryId)) {
            return Cloudinary.getImageUrl(width, height, cloudinaryName, cloudinaryId);
        } else if (mediaType == MediaType.GLOBAL_TIMELINE_IMAGE && !Empty.is(cloudinaryId)) {
            return Cloudinary.getImageUrl(cloudinaryName, cloudinaryId);
        } else if (mediaType == MediaType.GLOBAL_TIMELINE_VIDEO) {
            // screen size unknown
            if (screenWidth == 0) {
                return null;
            }
            // Sized from the stored screen size, not from the arguments.
            return Cloudinary.getVideoUrl(screenWidth, screenHeight, cloudinaryId);
        } else if (mediaType == MediaType.VIDEO
                || mediaType == MediaType.LIVESTREAM
                || mediaType == MediaType.VIDEO_TAGESSHAU
                || mediaType == MediaType.VIDEO_WITH_MESSAGES) {
            return Cloudinary.getVideoUrl(cloudinaryName, cloudinaryId);
        } else {
            return Cloudinary.fixCdn(source);
        }
    }

    @Ignore
    public String getThumb() {
        // Uses the same branches as getUrl, but IMAGE is sized from the stored screen size, and
        // every video type, global timeline video included, gets the Cloudinary video thumbnail.
        if (mediaType == MediaType.IMAGE && !Empty.is(cloudinaryId)) {
            return Cloudinary.getImageUrl(screenWidth, screenHeight, cloudinaryName, cloudinaryId);
        } else if (mediaType == MediaType.VIDEO_TAGESSHAU
                || mediaType == MediaType.VIDEO
                || mediaType == MediaType.LIVESTREAM
                || mediaType == MediaType.VIDEO_WITH_MESSAGES
                || mediaType == MediaType.GLOBAL_TIMELINE_VIDEO) {
            return Cloudinary.getVideoThumbUrl(cloudinaryName, cloudinaryId);
        } else if (mediaType == MediaType.GLOBAL_TIMELINE_IMAGE && !Empty.is(cloudinaryId)) {
            return Cloudinary.getImageUrl(cloudinaryName, cloudinaryId);
        }
        // fall back to the plain source
        return Cloudinary.fixCdn(source);
    }

    public Date getDateRetrieved() {
        return dateRetrieved;
    }

    public void setDateRetrieved(Date dateRetrieved) {
        this.dateRetrieved = dateRetrieved;
    }

    public boolean isDateRetrievedBefore(Date dateRetrieved) {
        // Null counts as earlier than any date, so a row never retrieved reports true; the check
        // is strict, so equal dates give false.
        return this.dateRetrieved == null || this.dateRetrieved.before(dateRetrieved);
    }

    public boolean isDateCachedBefore(Date dateCached) {
        // Because update clears dateCached, a freshly refreshed row reports true for any date
        // until setDateCached stores one.
        return this.dateCached == null || this.dateCached.before(dateCached);
    }

    @Ignore
    public List<MediaMessagesDB> getMessages() {
        return messages;
    }

    @Ignore
    public void loadMessages(MediaMessagesDao messagesDao) {
        // Queries only once; a list already set by update or an earlier load is kept even if the
        // table has changed since.
        if (messages == null) {
            messages = messagesDao.getMessages(mediaId);
        }
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public int getLikes() {
        return likes;
    }

    public void setLikes(int likes) {
        this.likes = likes;
    }

    public int getShares() {
        return shares;
    }

    public void setShares(int shares) {
        this.shares = shares;
    }

    public int getComments() {
        return comments;
    }

    public void setComments(int comments) {
        this.comments = comments;
    }

    public String getAuthorName() {
        return authorName;
    }

    public void setAuthorName(String authorName) {
        this.authorName = authorName;
    }

    public String getAuthorAvatar() {
        return authorAvatar;
    }

    public void setAuthorAvatar(String authorAvatar) {
        this.authorAvatar = authorAvatar;
    }

    @Ignore
    public boolean isVideo() {
        // The same five video types that getThumb sends to the video thumbnail.
        return mediaType == MediaType.VIDEO || mediaType == MediaType.VIDEO_TAGESSHAU ||
                mediaType == MediaType.LIVESTREAM || mediaType == MediaType.VIDEO_WITH_MESSAGES || mediaType == MediaType.GLOBAL_TIMELINE_VIDEO;
    }

    @Ignore
    public boolean isProxyCacheable() {
        // The video types of isVideo plus IMAGE and GLOBAL_TIMELINE_IMAGE; WEBSITE and any other
        // type give false.
        return mediaType == MediaType.IMAGE || mediaType == MediaType.VIDEO || mediaType == MediaType.LIVESTREAM
                || mediaType == MediaType.VIDEO_TAGESSHAU || mediaType == MediaType.VIDEO_WITH_MESSAGES
                || mediaType == MediaType.GLOBAL_TIMELINE_VIDEO || mediaType == MediaType.GLOBAL_TIMELINE_IMAGE;
    }

    public int getTitleFontSize() {
        return titleFontSize;
    }

    public void setTitleFontSize(int titleFontSize) {
        this.titleFontSize = titleFontSize;
    }

    public int getTitleColor() {
        return titleColor;
    }

    public void setTitleColor(int titleColor) {
        this.titleColor = titleColor;
    }

    public String getSubProject() {
        return subProject;
    }

    public void setSubProject(String subProject) {
        this.subProject = subProject;
    }

    @Ignore
    public boolean isMediaFromSubproject() {
        // False for an empty subProject; otherwise true whenever subProject differs from the fixed
        // project identifier.
        if (Empty.is(subProject) || Empty.is("prj::01f61104-4bde-431a-9c59-3a7e592cef22")) {
            return false;
        }
        return !Compare.equals("prj::01f61104-4bde-431a-9c59-3a7e592cef22", subProject);
    }

    /**
     * A null mediaAPI gives false, and mediaDB must not be null. Source-based types compare
     * sources and all other types compare Cloudinary ids. The stored side is read through
     * getSource, so fixCdn applies to it before comparing.
     */
    public static boolean isUrlChanged(Media mediaAPI, MediaDB mediaDB) {
        if (mediaAPI == null) return false;
        MediaType mediaType = mediaAPI.getRealMediaType();

        switch (mediaType) {
            case WEBSITE:
            case VIDEO:
            case VIDEO_TAGESSHAU:
            case LIVESTREAM:
            case VIDEO_WITH_MESSAGES:
                return !Compare.equals(mediaAPI.getSource(), mediaDB.getSource());
            default:// image
                return !Compare.equals(mediaAPI.getCloudinary_id(), mediaDB.getCloudinaryId());
        }
    }


}
