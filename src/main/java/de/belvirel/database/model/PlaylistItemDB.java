/*
 * Room row for one playlist entry, keyed by its position and playlist id and deleted with its
 * playlist through the cascading foreign key. Only the media id and duration round-trip to and
 * from the API PlaylistItem.
 */
package de.belvirel.database.model;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.ForeignKey;
import androidx.room.Ignore;
import androidx.room.Index;

import de.lorletec.api.model.playlist.PlaylistItem;

@Entity(foreignKeys = @ForeignKey(entity = PlaylistDB.class,
        parentColumns = "id",
        childColumns = "playlistId",
        onDelete = ForeignKey.CASCADE),
        primaryKeys = {"sequence", "playlistId"},
        indices = {@Index("playlistId"), @Index({"dayOfWeek", "start", "stop"})})
public class PlaylistItemDB {

    /**
     * Keyed by position and playlist, so a media id may appear in several playlists and positions.
     */
    public String mediaId;

    public String widgetLogoMediaId;

    public int dayOfWeek;

    public int start;

    public int stop;

    public float duration;

    // position of element in list
    @ColumnInfo(name = "sequence")
    public int order;


    public boolean displayTimer;

    @NonNull
    public String playlistId;

    public PlaylistItemDB() {

    }

    // dayOfWeek, start, stop, widgetLogoMediaId and displayTimer are not set here, so they keep
    // their defaults.
    public PlaylistItemDB(PlaylistItem item, @NonNull String playlistId, int order) {
        this.order = order;
        this.playlistId = playlistId;
        mediaId = item.getMediaId();
        duration = item.duration;
    }

    @Ignore
    public PlaylistItem toPlaylistItem() {
        PlaylistItem item = new PlaylistItem();
        item.media = mediaId;
        item.duration = duration;
        return item;
    }
}
