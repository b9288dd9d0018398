/*
 * Keeps the media of the current playlist stored in the database and prefetches their files
 * through MediaCache. Requests are turned into messages for two background HandlerThreads. The
 * command thread runs, one at a time, the playlist load, the rebuild of the download queue and the
 * adding of single URLs. The download thread takes one CacheItemsBlock at a time from the shared
 * cacheQueue, and the MediaCache completion callback then starts the next one. AtomicBoolean flags
 * record which task runs and carry stop requests, taskEnd resets them, and progress and completion
 * are posted on the EventBus. initialize must run before getInstance, and startUsingCache must
 * precede the disk cache event that starts caching.
 */
package de.belvirel.cache;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import de.belvirel.api.RestClient;
import de.belvirel.background.BackgroundManager;
import de.belvirel.database.AppDatabase;
import de.belvirel.database.MediaDao;
import de.belvirel.database.MediaMessagesDao;
import de.belvirel.database.PlaylistDao;
import de.belvirel.database.PlaylistItemDao;
import de.belvirel.database.model.MediaDB;
import de.belvirel.database.model.PlaylistDB;
import de.belvirel.database.model.PlaylistItemDB;
import de.belvirel.events.DiskCacheInitCompleted;
import de.belvirel.events.PlaylistDownloadFinishedEvent;
import de.belvirel.events.PlaylistDownloadProgressEvent;
import de.belvirel.events.TimeslotChangedEvent;
import de.belvirel.events.WebCacheLoadEvent;
import de.belvirel.helper.NetworkUtil;
import de.belvirel.helper.PlaylistManager;
import de.belvirel.helper.Preferences;
import de.belvirel.model.Media;
import de.belvirel.model.MediaType;
import de.belvirel.model.playlist.Playlist;
import de.lorletec.api.model.playlist.PlaylistItem;
import de.lorletec.common.interfaces.MediaCacheContentProviderAdapter;
import de.lorletec.common.utils.Compare;
import de.lorletec.common.utils.Empty;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.DurationFieldType;
import org.joda.time.LocalDateTime;

/**
 * The single instance is created only by initialize and is returned by getInstance, which throws
 * until then.
 */
public class PlaylistCache {
    public static final String TAG = "DBG.PlaylistCache";

    /**
     * While this is false, none of the Log.d calls below run, so the debug messages cost only the
     * flag test.
     */
    private static final boolean DEBUG = false;

    /**
     * The two refresh codes are handled the same way on the command thread. They differ only in
     * refreshQueue, where the forced one asks a running refresh to stop instead of being skipped.
     */
    private static final int MESS_REFRESH_CACHE_QUEUE = 1;
    private static final int MESS_REFRESH_CACHE_QUEUE_FORCE = 2;
    /**
     * This is the only code sent to mDownloadHandler. It is also the key that taskEnd uses to
     * clear the download flag.
     */
    private static final int MESS_DOWNLOAD_MEDIA = 3;
    private static final int MESS_LOAD_PLAYLIST = 4;
    /**
     * Its msg.obj is the one-entry url-to-mediaId map built by addUrlToCache.
     */
    private static final int MESS_CACHE_ADD_URL = 5;

    /**
     * Media whose retrieval date is more than this many hours old are fetched again from the
     * server in refreshCacheQueue to detect updates or removal.
     */
    private static final int REFRESH_MEDIA_OLDER_HOURS = 2;
    /**
     * Web pages whose cached date is older than now minus this many hours are queued again for a
     * new screenshot.
     */
    private static final int REFRESH_WEBPAGES_OLDER_HOURS = 2;
    /**
     * This is the look-ahead window for prefetching. With now at 10:00, only playlist items
     * between 10:00 and 14:00 are queued.
     */
    private static final int DEFAULT_PREFETCH_HOURS = 4;

    private EventBus bus;
    private Context mContext;
    private static volatile PlaylistCache instance;
    private Preferences mPrefs;
    /**
     * The queue is concurrent because the command thread fills it, the download thread polls it,
     * and pause clears it from the caller's thread.
     */
    private ConcurrentLinkedQueue<CacheItemsBlock> cacheQueue;

    /**
     * Commands run in the order they were sent, on this handler's thread, so a load and a refresh
     * never overlap.
     */
    private Handler mCommandsHandler;
    private HandlerThread mCommandsHandlerThread;

    /**
     * Downloads go through a second thread so that a slow file transfer does not hold up command
     * messages.
     */
    private Handler mDownloadHandler;
    private HandlerThread mDownloadsHandlerThread;

    /**
     * Set by the PlaylistManager callbacks. When it is null, refreshCacheQueue falls back to the
     * playlist cached in Preferences.
     */
    private Playlist mPlaylist;

    /**
     * These are reloaded from Preferences before each load or refresh. They pick which real URL of
     * a media is stored and downloaded.
     */
    private int screenWidth;
    private int screenHeight;
    /**
     * Holds the last percentage posted during a playlist load. notifyProgress compares against it
     * to thin out events.
     */
    private int prevPercent;

    /**
     * Created on the first download and reused for every later one. It reads downloadingBlock to
     * know which block finished.
     */
    private MediaCacheContentProviderAdapter downloadMediaCallback;
    // block whose download is currently running, read by the shared download callback
    private CacheItemsBlock downloadingBlock;

    /**
     * True from downloadNext until the download callback or an empty queue calls taskEnd, so at
     * most one block is in flight. loadPlaylist also sets it to hold downloads back during a load.
     */
    private AtomicBoolean downloadMediaTaskRunning;
    /**
     * True between startUsingCache and the DiskCacheInitCompleted event. While it is set,
     * loadPlaylist and cacheFutureMedia return at once.
     */
    private AtomicBoolean pendingLoadPlaylist;
    private AtomicBoolean refreshCacheTaskRunning;
    private AtomicBoolean loadPlaylistTaskRunning;
    /**
     * The stop flags are requests that a running task checks at its next checkpoint. taskEnd
     * clears them when that task ends.
     */
    private AtomicBoolean stopLoadingPlaylist;
    private AtomicBoolean stopRefreshCache;
    /**
     * Set by pause and cleared by resume. Every loop and entry check of the tasks tests it.
     */
    private AtomicBoolean stopAll;

