/*
 * Drives one station tile of a workout screen. It shows the station's video through an ExoRenderer
 * on a ZivaTexture, or a title card when the current entry has no URL, and fills an overlay with
 * exercise, tip and timer views. When syncPlaylist is false, the station cycles through parallel
 * lists of videos and advances on each last frame. When it is true, the station keeps the single
 * entry at posInRound, and at its end hides the content and reports a countdown to endTime.
 * startWithThumb loads the thumbnail before play runs, and setRenderer must come before anything
 * that drives playback. For title-only stations, the shared mRenderedLastFrame runnable on the UI
 * handler acts as the end-of-video event; stop, restart and startWithThumb cancel it.
 */
package de.belvirel.ui.groupClass;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.SystemClock;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.alsavio.ZivaVideoListener;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.belvirel.R;
import de.belvirel.cache.MediaCache;
import de.belvirel.events.HrEvent;
import de.belvirel.ui.groupClass.newClass.ShowCompositorNew;
import de.belvirel.view.exo.ExoRenderer;
import de.lorletec.api.model.playlist.PlaylistClassItem;
import de.lorletec.api.model.playlist.PlaylistMedia;
import de.lorletec.api.model.playlist.PlaylistTimer;
import de.lorletec.common.interfaces.ImageLoadedListener;
import de.lorletec.common.utils.Empty;
import de.lorletec.common.utils.Strings;
import de.lorletec.common.view.CountDownNewView;

import eightbitlab.com.blurview.BlurView;
import eightbitlab.com.blurview.RenderScriptBlur;

import java.util.ArrayList;
import java.util.Locale;

public class Station extends ZivaVideoListener {

    private static final String TAG = "DBG.Station";
    private static final boolean DEBUG = false;

    /**
     * Used without a null check in startWithThumb, stop, restart and showTitle, so the constructor
     * needs a non-null handler.
     */
    private Handler mUiHandler;

    public ZivaTexture textureView;
    public ExoRenderer renderer;
    private CountDownNewView cdView;
    private ViewGroup overlay;
    private ZivaVideoListener mCallback;

    /**
     * Station index passed back to the callback in onShowCounter, so the owner knows which tile
     * finished.
     */
    private int mNumber;

    public ViewGroup timerFrame;
    public TextView timer2, timer3, timer4;
    public View timer4_content_bottom;

    private TextView titleView;
    private String title;
    private ImageView thumbView;
    private String mThumb;
    public String mUrl;

    /**
     * Parallel lists indexed by mVideoPos, filled only when syncPlaylist is false; mAllTitles,
     * mTips and mAttentions are filled only when syncPlaylist is true and the workout has videos.
     */
    public ArrayList<String> mUrls;
    public ArrayList<String> mThumbs;
    public ArrayList<String> mTips;
    public ArrayList<Long> mVideoDurations;
    public ArrayList<String> mTitles, mAllTitles, mAttentions;

    /**
     * How long a title card stays up before the station counts as finished; 10000 ms is used
     * whenever the URL is empty.
     */
    public long stationDurationMs;

    /**
     * Index into the parallel lists; onRenderedLastFrame wraps it back to 0 after the last entry.
     */
    private int mVideoPos;

    private boolean isAutoPlaylist;
    private boolean playVideoInLoop;

    private PlaylistTimer playlistTimer;
    private BlurView blurView;
    /**
     * Deadline in SystemClock.elapsedRealtime milliseconds; a negative value turns off the
     * end-of-video countdown.
     */
    private long endTime;
    private boolean useSingleCd;
    private TextView exercise, exercise_desc;

