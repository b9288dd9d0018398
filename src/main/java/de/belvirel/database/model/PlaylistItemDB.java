package de.belvirel.database.model;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.ForeignKey;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import de.lorletec.api.model.playlist.PlaylistItem;

/**
 * Deleting a playlist row deletes its items through the cascading foreign key.
 */
@Entity(foreignKeys = @ForeignKey(entity = PlaylistDB.class,
        parentColumns = "id",
        childColumns = "playlistId",
        onDelete = ForeignKey.CASCADE))
public class PlaylistItemDB {

    /**
     * Keyed by media id, so each media id has one row across all playlists.
     */
    @PrimaryKey
    @NonNull
    public String mediaId;

    public String widgetLogoMediaId;

    public int dayOfWeek;

    public int start;

    public int stop;

    public float duration;

    // position of element in list
    public int order;


    public boolean displayTimer;

    @NonNull
    public String playlistId;

    public PlaylistItemDB() {

    }

    public PlaylistItemDB(PlaylistItem item, @NonNull String playlistId, int order) {
        this.order = order;
        this.playlistId = playlistId;
        mediaId = item.getMediaId();
        duration = item.duration;
    }

    /**
     * Restores only media and duration; order and the other fields are not copied.
     */
    @Ignore
    public PlaylistItem toPlaylistItem() {
        PlaylistItem item = new PlaylistItem();
        item.media = mediaId;
        item.duration = duration;
        return item;
    }
}
