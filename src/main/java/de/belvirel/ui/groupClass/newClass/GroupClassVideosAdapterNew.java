package de.belvirel.ui.groupClass.newClass;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.style.StyleSpan;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.alsavio.ExoPlayerView;
import com.alsavio.ZivaVideoListener;
import com.alsavio.util.PlayerUiCallback;
import com.google.android.exoplayer2.Player;

import de.belvirel.R;
import de.belvirel.cache.MediaCache;
import de.belvirel.events.HrEvent;
import de.belvirel.model.playlist.Playlist;
import de.lorletec.api.model.playlist.PlaylistClassItem;
import de.lorletec.api.model.playlist.PlaylistMedia;
import de.lorletec.common.utils.Empty;
import de.lorletec.common.utils.Strings;
import de.lorletec.common.view.recycler.RecyclerWrapper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

/**
 * One tile per class station, each with its own player.
 * <p>
 * Automatic classes: the compositor picks the set (exercise) all stations show, by its index in
 * each station's videos; a video repeats until the compositor moves on, and the tiles also show
 * the block timer and the tips, exercise and next-exercise overlays.
 * Other classes: each station plays its videos one after another and starts over after the last.
 * <p>
 * Entries without a video are shown as a title card; a playlist without class items gets one tile
 * for its livestream. The listener hears onThumbLoaded once every tile has its first image.
 */
public class GroupClassVideosAdapterNew extends RecyclerWrapper.RecyclerAdapter<PlaylistClassItem, GroupClassVideosAdapterNew.VideosHolder> {

    private static final String TAG = "DBG.GroupClassVideos";
    /** A title card stands for a video of this length. */
    private static final long TITLE_CARD_DURATION = 10000L;
    private static final int FADE_DURATION = 350;

    private final Playlist mPlaylist;
    private final boolean mAutoPlaylist;
    private final boolean mNoAudio;
    private final ZivaVideoListener mListener;

    /** bound tiles by adapter position; the list keeps one holder per item */
    private final SparseArray<VideosHolder> mHolders = new SparseArray<>();
    private final HashSet<Integer> mThumbsLoaded = new HashSet<>();
    private boolean mThumbsNotified;

    private final Handler mUiHandler = new Handler(Looper.getMainLooper());
    /** set shown in automatic mode; video position 0 otherwise */
    private int mSet;
    /** the class runs; tiles bound meanwhile start playing at once */
    private boolean mPlaying;

    private String mRemainingPrefix = "", mWorkPrefix = "", mRestPrefix = "", mBreakPrefix = "", mIntroPrefix = "";
    private long mIntroLenMs;
    private Runnable mTimerTick;

    public GroupClassVideosAdapterNew(Playlist playlist, boolean autoPlaylist, boolean noAudio, ZivaVideoListener listener) {
        super(R.layout.group_class_video_item);
        mPlaylist = playlist;
        mAutoPlaylist = autoPlaylist;
        mNoAudio = noAudio;
        mListener = listener;
        if (!Empty.is(playlist.class_items)) {
            mItems = playlist.class_items;
        } else {
            ArrayList<PlaylistClassItem> livestream = new ArrayList<>(1);
            livestream.add(new PlaylistClassItem(playlist.livestreamUrl));
            mItems = livestream;
        }
    }

