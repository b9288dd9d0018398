/*
 * Picks one of three playlists for background playback and drives a lazily created ExoPlayerBasic
 * registered with the shared AudioMixer at high priority. Playlist setters only store state and
 * schedule a delayed update on a main-looper handler; that handler then chooses the list with
 * precedence time slot, then playlist, then device. Pause, resume and release are likewise posted
 * as messages, so they run on the main thread in the order they were queued. App start/stop calls
 * toggle isBackground and pause or resume the player.
 */
package com.alsavio;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import de.lorletec.common.interfaces.MediaCacheInt;
import de.lorletec.nonapi.SongPlaylist;

/**
 * This is just a wrapper for {@link ExoPlayerBasic}<br>
 * It will do additional work onAppStart/Stop etc.
 */
public class ExoPlayerBackground {

    private static final String TAG = "DBG.ExoPlayerBG";
    private static final boolean DEBUG = false;

    private PlayerHandler mHandler;
    private Context mContext;
    private MediaCacheInt mMediaCache;
    private AudioMixer mAudioMixer;

    /**
     * Set by onAppStop, cleared by onAppStart and release; read when playback starts to decide the
     * second argument to play.
     */
    private boolean isBackground;

    private ExoPlayerBasic mPlayer;

    private SongPlaylist mDevicePlaylist;
    private SongPlaylist mPlaylistPlaylist;
    private SongPlaylist mTimeSlotPlaylist;

    /**
     * The list the player was last told to play; compared by equals so an unchanged choice does
     * not restart playback.
     */
    private SongPlaylist mCurrentPlaylist;

    public ExoPlayerBackground(Context context, MediaCacheInt mediaCache, AudioMixer mixer) {
        mContext = context;
        mMediaCache = mediaCache;
        mAudioMixer = mixer;
    }

    /**
     * Marks the app as being in background and pauses the playback.
     */
    public void onAppStop() {
        isBackground = true;
        pause();
    }

    private void pause() {
        // The handler only exists after a setter has called pendingUpdate, so before that no pause
        // is posted.
        if (mPlayer != null && mHandler != null) {
            mHandler.sendEmptyMessage(PlayerHandler.MSG_PAUSE);
        }
    }

    /**
     * Marks the app as being in foreground and resumes the playback if requested.
     */
    public void onAppStart(boolean networkConnected) {
        isBackground = false;
        // Without a network connection the flag is still cleared but playback stays paused.
        if (networkConnected) {
            resume();
        }
    }

    private void resume() {
        if (mPlayer != null && mHandler != null) {
            mHandler.sendEmptyMessage(PlayerHandler.MSG_RESUME);
        }
    }

    public void onNetworkConnected() {
        if (mPlayer == null) {
            return;
        }
        // Called directly rather than through the handler, so it runs on the caller's thread.
        mPlayer.retry();
    }

    /**
     * This should be called if the player won't be used anymore
     */
    public void release() {
        isBackground = false;
        if (mHandler != null) {
            // Drops any pending update, pause or resume so none of them runs after the release.
            mHandler.removeCallbacksAndMessages(null);
            if (mPlayer != null) {
                mHandler.sendEmptyMessage(PlayerHandler.MSG_RELEASE);
            }
        }
    }

    public void setDevicePlaylist(SongPlaylist list) {
        // A null current value stays null for a null argument; otherwise any unequal value,
        // including null, replaces it, so passing null clears this source.
        if (mDevicePlaylist == null) {
            if (list != null) {
                mDevicePlaylist = list;
            }
        } else if (!mDevicePlaylist.equals(list)) {
            mDevicePlaylist = list;
        }
        // Scheduled even when nothing changed; updatePlaying then sees an equal list and does
        // nothing.
        pendingUpdate();
    }

    public void setPlaylistPlaylist(SongPlaylist list) {
        if (mPlaylistPlaylist == null) {
            if (list != null) {
                mPlaylistPlaylist = list;
            }
        } else if (!mPlaylistPlaylist.equals(list)) {
            mPlaylistPlaylist = list;
        }
        pendingUpdate();
    }