    /**
     * Holds the id of the last requested playlist. refreshCacheQueue uses it to find the
     * additional playlist and to tag the main playlist's media.
     */
    private String playlistId;

    /**
     * Sets up the flags and the shared queue, subscribes to the disk cache event, and starts both
     * handler threads.
     */
    public PlaylistCache(Context cx) {
        mContext = cx;
        bus = EventBus.getDefault();
        mPrefs = Preferences.getInstance();

        cacheQueue = new ConcurrentLinkedQueue<>();

        downloadMediaTaskRunning = new AtomicBoolean(false);
        refreshCacheTaskRunning = new AtomicBoolean(false);
        loadPlaylistTaskRunning = new AtomicBoolean(false);
        stopLoadingPlaylist = new AtomicBoolean(false);
        stopRefreshCache = new AtomicBoolean(false);
        pendingLoadPlaylist = new AtomicBoolean(false);
        stopAll = new AtomicBoolean(false);

        // The anonymous subscriber is registered with the default EventBus. The ASYNC thread mode
        // delivers the event on an EventBus background thread, not on the caller's thread.
        bus.register(new Object() {
            @Subscribe(threadMode = ThreadMode.ASYNC)
            public void onDiskCacheInitCompleted(DiskCacheInitCompleted event) {
                // Acts only when startUsingCache armed the flag. The flag is cleared before
                // cacheFutureMedia runs, because cacheFutureMedia returns early while it is still
                // set.
                if (!pendingLoadPlaylist.get()) {
                    return;
                }
                pendingLoadPlaylist.set(false);
                if (!mPrefs.isLoggedIn() || !mPrefs.allowCache()) {
                    return;
                }
                // The playlist id comes from Preferences, since the event itself carries no
                // playlist.
                String playlistId = mPrefs.getCachedPlaylistId();
                if (Empty.is(playlistId)) {
                    return;
                }
                cacheFutureMedia(mContext, playlistId);
            }
        });

        createHandlers();
    }

    private void createHandlers() {
        // Background priority keeps cache work from competing with the UI thread.
        mCommandsHandlerThread = new HandlerThread("cache-svc-cmd", Process.THREAD_PRIORITY_BACKGROUND);
        mCommandsHandlerThread.start();
        mCommandsHandler = new Handler(mCommandsHandlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (DEBUG) {
                    Log.d(TAG, "handleMessage called");
                }

                switch (msg.what) {
                    case MESS_LOAD_PLAYLIST:
                        if (DEBUG) {
                            Log.d(TAG, "PlaylistCache LOAD PLAYLIST task msg received");
                        }
                        // msg.obj is the Boolean passed by loadPlaylist(boolean), which becomes
                        // the deleteOldMedia choice.
                        loadPlaylistToDatabase(msg.obj);
                        break;
                    case MESS_REFRESH_CACHE_QUEUE:
                    case MESS_REFRESH_CACHE_QUEUE_FORCE:
                        if (DEBUG) {
                            Log.d(TAG, "PlaylistCache REFRESH CACHE task msg received");
                        }
                        // A forced refresh is also ended under the plain refresh key, because
                        // taskEnd has no case for the forced code. downloadNext then starts on
                        // whatever blocks the refresh queued.
                        refreshCacheQueue();
                        taskEnd(MESS_REFRESH_CACHE_QUEUE);
                        downloadNext();
                        break;
                    case MESS_CACHE_ADD_URL:
                        if (DEBUG) {
                            Log.d(TAG, "MediaCache ADD URL task msg received");
                        }
                        // The cast is unchecked; addUrlToCache is the only sender shown and it
                        // always puts a HashMap<String, String> here.
                        HashMap<String, String> urlToMediaId = (HashMap<String, String>) msg.obj;
                        addToQueue(urlToMediaId);
                        break;
                }
            }
        };