    public Station(int pos,
                   Handler uiHandler,
                   boolean syncPlaylist,
                   boolean playVideosInLoop,
                   PlaylistClassItem workout,
                   PlaylistTimer playlistTimer,
                   int posInRound,
                   TextView tv,
                   final CountDownNewView cd,
                   BlurView stationBlurView,
                   ViewGroup rootImage,
                   final ViewGroup rootOverlay,
                   ImageView thumb,
                   ZivaTexture texture,
                   ViewGroup stationFrame,
                   TextView stationHead,
                   TextView stationFooter,
                   TextView stationFooter2,
                   View stationFooterBg) {

        this.playlistTimer = playlistTimer;


        mNumber = pos;
        mUiHandler = uiHandler;
        isAutoPlaylist = syncPlaylist;
        playVideoInLoop = playVideosInLoop;

        // Every list gets one slot per video, including null entries, so all four stay the same
        // length and mVideoPos can index any of them.
        if (!syncPlaylist) {
            if (!Empty.is(workout.videos)) {
                mUrls = new ArrayList<>(workout.videos.size());
                mThumbs = new ArrayList<>(workout.videos.size());
                mTitles = new ArrayList<>(workout.videos.size());
                mVideoDurations = new ArrayList<>(workout.videos.size());
                for (PlaylistMedia entry : workout.videos) {
                    if (entry == null) {
                        mUrls.add(null);
                        mThumbs.add(null);
                        mTitles.add(null);
                        // A null entry still gets a duration so a title card for it ends after 10
                        // s instead of never.
                        mVideoDurations.add(10000L);
                        continue;
                    }
                    String url = entry.getUrl();
                    mUrls.add(url);
                    mThumbs.add(entry.getThumb());
                    mTitles.add(entry.title);
                    if (Empty.is(url)) {
                        mVideoDurations.add(10000L);
                    } else {
                        // Duration is in seconds as a float, converted to milliseconds and
                        // truncated, e.g. 12.5 becomes 12500.
                        mVideoDurations.add((long) (entry.duration * 1000f));
                    }
                }
            } else {
                // With no videos, a single empty slot keeps index 0 valid for updateStateToPos,
                // which then shows a 10 s title card.
                mUrls = new ArrayList<>(1);
                mThumbs = new ArrayList<>(1);
                mTitles = new ArrayList<>(1);
                mVideoDurations = new ArrayList<>(1);
                mUrls.add(null);
                mThumbs.add(null);
                mTitles.add(null);
                mVideoDurations.add(10000L);
            }
            // Start on the first entry; updateStateToPos copies its URL, title, thumb and duration
            // into the working fields.
            mVideoPos = 0;
            updateStateToPos();
        } else {
            // Without videos, the synced station is only a 10 s title card.
            if (Empty.is(workout.videos)) {
                title = workout.title;
                stationDurationMs = 10000L;
            } else {
                mAllTitles = new ArrayList<>(workout.videos.size());
                mTips = new ArrayList<>(workout.videos.size());
                mAttentions = new ArrayList<>(workout.videos.size());
                for (PlaylistMedia e : workout.videos) {
                    // Null entries keep a null slot so list positions line up with the set numbers
                    // used by the show methods.
                    mAllTitles.add(e == null ? null : e.title);
                    mAttentions.add(e == null ? null : e.attention);
                    mTips.add(e == null ? null : e.training_tips);
                }

                // posInRound must be less than the video count, or get throws.
                PlaylistMedia entry = workout.videos.get(posInRound);
                title = entry == null ? null : entry.title;

                mUrl = entry == null ? null : entry.getUrl();
                if (Empty.is(mUrl)) {
                    stationDurationMs = 10000L;
                } else {
                    stationDurationMs = (long) (entry.duration * 1000f);
                    // mThumb is set only with a URL, matching startWithThumb, which loads a
                    // thumbnail only when mUrl is not empty.
                    mThumb = entry.getThumb();
                }
            }
        }
        overlay = rootOverlay;
        titleView = tv;
        thumbView = thumb;
        textureView = texture;
        cdView = cd;
        blurView = stationBlurView;
        timerFrame = stationFrame;
        timer2 = stationHead;
        timer3 = stationFooter;
        timer4 = stationFooter2;
        timer4_content_bottom = stationFooterBg;

        // The blur samples rootImage and takes its context from textureView, so a blur view
        // requires a non-null texture.
        if (blurView != null) {
            blurView.setupWith(rootImage)
                    .setBlurAlgorithm(new RenderScriptBlur(textureView.getContext()))
                    .setBlurRadius(6f)
                    .setBlurAutoUpdate(true)
                    .setHasFixedTransformationMatrix(true);
        }
    }


