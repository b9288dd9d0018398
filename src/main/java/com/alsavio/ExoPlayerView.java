/*
 * Shows a thumbnail over a video surface and forwards playback commands to an ExoPlayerBasic
 * instance. The constructor reads styled attributes and inflates either a plain or a
 * rounded-corner layout. It then calls init, which builds the player and binds it to the
 * TextureView or SurfaceView found in that layout. play stores the URL and thumb URL, loads the
 * thumb through the media cache when there is one, and starts the player only after that result
 * reaches the main thread; with no thumb URL it starts at once. ComponentListener feeds player
 * events back: video size sets the frame's aspect ratio and texture rotation, the first rendered
 * frame hides the thumb, and errors and state changes go to the UI callback and the state
 * listener. setList stores parallel URL and thumb lists and clears autostart; start picks an entry
 * by index and sets autostart again.
 */
package com.alsavio;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.alsavio.util.PlayerUiCallback;
import com.alsavio.view.AspectRatioFrameLayout;
import com.alsavio.view.RoundedCornerAspectLayout;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoSize;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import de.lorletec.common.interfaces.ImageLoadedListener;
import de.lorletec.common.interfaces.MediaCacheContentProvider;
import de.lorletec.common.interfaces.MediaCacheInt;
import de.lorletec.common.utils.Empty;
import de.lorletec.common.utils.L;
import de.lorletec.nonapi.SongPlaylist;

import java.util.ArrayList;

public class ExoPlayerView extends FrameLayout {

    private static final boolean DEBUG = false;
    /**
     * Default UI callback used by the play and loadThumb overloads that take none, and the target
     * of player errors; release clears it.
     */
    private PlayerUiCallback mUiCallback;

    public static final String TAG = "DBG.ExoPlayerView";

    private final AspectRatioFrameLayout contentFrame;
    private final ImageView thumbView;
    private Drawable thumbDrawable;
    private final View shutterView;
    private final View surfaceView;
    private ComponentListener componentListener;

    private ExoPlayerBasic mExoPlayer;

    /**
     * Current media and thumb URLs, written by play, setUrl, start and play(provider), and read
     * when the thumb arrives and on retryStart.
     */
    private String mThumb, mUrl;
    /**
     * Parallel lists indexed by the same position; when mThumbs is empty, start leaves mThumb
     * unchanged.
     */
    private ArrayList<String> mUrls, mThumbs;
    private boolean mAutostart = true;
    /**
     * -1 means no entry has been chosen yet, so the first getNextPosition call returns 0.
     */
    private int mUrlsPosition = -1;


    public ExoPlayerView(Context context) {
        this(context, null);
    }

    public ExoPlayerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ExoPlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // In the layout editor no player is built: the final view fields stay null and only a
        // placeholder logo is added, which is why the methods below check views for null.
        if (isInEditMode()) {
            contentFrame = null;
            shutterView = null;
            surfaceView = null;
            thumbView = null;
            componentListener = null;
            ImageView logo = new ImageView(context);
            // From API 23 getDrawable takes a theme argument; older levels use the deprecated
            // single-argument form.
            if (Util.SDK_INT >= 23) {
                configureEditModeLogoV23(getResources(), logo);
            } else {
                configureEditModeLogo(getResources(), logo);
            }
            addView(logo);
            return;
        }

