/*
 * Turns the playlist items of the current timeslot into Slide objects and posts them in a
 * SlidesLoadedEvent on the default EventBus. Livestream items become slides built with the stored
 * auth token. Other items are looked up by media id in the local database, given the screen size
 * and their messages, and left out if no row exists. An empty or null item list posts an empty
 * slide list, and a cancel with a throwable posts that error instead.
 */
package de.belvirel.jobs;

import de.belvirel.database.AppDatabase;
import de.belvirel.database.MediaDao;
import de.belvirel.database.MediaMessagesDao;
import de.belvirel.database.model.MediaDB;
import de.belvirel.events.SlidesLoadedEvent;
import de.belvirel.helper.Preferences;
import de.belvirel.model.Slide;
import de.belvirel.model.playlist.Playlist;
import de.lorletec.api.jobs.BaseJob;
import de.lorletec.api.model.playlist.PlaylistItem;
import de.lorletec.common.utils.Empty;
import de.lorletec.common.utils.L;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class GetSlidesForTimeslotJob extends BaseJob {
    private static final String TAG = "DBG.GetSlidesJob";
    private static final boolean DEBUG = true;

    private Playlist playlist;
    private ArrayList<PlaylistItem> currentItems;
    private int screenWidth;
    private int screenHeight;
    /**
     * authToken, mediaDao and messagesDao are fetched when first needed and then reused for the
     * rest of the loop, so a list of only livestreams never opens the database.
     */
    private String authToken;
    private MediaDao mediaDao;
    private MediaMessagesDao messagesDao;

    /**
     * No event id is passed to the base constructor, and results are posted directly on
     * EventBus.getDefault().
     */
    public GetSlidesForTimeslotJob(Playlist playlist, ArrayList<PlaylistItem> currentItems, int screenWidth, int screenHeight) {
        this.playlist = playlist;
        this.currentItems = currentItems;
        this.screenHeight = screenHeight;
        this.screenWidth = screenWidth;
    }

    @Override
    public void onRun() {
        if (DEBUG) {
            L.d(TAG, "onRun: ");
        }

        ArrayList<Slide> slides = new ArrayList<>();

        // wenn wir keine Items haben
        if (Empty.is(currentItems)) {
            EventBus.getDefault().post(new SlidesLoadedEvent(playlist, slides));
            return;
        }

        for (PlaylistItem item : currentItems) {
            if (item.livestream != null) {
                if (authToken == null) {
                    authToken = Preferences.getInstance().getToken();
                }
                slides.add(new Slide(item.livestream, authToken));
            } else {
                String mediaId = item.getMediaId();

                if (mediaDao == null) {
                    AppDatabase appDatabase = AppDatabase.getInstance();
                    mediaDao = appDatabase.mediaDao();
                    messagesDao = appDatabase.messagesDao();
                }

                MediaDB currentMedia = mediaDao.getById(mediaId);

                if (currentMedia != null) {
                    currentMedia.setScreenWidth(screenWidth);
                    currentMedia.setScreenHeight(screenHeight);
                    currentMedia.loadMessages(messagesDao);
                    slides.add(new Slide(currentMedia, item));
                }
            }
        }

        // und melden die geladenen Slides
        EventBus.getDefault().post(new SlidesLoadedEvent(playlist, slides));
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
        super.onCancel(cancelReason, throwable);

        // A cancel without a throwable posts nothing, so listeners get no event in that case.
        if (throwable != null) {
            L.e(TAG, throwable, "cannot load playlist " + playlist);
            EventBus.getDefault().post(new SlidesLoadedEvent(playlist, throwable));
        }
    }
}
