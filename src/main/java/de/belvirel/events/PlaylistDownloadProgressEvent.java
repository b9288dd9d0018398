/*
 * Reports download progress, tagged as playlist or media progress by type.
 */
package de.belvirel.events;

import de.lorletec.api.jobs.BaseEvent;

/**
 * Fired, if the playlist download progress is changed.
 *
 */
public class PlaylistDownloadProgressEvent extends BaseEvent {
    public static final int TYPE_PLAYLIST = 1;
    public static final int TYPE_MEDIA = 2;

    public int progress;
    public int totalItems;
    public int type;

    /**
     * These two forms default the type to media.
     */
    public PlaylistDownloadProgressEvent() {
        this.type = TYPE_MEDIA;
    }

    public PlaylistDownloadProgressEvent(int totalItems) {
        this.totalItems = totalItems;
        this.type = TYPE_MEDIA;
    }

    /**
     * The first argument is the type and the second is the progress, while totalItems stays zero.
     */
    public PlaylistDownloadProgressEvent(int type, int p) {
        this.progress = p;
        this.type = type;
    }
}