        // These defaults stand when no attributes are given, for example when the view is created
        // in code.
        int rcRadius = 0;
        boolean enableAudio = true;
        // Default params
        int playerLayoutId = R.layout.thumb_exo_player_layout;
        int resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FILL;
        int shutterColor = 0;
        boolean shutterColorSet = false;
        if (attrs != null) {
            // The TypedArray is recycled in the finally block, even if a read throws.
            TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ExoPlayerView, 0, 0);
            try {
                shutterColorSet = a.hasValue(R.styleable.ExoPlayerView_shutter_background_color);
                if (shutterColorSet) {
                    shutterColor = a.getColor(R.styleable.ExoPlayerView_shutter_background_color, shutterColor);
                }
                resizeMode = a.getInt(R.styleable.ExoPlayerView_resize_mode, resizeMode);
                enableAudio = a.getBoolean(R.styleable.ExoPlayerView_enable_audio, enableAudio);
                rcRadius = a.getDimensionPixelSize(R.styleable.ExoPlayerView_corners_rad, 0);
                // A positive corner radius switches to the rounded layout; the cast to
                // RoundedCornerAspectLayout below relies on that layout supplying that class as
                // the content frame.
                if (rcRadius > 0) playerLayoutId = R.layout.thumb_exo_player_round_layout;
            } finally {
                a.recycle();
            }
        }

        // Inflating into this view attaches the children, so the findViewById lookups below only
        // work after this call.
        LayoutInflater.from(context).inflate(playerLayoutId, this);

        componentListener = new ComponentListener();
        // This view takes focus only when none of its children want it.
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);

        contentFrame = findViewById(R.id.exo_content_frame);
        shutterView = findViewById(R.id.exo_shutter);
        surfaceView = findViewById(R.id.exo_video);
        thumbView = findViewById(R.id.exo_thumb);
        if (contentFrame != null) {
            if (rcRadius > 0) ((RoundedCornerAspectLayout) contentFrame).setCornerRadius(rcRadius);
            setResizeMode(resizeMode);
            contentFrame.setMinimumHeight(getMinimumHeight());
        }

        if (shutterColorSet) {
            setShutterBackgroundColor(shutterColor);
        }

        // init must run after surfaceView is assigned, because it binds the new player to that
        // view.
        init(context, enableAudio);
    }

    public void setResizeMode(int resizeMode) {
        if (contentFrame == null) {
            return;
        }
        contentFrame.setResizeMode(resizeMode);
    }

    /**
     * Calling init again detaches the listener and releases the earlier player before building a
     * fresh one, so two players never share the surface.
     */
    public void init(Context context, boolean enableAudio) {
        if (mExoPlayer != null) {
            if (mExoPlayer.mPlayer != null) mExoPlayer.mPlayer.removeListener(componentListener);
            mExoPlayer.release();
        }
        mExoPlayer = new ExoPlayerBasic(context, true, enableAudio);
        if (mExoPlayer.mPlayer != null) {
            // Remove previous listeners
            mExoPlayer.mPlayer.removeListener(componentListener);

            if (surfaceView instanceof TextureView) {
                mExoPlayer.mPlayer.clearVideoTextureView((TextureView) surfaceView);
                mExoPlayer.mPlayer.setVideoTextureView((TextureView) surfaceView);
            } else if (surfaceView instanceof SurfaceView) {
                mExoPlayer.mPlayer.clearVideoSurfaceView((SurfaceView) surfaceView);
                mExoPlayer.mPlayer.setVideoSurfaceView((SurfaceView) surfaceView);
            }

            mExoPlayer.mPlayer.addListener(componentListener);
        }
    }

    /**
     * After this, isReleased returns true and every method that checks mExoPlayer for null becomes
     * a no-op.
     */
    public void release() {
        if (mExoPlayer != null) {
            if (componentListener != null && mExoPlayer.mPlayer != null) {
                mExoPlayer.mPlayer.removeListener(componentListener);
                componentListener = null;
            }
            mExoPlayer.release();
            mExoPlayer = null;
        }
        mUiCallback = null;
        stateListener = null;
    }

    /**
     * With a non-empty list, urlsPosition must be a valid index into mUrls, and into mThumbs when
     * that list is not empty. With no list, the stored single mUrl and mThumb are replayed, or
     * nothing happens when mUrl is empty. No handler is passed, so an off-thread thumb result is
     * posted through thumbView.
     */
    public void start(int urlsPosition, PlayerUiCallback uiCallback) {
        mAutostart = true;
        if (Empty.is(mUrls)) {
            if (Empty.is(mUrl)) return;
        } else {
            mUrlsPosition = urlsPosition;
            mUrl = mUrls.get(urlsPosition);
            if (!Empty.is(mThumbs)) mThumb = mThumbs.get(urlsPosition);
        }
        play(mUrl, mThumb, null, uiCallback);
    }

    public void play(String url) {
        play(url, null, null, null);
    }

    /**
     * Hands the playlist straight to the player with autostart on, leaving mUrl, the thumb and the
     * callbacks untouched.
     */
    public void play(SongPlaylist songPlaylist) {
        mExoPlayer.play(songPlaylist, true);
    }

    public void play(String url, String thumbUrl, Handler handler) {
        play(url, thumbUrl, handler, mUiCallback);
    }

    public void play(String url, String thumbUrl, Handler handler, PlayerUiCallback uiCallback) {
        play(url, thumbUrl, handler, uiCallback, null, null);
    }

    public void play(String url, String thumbUrl, Handler handler,
                     DisplayImageOptions options, ImageSize imageSize) {
        play(url, thumbUrl, handler, mUiCallback, options, imageSize);
    }

    /**
     * The thumb is handled before playback: with a thumb URL, the player starts only from the
     * private onThumbLoaded once the image arrives; without one, the callback is told there is no
     * thumb and play starts immediately.
     */
    public void play(final String url, final String thumbUrl, final Handler handler, final PlayerUiCallback uiCallback,
                     DisplayImageOptions options, ImageSize imageSize) {
        if (mExoPlayer == null) return;

        mUrl = url;
        mThumb = thumbUrl;

        if (!Empty.is(thumbUrl)) {

            loadThumb(thumbUrl, handler, uiCallback, options, imageSize);

        } else {// No image, just play
            if (uiCallback != null) uiCallback.onThumbLoaded(null, false);
            mExoPlayer.play(mUrl, mAutostart);
        }
    }

    public void loadThumb(String thumbUrl, Handler handler, DisplayImageOptions options, ImageSize imageSize) {
        loadThumb(thumbUrl, handler, mUiCallback, options, imageSize);
    }

    /**
     * If no media cache has been set, nothing is loaded and no callback fires. A result arrives
     * either as a bitmap or as a file path, which is decoded again through ImageLoader.
     */
    public void loadThumb(final String thumbUrl, final Handler mainThreadHandler, final PlayerUiCallback uiCallback,
                          DisplayImageOptions options, ImageSize imageSize) {
        // Load thumb and play
        if (mMediaCache != null)
            mMediaCache.displayImage(thumbUrl, thumbView, new ImageLoadedListener() {
                @Override
                public void onCompleted(String s, View view, Bitmap bitmap) {
                    onThumbLoaded(bitmap, mainThreadHandler, uiCallback, false);
                }

                @Override
                public void onCompletedFile(String originalUrl, View view, String fileUrl) {
                    // A null file path is reported with isFile true, so the callback gets (null,
                    // false) and playback is not started from this path.
                    if (fileUrl == null) {
                        onThumbLoaded(null, mainThreadHandler, uiCallback, true);
                        return;
                    }
                    // Turns the cached path into a file URI for the image loader.
                    ImageLoader.getInstance().loadImage("file:/" + fileUrl, new ImageLoadedListener() {
                        @Override
                        public void onCompleted(String s, View view, Bitmap bitmap) {
                            onThumbLoaded(bitmap, mainThreadHandler, uiCallback, false);
                        }
                    });
                }
            }, options, imageSize);
    }

    private void onThumbLoaded(final Bitmap bitmap, final Handler mainThreadHandler, final PlayerUiCallback uiCallback,
                               final boolean isFile) {
        // With no callback the result is dropped, so the thumb is not shown and playback does not
        // start from this path.
        if (uiCallback == null) return;

        // View and callback work must happen on the main thread. If already there, act directly;
        // otherwise post to the given handler, or to thumbView's queue when no handler is given.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            if (isFile) uiCallback.onThumbLoaded(bitmap, false);
            else onThumbLoaded(bitmap, uiCallback);
        } else {
            if (mainThreadHandler != null) mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (isFile) uiCallback.onThumbLoaded(bitmap, false);
                    else onThumbLoaded(bitmap, uiCallback);
                }
            });
            else thumbView.post(new Runnable() {
                @Override
                public void run() {
                    if (isFile) uiCallback.onThumbLoaded(bitmap, false);
                    else onThumbLoaded(bitmap, uiCallback);
                }
            });
        }
    }

    public void setUrl(String url, String thumb) {
        mUrl = url;
        mThumb = thumb;
    }

    /**
     * A null or empty list is ignored, so the earlier list and autostart flag stay in effect.
     */
    public void setList(ArrayList<String> urls, ArrayList<String> thumbs) {
        if (Empty.is(urls)) return;
        mUrls = urls;
        mThumbs = thumbs;
        mAutostart = false;
    }

    /**
     * Only with a live player and a non-empty URL is the thumb shown and reported as true, or a
     * null bitmap reported as false; playback starts in both cases. Otherwise the bitmap is only
     * reported, with false.
     */
    private void onThumbLoaded(Bitmap bitmap, PlayerUiCallback uiCallback) {
        if (mExoPlayer != null && !Empty.is(mUrl)) {
            if (bitmap != null) {
                thumbDrawable = new BitmapDrawable(getResources(), bitmap);
                displayThumb();
                if (uiCallback != null) uiCallback.onThumbLoaded(bitmap, true);
            } else if (uiCallback != null) uiCallback.onThumbLoaded(null, false);//bitmap == null
            mExoPlayer.play(mUrl, mAutostart);
        } else if (uiCallback != null) uiCallback.onThumbLoaded(bitmap, false);
    }

    public void onThumbLoaded() {}

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Visibility is mirrored onto a SurfaceView child; a TextureView child just follows its
        // parent.
        if (surfaceView instanceof SurfaceView) surfaceView.setVisibility(visibility);
    }

    public void setShutterBackgroundColor(int color) {
        if (shutterView != null) {
            shutterView.setBackgroundColor(color);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN triggers a click; returning false for every other action leaves the
        // rest of the gesture unconsumed here.
        if (event.getActionMasked() != MotionEvent.ACTION_DOWN) {
            return false;
        }
        return performClick();
    }

    protected void onContentAspectRatioChanged(float videoAspectRatio) {
        if (contentFrame != null) contentFrame.setAspectRatio(videoAspectRatio);
    }

    public void displayThumb(Bitmap thumbBitmap) {
        thumbDrawable = new BitmapDrawable(getResources(), thumbBitmap);
        displayThumb();
    }

    public void displayThumbAndPlay(Bitmap thumbBitmap, MediaCacheContentProvider provider) {
        if (mExoPlayer == null) return;
        displayThumb(thumbBitmap);
        mExoPlayer.play(provider);
    }

    /**
     * The aspect ratio comes from the drawable's intrinsic size, for example 1280x720 gives about
     * 1.78. A non-positive width or height leaves the thumb view unchanged.
     */
    private void displayThumb() {
        if (thumbDrawable == null) return;

        int width = thumbDrawable.getIntrinsicWidth();
        int height = thumbDrawable.getIntrinsicHeight();

        if (width <= 0 || height <= 0) return;

        onContentAspectRatioChanged((float) width / height);

        thumbView.setImageDrawable(thumbDrawable);
        thumbView.setVisibility(View.VISIBLE);
    }

    /**
     * The shutter is hidden together with the thumb, so the rendered video becomes visible.
     */
    public void hideThumb() {
        openShutter();
        if (thumbView != null) thumbView.setVisibility(View.INVISIBLE);
    }

    private void openShutter() {
        if (shutterView != null) shutterView.setVisibility(View.INVISIBLE);
    }

    /**
     * Listens to the player and, only while the texture is rotated, to layout changes of the
     * TextureView.
     */
    private final class ComponentListener implements
            Player.Listener,
            View.OnLayoutChangeListener {

        @Override
        public void onPlayerError(PlaybackException error) {
            // The error is reported together with the URL that was playing, and logged even when
            // no callback is set.
            L.e(TAG, error, "onPlayerError url: " + mUrl);
            if (mUiCallback != null) mUiCallback.onContentNotAvailable(mUrl, error);
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            if (stateListener != null) stateListener.onStateChanged(playWhenReady, playbackState);
        }

        @Override
        public void onVideoSizeChanged(VideoSize videoSize) {
            // Pixel aspect ratio is applied to the width: 1920x1080 at ratio 1 gives about 1.78. A
            // zero dimension falls back to 1. A rotation of 90 or 270 degrees inverts the ratio,
            // so 1.78 becomes about 0.56.
            float aspectRatio = videoSize.height == 0 || videoSize.width == 0 ? 1
                    : (videoSize.width * videoSize.pixelWidthHeightRatio) / videoSize.height;
            if (surfaceView instanceof TextureView) {
                if (videoSize.unappliedRotationDegrees == 90 || videoSize.unappliedRotationDegrees == 270) {
                    aspectRatio = 1 / aspectRatio;
                }
                // Any earlier layout listener is removed before it may be added again, so at most
                // one registration exists at a time.
                if (textureViewRotation != 0) {
                    surfaceView.removeOnLayoutChangeListener(this);
                }
                textureViewRotation = videoSize.unappliedRotationDegrees;
                if (textureViewRotation != 0) {
                    // The texture view's dimensions might change as a result of the rotation, so
                    // add a layout change listener to apply the rotation again after layout occurs.
                    surfaceView.addOnLayoutChangeListener(this);
                }
                applyTextureViewRotation((TextureView) surfaceView, textureViewRotation);
            }
            onContentAspectRatioChanged(aspectRatio);
        }

        @Override
        public void onRenderedFirstFrame() {
            hideThumb();
        }

        @Override
        public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            // The cast holds because this listener is only added to the surface view when it is a
            // TextureView.
            applyTextureViewRotation((TextureView) view, textureViewRotation);
        }
    }

    public interface PlayerStateChanges {
        void onStateChanged(boolean playWhenReady, int playbackState);
    }

    /**
     * Receives play-state changes; cleared by release and removeStateListener.
     */
    private PlayerStateChanges stateListener;

    public void setStateListener(PlayerStateChanges stateListener) {
        this.stateListener = stateListener;
    }

    public void removeStateListener() {
        this.stateListener = null;
    }

    public void reset(boolean autostart) {
        if (mExoPlayer != null) mExoPlayer.reset(autostart);
    }

    public void resume() {
        if (mExoPlayer == null) return;
        mExoPlayer.resume();
    }

    public void pause() {
        if (mExoPlayer == null) return;
        mExoPlayer.pause();
    }

    public void stop() {
        stop(true);
    }

    public void stop(boolean needReset) {
        if (mExoPlayer == null) return;
        mExoPlayer.stop(needReset);
    }

    public void setRepeatMode(int repeatMode) {
        if (mExoPlayer != null) mExoPlayer.setRepeatMode(repeatMode);
    }

    /*********************
     *** View autoplay ***
     *********************/
    public boolean emptyUrl(int i) {
        // True when there is no list or the entry is empty; with a non-empty list, i must be a
        // valid index.
        return Empty.is(mUrls) || Empty.is(mUrls.get(i));
    }

    /**
     * Wraps to the start: with 3 URLs, position 2 gives 3, which is not below 3, so 0 is returned;
     * from -1 it gives 0.
     */
    public int getNextPosition() {
        if (Empty.is(mUrls)) return 0;
        int nextPosition = mUrlsPosition + 1;
        if (nextPosition < mUrls.size()) return nextPosition;
        else return 0;
    }

    /**
     * Only records the index; nothing is loaded or played until start is called.
     */
    public void setCurrentPosition(int nextPosition) {
        mUrlsPosition = nextPosition;
    }

    public long getDuration() {
        if (mExoPlayer == null) return 0;
        return mExoPlayer.getDuration();
    }

    public void seekTo(int videoPosition, long position) {
        if (mExoPlayer == null) return;
        mExoPlayer.seekTo(videoPosition, position);
    }

    public void setUiCallback(PlayerUiCallback uiCallback) {
        mUiCallback = uiCallback;
        // Call only while the player exists, since it is used here without a null check.
        mExoPlayer.setUiCallback(uiCallback);
    }

    /**
     * Replays the stored URL with the current autostart flag and skips thumb loading.
     */
    public void retryStart() {
        if (mExoPlayer == null) return;
        mExoPlayer.play(mUrl, mAutostart);
    }

    public void retryStart(MediaCacheContentProvider provider) {
        if (mExoPlayer == null || provider == null) return;
        mExoPlayer.play(provider);
    }

    public void setMediaCache(MediaCacheInt mediaCache) {
        // The cache is kept here for thumb loading and also handed to the player for media.
        mMediaCache = mediaCache;
        if (mExoPlayer != null) mExoPlayer.setMediaCache(mediaCache);
    }

    @SuppressWarnings("rawtypes")
    public void setAudioMixer(AudioMixer mixer, int priority) {
        if (mExoPlayer != null) mExoPlayer.setAudioMixer(mixer, priority);
    }

    /**
     * Only records the provider's URLs and starts its image display; playback is not started here.
     * The provider gets onImageLoaded(null) when it has no image URL.
     */
    public void play(MediaCacheContentProvider provider) {
        if (mExoPlayer == null || provider == null) return;

        mUrl = provider.getVideoUrl();
        mThumb = provider.getImageUrl();
        if (Empty.is(mThumb)) provider.onImageLoaded(null);
        else if (mMediaCache != null) mMediaCache.displayImage(provider);
    }

    public ImageView getThumbView() {
        return thumbView;
    }

    private MediaCacheInt mMediaCache;

    public void setVolume(float level) {
        if (mExoPlayer != null) mExoPlayer.setVolume(level);
    }

    public boolean isReleased() {
        return mExoPlayer == null;
    }

    @TargetApi(23)
    private static void configureEditModeLogoV23(Resources resources, ImageView logo) {
        logo.setImageDrawable(resources.getDrawable(R.drawable.exo_edit_mode_logo, null));
        logo.setBackgroundColor(0xFFCCCCCC);
    }

    @SuppressWarnings("deprecation")
    private static void configureEditModeLogo(Resources resources, ImageView logo) {
        logo.setImageDrawable(resources.getDrawable(R.drawable.exo_edit_mode_logo));
        logo.setBackgroundColor(0xFFCCCCCC);
    }


    /**
     * Applies a texture rotation to a {@link TextureView}.
     */
    private static void applyTextureViewRotation(TextureView textureView, int textureViewRotation) {
        // The transform is reset when the view has no size yet or no rotation is needed, so a
        // later layout pass can apply it.
        if (textureView == null) return;
        Matrix transformMatrix = new Matrix();
        float textureViewWidth = textureView.getWidth();
        float textureViewHeight = textureView.getHeight();
        if (textureViewWidth == 0 || textureViewHeight == 0 || textureViewRotation == 0) {
            textureView.setTransform(null);
        } else {
            float pivotX = textureViewWidth / 2;
            float pivotY = textureViewHeight / 2;
            transformMatrix.postRotate(textureViewRotation, pivotX, pivotY);

            // After rotation, scale the rotated texture to fit the TextureView size.
            RectF originalTextureRect = new RectF(0, 0, textureViewWidth, textureViewHeight);
            RectF rotatedTextureRect = new RectF();
            transformMatrix.mapRect(rotatedTextureRect, originalTextureRect);
            // The rotated rect is scaled back to the view's own size. For example, a 1000x500 view
            // rotated 90 degrees maps to 500x1000, giving scales of 2 and 0.5.
            transformMatrix.postScale(
                    textureViewWidth / rotatedTextureRect.width(),
                    textureViewHeight / rotatedTextureRect.height(),
                    pivotX, pivotY);
            textureView.setTransform(transformMatrix);
        }
    }
    /**
     * Last unapplied rotation from the video size, shared with onLayoutChange; when it is nonzero,
     * the layout listener is registered on the TextureView.
     */
    private int textureViewRotation;
}
