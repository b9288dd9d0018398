/*
 * Job that fetches one playlist by id and stores it as PlaylistManager's foreground playlist. Its
 * event type carries no payload, since getApiResult always returns null.
 */
package de.belvirel.jobs;

import de.belvirel.api.RestClient;
import de.belvirel.helper.PlaylistManager;
import de.belvirel.model.playlist.Playlist;
import de.lorletec.api.jobs.BaseEvent;
import de.lorletec.api.jobs.BaseJob;

public class GetForegroundPlaylistJob extends BaseJob<Void, GetForegroundPlaylistJob.GetForegroundPlaylistEvent> {

    public static class GetForegroundPlaylistEvent extends BaseEvent<Void> {

    }

    private final String id;

    public GetForegroundPlaylistJob(String id, String eventId) {
        super(eventId);
        this.id = id;
    }

    @Override
    protected Void getApiResult() {
        RestClient rest = RestClient.getInstance();
        // A null field selection is passed, so the request names no fields.
        Playlist foregroundPlaylist = rest.getPlaylistById(id, null);
        // A cancel during the request leaves the stored foreground playlist unchanged.
        if (isCancelled()) {
            return null;
        }
        PlaylistManager.getInstance().setForegroundPlaylist(foregroundPlaylist);
        return null;
    }
}
