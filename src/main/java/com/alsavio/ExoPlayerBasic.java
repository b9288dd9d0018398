/*
 * Wraps one ExoPlayer as an AudioSource that plays a single URL, a cached item from a content
 * provider, or a playlist. init builds the player and its listeners. Each play overload builds a
 * progressive MediaSource and keeps it in mMediaSource, so reset and retryStart can prepare it
 * again. release tears everything down and nulls mPlayer, after which most public methods return
 * early. The event listener loops playback when autorepeat is on, tells an optional AudioMixer to
 * play or stop as the state changes, and reports errors to the content provider; volume is kept in
 * mVolume and re-applied on each play.
 */
package com.alsavio;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.net.Uri;
import android.util.Log;
import android.util.Range;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alsavio.factory.AudioOnlyRenderersFactory;
import com.alsavio.factory.OkHttpDataSource;
import com.alsavio.factory.RtmpDataSource;
import com.alsavio.factory.VideoOnlyRenderersFactory;
import com.alsavio.factory.ZivaDefaultRenderersFactory;
import com.alsavio.model.ExoMedia;
import com.alsavio.util.AudioSource;
import com.alsavio.util.PlayerUiCallback;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.LoadEventInfo;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.Loader;
import com.google.android.exoplayer2.util.Util;

import de.lorletec.OkHttp;
import de.lorletec.common.interfaces.MediaCacheContentProvider;
import de.lorletec.common.interfaces.MediaCacheInt;
import de.lorletec.common.utils.Empty;
import de.lorletec.nonapi.SongPlaylist;

import java.io.File;
import java.io.IOException;

import okhttp3.OkHttpClient;

/**
 * Basic implementation using ExoPlayer
 */
public class ExoPlayerBasic implements AudioSource {

    public static final String TAG = "DBG.ExoPlayerBasic";
    private final static boolean DEBUG = false;

    /**
     * Mixer told to play or stop this source on each playback state change; null means no mixer is
     * involved.
     */
    private AudioMixer mAudioMixer;
    /**
     * Priority given with the mixer and returned by getPriority.
     */
    private int mAudioPriority;
    private PlayerUiCallback mUiCallback;
    /**
     * Last requested volume, starting at 1.0 in init, re-applied whenever a new source is prepared
     * so it is not lost between tracks.
     */
    private float mVolume;

    /**
     * Becomes null after release, which is why nearly every method checks it first.
     */
    public com.google.android.exoplayer2.ExoPlayer mPlayer;
    /**
     * Factory used for the next source built; swapped to an RTMP factory for rtmp URLs and nulled
     * by release.
     */
    private DataSource.Factory mMediaDataSourceFactory;
    /**
     * Copy of the HTTP-backed factory so play(String) can switch back after an RTMP stream.
     */
    private DataSource.Factory mDefaultDataSourceFactory;
    /**
     * URL from setUrl or the content provider; play() replays it and error callbacks report it.
     */
    private String mUrl;
    /**
     * Uri of the most recently built source, shown by getTitle; after a playlist play it holds the
     * last entry's Uri.
     */
    private Uri mUrlInfo;
    /**
     * Last prepared source, kept so reset and retryStart can prepare it again.
     */
    private MediaSource mMediaSource;
    /**
     * Current playlist; when it is replaced, the player's window and position are saved back into
     * it so it can be resumed later.
     */
    private SongPlaylist mSongPlaylist;
    private MediaCacheInt mMediaCache;
    /**
     * Receives error callbacks; only set by play(MediaCacheContentProvider) and cleared by
     * release.
     */
    private MediaCacheContentProvider mContent;

    /**
     * True by default; setRepeatMode keeps it true only for REPEAT_MODE_ALL.
     */
    private boolean mAutorepeat;
    private Player.Listener eventListener;
    private AnalyticsListener analyticsListener;

    /**
     * isVideo and hasAudio only choose the renderers; see instantiatePlayer.
     */
    public ExoPlayerBasic(Context context, boolean isVideo, boolean hasAudio) {
        init(context, isVideo, hasAudio);
    }

