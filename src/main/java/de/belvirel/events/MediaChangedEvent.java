/*
 * Reports a media change, either as an update with the stored media and new playlist, or as a
 * deletion by id.
 */
package de.belvirel.events;

import de.belvirel.database.model.MediaDB;
import de.belvirel.model.playlist.Playlist;

public class MediaChangedEvent {

    public String mediaId;
    public MediaDB mediaDB;
    public Playlist newPlaylist;
    public boolean isDeleted;

    public MediaChangedEvent(MediaDB mediaDB, Playlist newPlaylist) {
        this.mediaDB = mediaDB;
        this.newPlaylist = newPlaylist;
    }

    /**
     * Deletion form: mediaDB and newPlaylist stay null.
     */
    public MediaChangedEvent(String mediaId) {
        this.mediaId = mediaId;
        this.isDeleted = true;
    }
}