    @Override
    public VideosHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new VideosHolder(parent, mLayoutItemResId);
    }

    @Override
    public void onBindViewHolder(VideosHolder holder, int itemPos, PlaylistClassItem item) {
        mHolders.put(itemPos, holder);
        holder.bind(itemPos, item);
        holder.load(mSet, mPlaying);
    }

    private void onThumbLoaded(int position) {
        mThumbsLoaded.add(position);
        if (!mThumbsNotified && mThumbsLoaded.size() >= getItemCount()) {
            mThumbsNotified = true;
            if (mListener != null) {
                mListener.onThumbLoaded();
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // playback
    // ---------------------------------------------------------------------------------------

    /**
     * Loads the set's videos, paused.
     */
    public void prepare(int set) {
        mSet = set;
        for (int i = 0; i < mHolders.size(); i++) {
            mHolders.valueAt(i).load(set, false);
        }
    }

    /**
     * Starts the class (non-automatic): every station plays from its first video.
     */
    public void play() {
        play(0);
    }

    /**
     * Plays the set's videos from their start.
     */
    public void play(int set) {
        mSet = set;
        mPlaying = true;
        for (int i = 0; i < mHolders.size(); i++) {
            mHolders.valueAt(i).load(set, true);
        }
    }

    public void pause() {
        for (int i = 0; i < mHolders.size(); i++) {
            mUiHandler.removeCallbacks(mHolders.valueAt(i).titleCardEnd);
            mHolders.valueAt(i).video.pause();
        }
    }

    public void resume() {
        for (int i = 0; i < mHolders.size(); i++) {
            VideosHolder holder = mHolders.valueAt(i);
            if (holder.titleCardPending) {
                mUiHandler.removeCallbacks(holder.titleCardEnd);
                mUiHandler.postDelayed(holder.titleCardEnd, TITLE_CARD_DURATION);
            }
            holder.video.resume();
        }
    }

    /**
     * Rewinds the set's videos; tiles holding another set load it and play.
     */
    public void seekTo0(int set) {
        mSet = set;
        mPlaying = true;
        for (int i = 0; i < mHolders.size(); i++) {
            VideosHolder holder = mHolders.valueAt(i);
            if (holder.isLoaded(set)) {
                holder.video.seekTo(0, 0);
            } else {
                holder.load(set, true);
            }
        }
    }

    /**
     * Stops the videos of the set; a negative set stops all of them.
     */
    public void stopVideos(int set) {
        for (int i = 0; i < mHolders.size(); i++) {
            VideosHolder holder = mHolders.valueAt(i);
            if (set < 0 || holder.isLoaded(set)) {
                holder.stop();
            }
        }
    }

    /**
     * Ends playback: the block timer and the set's videos (all with a negative set) stop.
     */
    public void stop(int set) {
        mPlaying = false;
        stopTimer();
        mUiHandler.post(this::hideTimers);
        stopVideos(set);
    }

    /**
     * Back to the state before the class started: first videos loaded and paused, no timer.
     */
    public void restart() {
        mPlaying = false;
        stopTimer();
        mUiHandler.post(this::hideTimers);
        prepare(0);
    }

    public void release() {
        mPlaying = false;
        releaseSchedulers();
        for (int i = 0; i < mHolders.size(); i++) {
            mHolders.valueAt(i).video.release();
        }
        mHolders.clear();
    }

    /**
     * Drops the block timer and the pending title-card ends.
     */
    public void releaseSchedulers() {
        mTimerTick = null;
        mUiHandler.removeCallbacksAndMessages(null);
    }

    // ---------------------------------------------------------------------------------------
    // block timer (automatic classes)
    // ---------------------------------------------------------------------------------------

    public void setTimerPrefixes(String remaining, String work, String rest, String breakPrefix, String intro) {
        mRemainingPrefix = remaining;
        mWorkPrefix = work;
        mRestPrefix = rest;
        mBreakPrefix = breakPrefix;
        mIntroPrefix = intro;
    }

    /**
     * The get-ready time still left when the class starts (ms); the intro countdown covers it too.
     */
    public void updateIntroLen(long introLenMs) {
        mIntroLenMs = Math.max(0L, introLenMs);
    }

    /**
     * Counts the block down on every tile once a second, e.g. "Work" over "Remaining 0:35".
     */
    public void startTimer(int durationSec, int color, int block) {
        stopTimer();
        long duration = durationSec * 1000L + (block == ShowCompositorNew.BLOCK_INTRO ? mIntroLenMs : 0L);
        final long end = SystemClock.elapsedRealtime() + duration;
        final String name = blockName(block);
        mTimerTick = new Runnable() {
            @Override
            public void run() {
                if (mTimerTick != this) {
                    return;
                }
                long left = Math.max(0L, end - SystemClock.elapsedRealtime());
                // Rounded up, so the last second shows 0:01 rather than 0:00.
                long sec = (left + 999L) / 1000L;
                String remaining = String.format(Locale.ROOT, "%s %d:%02d", mRemainingPrefix, sec / 60, sec % 60);
                for (int i = 0; i < mHolders.size(); i++) {
                    mHolders.valueAt(i).showTimer(name, remaining, color);
                }
                if (left > 0) {
                    mUiHandler.postDelayed(this, Math.min(1000L, left));
                }
            }
        };
        mUiHandler.post(mTimerTick);
    }

    private void stopTimer() {
        if (mTimerTick != null) {
            mUiHandler.removeCallbacks(mTimerTick);
            mTimerTick = null;
        }
    }

    private void hideTimers() {
        for (int i = 0; i < mHolders.size(); i++) {
            mHolders.valueAt(i).timer.setVisibility(View.GONE);
        }
    }

    private String blockName(int block) {
        switch (block) {
            case ShowCompositorNew.BLOCK_WORK:
                return mWorkPrefix;
            case ShowCompositorNew.BLOCK_BREAK:
                return mBreakPrefix;
            case ShowCompositorNew.BLOCK_REST:
                return mRestPrefix;
            default:
                return mIntroPrefix;
        }
    }

    // ---------------------------------------------------------------------------------------
    // overlays (automatic classes)
    // ---------------------------------------------------------------------------------------

    public void showTips(int set) {
        for (int i = 0; i < mHolders.size(); i++) {
            VideosHolder holder = mHolders.valueAt(i);
            holder.showText(pick(holder.tips, set));
        }
    }

    public void showAttention(int set) {
        for (int i = 0; i < mHolders.size(); i++) {
            VideosHolder holder = mHolders.valueAt(i);
            holder.showText(pick(holder.attentions, set));
        }
    }

    /**
     * Shows the set's exercise name; autoplay also starts the set's videos (the preview during a
     * rest), and desc shows the description line above the name.
     */
    public void showExercise(int set, boolean autoplay, boolean desc) {
        for (int i = 0; i < mHolders.size(); i++) {
            VideosHolder holder = mHolders.valueAt(i);
            holder.showExercise(set, desc);
            if (autoplay) {
                if (holder.isLoaded(set)) {
                    holder.video.resume();
                } else {
                    holder.load(set, true);
                }
            }
        }
    }

    public void updateExercise(int set, boolean desc) {
        for (int i = 0; i < mHolders.size(); i++) {
            mHolders.valueAt(i).updateExercise(set, desc);
        }
    }

    public void showNextExercise(int round, int set) {
        for (int i = 0; i < mHolders.size(); i++) {
            mHolders.valueAt(i).showNextExercise(round, set);
        }
    }

    public void hideContent() {
        for (int i = 0; i < mHolders.size(); i++) {
            mHolders.valueAt(i).hideContent();
        }
    }

    /**
     * The heart rate is shown on the tiles only while exactly one user is connected.
     */
    public void onHrEvent(HrEvent event, int usersCount) {
        HrEvent shown = usersCount == 1 && !event.removeUser ? event : null;
        for (int i = 0; i < mHolders.size(); i++) {
            mHolders.valueAt(i).showHr(shown);
        }
    }

    /**
     * The set's entry, or the first one for a set beyond the list; null for an empty list.
     */
    private static String pick(ArrayList<String> list, int set) {
        if (list.isEmpty()) {
            return null;
        }
        return set >= 0 && set < list.size() ? list.get(set) : list.get(0);
    }

    private static void alphaIn(View v) {
        v.animate().cancel();
        v.setAlpha(0f);
        v.setVisibility(View.VISIBLE);
        v.animate().alpha(1f).setDuration(FADE_DURATION).setListener(null).start();
    }

    public class VideosHolder extends RecyclerWrapper.RecyclerViewHolder {
        final ExoPlayerView video;
        final TextView title;
        final ViewGroup overlay;
        final View timer;
        final TextView timerTitle, timerValue, hr;

        final ArrayList<String> urls = new ArrayList<>();
        final ArrayList<String> thumbs = new ArrayList<>();
        final ArrayList<String> titles = new ArrayList<>();
        final ArrayList<String> tips = new ArrayList<>();
        final ArrayList<String> attentions = new ArrayList<>();

        private int position;
        private String stationTitle;
        /** index in urls of the entry on screen, -1 if none */
        private int videoPos = -1;
        private TextView exercise, exerciseDesc;

        private final Runnable titleCardEnd = this::onVideoEnded;
        /** a title-card end is scheduled and should be rescheduled on resume */
        private boolean titleCardPending;

        private final PlayerUiCallback thumbCallback = new PlayerUiCallback() {
            @Override
            public void onThumbLoaded(Bitmap thumb, boolean loadIcon) {
                GroupClassVideosAdapterNew.this.onThumbLoaded(position);
            }
        };

        public VideosHolder(ViewGroup parent, int layoutRes) {
            super(parent, layoutRes);
            video = itemView.findViewById(R.id.station_video);
            title = itemView.findViewById(R.id.station_title);
            overlay = itemView.findViewById(R.id.station_overlay);
            timer = itemView.findViewById(R.id.station_timer);
            timerTitle = itemView.findViewById(R.id.station_timer_title);
            timerValue = itemView.findViewById(R.id.station_timer_value);
            hr = itemView.findViewById(R.id.station_hr);

            video.setMediaCache(MediaCache.getInstance());
            // Automatic classes repeat the video until the compositor moves on (ExoPlayerBasic
            // restarts an ended video only in REPEAT_MODE_ALL); the others go on with the station's
            // next video.
            video.setRepeatMode(mAutoPlaylist ? Player.REPEAT_MODE_ALL : Player.REPEAT_MODE_OFF);
            video.setStateListener((playWhenReady, state) -> {
                if (!mAutoPlaylist && playWhenReady && state == Player.STATE_ENDED) {
                    onVideoEnded();
                }
            });
        }

        void bind(int position, PlaylistClassItem item) {
            this.position = position;
            stationTitle = item.title;
            urls.clear();
            thumbs.clear();
            titles.clear();
            tips.clear();
            attentions.clear();
            if (!Empty.is(item.videos)) {
                // A null entry keeps its slot, so the indexes stay those of the sets.
                for (PlaylistMedia media : item.videos) {
                    urls.add(media == null ? null : media.getUrl());
                    thumbs.add(media == null ? null : media.getThumb());
                    titles.add(media == null ? null : media.title);
                    tips.add(media == null ? null : media.training_tips);
                    attentions.add(media == null ? null : media.attention);
                }
            } else if (!Empty.is(item.livestreamUrl)) {
                urls.add(item.livestreamUrl);
                thumbs.add(null);
            }
            // The video sound is heard only when the class has no music, and from one tile.
            video.setVolume(mNoAudio && position == 0 ? 1f : 0f);
        }

        boolean isLoaded(int set) {
            return videoPos >= 0 && videoPos == index(set);
        }

        private int index(int set) {
            return set >= 0 && set < urls.size() ? set : 0;
        }

        /**
         * Puts the entry on screen; autostart plays it at once, otherwise it waits paused.
         */
        void load(int set, boolean autostart) {
            mUiHandler.removeCallbacks(titleCardEnd);
            titleCardPending = false;
            videoPos = index(set);
            String url = urls.isEmpty() ? null : urls.get(videoPos);
            if (Empty.is(url)) {
                video.stop();
                video.setVisibility(View.INVISIBLE);
                String text = titles.isEmpty() ? null : titles.get(videoPos);
                title.setText(Empty.is(text) ? stationTitle : text);
                title.setVisibility(View.VISIBLE);
                GroupClassVideosAdapterNew.this.onThumbLoaded(position);
                // In loop mode the card stays, as a video would.
                if (autostart && !mAutoPlaylist && !mPlaylist.playVideoInLoop) {
                    mUiHandler.postDelayed(titleCardEnd, TITLE_CARD_DURATION);
                    titleCardPending = true;
                }
                return;
            }
            title.setVisibility(View.GONE);
            video.setVisibility(View.VISIBLE);
            // setList leaves autostart off; start() turns it on.
            video.setList(urls, thumbs);
            if (autostart) {
                video.start(videoPos, thumbCallback);
            } else {
                video.setCurrentPosition(videoPos);
                video.play(url, thumbs.get(videoPos), null, thumbCallback);
            }
        }

        /**
         * Next video of the station, back to the first after the last (non-automatic classes).
         */
        private void onVideoEnded() {
            if (urls.isEmpty()) {
                return;
            }
            load(videoPos + 1 < urls.size() ? videoPos + 1 : 0, true);
        }

        void stop() {
            mUiHandler.removeCallbacks(titleCardEnd);
            titleCardPending = false;
            video.stop();
        }

        void showTimer(String name, String remaining, int color) {
            timer.setVisibility(View.VISIBLE);
            timerTitle.setText(name);
            timerValue.setText(remaining);
            timerValue.setTextColor(color);
        }

        void showHr(HrEvent event) {
            if (event == null) {
                hr.setVisibility(View.GONE);
                return;
            }
            hr.setText(String.format(Locale.ROOT, "BPM: %.0f", event.hr));
            hr.setVisibility(View.VISIBLE);
        }

        /**
         * Replaces the overlay content, so it holds at most one child.
         */
        private View inflate(int layout) {
            overlay.removeAllViews();
            exercise = null;
            exerciseDesc = null;
            View v = LayoutInflater.from(overlay.getContext()).inflate(layout, overlay, false);
            alphaIn(v);
            overlay.addView(v);
            return v;
        }

        void showText(String text) {
            TextView tv = inflate(R.layout.activity_playlist_tips).findViewById(R.id.text);
            if (!Empty.is(text)) {
                tv.setMaxLines(Integer.MAX_VALUE);
                tv.setText(Strings.applySpans(text, new StyleSpan(Typeface.ITALIC)));
            }
        }

        void showExercise(int set, boolean desc) {
            View v = inflate(R.layout.activity_playlist_exercise);
            exercise = v.findViewById(R.id.exercise);
            exerciseDesc = v.findViewById(R.id.exercise_desc);
            updateExercise(set, desc);
        }

        /**
         * With the description the name sits below it; without, at the top of the content.
         */
        void updateExercise(int set, boolean desc) {
            if (exercise == null || exerciseDesc == null) {
                return;
            }
            String name = pick(titles, set);
            if (!Empty.is(name)) {
                exercise.setText(name);
            }
            ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) exercise.getLayoutParams();
            if (desc) {
                lp.topToBottom = R.id.exercise_desc;
                lp.topToTop = ConstraintLayout.LayoutParams.UNSET;
                exerciseDesc.setVisibility(View.VISIBLE);
            } else {
                lp.topToBottom = ConstraintLayout.LayoutParams.UNSET;
                lp.topToTop = R.id.content_top;
                exerciseDesc.setVisibility(View.GONE);
            }
            exercise.setLayoutParams(lp);
        }

        /**
         * The set's exercise and the one after it; after the last set the next one is the first,
         * except in the last round, where there is none. A set beyond the list shows the first
         * exercise, with the second as next.
         */
        void showNextExercise(int round, int set) {
            View v = inflate(R.layout.activity_playlist_next_exercise);
            boolean lastRound = mPlaylist.class_timer != null && round == mPlaylist.class_timer.rounds - 1;
            String one = null;
            String two = null;
            if (set >= 0 && set < titles.size()) {
                one = titles.get(set);
                two = set + 1 < titles.size() ? titles.get(set + 1) : (lastRound ? null : titles.get(0));
            } else if (!titles.isEmpty()) {
                one = titles.get(0);
                two = titles.size() > 1 && !lastRound ? titles.get(1) : null;
            }
            showLine(v.findViewById(R.id.station1), v.findViewById(R.id.station1_bg), v.findViewById(R.id.arrow1), one);
            showLine(v.findViewById(R.id.station2), v.findViewById(R.id.station2_bg), v.findViewById(R.id.arrow2), two);
        }

        private void showLine(TextView text, View line, View arrow, String value) {
            int visibility = Empty.is(value) ? View.GONE : View.VISIBLE;
            text.setText(value);
            text.setVisibility(visibility);
            line.setVisibility(visibility);
            arrow.setVisibility(visibility);
        }

        /**
         * Fades out the overlay content and removes it.
         */
        void hideContent() {
            final View v = overlay.getChildAt(0);
            if (v == null) {
                return;
            }
            v.animate().cancel();
            v.animate().alpha(0f).setDuration(750).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    overlay.removeView(v);
                }
            }).start();
        }
    }
}
