/*
 * Plays one video URL through an ExoPlayer and copies each decoded frame onto several screens
 * (ZivaTexture) that share one EGL context. The player decodes into a SurfaceTexture owned by the
 * nested RenderHandler. On the main looper, a Choreographer callback posts a draw message on each
 * vsync once the player reports its first frame, and each draw copies the latest frame to every
 * attached screen. The expected call order is constructor, setUrl, init (which calls prepare and
 * creates the handler), then addTexture or addStation, then play. stop, restart and release
 * follow.
 */
package de.belvirel.view.exo;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Choreographer;
import android.view.Surface;

import com.android.grafika.gles.EglCore;
import com.android.grafika.gles.FullFrameRect;
import com.android.grafika.gles.Texture2dProgram;
import com.android.grafika.gles.WindowSurface;
import com.alsavio.ZivaVideoListener;
import com.alsavio.factory.OkHttpDataSource;
import com.alsavio.factory.VideoOnlyRenderersFactory;
import com.alsavio.factory.ZivaDefaultRenderersFactory;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.source.LoadEventInfo;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.Loader;
import com.google.android.exoplayer2.util.Util;

import de.belvirel.cache.MediaCache;
import de.belvirel.ui.groupClass.Station;
import de.belvirel.ui.groupClass.ZivaTexture;
import de.lorletec.OkHttp;
import de.lorletec.common.utils.Empty;
import de.lorletec.common.utils.SystemUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class ExoRenderer {
    public static final String TAG = "DBG.ExoRenderer";
    private static final boolean DEBUG = false;

    /**
     * Lifecycle states kept in mStatus. Only PLAYING, STOPPED and RELEASED are tested as guards;
     * the other values are only assigned.
     */
    private static final int STATUS_UNKNOWN = 0;
    private static final int STATUS_INIT = 1;
    private static final int STATUS_PREPARED = 2;
    private static final int STATUS_PLAYING = 3;
    private static final int STATUS_STOPPED = 4;
    private static final int STATUS_RELEASED = 5;

    private ExoPlayer mPlayer;
    private MediaSource mVideoSource;
    private DataSource.Factory mDataSourceFactory;
    private ArrayList<ZivaVideoListener> mListeners;

    private boolean isAutoplay;
    /**
     * Only read by renderThreadStopAfterDelay, which arms a delayed force stop only when this is
     * true and looping is off.
     */
    public boolean isAutoPlaylist;

    private RenderHandler mRenderHandler;
    private EglCore mEglCore;
    /**
     * True once the first screen has been attached since the last init. That screen creates the
     * render surface; later screens are only added to the list.
     */
    private boolean mRenderSurfaceCreated;
    /**
     * Current lifecycle state; starts at STATUS_UNKNOWN and ends at STATUS_RELEASED, after which
     * play, stop and restart do nothing.
     */
    private int mStatus;

    /**
     * Last accepted URL; setUrl compares against it so the same URL does not rebuild the media
     * source.
     */
    public String mUrl;

    private boolean playVideoInLoop;

    public ExoRenderer(Context context, EglCore eglCore, boolean isAudioActive, boolean autoPlaylist, boolean playVideoInLoop) {
        mEglCore = eglCore;
        mRenderSurfaceCreated = false;
        mListeners = new ArrayList<>();
        mStatus = STATUS_UNKNOWN;

        this.playVideoInLoop = playVideoInLoop;

        init(context, isAudioActive, autoPlaylist);
    }

    /**
     * Sets up three listeners. A first-frame event is forwarded to the render handler, which only
     * then starts drawing. When playback ends, autoPlaylist seeks to position 0 of the first item
     * so the video repeats; otherwise every listener gets onRenderedLastFrame. An out-of-memory
     * load error stops and releases everything.
     */
    private void init(final Context context, final boolean isAudioActive, final boolean autoPlaylist) {
        mPlayer = instantiatePlayer(context, isAudioActive);
        mPlayer.addListener(new Player.Listener() {
            @Override
            public void onRenderedFirstFrame() {
                renderThreadSendFirstFrameRendered();
            }
        });
        mPlayer.addListener(new Player.Listener() {
            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                // Only a natural end while playWhenReady is set counts; reaching STATE_ENDED while
                // paused does not trigger a loop or a last-frame call.
                if (playWhenReady && playbackState == Player.STATE_ENDED) {
                    if (mPlayer != null) {
                        if (autoPlaylist) {
                            mPlayer.seekTo(0, 0);
                        } else {
                            if (!Empty.is(mListeners)) {
                                for (ZivaVideoListener listener: mListeners) {
                                    listener.onRenderedLastFrame();
                                }
                            }
                        }
                    }
                }
            }
        });
        mPlayer.addAnalyticsListener(new AnalyticsListener() {
            @Override
            public void onLoadError(EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, IOException error, boolean wasCanceled) {
                // ExoPlayer wraps an OutOfMemoryError thrown inside a loader in
                // UnexpectedLoaderException. Only that case tears the renderer down; other load
                // errors are left to the player.
                if (error instanceof Loader.UnexpectedLoaderException &&
                        error.getCause() != null &&
                        error.getCause() instanceof OutOfMemoryError) {
                    if (mPlayer != null) {
                        mPlayer.stop();
                    }
                    release();
                    System.gc();
                }
            }
        });
    }

    /**
     * Network reads go through an OkHttp data source carrying the app's user agent.
     * DefaultDataSource wraps it so file URIs from the media cache and http URIs use the same
     * factory. When audio is off, the video-only renderers factory is used.
     */
    private ExoPlayer instantiatePlayer(Context context, boolean audioShouldBeActive) {
        String app = context.getPackageName();
        // The shared OkHttp client is copied through newBuilder, so settings changed here would
        // not affect other users of the client.
        DataSource.Factory mediaDataSourceFactory = new OkHttpDataSource.Factory(OkHttp.getInstance().newBuilder().build()).setUserAgent(Util.getUserAgent(context, app));
        mDataSourceFactory = new DefaultDataSource.Factory(context, mediaDataSourceFactory);

        ZivaDefaultRenderersFactory df;
        if (audioShouldBeActive)
            df = new ZivaDefaultRenderersFactory(context);
        else
            df = new VideoOnlyRenderersFactory(context);
        df.setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON);

        return new ExoPlayer.Builder(context, df).build();
    }

    public void addTexture(final ZivaTexture texture) {
        /** The texture is attached to the shared EGL context.
         *  When it is set up, the callback is triggered.
         */
        texture.attach(mEglCore, new ZivaTexture.TextureAttachListener() {
            @Override
            public void onAttached(WindowSurface windowSurface) {
                // The first attach since init goes through the add-first path, which creates the
                // render texture and binds the player to it. The message is only sent if prepare
                // has already created the render handler.
                if (!mRenderSurfaceCreated) {
                    mRenderSurfaceCreated = true;
                    renderThreadAddTextureFirst(texture);
                } else {
                    renderThreadAddTexture(texture);
                }
            }
        });
    }

    public void addListener(ZivaVideoListener listener) {
        // After release mListeners is null, so listeners added then are dropped. init clears the
        // list, so listeners must be added after init.
        if (mListeners != null) {
            mListeners.add(listener);
        }
    }

    public void setUrl(String url) {
        // Ignores an empty URL, a released player and a URL equal to the current one; in each case
        // the existing media source is kept.
        if (!Empty.is(url) && mPlayer != null && !url.equals(mUrl)) {
            mUrl = url;
            // A cached local file is preferred over the network. Either way only the source is
            // built here; nothing plays until prepare.
            File file = MediaCache.getInstance().getFile(mUrl);
            if (file != null) {
                mVideoSource = new ProgressiveMediaSource.Factory(mDataSourceFactory).createMediaSource(MediaItem.fromUri(Uri.fromFile(file)));
            } else {
                mVideoSource = new ProgressiveMediaSource.Factory(mDataSourceFactory).createMediaSource(MediaItem.fromUri(Uri.parse(mUrl)));
            }
        }
    }

    /**
     * Resets per-playback state. The shared listener list is cleared, so stations added before
     * this call lose their listener registration. It returns early, leaving the status unchanged,
     * until setUrl has produced a source.
     */
    public void init(boolean autoplay) {
        if (Empty.is(mUrl) || mVideoSource == null || mPlayer == null) {
            return;
        }

        mStatus = STATUS_INIT;
        mRenderSurfaceCreated = false;
        mListeners.clear();
        isAutoplay = autoplay;

        prepare();
    }

    public void prepare() {
        if (Empty.is(mUrl) || mVideoSource == null || mPlayer == null) {
            return;
        }

        mStatus = STATUS_PREPARED;
        // The handler is created only once per renderer. It keeps the player and the listener list
        // as references, so later changes to mListeners are seen by the handler.
        renderThreadCreate();               // Create the render handler
        if (!isAutoplay) {renderThreadStop();} // If we are not autostarting we stop flushing frames

        // The old media is dropped before re-preparing, so prepare can be called again on a player
        // that already holds a source.
        mPlayer.stop(); mPlayer.clearMediaItems();
        mPlayer.setPlayWhenReady(isAutoplay);

        /* Prepare to play */
        mPlayer.prepare(mVideoSource, true, true);
    }

    public void play() {
        if (Empty.is(mUrl) || mVideoSource == null || mPlayer == null) {
            return;
        }

        // Playing twice would post a second Choreographer callback, so PLAYING is rejected here.
        // RELEASED has no player or handler left.
        if (mStatus == STATUS_PLAYING || mStatus == STATUS_RELEASED) {
            return;
        }

        mStatus = STATUS_PLAYING;
        // Recorded so that a later prepare starts the player and the render loop instead of
        // stopping them.
        isAutoplay = true;

        mPlayer.setPlayWhenReady(true);
        renderThreadPlay();
    }

    public void stop() {
        if (mStatus == STATUS_STOPPED || mStatus == STATUS_RELEASED) {
            return;
        }

        if (mPlayer != null) {
            mStatus = STATUS_STOPPED;
            // mVideoSource is kept, so restart can prepare the same source again without calling
            // setUrl.
            mPlayer.setPlayWhenReady(false);
            mPlayer.stop(); mPlayer.clearMediaItems();
            // The handler's stop also detaches and forgets every screen, so screens must be added
            // again before frames show.
            renderThreadStop();
        }
    }

    public void restart() {
        if (mStatus != STATUS_RELEASED && mPlayer != null) {
            // A running render loop is kept; a second play would add a second frame callback.
            boolean wasPlaying = mStatus == STATUS_PLAYING;
            mStatus = STATUS_PLAYING;
            mPlayer.stop(); mPlayer.clearMediaItems();
            mPlayer.setPlayWhenReady(true);

           /* Prepare to play */
            mPlayer.prepare(mVideoSource, true, true);
            if (!wasPlaying) {
                renderThreadPlay();
            }
        }
    }

    /**
     * Order matters. The status is set first so a nested call, for example from the load-error
     * listener, returns at once. Listeners are nulled so addListener becomes a no-op. The
     * handler's release is queued before the player is released, and the GL cleanup runs later on
     * the main looper.
     */
    public void release() {
        if (mStatus == STATUS_RELEASED) {
            return;
        }

        mStatus = STATUS_RELEASED;
        if (mListeners != null) {
            mListeners.clear();
            mListeners = null;
        }

        renderThreadRelease();

        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }

    /**
     * The delay is in seconds and is converted to milliseconds by the handler; for example, 2.5
     * becomes a force stop after 2500 ms.
     */
    private void renderThreadStopAfterDelay(float delay) {
        if (isAutoPlaylist && !playVideoInLoop && mRenderHandler != null) {
            mRenderHandler.renderThreadStopAfterDelay(delay);
        }
    }

    private void renderThreadAddTextureFirst(ZivaTexture windowSurface) {
        if (mRenderHandler != null) {
            mRenderHandler.sendAddRenderTexture(windowSurface);
        }
    }

    private void renderThreadAddTexture(ZivaTexture windowSurface) {
        if (mRenderHandler != null) {
            mRenderHandler.sendAddTexture(windowSurface);
        }
    }

    private void renderThreadPlay() {
        if (mRenderHandler != null) {
            mRenderHandler.sendPlay();
        }
    }

    private void renderThreadStop() {
        if (mRenderHandler != null) {
            mRenderHandler.sendStop();
        }
    }
    private void renderThreadPause() {
        if (mRenderHandler != null) {
            mRenderHandler.sendPause();
        }
    }

    private void renderThreadSendFirstFrameRendered() {
        if (mRenderHandler != null) {
            mRenderHandler.sendFirstFrameRendered();
        }
    }

    private void renderThreadRelease() {
        if (mRenderHandler == null) return;
        mRenderHandler.sendRelease();
        // Clearing the reference makes every later renderThread call a no-op. A later prepare
        // would build a fresh handler.
        mRenderHandler = null;
    }

    private void renderThreadCreate() {
        if (mRenderHandler == null) {
            mRenderHandler = new RenderHandler(mUrl, mPlayer, mListeners);
        }
    }

    public void addStation(Station station) {
        addTexture(station.textureView);
        addListener(station);
        station.setRenderer(this);
    }

    public boolean isPlaying() {
        return (mStatus == STATUS_PLAYING);
    }

    public boolean isPaused() {
        if (mPlayer == null) {
            return false;
        }
        // Counts as paused only when the media is ready, the player is not set to play and nothing
        // else, such as audio focus loss, suppresses playback. A stopped or still-buffering player
        // is not paused.
        return mPlayer.getPlaybackState() == Player.STATE_READY &&
                !mPlayer.getPlayWhenReady() &&
                mPlayer.getPlaybackSuppressionReason() == Player.PLAYBACK_SUPPRESSION_REASON_NONE;
    }

    /**
     * Only toggles playWhenReady. mStatus and the render loop are unchanged, so isPlaying still
     * returns true and the Choreographer callback keeps redrawing the last frame.
     */
    public void pause() {
        if (mPlayer != null) {
            mPlayer.setPlayWhenReady(false);
        }
    }

    public void resume() {
        if (mPlayer != null) {
            mPlayer.setPlayWhenReady(true);
        }
    }

    /************************************************************************************************
     *
     * Render handler which runs the actual frame rendering
     *
     ***********************************************************************************************/

    /** RenderHandler on the main looper that renders the frames onto the different screens.
     *  It receives its messages from the renderer and the frame callback.
     */
    private static class RenderHandler extends Handler {
        /**
         * Every message is handled on the main looper, so Choreographer.getInstance() here always
         * returns the main thread's Choreographer, and GL calls run on that thread.
         */
        private static final String TAG = "DBG.RenderThread";

        private static final int MSG_ADD_TEXTURE_FIRST = 0;
        private static final int MSG_ADD_TEXTURE = 1;
        private static final int MSG_DO_FRAME_UI = 3;
        private static final int MSG_RELEASE = 4;
        private static final int MSG_PAUSE = 5;
        private static final int MSG_STOP = 6;
        private static final int MSG_PLAY = 7;
        private static final int MSG_FIRST_FRAME_RENDERED = 8;
        private static final int MSG_LAST_FRAME_RENDERED = 9;
        private static final int MSG_FORCE_STOP = 10;

        /** This is the array of different screens where the frames are rendered onto */
        private ArrayList<ZivaTexture> mDisplayTextures;

        private FullFrameRect mFullFrameBlit;
        /**
         * Receives the SurfaceTexture transform for the current frame and is reused on every draw
         * to avoid allocating per frame.
         */
        private final float[] mTmpMatrix = new float[16];
        private int mTextureId;
        private SurfaceTexture mRenderTexture;
        private Surface mRenderSurface;
        private ArrayList<ZivaVideoListener> mListeners;

        private String mUrl;
        private ExoPlayer mPlayer;

        /** Frame callback that drives the rendering */
        private Choreographer.FrameCallback mChoreographerCallback;

        /** Whether rendering is stopped */
        private volatile boolean mStopped;
        /**
         * Set after listeners have been told about the first drawn frame. It is reset whenever a
         * new first frame is expected.
         */
        private boolean mFirstFrameNotified;
        /**
         * Set when ExoPlayer reports its first rendered frame. Until then the frame callback keeps
         * posting itself but sends no draw messages.
         */
        private boolean mFirstFrameRendered;

        public RenderHandler(String url, ExoPlayer player, ArrayList<ZivaVideoListener> listeners) {
            super(Looper.getMainLooper());
            mListeners = listeners;
            mUrl = url;
            mPlayer = player;
            mStopped = true;
            mFirstFrameNotified = false;
            mFirstFrameRendered = false;

            mChoreographerCallback = new Choreographer.FrameCallback() {
                @Override
                public void doFrame(long frameTimeNanos) {
                    // Stopping removes the callback lazily on its next frame, in addition to the
                    // explicit removal in stop and pause.
                    if (mStopped) {
                        Choreographer.getInstance().removeFrameCallback(this);
                        return;
                    }

                    // Choreographer callbacks fire once, so the callback reposts itself on every
                    // vsync to keep drawing.
                    Choreographer.getInstance().postFrameCallback(this);
                    if (!mFirstFrameRendered) {
                        return;
                    }
                    // The vsync time goes through a message so drawFrame can compare it to the
                    // time the message is handled and skip frames that are already stale.
                    sendDoFrame(frameTimeNanos);
                }
            };
        }

        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;

            switch(what) {
                case MSG_ADD_TEXTURE_FIRST: {
                    addTextureFirst((ZivaTexture) msg.obj);
                    break;
                }
                case MSG_ADD_TEXTURE: {
                    addTexture((ZivaTexture) msg.obj);
                    break;
                }
                case MSG_DO_FRAME_UI: {
                    drawFrame(msg.arg1, msg.arg2);
                    break;
                }
                case MSG_RELEASE: {
                    release();
                    break;
                }
                case MSG_PLAY: {
                    play();
                    break;
                }
                case MSG_PAUSE: {
                    pause();
                    break;
                }
                case MSG_STOP: {
                    stop();
                    break;
                }
                case MSG_FIRST_FRAME_RENDERED: {
                    mFirstFrameRendered = true;
                    // Resetting the notified flag makes the next successful drawFrame tell
                    // listeners about the first frame exactly once.
                    mFirstFrameNotified = false;
                    break;
                }
                case MSG_LAST_FRAME_RENDERED: {
                    break;
                }
                // Fired by the delayed stop. It halts the player and the render loop, then reports
                // the end to listeners as a natural end would.
                case MSG_FORCE_STOP: {
                    if (mPlayer != null) {
                        mPlayer.setPlayWhenReady(false);
                        mPlayer.stop(); mPlayer.clearMediaItems();
                    }

                    stop();
                    if (!Empty.is(mListeners)) {
                        for (ZivaVideoListener listener: mListeners) {
                            listener.onRenderedLastFrame();
                        }
                    }
                    break;
                }
                default:
                    // Any message code not listed above fails loudly instead of being ignored.
                    throw new RuntimeException("unknown message " + what);
            }
        }

        /**
         * Unlike pause, this also resets the first-frame flags and detaches and forgets every
         * screen, so drawing resumes only after screens are attached again and a new first frame
         * arrives.
         */
        private void stop() {
            if (mStopped) {
                return;
            }
            mStopped = true;
            mFirstFrameRendered = false;
            mFirstFrameNotified = false;

            Choreographer.getInstance().removeFrameCallback(mChoreographerCallback);

            if (!Empty.is(mDisplayTextures)) {
                for (ZivaTexture texture : mDisplayTextures) {
                    texture.detach();
                }
                mDisplayTextures.clear();
            }
        }

        /**
         * Keeps screens and first-frame flags, so a later play draws again on the next vsync.
         */
        private void pause() {
            if (mStopped) {
                return;
            }
            mStopped = true;

            Choreographer.getInstance().removeFrameCallback(mChoreographerCallback);
        }

        /**
         * Stops rendering, removes all screens that are still connected
         * and frees the GL objects and the render surface.
         */
        private void release() {
            stop();

            if (mFullFrameBlit != null) {
                mFullFrameBlit.release(true);
                mFullFrameBlit = null;
            }

            if (mRenderSurface != null) {
                mRenderSurface.release();
                mRenderSurface = null;
            }

            if (mRenderTexture != null) {
                mRenderTexture.setOnFrameAvailableListener(null);
                mRenderTexture.release();
                mRenderTexture = null;
            }
            mPlayer = null;
        }

        /**
         * Clears the stop flag before posting, otherwise the callback would remove itself on its
         * first run. Each call adds one more pending callback.
         */
        private void play() {
            mStopped = false;
            Choreographer.getInstance().postFrameCallback(mChoreographerCallback);
        }

        /**
         * Add a screen to the rendering array.
         */
        private void addTexture(ZivaTexture windowSurface) {
            // Relies on addTextureFirst having created the list. The list is cleared on stop but
            // not set back to null, so after a stop this path adds to the existing list.
            mDisplayTextures.add(windowSurface);
        }

        /**
         * The first screen that is added sets up the render texture and surface,
         * so the ExoPlayer can be bound to it.
         */
        private void addTextureFirst(ZivaTexture windowSurface) {
            if (mDisplayTextures == null) {
                mDisplayTextures = new ArrayList<>();
            }
            mDisplayTextures.add(windowSurface);
            // Makes this screen's EGL surface current so the texture object and program below are
            // created in the shared context.
            windowSurface.windowSurface.makeCurrent();

            // GL objects are created once and reused for later first screens, for example after a
            // stop. Only the player binding and flags are redone each time.
            if (mRenderSurface == null) {
                // Video texture and surface are created. The SurfaceTexture is connected to the FullFrameRect
                // where the frames are coming in.
                mFullFrameBlit = new FullFrameRect(new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_EXT));
                mTextureId = mFullFrameBlit.createTextureObject();
                mRenderTexture = new SurfaceTexture(mTextureId);
                mRenderSurface = new Surface(mRenderTexture);
            }

            // Actions that are done every time a new screen is attached
            mFirstFrameRendered = false;
            mFirstFrameNotified = false;
            if (mPlayer != null) {
                // Rebinding the player makes it render into this handler's surface even if it was
                // bound to another one before.
                mPlayer.clearVideoSurface();
                mPlayer.setVideoSurface(mRenderSurface);
                if (!mStopped) {
                    // Only when already playing: a screen attached during playback restarts the
                    // player and the frame loop at once.
                    mPlayer.setPlayWhenReady(true);
                    // Start the first preDoFrame
                    Choreographer.getInstance().postFrameCallback(mChoreographerCallback);
                }
            }
        }

        public void drawFrame(int timeHigh, int timeLow) {
            if (mStopped || mRenderTexture == null) {
                return;
            }
            long currentTime = System.nanoTime();
            // Rebuilds the 64-bit vsync time that sendDoFrame split across two ints. Masking the
            // low half stops sign extension: high 1 and low -1 give 0x1FFFFFFFF, not -1.
            long eventTime = (long) timeLow & 0xffffffffL | (long) timeHigh << 32;

            // Skip frames that are already older than 15 ms
            if (((currentTime - eventTime) / SystemUtils.NANO_IN_MS) > 15L) {
                return;
            }

            /**
             * Now render the all screens.
             */
            mRenderTexture.updateTexImage();
            mRenderTexture.getTransformMatrix(mTmpMatrix);

            /* The first element from the array is used as the reference texture for every screen. */
            ZivaTexture firstTexture = mDisplayTextures.get(0);

            /* Render all screens that are currently in our array */
            for (ZivaTexture windowSurfaceMono: mDisplayTextures) {
                if (windowSurfaceMono == null) continue;
                // All screens share one texture id and transform; the first screen is passed to
                // each draw as the reference.
                windowSurfaceMono.draw(firstTexture, mFullFrameBlit, mTextureId, mTmpMatrix);
            }

            if (!mFirstFrameNotified) {
                mFirstFrameNotified = true;
                if (!Empty.is(mListeners)) {
                    for (ZivaVideoListener listener: mListeners) {
                        listener.onRenderedFirstFrame();
                    }
                }
            }
        }

        public void renderThreadStopAfterDelay(float delay) {
            sendMessageDelayed(obtainMessage(MSG_FORCE_STOP), (long) (delay * 1000f));
        }

        public void sendAddRenderTexture(ZivaTexture windowSurface) {
            sendMessage(obtainMessage(MSG_ADD_TEXTURE_FIRST, windowSurface));
        }

        public void sendDoFrame(long timestampNanos) {
            // Message arguments are ints, so the 64-bit time is split into its high and low 32
            // bits for drawFrame to rejoin.
            sendMessage(obtainMessage(MSG_DO_FRAME_UI,
                    (int) (timestampNanos >> 32), (int) timestampNanos));
        }
        public void sendAddTexture(ZivaTexture windowSurface) {
            sendMessage(obtainMessage(MSG_ADD_TEXTURE, windowSurface));
        }
        public void sendStop() {
            sendEmptyMessage(MSG_STOP);
        }
        public void sendPlay() {
            sendEmptyMessage(MSG_PLAY);
        }
        public void sendPause() {
            sendEmptyMessage(MSG_PAUSE);
        }
        public void sendRelease() {
            sendEmptyMessage(MSG_RELEASE);
        }
        public void sendFirstFrameRendered() {
            sendEmptyMessage(MSG_FIRST_FRAME_RENDERED);
        }
        public void sendLastFrameRendered() {
            // The handler accepts this message but takes no action for it.
            sendEmptyMessage(MSG_LAST_FRAME_RENDERED);
        }
    }
}