    /**
     * Held as one instance so the same Runnable that is posted can later be removed by
     * removeCallbacks.
     */
    private Runnable mRenderedLastFrame = this::onRenderedLastFrame;

    /**
     * Saves the countdown settings and callback, switches between video and title, then reports
     * readiness through onThumbLoaded either directly or after the thumbnail is displayed.
     */
    public void startWithThumb(final boolean useSingleCd,
                               final long endTime,
                               final boolean isPlaying,
                               final Handler uiHandler,
                               final ZivaVideoListener callback) {
        this.endTime = endTime;
        this.useSingleCd = useSingleCd;
        mCallback = callback;

        // Drops any pending title-card timeout from an earlier run so the station cannot finish
        // twice.
        mUiHandler.removeCallbacks(mRenderedLastFrame);
        cdView.setVisibility(View.INVISIBLE);
        updateVisibility();
        // No URL means no thumbnail to wait for, so readiness is reported at once; the title card
        // was already scheduled by updateVisibility.
        if (Empty.is(mUrl)) {
            if (callback != null) {
                callback.onThumbLoaded();
            }
        } else {
            MediaCache.getInstance().displayImage(mThumb, thumbView, new ImageLoadedListener() {
                @Override
                public void onCompleted(String imageUri, View v, Bitmap loadedImage) {
                    Station.this.onThumbLoaded(uiHandler, isPlaying, callback);
                }

                @Override
                public void onCompletedFile(String imageUri, View v, final String loadedImageFilePath) {
                    // Both branches end in exactly one onThumbLoaded call: directly when there is
                    // no cached file, or after the local file has been shown.
                    if (loadedImageFilePath == null) {
                        Station.this.onThumbLoaded(uiHandler, isPlaying, callback);
                    } else {
                        // The cached path is turned into a file URI so the image loader reads it
                        // from disk.
                        ImageLoader.getInstance().displayImage("file:/" + loadedImageFilePath, thumbView, new ImageLoadedListener() {
                            @Override
                            public void onCompleted(String imageUri, View v, Bitmap loadedImage) {
                                Station.this.onThumbLoaded(uiHandler, isPlaying, callback);
                            }
                        });
                    }
                }
            }, null, null);
        }
    }

    /**
     * A non-empty URL shows the texture with the thumbnail over it until the first frame; an empty
     * one falls back to the title card.
     */
    private void updateVisibility() {
        if (textureView == null) return;

        if (Empty.is(mUrl)) {
            showTitle();
        } else {
            textureView.show();
            thumbView.setVisibility(View.VISIBLE);
            titleView.setVisibility(View.INVISIBLE);
        }
    }

    private void showTitle() {
        if (textureView == null) return;

        textureView.hide();
        thumbView.setVisibility(View.INVISIBLE);
        titleView.setVisibility(View.VISIBLE);
        titleView.setText(title);
        // In loop mode no timeout is scheduled, so a title card stays until something else changes
        // the station.
        if (!playVideoInLoop) {
            mUiHandler.postDelayed(mRenderedLastFrame, stationDurationMs);
        }
    }

    /**
     * Moves the play step onto the UI thread, using the thumbnail view's queue when no handler was
     * given.
     */
    private void onThumbLoaded(Handler uiHandler, final boolean isActiveStation, final ZivaVideoListener callback) {
        if (uiHandler != null) {
            uiHandler.post(() -> play(isActiveStation, callback));
        } else {
            thumbView.post(() -> play(isActiveStation, callback));
        }
    }

    /**
     * Always reports readiness, but starts playback itself only for the active station in synced
     * mode; other cases are left to the caller.
     */
    public void play(boolean isActiveStation, ZivaVideoListener callback) {
        if (callback != null) {
            callback.onThumbLoaded();
        }
        if (isActiveStation && isAutoPlaylist) {
            play();
        }
    }