    public void setTimeSlotPlaylist(SongPlaylist list) {
        if (mTimeSlotPlaylist == null) {
            if (list != null) {
                mTimeSlotPlaylist = list;
            }
        } else if (!mTimeSlotPlaylist.equals(list)) {
            mTimeSlotPlaylist = list;
        }
        pendingUpdate();
    }

    /**
     * Do not call this directly use pendingUpdate() instead
     */
    private void updatePlaying() {
        SongPlaylist list = null;
        // Empty lists are skipped, so an empty time slot list falls through to the playlist and
        // then to the device list.
        if (mTimeSlotPlaylist != null && !mTimeSlotPlaylist.isEmpty()) {
            list = mTimeSlotPlaylist;
        } else if (mPlaylistPlaylist != null && !mPlaylistPlaylist.isEmpty()) {
            list = mPlaylistPlaylist;
        } else if (mDevicePlaylist != null && !mDevicePlaylist.isEmpty()) {
            list = mDevicePlaylist;
        }
        if (list == null) {
            //we did not find anything to play - stop the current playback
            if (mPlayer != null) {
                // The player is stopped but kept, so a later non-empty list reuses it.
                mPlayer.stop(true);
            }
            mCurrentPlaylist = null;
        } else {
            if (!list.equals(mCurrentPlaylist)) {
                mCurrentPlaylist = list;
                if (mPlayer == null) {
                    // Created only here, on the first non-empty list, and then reused until
                    // MSG_RELEASE sets it to null.
                    mPlayer = new ExoPlayerBasic(mContext, false, true);
                    mPlayer.setAudioMixer(mAudioMixer, AudioMixer.PRIORITY_HIGH);
                    mPlayer.setMediaCache(mMediaCache);
                }
                mPlayer.play(mCurrentPlaylist, !isBackground);
            }
        }
    }

    public void pauseResume(boolean pause) {
        if (pause) {
            pause();
        } else {
            resume();
        }
    }

    /**
     * Will check if we have some background playing
     *
     * @return true if background playing is available
     */
    public boolean hasPlayingBg() {
        if (mPlayer == null) {
            return false;
        }
        return mPlayer.isPlaying();
    }

    /** Wait a bit and then init the players */
    private void pendingUpdate() {
        if (mHandler == null) {
            mHandler = new PlayerHandler(Looper.getMainLooper());
        }
        mHandler.removeMessages(PlayerHandler.MSG_UPDATE);
        // Repeated setter calls within 100 ms collapse into one update, because the previous
        // MSG_UPDATE is removed first; e.g. three setters called together trigger a single
        // updatePlaying.
        mHandler.sendMessageDelayed(mHandler.obtainMessage(PlayerHandler.MSG_UPDATE), 100);
    }

    /**
     * Inner class, so each case reads and writes the outer instance's fields on the main looper.
     */
    private class PlayerHandler extends Handler {

        //worker messages
        public static final int MSG_PAUSE = 1;
        public static final int MSG_RESUME = 2;
        public static final int MSG_UPDATE = 3;
        public static final int MSG_RELEASE = 4;

        public PlayerHandler(Looper mainLooper) {
            super(mainLooper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_PAUSE:
                    if (mPlayer != null) {
                        mPlayer.pause();
                    }
                    break;

                case MSG_RESUME:
                    if (mPlayer != null) {
                        mPlayer.resume();
                    }
                    break;

                case MSG_UPDATE:
                    updatePlaying();
                    break;

                case MSG_RELEASE:
                    // A release with no player leaves the playlists in place.
                    if (mPlayer == null) {
                        break;
                    }
                    mPlayer.release();
                    // Clearing all lists means later setters and updates begin from scratch and
                    // build a new player.
                    mCurrentPlaylist = null;
                    mDevicePlaylist = null;
                    mPlaylistPlaylist = null;
                    mTimeSlotPlaylist = null;
                    mPlayer = null;
                    break;
            }
        }
    }

}
