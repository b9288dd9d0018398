package de.belvirel.events;

import de.belvirel.model.playlist.Playlist;

/**
 * Fired, if all slide files(media) are downloaded.
 *
 */
public class PlaylistDownloadFinishedEvent {

    public Playlist playlist;

    /**
     * The playlist is stored as given.
     */
    public PlaylistDownloadFinishedEvent(Playlist playlist) {
        this.playlist = playlist;
    }
}