        mDownloadsHandlerThread = new HandlerThread("cache-svc-dl", Process.THREAD_PRIORITY_BACKGROUND);
        mDownloadsHandlerThread.start();
        mDownloadHandler = new Handler(mDownloadsHandlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MESS_DOWNLOAD_MEDIA) {
                    if (DEBUG) {
                        Log.d(TAG, "PlaylistCache DOWNLOAD MEDIA task msg received");
                    }
                    // Each message handles one block. The completion callback or the website
                    // branch sends the next message through downloadNext.
                    downloadMedia();
                }
            }
        };
    }

    /**
     * Clearing pendingLoadPlaylist keeps a later disk cache event from starting a load. pause gets
     * false because MediaCache was already stopped on the line before.
     */
    public void stopUsingCache() {
        if (DEBUG) {
            Log.d(TAG, "PlaylistCache::STOP");
        }
        pendingLoadPlaylist.set(false);
        MediaCache.getInstance().stopUsingCache();
        pause(false);
    }

    /**
     * The flag is set before MediaCache starts, so the DiskCacheInitCompleted event it leads to
     * finds the flag armed.
     */
    public void startUsingCache(Context applicationContext) {
        pendingLoadPlaylist.set(true);
        MediaCache.getInstance().startUsingCache(applicationContext);
    }

    /**
     * Pausing drops the queued blocks and sets stopAll, so running tasks return at their next
     * check. It also resets the running flags, so that after resume new tasks are not refused as
     * already running.
     */
    public void pause(boolean pauseInnerCache) {
        if (DEBUG) {
            Log.d(TAG, "PlaylistCache::pause()");
        }
        cacheQueue.clear();

        stopAll.set(true);
        downloadMediaTaskRunning.set(false);
        refreshCacheTaskRunning.set(false);
        loadPlaylistTaskRunning.set(false);
        stopLoadingPlaylist.set(false);
        stopRefreshCache.set(false);

        // A progress event with -1 is posted, the same value used whenever the queue is emptied.
        bus.post(new PlaylistDownloadProgressEvent(-1));
        loadPlaylistTaskRunning.set(false);

        if (pauseInnerCache) {
            MediaCache.getInstance().pause(false);
        }
    }

    /**
     * After release the thread fields are null, so the handlers are built again before any message
     * is sent.
     */
    public void resume() {
        if (DEBUG) {
            Log.d(TAG, "PlaylistCache::resume()");
        }

        if (mCommandsHandlerThread == null) {
            createHandlers();
        }

        // Clearing stopAll lets the next load, refresh or download pass its stop checks.
        stopAll.set(false);

        MediaCache.getInstance().resume();
    }

    /**
     * Pausing first stops running tasks at their next check. Then the pending messages are removed
     * before each looper quits.
     */
    public void release() {
        pause(false);
        if (mCommandsHandlerThread != null) {
            mCommandsHandler.removeCallbacksAndMessages(null);
            mCommandsHandlerThread.quit();
            mCommandsHandlerThread = null;
        }
        if (mDownloadsHandlerThread != null) {
            mDownloadHandler.removeCallbacksAndMessages(null);
            mDownloadsHandlerThread.quit();
            mDownloadsHandlerThread = null;
        }
        if (downloadMediaCallback != null) {
            // The shared download callback is released only when it was ever created, that is
            // after at least one download.
            downloadMediaCallback.release();
        }
        // MediaCache is paused here even though the pause call above was told to leave it alone.
        MediaCache.getInstance().pause(false);
    }

    /**
     * Takes the first entry of the map, which addUrlToCache fills with exactly one url to mediaId
     * pair.
     */
    private void addToQueue(HashMap<String, String> urlToMediaId) {
        Map.Entry<String, String> entry = urlToMediaId.entrySet().iterator().next();
        String url = entry.getKey();
        if (Empty.is(url)) {
            return;
        }

        // An URL that is already queued is skipped. The check is a linear scan over the queue.
        for (CacheItemsBlock item : cacheQueue) {
            if (item.url.equals(url)) {
                //already in fetch queue
                return;
            }
        }

        String mediaId = entry.getValue();
        // The MediaDB may be null if the id is not stored. The download callback skips null
        // entries when stamping cached dates.
        MediaDB mediaDB = AppDatabase.getInstance().mediaDao().getById(mediaId);

        ArrayList<MediaDB> mediaDBList = new ArrayList<>(1);
        mediaDBList.add(mediaDB);

        // The block is typed as a global timeline video, so downloadMedia sends it to MediaCache
        // instead of posting a WebCacheLoadEvent.
        cacheQueue.add(new CacheItemsBlock(url, MediaType.GLOBAL_TIMELINE_VIDEO, mediaDBList));
        downloadNext();
    }

    /**
     * Runs on the command thread. Without a network it ends the load task at once, which also
     * releases the flags that loadPlaylist set.
     */
    private void loadPlaylistToDatabase(Object deleteOld) {
        if (DEBUG) {
            Log.d(TAG, "PlaylistCache::loadPlaylistToDatabase() called");
        }
        if (NetworkUtil.isNetworkNotAvailable(mContext)) {
            taskEnd(MESS_LOAD_PLAYLIST);
            return;
        }

        getScreenSizes();
        prevPercent = 0;

        // Old media are deleted by default unless msg.obj carried a Boolean.
        boolean deleteOldMedia = true;
        if (deleteOld instanceof Boolean) {
            deleteOldMedia = (Boolean) deleteOld;
        }

        // A one-element array lets the anonymous control object record a stop that this method
        // reads after the load returns.
        final boolean[] stopped = {false};
        loadPlaylistToDatabaseMain(screenWidth, screenHeight, mPlaylist, deleteOldMedia, new LoadPlaylistControl() {
            @Override
            public boolean checkIfStopped() {
                // This is checked once before each media. A stop ends the load task, which clears
                // every running flag, and posts -1 progress for the playlist type.
                if (stopAll.get() || stopLoadingPlaylist.get()) {
                    stopped[0] = true;
                    if (DEBUG) {
                        Log.d(TAG, "we received the command to stop load Playlist to DB");
                    }
                    taskEnd(MESS_LOAD_PLAYLIST);
                    bus.post(new PlaylistDownloadProgressEvent(PlaylistDownloadProgressEvent.TYPE_PLAYLIST, -1));
                    return true;
                }
                return false;
            }

            @Override
            public void notifyProgress(int index, int totalSize) {
                // The progress is the share of media handled so far. With 20 media, index 7 gives
                // 35. An event goes out only when the value is more than 5 above the last one
                // posted: from 30, 35 is dropped and 36 is sent.
                int percent = Math.round(((float) index / totalSize) * 100);
                if (percent - prevPercent > 5) {
                    prevPercent = percent;
                    bus.post(new PlaylistDownloadProgressEvent(PlaylistDownloadProgressEvent.TYPE_PLAYLIST, percent));
                }
            }
        });

        // Ends the load task and clears all five flags. This also releases downloads, which
        // loadPlaylist held back by setting downloadMediaTaskRunning.
        taskEnd(MESS_LOAD_PLAYLIST);

        // A stopped load leaves the database half filled: the load that stopped it reports instead.
        if (stopAll.get() || stopped[0]) {
            return;
        }

        // Marking the playlist as downloaded makes later cacheFutureMedia calls take the refresh
        // path instead of a full load.
        mPrefs.setPlaylistDownloaded(true);
        if (DEBUG) {
            Log.d(TAG, "Playlist download and storing to DB finished");
        }

        if (mPrefs.allowCache()) {
            // The forced refresh is queued behind this message on the same thread, so it starts
            // once the load returns.
            refreshQueue(true);
        }
        // The event is sticky, so subscribers that register later still receive the new playlist.
        bus.postSticky(new TimeslotChangedEvent(mPlaylist, null));
        BackgroundManager.getInstance().resetTimeSlot();
        bus.post(new PlaylistDownloadFinishedEvent(mPlaylist));
    }

    /**
     * Rebuilds cacheQueue from the media due within the prefetch window. On the way, it refreshes
     * stale database rows and marks the URLs of removed or changed media as least used.
     */
    private void refreshCacheQueue() {
        if (DEBUG) {
            Log.d(TAG, "PlaylistCache::refreshCacheQueue() called");
        }
        // Each refresh starts from an empty queue, so the early returns below leave nothing
        // queued.
        cacheQueue.clear();
        bus.post(new PlaylistDownloadProgressEvent(-1));

        if (stopAll.get()) {
            return;
        }

        if (NetworkUtil.isNetworkNotAvailable(mContext)) {
            return;
        }

        if (mPlaylist == null) {
            mPlaylist = mPrefs.getCachedPlaylist();
        }
        if (mPlaylist == null) {
            return;
        }

        getScreenSizes();

        try {
            //let some time for item load
            Thread.sleep(10000);
            // A forced refresh or a new load issued during the wait sets stopRefreshCache. That
            // flag is cleared here so the next refresh is not stopped by it.
            if (stopAll.get() || stopRefreshCache.get()) {
                if (DEBUG) {
                    Log.d(TAG, "we received the command to stop Refresh cache queue");
                }
                stopRefreshCache.set(false);
                return;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        LocalDateTime now = LocalDateTime.now();
        Date nowDate = now.toDate();
        // The window runs from now to now plus DEFAULT_PREFETCH_HOURS.
        LocalDateTime futureDate = now.withFieldAdded(DurationFieldType.hours(), DEFAULT_PREFETCH_HOURS);

        if (mPlaylist == null) {
            return;
        }

        ArrayList<PlaylistItem> playlistItems = mPlaylist.getItemsBetween(now, futureDate);
        if (playlistItems.isEmpty()) {
            if (DEBUG) {
                Log.d(TAG, "We don't have any media in the playlist");
            }
            return;
        }
        // Insertion order decides the download order. Media of the additional playlist come first,
        // and a window item with the same id only changes the value, not the position.
        LinkedHashMap<String, String> mediaIdToPlaylistId = new LinkedHashMap<>();

        AppDatabase appDatabase = AppDatabase.getInstance();
        PlaylistDao playlistDao = appDatabase.playlistDao();
        MediaDao mediaDao = appDatabase.mediaDao();
        MediaMessagesDao messagesDao = appDatabase.messagesDao();
        // The additional playlist is the stored playlist whose parent id is the current
        // playlistId.
        PlaylistDB additionalPlaylistDB = playlistDao.getByParentId(playlistId);
        List<PlaylistItemDB> additionalItems = null;

        if (additionalPlaylistDB != null) {
            PlaylistItemDao playlistItemDao = appDatabase.playlistItemsDao();
            additionalItems = playlistItemDao.getByPlaylistId(additionalPlaylistDB.id);
            if (additionalItems != null) {
                for (PlaylistItemDB item : additionalItems) {
                    mediaIdToPlaylistId.put(item.mediaId, additionalPlaylistDB.id);
                }
            }
        }

        for (PlaylistItem item : playlistItems) {
            if (Empty.is(item.getMediaId())) {
                continue;
            }
            mediaIdToPlaylistId.put(item.getMediaId(), playlistId);
        }

        // All stored media are indexed by id once, instead of querying the database for each media
        // in the loop.
        List<MediaDB> all = mediaDao.getAll();
        HashMap<String, MediaDB> mediaDBMap = new HashMap<>();
        for (MediaDB mediaDB : all) {
            mediaDBMap.put(mediaDB.getMediaId(), mediaDB);
        }

        // allRealUrls collects the URLs of every media in the whole playlist and the additional
        // playlist, not only the window. invalidateCacheItem keeps any URL in this set.
        HashSet<String> allRealUrls = new HashSet<>();
        ArrayList<PlaylistItem> plItems = mPlaylist.getAllItems();
        HashSet<String> itemsFromAllPlaylists = new HashSet<>();
        for (PlaylistItem item : plItems) {
            if (Empty.is(item.getMediaId())) {
                continue;
            }
            itemsFromAllPlaylists.add(item.getMediaId());
        }
        if (additionalItems != null) {
            for (PlaylistItemDB item : additionalItems) {
                itemsFromAllPlaylists.add(item.mediaId);
            }
        }

        for (String ms : itemsFromAllPlaylists) {
            MediaDB mdb = mediaDBMap.get(ms);
            if (mdb != null) {
                String realUrl = mdb.getRealUrl(screenWidth, screenHeight);
                if (!Empty.is(realUrl)) {
                    allRealUrls.add(realUrl);
                }
            }
        }

        boolean downloadQueueSet = false;
        LinkedHashMap<String, ArrayList<MediaDB>> mediasDBToDownload = new LinkedHashMap<>();
        // Both cut-offs are now minus two hours. With now at 10:00, rows retrieved before 08:00
        // are checked again.
        Date cacheDate = now.minusHours(REFRESH_MEDIA_OLDER_HOURS).toDate();
        Date cacheWebPageDate = now.minusHours(REFRESH_WEBPAGES_OLDER_HOURS).toDate();
        List<String> deletedMediaIds = new ArrayList<>();

        RestClient api = RestClient.getInstance();
        MediaCache mediaCache = MediaCache.getInstance();
        for (Map.Entry<String, String> entry : mediaIdToPlaylistId.entrySet()) {
            // Checked before each media, so a stop request ends the refresh within one server
            // call.
            if (stopAll.get() || stopRefreshCache.get()) {
                if (DEBUG) {
                    Log.d(TAG, "we received the command to stop Refresh cache queue");
                }
                stopRefreshCache.set(false);
                return;
            }
            String mediaId = entry.getKey();
            MediaDB mediaDB = mediaDBMap.get(mediaId);
            // A media that is not stored yet is fetched and stored with a new MediaDB. If the
            // server returns nothing, the media is skipped.
            if (mediaDB == null) {
                Media newMedia = api.getCorrectMedia(mediaId);
                if (newMedia == null) {
                    continue;
                }
                mediaDB = new MediaDB(mediaId, entry.getValue(), newMedia, screenWidth, screenHeight, mediaDao, messagesDao, true);
            }
            boolean isWebPage = mediaDB.getMediaType() == MediaType.WEBSITE;
            if (mediaDB.isDateRetrievedBefore(cacheDate)) {
                //media was retrieved a long time ago (2h), check for update
                Media media = api.getCorrectMedia(mediaId);
                // A null answer for a stored media means it was removed. Its URL is dropped from
                // the pending downloads and invalidated, and its row is deleted after the loop.
                if (media == null) {
                    //the media is removed
                    String realUrl = mediaDB.getRealUrl(screenWidth, screenHeight);
                    if (realUrl != null) {
                        ArrayList<MediaDB> items = mediasDBToDownload.get(realUrl);
                        if (!Empty.is(items)) {
                            items.remove(mediaDB);
                        }
                        invalidateCacheItem(realUrl, mediaCache, allRealUrls);
                    }
                    deletedMediaIds.add(mediaId);
                    continue;
                }
                isWebPage = media.getRealMediaType().equals(MediaType.WEBSITE);
                // When the update time differs, the old URL is invalidated only if the URL itself
                // changed, and the row is rebuilt from the fresh media. Otherwise only the
                // retrieval date moves to now.
                if (!Compare.equals(media.getUpdated(), mediaDB.getDateUpdated())) {
                    if (MediaDB.isUrlChanged(media, mediaDB)) {
                        String realUrl = mediaDB.getRealUrl(screenWidth, screenHeight);
                        invalidateCacheItem(realUrl, mediaCache, allRealUrls);
                    }
                    mediaDB = new MediaDB(mediaId, entry.getValue(), media, screenWidth, screenHeight, mediaDao, messagesDao, false);
                } else {
                    //just update rDate
                    mediaDB.setDateRetrieved(nowDate);
                    mediaDao.update(mediaDB);
                }
            }

            // Web pages are queued only when their cached date is older than the cut-off and
            // MediaCache lacks their URL. Other media are queued whenever their URL is not cached.
            if (isWebPage) {
                if (mediaDB.isDateCachedBefore(cacheWebPageDate)) {
                    //it's a webpage, check if it needs a new screenshot
                    String realUrl = mediaDB.getRealUrl(screenWidth, screenHeight);
                    if (!Empty.is(realUrl) && !mediaCache.contains(realUrl)) {
                        addToList(mediasDBToDownload, realUrl, mediaDB);
                        downloadQueueSet = true;
                    }
                }
            } else {
                String realUrl = mediaDB.getRealUrl(screenWidth, screenHeight);
                if (!Empty.is(realUrl) && !mediaCache.contains(realUrl)) {
                    if (mediaDB.isVideo()) {
                        // A video also queues its thumbnail, with a null MediaDB, so the download
                        // callback stamps no row for it.
                        addToList(mediasDBToDownload, mediaDB.getThumb(), null);
                    }
                    addToList(mediasDBToDownload, realUrl, mediaDB);
                    downloadQueueSet = true;
                }
            }
        }

        Playlist playlist = mPlaylist;
        HashSet<String> audioUrls;
        // Audio URLs go into cacheQueue during the refresh, ahead of the media blocks added below,
        // so they download first.
        if (playlist != null && !Empty.is(audioUrls = playlist.getAudioUrls())) {
            for (String url : audioUrls) {
                if (!mediaCache.contains(url)) {
                    cacheQueue.add(new CacheItemsBlock(url));
                    downloadQueueSet = true;
                }
            }
        }
        // Removed media are deleted in one call after the loop, not one by one.
        if (!deletedMediaIds.isEmpty()) {
            mediaDao.deleteByIdList(deletedMediaIds);
        }

        if (stopAll.get()) {
            return;
        }

        if (!downloadQueueSet && Empty.is(mediasDBToDownload)) {
            return;
        }

        // Each URL becomes one block that carries every MediaDB sharing it. For example, two media
        // with the same file cost one download, and both rows get the cached date.
        for (Map.Entry<String, ArrayList<MediaDB>> entry : mediasDBToDownload.entrySet()) {
            String mediaUrl = entry.getKey();
            if (Empty.is(mediaUrl)) {
                continue;
            }
            cacheQueue.add(new CacheItemsBlock(entry));
        }

        if (DEBUG) {
            Log.d(TAG, "PLAYLIST REFRESH FINISHED. " + cacheQueue.size() + " items in the queue");
        }

        // The posted number is the count of blocks now queued.
        bus.post(new PlaylistDownloadProgressEvent(cacheQueue.size()));
    }

    /**
     * Runs on the download thread. On a stop or when the network is gone, the rest of the queue is
     * dropped, the task flag is released, and -1 progress is posted.
     */
    private void downloadMedia() {
        if (DEBUG) {
            Log.d(TAG, "PlaylistCache::downloadMedia() called");
        }
        if (stopAll.get() || NetworkUtil.isNetworkNotAvailable(mContext)) {
            cacheQueue.clear();
            taskEnd(MESS_DOWNLOAD_MEDIA);
            bus.post(new PlaylistDownloadProgressEvent(-1));
            return;
        }
        CacheItemsBlock block = cacheQueue.poll();
        // An empty queue ends the download chain until downloadNext is called again.
        if (block == null) {
            taskEnd(MESS_DOWNLOAD_MEDIA);
            bus.post(new PlaylistDownloadProgressEvent(-1));
            if (DEBUG) {
                Log.d(TAG, "MEDIA DOWNLOADED. Cache queue is empty");
            }
            return;
        }
        String url = block.url;
        // Web pages are not fetched here. A WebCacheLoadEvent hands the block to its subscriber,
        // and the chain moves on at once.
        if (block.type == MediaType.WEBSITE) {
            bus.post(new WebCacheLoadEvent(block));
            taskEnd(MESS_DOWNLOAD_MEDIA);
            downloadNext();
        } else {
            downloadMedia(block, url);
        }
    }

    /**
     * Does nothing while the disk cache is still initialising. Otherwise it asks a running load
     * and a running refresh to stop.
     */
    private void loadPlaylist(boolean deleteOld) {
        if (pendingLoadPlaylist.get()) {
            if (DEBUG) {
                Log.d(TAG, "PlaylistCache::loadPlaylist() Wait init disk cache");
            }
            return;
        }
        if (loadPlaylistTaskRunning.get()) {
            stopLoadingPlaylist.set(true);
        }
        if (refreshCacheTaskRunning.get()) {
            stopRefreshCache.set(true);
        }
        // All three tasks are marked running so that refreshes and downloads are refused until the
        // load ends. The load message is queued behind whatever the command thread is doing.
        loadPlaylistTaskRunning.set(true);
        refreshCacheTaskRunning.set(true);
        downloadMediaTaskRunning.set(true);
        Message msg = mCommandsHandler.obtainMessage(MESS_LOAD_PLAYLIST, deleteOld);
        msg.sendToTarget();
    }

    /**
     * A forced refresh asks a running one to stop and queues anyway. A normal refresh is skipped
     * while another runs.
     */
    private void refreshQueue(boolean forceRefresh) {
        if (forceRefresh) {
            if (refreshCacheTaskRunning.get()) {
                stopRefreshCache.set(true);
            }
            refreshCacheTaskRunning.set(true);
            mCommandsHandler.sendEmptyMessage(MESS_REFRESH_CACHE_QUEUE_FORCE);
            return;
        }
        if (refreshCacheTaskRunning.get()) {
            if (DEBUG) {
                Log.d(TAG, "PlaylistCache::refreshQueue() Refresh cache queue is already running");
            }
            return;
        }
        refreshCacheTaskRunning.set(true);
        mCommandsHandler.sendEmptyMessage(MESS_REFRESH_CACHE_QUEUE);
    }

    /**
     * Called from the command thread, the download thread and the download callback. It starts a
     * download message only when blocks are waiting and none is in flight.
     */
    private void downloadNext() {
        if (DEBUG) {
            Log.d(TAG, "PlaylistCache::downloadNext() called");
        }
        if (cacheQueue.isEmpty()) {
            if (DEBUG) {
                Log.d(TAG, "PlaylistCache::downloadNext() Current cache queue is empty");
            }
            return;
        }
        if (downloadMediaTaskRunning.get()) {
            if (DEBUG) {
                Log.d(TAG, "PlaylistCache::downloadNext() Download media task is already running");
            }
            return;
        }
        downloadMediaTaskRunning.set(true);
        mDownloadHandler.sendEmptyMessage(MESS_DOWNLOAD_MEDIA);
    }

    /**
     * Synchronized so the flag resets of one task do not interleave with those of another. Ending
     * a load clears every flag, because loadPlaylist set them all.
     */
    private synchronized void taskEnd(int task) {
        switch (task) {
            case MESS_LOAD_PLAYLIST:
                if (DEBUG) {
                    Log.d(TAG, "PlaylistCache:: Load playlist task ended");
                }
                stopLoadingPlaylist.set(false);
                stopRefreshCache.set(false);
                loadPlaylistTaskRunning.set(false);
                refreshCacheTaskRunning.set(false);
                downloadMediaTaskRunning.set(false);
                break;
            case MESS_REFRESH_CACHE_QUEUE:
                if (DEBUG) {
                    Log.d(TAG, "PlaylistCache:: Refresh cache queue task ended");
                }
                stopRefreshCache.set(false);
                refreshCacheTaskRunning.set(false);
                break;
            case MESS_DOWNLOAD_MEDIA:
                if (DEBUG) {
                    Log.d(TAG, "PlaylistCache:: Download media task ended");
                }
                downloadMediaTaskRunning.set(false);
                break;
        }

    }

    /**
     * Groups media by URL. An empty URL is skipped, so a media or thumbnail without an address is
     * never queued.
     */
    private void addToList(LinkedHashMap<String, ArrayList<MediaDB>> mediasDBToDownload, String url, MediaDB mediaDB) {
        if (Empty.is(url)) {
            if (DEBUG) {
                Log.d(TAG, "Missing mediaDB url for mediaId: " + mediaDB.getMediaId());
            }
            return;
        }
        ArrayList<MediaDB> items = mediasDBToDownload.get(url);
        if (items == null) {
            items = new ArrayList<>();
            mediasDBToDownload.put(url, items);
        }
        items.add(mediaDB);
    }

    /**
     * An obsolete URL is marked least used in MediaCache only if no media of the playlists still
     * uses it. A URL shared with a current media stays untouched.
     */
    private void invalidateCacheItem(String mediaUrl, MediaCache mediaCache, HashSet<String> allUrls) {
        if (Empty.is(mediaUrl)) {
            return;
        }
        if (DEBUG) {
            Log.d(TAG, "Url: " + mediaUrl + " is obsolete");
        }
        if (!allUrls.contains(mediaUrl)) {
            mediaCache.setLeastUsed(mediaUrl);
            if (DEBUG) {
                Log.d(TAG, "The url: " + mediaUrl + " will be erased from cache at the next cleanup");
            }
        } else {
            if (DEBUG) {
                Log.d(TAG, "The url: " + mediaUrl + " is used in a playlist, keep it");
            }
        }
    }

    private void downloadMedia(final CacheItemsBlock cacheItemsBlock, String mediaUrl) {
        // The block is stored before the download starts, because the single shared callback has
        // no other way to know which block finished.
        downloadingBlock = cacheItemsBlock;
        if (downloadMediaCallback == null) {
            downloadMediaCallback = new MediaCacheContentProviderAdapter() {
                @Override
                public void onCompleteNetwork(String url, File file, boolean updateDb) {
                    // When the download reports a database update, every non-null MediaDB of the
                    // block gets the current time as its cached date and is saved.
                    if (updateDb) {
                        CacheItemsBlock block = downloadingBlock;
                        if (block == null || block.mediaDBList == null) {
                            return;
                        }
                        Date now = LocalDateTime.now().toDate();
                        if (!Empty.is(block.mediaDBList)) {
                            MediaDao mediaDao = AppDatabase.getInstance().mediaDao();
                            for (MediaDB mediaDB : block.mediaDBList) {
                                if (mediaDB == null) {
                                    continue;
                                }
                                mediaDB.setDateCached(now);
                                mediaDao.update(mediaDB);
                            }
                        }
                    }
                    // In every case, progress is posted, the download flag is released, and the
                    // next block is started.
                    bus.post(new PlaylistDownloadProgressEvent());
                    taskEnd(MESS_DOWNLOAD_MEDIA);
                    downloadNext();
                }
            };
        }
        MediaCache.getInstance().checkAndDownload(mediaUrl, downloadMediaCallback);
    }

    private void getScreenSizes() {
        // Read from Preferences each time, so a changed screen size applies to the next load or
        // refresh.
        screenWidth = mPrefs.getScreenWidth();
        screenHeight = mPrefs.getScreenHeight();
    }

    //fetch playlist, eventually download media and fill cache queue
    public void loadPlaylist(final Context cx, String playlistId, final boolean deleteOldMedia) {
        // A repeated request for the same id is ignored while its load runs. Otherwise stopAll is
        // cleared, the playlist is fetched, and the load is queued from the PlaylistManager
        // callback.
        if (DEBUG) {
            Log.d(TAG, "PlaylistCache::loadPlaylist() called");
        }
        if (Compare.equals(this.playlistId, playlistId) && loadPlaylistTaskRunning.get()) {
            return;
        }
        this.playlistId = playlistId;
        resume();
        PlaylistManager manager = PlaylistManager.getInstance();
        manager.getPlaylist(cx, false, (playlist, fromDb, forceRefresh) -> {
            mPlaylist = playlist;
            if (playlist == null) {
                if (DEBUG) {
                    Log.d(TAG, "PlaylistCache::loadPlaylist() Playlist is missing. Abort download");
                }
                return;
            }
            // The qualified call picks the private loadPlaylist(boolean) overload, which queues
            // the command-thread load.
            PlaylistCache.this.loadPlaylist(deleteOldMedia);
        });
    }

    /**
     * Does nothing when caching is disabled or the disk cache is still initialising.
     */
    public void cacheFutureMedia(final Context cx, String playlistId) {
        if (DEBUG) {
            Log.d(TAG, "PlaylistCache::cacheFutureMedia() called");
        }
        if (!mPrefs.allowCache()) {
            if (DEBUG) {
                Log.d(TAG, "PlaylistCache::cacheFutureMedia() The CACHE_SKIP setting is ON. Skip this");
            }
            return;
        }
        if (pendingLoadPlaylist.get()) {
            if (DEBUG) {
                Log.d(TAG, "PlaylistCache::cacheFutureMedia() Wait disk cache init");
            }
            return;
        }

        // If the playlist was never fully stored, a full load runs and deletes old media.
        // Otherwise only a non-forced queue refresh runs on the fetched playlist.
        if (!mPrefs.isPlaylistDownloaded()) {
            loadPlaylist(cx, playlistId, true);
        } else {
            this.playlistId = playlistId;
            resume();
            PlaylistManager manager = PlaylistManager.getInstance();
            manager.getPlaylist(cx, false, (playlist, fromDb, forceRefresh) -> {
                mPlaylist = playlist;
                if (playlist == null) {
                    if (DEBUG) {
                        Log.d(TAG, "PlaylistCache::cacheFutureMedia() Playlist \"" + playlist + "\" is missing. Abort download");
                    }
                    return;
                }
                refreshQueue(false);
            });
        }
    }

    /**
     * resume clears stopAll and rebuilds the threads if needed. The pair is wrapped in a map
     * because a Message carries one object, and it is then handled on the command thread in order
     * with the other commands.
     */
    public void addUrlToCache(String url, String mediaId) {
        resume();
        HashMap<String, String> urlToMediaId = new HashMap<>();
        urlToMediaId.put(url, mediaId);
        Message msg = mCommandsHandler.obtainMessage(MESS_CACHE_ADD_URL, urlToMediaId);
        mCommandsHandler.sendMessage(msg);
    }

    /* ============== HELPER ================= */
    /**
     * Stores the media of the playlist and of its additional playlist in the database. Media of other playlists
     * are deleted when requested, and cached urls that are no longer used are marked as least used.
     *
     * @param screenWidth  the width of the screen
     * @param screenHeight the height of the screen
     * @param playlist     the playlist
     * @param deleteOldMedia true if you want to delete old media
     * @param callback checks for a stop request and receives the progress, may be null
     * @return A Map with a pair {@code <MediaDB, String>} where {@code MediaDB} is the media object and {@code String} is the
     *          URL to the media selected, or null if the playlist is missing or has no media
     */
    @SuppressLint("UseSparseArrays")
    public static HashMap<MediaDB, String> loadPlaylistToDatabaseMain(int screenWidth, int screenHeight, Playlist playlist,
                                                                      boolean deleteOldMedia, LoadPlaylistControl callback) {
        // This method is static and needs no instance; it works through the database, RestClient
        // and MediaCache singletons. It returns null only for a missing playlist; a playlist
        // without media returns null too, because the map is built only when there is media.
        if (playlist == null) {
            if (DEBUG) {
                Log.d(TAG, "PlaylistCache::loadPlaylistToDatabaseMain() Playlist is missing. Abort download");
            }
            return null;
        }
        String playlistId = playlist._id;
        List<MediaDB> mediaNotInCurrentPlaylist;
        AppDatabase appDatabase = AppDatabase.getInstance();
        PlaylistDao playlistDao = appDatabase.playlistDao();
        MediaDao mediaDao = appDatabase.mediaDao();
        MediaMessagesDao messagesDao = appDatabase.messagesDao();
        // When a child playlist exists, both ids are kept, and only media outside both count as
        // old.
        PlaylistDB additionalPlaylistDB = playlistDao.getByParentId(playlistId);
        List<String> playlistIds = null;
        List<PlaylistItemDB> additionalItems = null;

        if (additionalPlaylistDB != null) {
            PlaylistItemDao playlistItemDao = appDatabase.playlistItemsDao();
            playlistIds = new ArrayList<>(2);
            playlistIds.add(playlistId);
            playlistIds.add(additionalPlaylistDB.id);
            additionalItems = playlistItemDao.getByPlaylistId(additionalPlaylistDB.id);
            mediaNotInCurrentPlaylist = mediaDao.getExceptPlaylists(playlistIds);
        } else {
            mediaNotInCurrentPlaylist = mediaDao.getExceptPlaylist(playlistId);
        }

        // allRealUrls gathers the URLs of media outside the kept playlists. These are the
        // candidates for the least-used marking at the end.
        HashSet<String> allRealUrls = new HashSet<>();
        if (!Empty.is(mediaNotInCurrentPlaylist)) {
            for (MediaDB mediaDB : mediaNotInCurrentPlaylist) {
                String realUrl = mediaDB.getRealUrl(screenWidth, screenHeight);
                if (!Empty.is(realUrl)) {
                    allRealUrls.add(realUrl);
                }
            }
        }

        if (deleteOldMedia) {
            //delete old media from database
            if (playlistIds != null) {
                mediaDao.deleteExceptPlaylists(playlistIds);
            } else {
                mediaDao.deleteExceptPlaylist(playlistId);
            }
        }

        // Reads what is left after the optional deletion, so remainingMedia only holds rows still
        // stored.
        List<MediaDB> all = mediaDao.getAll();

        HashSet<String> remainingMedia = new HashSet<>();
        HashMap<String, MediaDB> mediaDBMap = new HashMap<>();
        for (MediaDB mediaDB : all) {
            remainingMedia.add(mediaDB.getMediaId());
            mediaDBMap.put(mediaDB.getMediaId(), mediaDB);
        }

        // Maps each media id to the playlist that owns it. An id in both playlists ends up owned
        // by the additional playlist, because it is written last.
        HashMap<String, String> allUniqueMedias = new HashMap<>();
        ArrayList<PlaylistItem> playlistItems = playlist.getAllItems();

        for (PlaylistItem item : playlistItems) {
            if (item.getMediaId() != null) {
                allUniqueMedias.put(item.getMediaId(), playlistId);
            }
        }
        if (additionalItems != null && additionalPlaylistDB != null) {
            for (PlaylistItemDB item : additionalItems) {
                allUniqueMedias.put(item.mediaId, additionalPlaylistDB.id);
            }
        }

        // remainingMedia becomes the stored media referenced by neither playlist. Their URLs join
        // the candidates, and their rows are deleted only when deleteOldMedia is true.
        remainingMedia.removeAll(allUniqueMedias.keySet());

        for (String mediaId : remainingMedia) {
            MediaDB mf = mediaDBMap.remove(mediaId);
            if (mf != null) {
                String realUrl = mf.getRealUrl(screenWidth, screenHeight);
                if (!Empty.is(realUrl)) {
                    allRealUrls.add(realUrl);
                }
            }
        }

        if (deleteOldMedia && !remainingMedia.isEmpty()) {
            mediaDao.deleteByIdList(new ArrayList<>(remainingMedia));
        }

        HashMap<MediaDB, String> mediaDBToUrl = null;
        int size = allUniqueMedias.size();
        //store the playlist's media in the database
        HashSet<String> stillUsedUrls = new HashSet<>();
        List<String> deletedMediaIds = new ArrayList<>();
        // All media are fetched in one batch call. getCorrectMedia then resolves each id from that
        // map.
        if (size > 0) {
            mediaDBToUrl = new HashMap<>(size);
            RestClient api = RestClient.getInstance();
            HashMap<String, Media> mediaById = api.getMediaList(allUniqueMedias.keySet());
            int i = 1;
            for (Map.Entry<String, String> entry : allUniqueMedias.entrySet()) {
                if (callback != null) {
                    // A stop returns the partial map. Rows written before it stay in the database.
                    if (callback.checkIfStopped()) {
                        return mediaDBToUrl;
                    }
                    // The count starts at 1, so with 10 media the first progress is 1 of 10, which
                    // is 10 percent.
                    callback.notifyProgress(i, size);
                }
                i++;
                String mediaId = entry.getKey();
                Media media = api.getCorrectMedia(mediaId, mediaById);
                if (media != null) {
                    MediaDB mediaDB;
                    // For a web page with an unchanged URL, the earlier cached date is copied onto
                    // the new row. refreshCacheQueue compares that date with its two-hour cut-off.
                    if (media.getRealMediaType() == MediaType.WEBSITE) {
                        MediaDB existingDB = mediaDao.getById(mediaId);
                        mediaDB = new MediaDB(mediaId, entry.getValue(), media, screenWidth, screenHeight, mediaDao, messagesDao, true);
                        //copy date cached if it was present
                        if (existingDB != null && !Empty.is(existingDB.getDateCached())) {
                            if (!MediaDB.isUrlChanged(media, existingDB)) {
                                mediaDB.setDateCached(existingDB.getDateCached());
                                mediaDao.update(mediaDB);
                            }
                        }
                    } else {
                        mediaDB = new MediaDB(mediaId, entry.getValue(), media, screenWidth, screenHeight, mediaDao, messagesDao, true);
                    }
                    String realUrl = mediaDB.getRealUrl(screenWidth, screenHeight);
                    // The map key is the new MediaDB and the value its chosen URL, which may be
                    // empty.
                    mediaDBToUrl.put(mediaDB, realUrl);
                    if (!Empty.is(realUrl)) {
                        stillUsedUrls.add(realUrl);
                    }
                } else {
                    //media is no longer available
                    deletedMediaIds.add(mediaId);
                }
            }
        }

        if (deleteOldMedia && !deletedMediaIds.isEmpty()) {
            mediaDao.deleteByIdList(deletedMediaIds);
        }

        // Only candidate URLs that no current media uses are marked least used. For example, a
        // file used only by a dropped media is marked, while a file also used by a current media
        // is kept.
        if (!Empty.is(allRealUrls)) {
            MediaCache cache = MediaCache.getInstance();
            for (String url : allRealUrls) {
                if (!stillUsedUrls.contains(url)) {
                    cache.setLeastUsed(url);
                    if (DEBUG) {
                        Log.d(TAG, "The url: " + url + " will be erased from cache at the next cleanup");
                    }
                } else {
                    if (DEBUG) {
                        Log.d(TAG, "The url: " + url + " is used in the playlist, keep it");
                    }
                }
            }
        }

        return mediaDBToUrl;
    }


    /**
     * The lock only guards the check. The method never creates the instance; it throws until
     * initialize has run.
     */
    public static PlaylistCache getInstance() {
        if (instance == null) {
            synchronized (PlaylistCache.class) {
                if (instance == null) {
                    throw new IllegalStateException("Media cache not initialized");
                }
            }
        }
        return instance;
    }

    /**
     * Each call builds a new instance, with its own handler threads and event subscriber, and
     * replaces the stored one.
     */
    public static void initialize(Context cx) {
        synchronized (PlaylistCache.class) {
            instance = new PlaylistCache(cx);
        }
    }

}
