/*
 * Decides which playlist the show plays and delivers it either as a return value (sync) or through
 * a PlaylistGetCallback. A foreground playlist wins outright. Otherwise the default playlist,
 * restored from the preferences cache on first use, is chosen when it is regular, or when Wi-Fi or
 * Ethernet and the API are available and a calendar year check passes; if not, the alternate
 * playlist is used. setAltPlaylist stores the alternate in the database under the default's id,
 * and getAltPlaylist reloads it from there. getInstance returns null until initialize has run.
 */
package de.belvirel.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import de.belvirel.database.AppDatabase;
import de.belvirel.database.PlaylistDao;
import de.belvirel.database.model.PlaylistDB;
import de.belvirel.model.playlist.Playlist;
import de.lorletec.common.utils.Empty;

import java.util.Calendar;

/**
 * Centrally manages the Playlists.
 * Also has a reference to the foreground playlist and returns that.
 */
public class PlaylistManager {
    private static final String TAG = "DBG.PlaylistManager";
    private static final boolean DEBUG = false;

    private final Preferences preferences;
    private final AppDatabase db;
    private final Handler mainThread;
    private Playlist altPlaylist;
    private Playlist defaultPlaylist;
    private String defaultPlaylistId;
    private Playlist foregroundPlaylist;
    private static volatile PlaylistManager instance;

    public PlaylistManager() {
        preferences = Preferences.getInstance();
        db = AppDatabase.getInstance();
        mainThread = new Handler(Looper.getMainLooper());
    }

    /**
     * Null clears the in-memory default and the cached JSON but keeps the previous
     * defaultPlaylistId, which getAltPlaylist still uses.
     */
    public void setDefaultPlaylist(Playlist playlist) {
        this.defaultPlaylist = playlist;
        if (playlist != null) {
            defaultPlaylistId = playlist._id;
            playlist.getMd5Hash();
        }

        preferences.setCachedPlaylistJson(playlist);
    }

    /**
     * The alternate is held in memory at once, while the database work runs later on the database
     * executor. A null parent deletes every stored playlist and the cached JSON. Otherwise rows
     * under the parent's id are replaced, and a null alternate only deletes them.
     */
    public void setAltPlaylist(final Playlist playlist, final Playlist playlistAlt) {

        this.altPlaylist = playlistAlt;
        if (altPlaylist != null) {
            altPlaylist.getMd5HashSimple();
        }

        if (playlist == null) {
            // delete everything
            db.execute(() -> db.playlistDao().deleteAll());
            preferences.setCachedPlaylistJson(null);

        } else {
            // delete and insert
            db.execute(() -> {
                PlaylistDao dao = db.playlistDao();
                dao.deleteByParentId(playlist._id);
                if (playlistAlt != null) {
                    PlaylistDB.insert(playlistAlt, playlist._id, dao, db.playlistItemsDao());
                }
            });
        }
    }

    public void setForegroundPlaylist(final Playlist playlist) {
        this.foregroundPlaylist = playlist;
    }

    public Playlist getAltPlaylist(final PlaylistGetCallback callback, final boolean useMainThread,
                                   final boolean allowMainPlaylistCallback, final boolean sync) {

        // Falls back to the id cached in preferences, for example when setDefaultPlaylist has not
        // been called since start.
        if (Empty.is(defaultPlaylistId)) {
            defaultPlaylistId = preferences.getCachedPlaylistId();
        }

        if (Empty.is(defaultPlaylistId)) {
            if (!sync && callback != null) {
                callback.onGetPlaylist(null, true, false);
            }
            return null;
        }

        // Loads inline only when the caller is off the main thread and did not ask for main-thread
        // delivery. Every other case, sync requests included, goes through the executor and
        // returns null.
        if (!useMainThread && (mainThread == null || Thread.currentThread() != Looper.getMainLooper().getThread())) {
            // already off the main thread: load directly
            PlaylistDB altPl = db.playlistDao().getByParentId(defaultPlaylistId);
            // A missing row leaves any earlier alternate in place.
            if (altPl != null) {
                altPlaylist = altPl.toPlaylist(db.playlistItemsDao());
            }
            return performCallback(callback, allowMainPlaylistCallback, sync);
        }

        // load in the background, then call back on the main thread
        db.execute(new Runnable() {
            @Override
            public void run() {
                PlaylistDB altPl = db.playlistDao().getByParentId(defaultPlaylistId);
                if (altPl != null) {
                    altPlaylist = altPl.toPlaylist(db.playlistItemsDao());
                }
                // Posted with sync false, so the outcome goes only to the callback.
                mainThread.post(() -> performCallback(callback, allowMainPlaylistCallback, false));
            }
        });
        return null;
    }

