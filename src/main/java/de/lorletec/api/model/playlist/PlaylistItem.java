package de.lorletec.api.model.playlist;

import com.google.gson.annotations.SerializedName;

/**
 * Item from a playlist
 */
public class PlaylistItem
{
    /**
     * Kept as the field initializer so an item built with the no-arg constructor has a duration of
     * 10 until one is assigned.
     */
    private static final int DEFAULT_DURATION = 10;

    /**
     * default 10
     */
    public float duration = DEFAULT_DURATION;
    /**
     * media id
     */
    public String media;
    /**
     * media id, used when <code>media</code> is not set
     */
    public String media_id;
    /**
     * If item originally was a livestream
     */
    public String livestream_id;
    /**
     * which kind of media the item is from
     */
    public String import_type;
    /**
     * The livestream
     */
    public transient Livestream livestream;
    /**
     * Serialized as highPriorSound
     */
    @SerializedName("highPriorSound")
    public boolean soundForeground;
    /**
     * muted content
     */
    public boolean soundMuted;

    public PlaylistItem() {
    }

    public PlaylistItem(Livestream livestream) {
        this.livestream_id = livestream._id;
        this.livestream = livestream;
    }

    /**
     * Precedence is media, then media_id, then livestream_id. Only null is skipped, so an empty
     * media string still wins.
     */
    public String getMediaId() {
        if(media != null) {
            return media;
        }
        if(media_id != null) {
            return media_id;
        }
        return livestream_id;
    }

    @Override
    public String toString() {
        // For example "media='abc', duration=10.0".
        return "media=\'" + getMediaId() + "\', duration=" + duration;
    }
}
