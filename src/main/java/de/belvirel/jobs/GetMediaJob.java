package de.belvirel.jobs;

import de.belvirel.api.RestClient;
import de.belvirel.cache.MediaCache;
import de.belvirel.database.AppDatabase;
import de.belvirel.database.MediaDao;
import de.belvirel.database.MediaMessagesDao;
import de.belvirel.database.model.MediaDB;
import de.belvirel.events.GetMediaEvent;
import de.belvirel.events.MediaChangedEvent;
import de.belvirel.events.PlaylistChangedEvent;
import de.belvirel.helper.PlaylistManager;
import de.belvirel.helper.Preferences;
import de.belvirel.model.Media;
import de.belvirel.model.playlist.Playlist;
import de.lorletec.api.base.ApiException;
import de.lorletec.api.jobs.BaseJob;
import de.lorletec.common.utils.Empty;

/**
 * Job holt ein Media anhand der ID (optional gibt man die Playlist ID mit)
 */
public class GetMediaJob extends BaseJob {
    private static final String TAG = "DBG.GetMediaJob";
    private static final boolean DEBUG = true;

    private String mediaId;
    private String playlistId;

    public GetMediaJob(String mediaId, String playlistId, String eventId) {
        super(eventId);
        this.mediaId = mediaId;
        this.playlistId = playlistId;
    }

    @Override
    public void onRun() throws ApiException {
        final RestClient cl = RestClient.getInstance();

        // ohne Playlist
        if (Empty.is(playlistId)) {
            Media media = cl.getMedia(mediaId);
            // das neue Media ist nicht von der Playlist
            post(new GetMediaEvent(eventId, null, media));
        } else {
            if (isCancelled()) {
                return;
            }

            final Preferences pref = Preferences.getInstance();
            final int screenWidth = pref.getScreenWidth();
            final int screenHeight = pref.getScreenHeight();

            final AppDatabase db = AppDatabase.getInstance();
            final MediaDao mediaDao = db.mediaDao();
            final MediaMessagesDao messagesDao = db.messagesDao();

            MediaDB media = mediaDao.getById(mediaId);

            // wir sollten immer holen, wir merken erst beim Server dass wir es nicht mehr haben
            Media newMedia = cl.getCorrectMedia(mediaId);

            // The local row is deleted when the server no longer returns the
            // media. Past this block, newMedia is non-null.
            if (newMedia == null) {
                // wenn wir kein Media mehr bekommen, löschen wir es in der DB
                if (isCancelled()) {
                    return;
                }

                mediaDao.deleteById(mediaId);
                // wir senden die Id, falls die View ggf. darauf warten muss
                post(new MediaChangedEvent(mediaId));
                return;
            }

            Playlist p = null;

            // vergleiche Durationen, wenn sie sich geaendert haben, laden wir die Playlist neu
            if (media != null && media.getDuration() != Math.round(newMedia.duration)) {
                p = cl.getPlaylistById(playlistId, null);
                // wir muessen die playlist in den singleton schieben, weil wir nur des playlistId haben
                PlaylistManager.getInstance().setDefaultPlaylist(p);
                post(new PlaylistChangedEvent());
            }

            if (isCancelled()) {
                return;
            }

            if (media != null) {
                // This must run before update(), because getRealUrl still returns the old URL
                // here. That old cached file is the one marked least used.
                if (MediaDB.isUrlChanged(newMedia, media)) {
                    MediaCache.getInstance().setLeastUsed(media.getRealUrl(screenWidth, screenHeight));
                }

                media.update(newMedia, playlistId, screenWidth, screenHeight, mediaDao, messagesDao, false);
            } else {
                media = new MediaDB(mediaId, playlistId, newMedia, screenWidth, screenHeight, mediaDao, messagesDao, true);
            }
            // p is null unless the duration changed and the playlist was reloaded above.
            post(new MediaChangedEvent(media, p));
        }
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
        super.onCancel(cancelReason, throwable);
        // Only the path without a playlist reports a cancel through GetMediaEvent. The playlist
        // path posts nothing.
        if (Empty.is(playlistId)) {
            post(new GetMediaEvent(eventId, throwable));
        }
    }
}