    public synchronized void getPlaylist(Context context, boolean useMainThread, final PlaylistGetCallback callback) {
        getPlaylist(context, useMainThread, callback, false);
    }

    /**
     * Synchronized, so concurrent callers resolve the playlist one at a time; in async mode the
     * return value is null.
     */
    public synchronized Playlist getPlaylist(Context context, boolean useMainThread, final PlaylistGetCallback callback, boolean sync) {

        if (this.foregroundPlaylist != null) {
            if (sync) {
                return this.foregroundPlaylist;
            }
            if (useMainThread) {
                final Playlist fg = this.foregroundPlaylist;
                // Copied to a local so the posted callback delivers the playlist as it is now,
                // even if the field changes before the post runs.
                mainThread.post(() -> callback.onGetPlaylist(fg, false, true));
            } else {
                callback.onGetPlaylist(this.foregroundPlaylist, false, true);
            }
            return null;
        }

        // A caller off the main thread that asks for it gets the inline callbacks below posted to
        // the main thread.
        final PlaylistGetCallback reply = useMainThread && Thread.currentThread() != Looper.getMainLooper().getThread()
                ? (p, alternate, foreground) -> mainThread.post(() -> callback.onGetPlaylist(p, alternate, foreground)) : callback;

        // When the cache is empty too, the id is cleared, so a later getAltPlaylist rereads it
        // from preferences.
        if (defaultPlaylist == null) {
            defaultPlaylist = preferences.getCachedPlaylist();
            if (defaultPlaylist == null) {
                defaultPlaylistId = null;
                if (!sync && callback != null) {
                    reply.onGetPlaylist(null, false, false);
                }
                return null;
            }
            defaultPlaylistId = defaultPlaylist._id;
        }

        Playlist playlist;
        // Example: a non-regular playlist while only mobile data is connected fails both checks
        // and takes the alternate branch.
        if (defaultPlaylist.isRegular() || (NetworkUtil.isWiFiAvailable(context) && Calendar.getInstance().get(Calendar.YEAR) > 2018)) {
            if (sync) {
                return defaultPlaylist;
            }
            reply.onGetPlaylist(defaultPlaylist, false, false);
        } else {
            playlist = this.altPlaylist;
            if (playlist == null) {
                // The alternate is not yet in memory. Passing allowMainPlaylistCallback true makes
                // the default the fallback when no alternate is stored. The raw callback is passed
                // because getAltPlaylist arranges main-thread delivery itself.
                return getAltPlaylist(callback, useMainThread, true, sync);
            }
            if (sync) {
                return playlist;
            }
            reply.onGetPlaylist(playlist, true, false);
        }
        return null;
    }

    /**
     * @param callback                  receives the playlist if syncPlaylist is false
     * @param allowMainPlaylistCallback falls back to the default playlist if there is no alt playlist
     * @param syncPlaylist              only returns the playlist. Use this on a non main thread!
     * @return the playlist if syncPlaylist is true, null otherwise
     */
    private Playlist performCallback(PlaylistGetCallback callback, boolean allowMainPlaylistCallback, boolean syncPlaylist) {
        // Without a callback, an async call does nothing.
        if (callback != null || syncPlaylist) {
            Playlist p = altPlaylist;
            if (p == null) {
                if (allowMainPlaylistCallback) {
                    if (syncPlaylist) {
                        return defaultPlaylist;
                    }
                    callback.onGetPlaylist(defaultPlaylist, false, false);
                } else {
                    if (syncPlaylist) {
                        return null;
                    }
                    callback.onGetPlaylist(null, true, false);
                }
            } else {
                if (syncPlaylist) {
                    return p;
                }
                callback.onGetPlaylist(p, true, false);
            }
        }
        return null;
    }

    public static PlaylistManager getInstance() {
        return instance;
    }

    public static void initialize() {
        PlaylistManager.instance = new PlaylistManager();
    }

    /**
     * alternate is true for results of the alternate lookup, including a null one;
     * foregroundPlaylist is true only for the foreground playlist.
     */
    public interface PlaylistGetCallback {
        void onGetPlaylist(Playlist playlist, boolean alternate, boolean foregroundPlaylist);
    }
}