    protected void init(Context context, boolean isVideo, boolean hasAudio) {
        mVolume = 1.0f;

        // Derives a client from the shared OkHttp instance, so network loads go through OkHttp
        // with the app's user agent.
        OkHttpClient client = OkHttp.getInstance().newBuilder().build();

        OkHttpDataSource.Factory okHttpDataSourceFactory = new OkHttpDataSource.Factory(client)
                .setUserAgent(Util.getUserAgent(context, context.getPackageName()));

        // DefaultDataSource hands http(s) URIs to the OkHttp factory and reads local schemes such
        // as files and assets itself.
        mMediaDataSourceFactory = new DefaultDataSource.Factory(context, okHttpDataSourceFactory);
        mDefaultDataSourceFactory = mMediaDataSourceFactory;

        mPlayer = instantiatePlayer(context, isVideo, hasAudio);
        mPlayer.setPlayWhenReady(true);

        mAutorepeat = true;
        eventListener = new Player.Listener() {
            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                // When a track ends while still meant to play, seek to the start of window 0; for
                // a playlist this restarts from the first song.
                if(mAutorepeat && playWhenReady && playbackState == Player.STATE_ENDED &&
                        mPlayer != null) {
                    mPlayer.seekTo(0, 0L);
                }

                // Buffering or ready with playWhenReady counts as playing for the mixer; a pause,
                // an end or idle all stop this source in the mixer.
                if(mAudioMixer!=null) {
                    switch(playbackState) {
                        case Player.STATE_BUFFERING:
                        case Player.STATE_READY:
                            if(playWhenReady) {
                                mAudioMixer.play(ExoPlayerBasic.this);
                            } else {
                                mAudioMixer.stop(ExoPlayerBasic.this);
                            }
                            break;
                        case Player.STATE_ENDED:
                        case Player.STATE_IDLE:
                            mAudioMixer.stop(ExoPlayerBasic.this);
                            break;
                    }
                }
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                // Source errors are flagged true, so the provider can tell loading failures from
                // renderer or other failures; nothing is reported when no provider is set.
                if(mContent != null) {
                    if (error instanceof ExoPlaybackException) {
                        if (((ExoPlaybackException) error).type == ExoPlaybackException.TYPE_SOURCE) {
                            mContent.onPlayerError(mUrl, true);
                        } else {
                            mContent.onPlayerError(mUrl, false);
                        }
                    } else {
                        mContent.onPlayerError(mUrl, false);
                    }
                }
            }
        };
        mPlayer.addListener(eventListener);

        // releases the player when loading runs out of memory
        analyticsListener = new AnalyticsListener() {
            @Override
            public void onLoadError(EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, IOException error, boolean wasCanceled) {
                // Only an out-of-memory error wrapped by the loader triggers this; other load
                // errors are left to the player's normal error handling.
                if (error instanceof Loader.UnexpectedLoaderException && error.getCause() != null
                        && error.getCause() instanceof OutOfMemoryError) {

                    mPlayer.stop();
                    release();

                    // ask for garbage collection
                    System.gc();
                }
            }
        };