    public void play() {
        if (renderer != null) {
            renderer.play();
        }
    }

    public void seekTo0() {
        if (renderer != null) {
            renderer.restart();
        }
    }

    public void stop() {
        mUiHandler.removeCallbacks(mRenderedLastFrame);
        if (renderer != null) {
            renderer.stop();
        }
        if (cdView != null) {
            cdView.release();
        }
    }

    /**
     * Rewinds to the first entry and reloads it; renderer is used without a null check here, so
     * setRenderer must have run if that entry has a URL.
     */
    public void restart() {
        mVideoPos = 0;
        mUiHandler.removeCallbacks(mRenderedLastFrame);
        updateStateToPos();
        updateVisibility();
        if (!Empty.is(mUrl)) {
            renderer.setUrl(mUrl);
            renderer.restart();
        }
    }

    /**
     * Nulling textureView makes updateVisibility, showTitle and onRenderedLastFrame return early
     * for any callback that arrives later.
     */
    public void release() {
        if (renderer != null) {
            renderer.release();
            renderer = null;
        }
        if (textureView != null) {
            textureView.release();
            textureView = null;
        }
        if (cdView != null) {
            cdView.release();
        }
    }

    public void setRenderer(ExoRenderer renderer) {
        this.renderer = renderer;
        // Passes the station mode on to the renderer.
        this.renderer.isAutoPlaylist = isAutoPlaylist;
    }

    @Override
    public void onRenderedFirstFrame() {
        thumbView.setVisibility(View.INVISIBLE);
        cdView.setVisibility(View.INVISIBLE);
        titleView.setVisibility(View.INVISIBLE);
    }

    /**
     * Called by the renderer at the end of a video and also by the mRenderedLastFrame timeout when
     * a title card runs out.
     */
    @Override
    public void onRenderedLastFrame() {
        if (textureView == null) {
            return;
        }
        if (!isAutoPlaylist) {
            // Advances with wrap-around, e.g. with 3 URLs, position 2 becomes 3, which is greater
            // than 2, so it goes back to 0.
            mVideoPos++;
            if (mVideoPos > mUrls.size() - 1) {
                mVideoPos = 0;
            }
            updateStateToPos();
            updateVisibility();

            // An empty URL needs no renderer work, because updateVisibility has already shown the
            // title card and scheduled the next advance.
            if (!Empty.is(mUrl)) {
                renderer.setUrl(mUrl);
                renderer.prepare();
                renderer.play();
            }
        } else {
            if (endTime < 0) {
                return;
            }

            // Clears video, thumbnail and title so only the countdown remains.
            thumbView.setVisibility(View.INVISIBLE);
            textureView.hide();
            titleView.setVisibility(View.INVISIBLE);

            // Remaining time to the deadline, shown as whole seconds truncated, e.g. 5999 ms shows
            // 5; once the deadline has passed nothing is shown or reported.
            long mRemaining = endTime - SystemClock.elapsedRealtime();
            if (mRemaining > 0) {
                // In single-countdown mode this tile draws no counter of its own and only informs
                // the callback.
                if (!useSingleCd) {
                    showCounter((int) mRemaining / 1000);
                }
                if (mCallback != null) {
                    mCallback.onShowCounter(mNumber, mRemaining);
                }
            }
        }
    }

    /**
     * Reads the parallel lists, so it is valid only when syncPlaylist is false; otherwise they are
     * null.
     */
    private void updateStateToPos() {
        mUrl = mUrls.get(mVideoPos);
        title = mTitles.get(mVideoPos);
        mThumb = mThumbs.get(mVideoPos);
        stationDurationMs = mVideoDurations.get(mVideoPos);
    }

    /**
     * Reads the per-video list built only when syncPlaylist is false.
     */
    public String getUrl(int pos) {
        return mUrls.get(pos);
    }

    /**
     * Posted so it can be called from any thread; shows the seconds in the green counter color.
     */
    public void showCounter(final int sec) {
        if (cdView != null && mUiHandler != null) {
            mUiHandler.post(() -> {
                cdView.setVisibility(View.VISIBLE);
                cdView.show(ShowCompositorNew.colorGreen, sec);
            });
        }
    }

