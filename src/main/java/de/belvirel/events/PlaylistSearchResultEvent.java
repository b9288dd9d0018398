package de.belvirel.events;

import de.lorletec.api.jobs.BaseEvent;

/**
 * dispatched if playlist search finished.
 *
 */
public class PlaylistSearchResultEvent extends BaseEvent {

    /**
     * This is the only place the final flag is assigned.
     */
    public PlaylistSearchResultEvent(boolean forceUpdatePlaylist) {
        this.forceUpdatePlaylist = forceUpdatePlaylist;
    }

    /**
     * Logic to force update playlist in displays.
     */
    public final boolean forceUpdatePlaylist;
}