        mPlayer.addAnalyticsListener(analyticsListener);

    }

    /**
     * No video with audio gives audio-only renderers, and video with audio gives full renderers.
     * No audio always gives video-only renderers, even with isVideo false.
     */
    private com.google.android.exoplayer2.ExoPlayer instantiatePlayer(Context context, boolean isVideo, boolean hasAudio) {
        RenderersFactory renderersFactory;
        if(!isVideo && hasAudio) {
            renderersFactory = new AudioOnlyRenderersFactory(context);
        } else if(hasAudio) {
            renderersFactory = new ZivaDefaultRenderersFactory(context);
        } else {
            renderersFactory = new VideoOnlyRenderersFactory(context);
        }

        return new com.google.android.exoplayer2.ExoPlayer.Builder(context, renderersFactory).build();
    }

    /**
     * Replays the URL stored by setUrl or the content provider; with none stored, nothing happens.
     */
    public void play() {
        if(Empty.is(mUrl)) return;

        play(mUrl);
    }

    public void play(@NonNull Uri uri) {
        play(uri, true);
    }

    @SuppressWarnings("WeakerAccess")
    public void play(@NonNull String url) {
        play(url, true);
    }

    /**
     * Does nothing for a missing player or an empty playlist, so the previous playlist stays
     * active.
     */
    public void play(SongPlaylist songPlaylist, boolean startImmediately) {
        if(mPlayer==null || songPlaylist==null || songPlaylist.isEmpty()) {
            return;
        }

        if(mSongPlaylist != null) {
            // Saves where the outgoing playlist stopped, so passing it in again resumes there.
            mSongPlaylist.windowIndex = mPlayer.getCurrentWindowIndex();
            mSongPlaylist.position = mPlayer.getCurrentPosition();
        }

        mSongPlaylist = songPlaylist;

        // Several entries are joined into one atomic concatenation, which repeats as a whole and
        // cannot be shuffled; a single entry is played directly.
        if(songPlaylist.size()>1) {
            MediaSource[] mediaSources = new MediaSource[songPlaylist.size()];

            for (int i=0;i<songPlaylist.size();i++) {
                mUrlInfo = getUri(songPlaylist.get(i));
                mediaSources[i] = new ProgressiveMediaSource.Factory(mMediaDataSourceFactory).createMediaSource(MediaItem.fromUri(mUrlInfo));
            }

            mMediaSource = new ConcatenatingMediaSource(true, mediaSources);
        } else {
            mUrlInfo = getUri(songPlaylist.get(0));
            mMediaSource = new ProgressiveMediaSource.Factory(mMediaDataSourceFactory).createMediaSource(MediaItem.fromUri(mUrlInfo));
        }

        mPlayer.setVolume(mVolume);
        mPlayer.setPlayWhenReady(startImmediately);

        // Only a positive saved position triggers a resume: windowIndex 2 with position 30000
        // resumes the third song at 30 s. Position 0 starts from the beginning even if windowIndex
        // is set.
        if(songPlaylist.position>0) {
            mPlayer.prepare(mMediaSource, false, true);
            mPlayer.seekTo(songPlaylist.windowIndex, songPlaylist.position);
        } else {
            mPlayer.prepare(mMediaSource, true, true);
        }
    }

    /**
     * Stops and clears the player before the new URL is built. Any exception is printed and
     * releases the player, so later calls do nothing.
     */
    public void play(@NonNull String url, boolean autostart) {
        if(mPlayer==null) return;

        if(Empty.is(url)) {
            return;
        }

        try {
            mPlayer.stop(); mPlayer.clearMediaItems();

            if(url.startsWith("rtmp")) {
                // rtmp urls need an RTMP data source factory
                if(mMediaDataSourceFactory==null || !(mMediaDataSourceFactory instanceof RtmpDataSource.Factory)) {
                    mMediaDataSourceFactory = new RtmpDataSource.Factory();
                }
            } else {
                mMediaDataSourceFactory = mDefaultDataSourceFactory;
            }

            play(getUri(url), autostart);
        } catch (Exception e) {
            e.printStackTrace();
            release();
        }
    }

    @NonNull
    private Uri getUri(@NonNull String url) {
        // rtmp, asset URLs, URLs containing the listed host, and any URL when no cache is set are
        // parsed as given. Otherwise a cached file is preferred and reported to the UI; a cache
        // miss falls back to the network URL without a callback.
        if(url.startsWith("rtmp") || url.startsWith("assets") || url.contains("music2biz.com") ||
                mMediaCache==null) {
            return Uri.parse(url);
        }

        File file = mMediaCache.getFile(url);
        if(file != null) {
            if(mUiCallback != null) {
                mUiCallback.onCacheResult(true);
            }
            return Uri.fromFile(file);
        }

        return Uri.parse(url);
    }

    /**
     * Clearing mSongPlaylist here stops a later playlist play from saving this track's position
     * into an old playlist.
     */
    private void play(@NonNull Uri uri, boolean autostart) {
        if(mPlayer==null) return;

        mUrlInfo = uri;
        mSongPlaylist = null;

        mMediaSource = new ProgressiveMediaSource.Factory(mMediaDataSourceFactory).createMediaSource(MediaItem.fromUri(uri));

        mPlayer.setPlayWhenReady(autostart);
        mPlayer.setVolume(mVolume);

        mPlayer.setMediaSource(mMediaSource, true);
        mPlayer.prepare();
    }

    /**
     * ExoMedia supplies the Uri, the data-source factory, the from-cache flag and the autostart
     * flag used below. The provider is told whether the item came from the cache before the player
     * is prepared.
     */
    public void play(@NonNull MediaCacheContentProvider contentProvider) {
        if(mPlayer==null || contentProvider == null || Empty.is(contentProvider.getVideoUrl())) return;

        // save the media url
        mUrl = contentProvider.getVideoUrl();
        try {
            ExoMedia urlInfo = new ExoMedia(mUrl, mMediaDataSourceFactory, mMediaCache, true);
            mUrlInfo = urlInfo.uri;

            // keep app content for callbacks
            mContent = contentProvider;

            mMediaSource = new ProgressiveMediaSource.Factory(urlInfo.source).createMediaSource(MediaItem.fromUri(mUrlInfo));
            contentProvider.onVideoReadyToStart(urlInfo.fromCache);

            mPlayer.setPlayWhenReady(urlInfo.autostart);
            mPlayer.setVolume(mVolume);

            mPlayer.prepare(mMediaSource, true, true);
        } catch (Exception e) {
            e.printStackTrace();
            release();
        }
    }

    public void pause() {
        setPlayWhenReady(false);
    }

    /**
     * The playlist is dropped either way; items are cleared only when resetPosition is true, so a
     * plain stop keeps the source for retry.
     */
    public void stop(boolean resetPosition) {
        mSongPlaylist = null;
        if(mPlayer!=null) {
            mPlayer.stop();
            if(resetPosition) {
                mPlayer.clearMediaItems();
            }
        }
    }

    public void resume() {
        setPlayWhenReady(true);
    }

    protected void setPlayWhenReady(boolean autostart) {
        if (mPlayer != null) {
            mPlayer.setPlayWhenReady(autostart);
        }
    }

    /**
     * Rebuilds playback from the stored source with the position reset; without a stored source
     * the player stays stopped and empty.
     */
    public void reset(boolean autostart) {
        if(mPlayer==null) return;

        mPlayer.stop(); mPlayer.clearMediaItems();
        mPlayer.setVolume(mVolume);

        mPlayer.setPlayWhenReady(autostart);
        // prepare only when a media source has been set
        if(mMediaSource!=null) {
            mPlayer.prepare(mMediaSource, true, true);
        }
    }

    /**
     * Callbacks are nulled first so none fire during teardown, and the listeners are removed
     * before the player is released.
     */
    public void release() {
        mUiCallback = null;
        mContent = null;

        if(mPlayer!=null) {
            if(mAudioMixer!=null) {
                mAudioMixer.stop(this);
            }
            if(eventListener!=null) {
                mPlayer.removeListener(eventListener);
                eventListener = null;
            }
            if(analyticsListener!=null) {
                mPlayer.removeAnalyticsListener(analyticsListener);
                analyticsListener = null;
            }
            mPlayer.release();
            mPlayer = null;
        }
        mAudioMixer = null;

        mMediaDataSourceFactory = null;
    }

    public void setUrl(@NonNull String url) {
        mUrl = url;
    }

    /**
     * Only sets the local autorepeat flag, which the listener uses to loop by seeking; the
     * player's own repeat mode is never set. REPEAT_MODE_ONE, for example, turns looping off.
     */
    public void setRepeatMode(int repeatMode) {
        if(mPlayer==null) return;

        switch(repeatMode) {
            case Player.REPEAT_MODE_ALL:
                mAutorepeat = true;
            break;
            default:
                mAutorepeat = false;
        }
    }

    /**
     * Returns 0 once released; otherwise the player's value, which is C.TIME_UNSET while the
     * duration is unknown.
     */
    public long getDuration() {
        if(mPlayer==null) return 0;

        return mPlayer.getDuration();
    }

    public void seekTo(int window, long position) {
        if(mPlayer==null) return;

        mPlayer.seekTo(window, position);
    }

    public void setUiCallback(PlayerUiCallback callback) {
        mUiCallback = callback;
    }

    public void setAudioMixer(@NonNull AudioMixer mixer, int priority) {
        mAudioMixer = mixer;
        mAudioPriority = priority;
    }

    public void setMediaCache(@NonNull MediaCacheInt mediaCache) {
        mMediaCache = mediaCache;
    }

    /**
     * Logs video codecs whose names start with OMX: whether 1080x1920 at 25 fps is supported, and
     * the widest width at the tallest supported height.
     */
    public void testGetCapabilities() {
        Log.d("DBG.ExoPlayerBasic","testGetCapabilities");

        int numCodecs = MediaCodecList.getCodecCount();

        for (int i=0; i<numCodecs; i++) {
            MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
            if (!info.getName().startsWith("OMX.")) {
                Log.d("DBG.ExoPlayerBasic","  skipping...");
                continue;
            }
            for (String supportedType : info.getSupportedTypes()) {
                if (!supportedType.toLowerCase().startsWith("video/")) {
                    continue;
                }
                Log.d("DBG.ExoPlayerBasic", (i + 1) + ": "+info.getName());
                Log.d("DBG.ExoPlayerBasic", "  isEncoder = "+info.isEncoder());
                Log.d("DBG.ExoPlayerBasic", "calling getCapabilitiesForType "+supportedType);
                MediaCodecInfo.CodecCapabilities capabilities = info.getCapabilitiesForType(supportedType);
                MediaCodecInfo.VideoCapabilities videoCapabilities = capabilities.getVideoCapabilities();
                Log.d("DBG.ExoPlayerBasic", "videoCapabilities =  "+videoCapabilities.areSizeAndRateSupported(1080, 1920, 25));
                Range<Integer> heightRange = videoCapabilities.getSupportedHeights();
                Log.d("DBG.ExoPlayerBasic", "max supported width =  " + videoCapabilities.getSupportedWidthsFor(heightRange.getUpper()).getUpper() +
                        " :: height = " + heightRange.getUpper());
                Log.d("DBG.ExoPlayerBasic", "========================================================");

            }
        }

    }

    @Override
    public int getPriority() {
        return mAudioPriority;
    }

    /**
     * The volume is stored even without a player, so the next play applies it.
     */
    @Override
    public void setVolume(float volume) {
        mVolume = volume;
        if(mPlayer!=null) {
            mPlayer.setVolume(mVolume);
        }
    }

    /**
     * The title is the current source's Uri string, not track metadata, or null if nothing has
     * played yet.
     */
    @Nullable
    @Override
    public String getTitle() {
        return mUrlInfo == null ? null : mUrlInfo.toString();
    }

    public boolean isPlaying() {
        if(mPlayer==null) return false;

        return mPlayer.isPlaying();
    }

    /**
     * Retries playing when it ends with error.
     */
    public void retry() {
        // Prepares again with the media items still set, typically after an error has left the
        // player idle.
        if(mPlayer==null) return;
        mPlayer.prepare();
    }

    /**
     * Unlike retry, prepares the stored source again from the start.
     */
    public void retryStart() {
        if(mPlayer==null) return;

        if(mMediaSource!=null) {
            mPlayer.prepare(mMediaSource, true, true);
        }
    }

    /**
     * Counts as paused only when ready, not set to play, and not suppressed; buffering or ended
     * states are never reported as paused.
     */
    public boolean isPaused() {
        if(mPlayer==null) return false;

        return mPlayer.getPlaybackState() == Player.STATE_READY &&
                !mPlayer.getPlayWhenReady() &&
                mPlayer.getPlaybackSuppressionReason() == Player.PLAYBACK_SUPPRESSION_REASON_NONE;
    }
}