    /**
     * Replaces the overlay with the exercise layout and keeps its two text views so updateExercise
     * can rearrange them later; a set past the end falls back to the first title.
     */
    public void showExercise(int set, boolean desc) {
        blurView.setVisibility(View.INVISIBLE);
        View v = inflate(R.layout.activity_playlist_exercise);
        exercise = v.findViewById(R.id.exercise);
        exercise_desc = v.findViewById(R.id.exercise_desc);
        updateExercise(desc);

        // mAllTitles exists only in synced mode with videos, so this path requires that setup.
        String exerciseTitle = set < mAllTitles.size() ? mAllTitles.get(set) : mAllTitles.get(0);
        if (!Empty.is(exerciseTitle)) {
            exercise.setText(exerciseTitle);
        }
    }

    /**
     * Shows the current and next exercise titles. With 3 titles, currentSet 2 and 4 rounds, round
     * 1 shows title 2 and then title 0, but the last round, index 3, shows no next title because
     * the workout ends.
     */
    public void showNextExercise(int currentRound, int currentSet) {
        blurView.setVisibility(View.VISIBLE);
        View v = inflate(R.layout.activity_playlist_next_exercise);
        TextView exerciseTitle = v.findViewById(R.id.station1);
        TextView nextExerciseTitle = v.findViewById(R.id.station2);
        View line = v.findViewById(R.id.station1_bg);
        View line2 = v.findViewById(R.id.station2_bg);
        View arrow = v.findViewById(R.id.arrow1);
        View arrow2 = v.findViewById(R.id.arrow2);

        String one;
        String two;
        if (currentSet < mAllTitles.size()) {
            one = mAllTitles.get(currentSet);
            two = currentSet + 1 < mAllTitles.size() ? mAllTitles.get(currentSet + 1) : (currentRound == playlistTimer.rounds - 1 ? null : mAllTitles.get(0));
        } else {
            one = mAllTitles.get(0);
            // A set past the end is treated as the first set; a next title exists only when there
            // are at least two titles and this is not the last round.
            two = (mAllTitles.size() > 1) ? (currentRound == playlistTimer.rounds - 1 ? null : mAllTitles.get(1)) : null;
        }
        // Each empty title hides its text together with its line and arrow, so no bare decoration
        // is left.
        if (Empty.is(one)) {
            exerciseTitle.setVisibility(View.GONE);
            line.setVisibility(View.GONE);
            arrow.setVisibility(View.GONE);
        } else {
            exerciseTitle.setText(one);
            exerciseTitle.setVisibility(View.VISIBLE);
            line.setVisibility(View.VISIBLE);
            arrow.setVisibility(View.VISIBLE);
        }
        if (Empty.is(two)) {
            nextExerciseTitle.setVisibility(View.GONE);
            line2.setVisibility(View.GONE);
            arrow2.setVisibility(View.GONE);
        } else {
            nextExerciseTitle.setText(two);
            nextExerciseTitle.setVisibility(View.VISIBLE);
            line2.setVisibility(View.VISIBLE);
            arrow2.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The overlay holds one view at a time; the old one is removed and the new one starts
     * invisible so alphaIn can fade it in from 0 over 350 ms.
     */
    private View inflate(int layout) {
        overlay.removeAllViews();
        LayoutInflater factory = LayoutInflater.from(overlay.getContext());
        View v = factory.inflate(layout, null);
        v.setVisibility(View.INVISIBLE);
        alphaIn(v, 350);
        overlay.addView(v);
        return v;
    }

    /**
     * Fades the view to full opacity over i milliseconds, and skips views that are already visible
     * and opaque so a running fade is not restarted.
     */
    private void alphaIn(View v, int i) {
        if (v == null) return;

        if (v.getAlpha() != 1f || v.getVisibility() != View.VISIBLE) {
            v.animate().cancel();
            v.setAlpha(0f);
            v.setVisibility(View.VISIBLE);
            v.animate().alpha(1f).setDuration(i).setListener(null).start();
        }
    }

    /**
     * A view that is already hidden or transparent is removed at once; otherwise it fades out over
     * 750 ms and the end listener removes it from the overlay.
     */
    protected void alphaOut(final View v) {
        if (v == null) return;

        if (v.getVisibility() != View.VISIBLE || v.getAlpha() == 0f) {
            overlay.removeView(v);
        }

        v.animate().cancel();
        v.animate().alpha(0f).setDuration(750).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                overlay.removeView(v);
            }
        }).start();
    }

    public void showTimerColor(int color) {
        timer3.setTextColor(color);
    }

    /**
     * Showing any timer text also makes the whole timer frame visible.
     */
    public void showTimer(String round, String time) {
        timerFrame.setVisibility(View.VISIBLE);
        timer2.setText(round);
        timer3.setText(time);
    }

    /**
     * Shows the training tip for a set in italics, falling back to the first tip when the set is
     * past the end; mTips is filled only in synced mode with videos.
     */
    public void showTips(int set) {
        blurView.setVisibility(View.INVISIBLE);
        View v = inflate(R.layout.activity_playlist_tips);
        TextView tips = v.findViewById(R.id.text);

        String tip = set < mTips.size() ? mTips.get(set) : mTips.get(0);
        if (!Empty.is(tip)) {
            // Lifts any line limit from the layout so long tips are not cut off.
            tips.setMaxLines(Integer.MAX_VALUE);
            tips.setText(Strings.applySpans(tip, new StyleSpan(Typeface.ITALIC)));
        }
    }

    /**
     * Same as showTips but for attention notes, reusing the tips layout.
     */
    public void showAttention(int set) {
        blurView.setVisibility(View.INVISIBLE);
        View v = inflate(R.layout.activity_playlist_tips);
        TextView tips = v.findViewById(R.id.text);

        String tip = set < mAttentions.size() ? mAttentions.get(set) : mAttentions.get(0);
        if (!Empty.is(tip)) {
            tips.setMaxLines(Integer.MAX_VALUE);
            tips.setText(Strings.applySpans(tip, new StyleSpan(Typeface.ITALIC)));
        }
    }

    public boolean isPlaying() {
        return renderer != null && renderer.isPlaying();
    }

    public boolean isPaused() {
        return renderer != null && renderer.isPaused();
    }

    public void pause() {
        if (renderer == null)
            return;

        renderer.pause();
    }

    public void resume() {
        if (renderer == null)
            return;

        renderer.resume();
    }

    /**
     * Fades out whatever view the overlay currently holds; inflate keeps that to at most one.
     */
    public void hideContent() {
        if (overlay.getChildAt(0) != null) {
            alphaOut(overlay.getChildAt(0));
        }
    }

    /**
     * Does nothing until showExercise has stored the views; with a description, the title is
     * placed below it, and without one it is pinned to content_top.
     */
    public void updateExercise(boolean desc) {
        if (exercise_desc == null || exercise == null) return;

        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) exercise.getLayoutParams();
        if (desc) {
            lp.topToBottom = R.id.exercise_desc;
            lp.topToTop = ConstraintLayout.LayoutParams.UNSET;
            exercise_desc.setVisibility(View.VISIBLE);
        } else {
            lp.topToBottom = ConstraintLayout.LayoutParams.UNSET;
            lp.topToTop = R.id.content_top;
            exercise_desc.setVisibility(View.GONE);
        }
        exercise.setLayoutParams(lp);
    }

    public void updateHrBlock(HrEvent e) {
        timer4_content_bottom.setVisibility(View.VISIBLE);
        timer4.setVisibility(View.VISIBLE);
        // Locale.ROOT keeps the digits locale-independent, and %.0f rounds, e.g. 72.6 shows as
        // "BPM: 73".
        timer4.setText(String.format(Locale.ROOT, "BPM: %.0f", e.hr));
    }

    public void hideHrBlock() {
        timer4_content_bottom.setVisibility(View.GONE);
        timer4.setVisibility(View.GONE);
    }
}
