/*
 * Schedules a group-workout show as a queue of timed CompositorTask steps and plays them back on a
 * dedicated handler thread. The builder methods (showText, intro, buildWorkRest with work, rest
 * and breakBetweenRound, waitTask, finish) append tasks to the shared mTasks queue, directly or
 * through the overlays. start then lets CompositorHandler poll one task at a time, run it, wait
 * its remaining duration and move on. The mode is fixed at construction. With the lights-only
 * constructor, work and rest blocks queue only light-change steps, which run on a lights thread
 * and enqueue QlcControlJob jobs. With the UI constructor, overlays queue steps that are posted to
 * the main looper through UiHandler. Steps must be queued before start or while playback is still
 * polling, and release or stop tears the threads down and drops whatever is left.
 */
package de.belvirel.ui.groupClass.newClass;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.transition.Fade;
import androidx.transition.Scene;
import androidx.transition.TransitionManager;

import com.birbit.android.jobqueue.TagConstraint;
import com.alsavio.ExoPlayerView;
import com.alsavio.MP3Player;

import de.belvirel.DigitalSignageApp;
import de.belvirel.R;
import de.belvirel.jobs.QlcControlJob;
import de.belvirel.model.playlist.Playlist;
import de.belvirel.ui.groupClass.CompositorCallback;
import de.belvirel.ui.groupClass.CompositorTask;
import de.belvirel.ui.groupClass.GroupClassUsersAdapter;
import de.belvirel.ui.groupClass.overlays.AttentionOverlay;
import de.belvirel.ui.groupClass.overlays.CDOverlay;
import de.belvirel.ui.groupClass.overlays.ComeOnOverlay;
import de.belvirel.ui.groupClass.overlays.ExerciseOverlay;
import de.belvirel.ui.groupClass.overlays.HrOverlay;
import de.belvirel.ui.groupClass.overlays.IntroOverlay;
import de.belvirel.ui.groupClass.overlays.NextExerciseOverlay;
import de.belvirel.ui.groupClass.overlays.PlaylistOverlay;
import de.belvirel.ui.groupClass.overlays.StartOverlay;
import de.belvirel.ui.groupClass.overlays.StopOverlay;
import de.belvirel.ui.groupClass.overlays.TipsOverlay;
import de.belvirel.ui.groupClass.overlays.VideoOverlay;
import de.belvirel.ui.groupClass.overlays.VideoRestOverlay;
import de.lorletec.api.model.playlist.PlaylistClassItem;
import de.lorletec.api.model.playlist.PlaylistMedia;
import de.lorletec.api.model.playlist.PlaylistTimer;
import de.lorletec.api.model.qlc.QlcButtonStatus;
import de.lorletec.common.utils.Empty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;

public class ShowCompositorNew implements ShowCompositorInterface {

    public static final String TAG = "DBG.ShowCompositor";
    /**
     * Length in seconds of the single work block that buildWorkRest queues for a livestream
     * playlist that has no class timer.
     */
    public static final int LIVESTREAM_DURATION_SEC = 30;

    /**
     * Fade length in ms of showText's fade-out step; the text step that follows is shortened by
     * the same amount.
     */
    public static final int SCENE_FADE_DURATION = 350;
    public static final int SCENE_FADE_DURATION_LONG = 750;
    /**
     * Step lengths in milliseconds used by work and restBreak; the l suffix makes each product a
     * long.
     */
    public static final long DUR_10 = 10 * 1000l;
    public static final long DUR_5 = 5 * 1000l;
    public static final long DUR_4 = 4 * 1000l;
    public static final long DUR_3 = 3 * 1000l;
    public static final long DUR_2 = 2 * 1000l;
    public static final long DUR_1 = 1 * 1000l;
    public static final long STOP_TIME = 5000L;
    public static final long INTRO_DUR = 25 * 1000l;
    public static final long INTRO_GET_READY_TIME = 6 * 1000l;
    /**
     * Cast to whole seconds when intro passes it to overlayVideo.startTimer.
     */
    public static final float FIXED_VIDEO_DURATION = 15f;
    private static final long VOLUME_FADE_DURATION = 1000;

    /**
     * Block kinds passed to the overlays and the video timer; rest and breakBetweenRound hand
     * their own kind to restBreak.
     */
    public static final int BLOCK_INTRO = 0;
    public static final int BLOCK_WORK = 1;
    public static final int BLOCK_BREAK = 2;
    public static final int BLOCK_REST = 3;

    public static final int TEXT_DURATION_SEC = 10;
    public static final long TEXT_DURATION_MSEC = TEXT_DURATION_SEC * 1000l;

    public static final int colorGreen = Color.parseColor("#FF59FF33");
    private static final boolean DEBUG = false;

    /**
     * Tags are appended to mLightCategory to form the light name sent in a job. Several share a
     * value: C for the three countdowns, and S for break intro and stop. lights() skips a tag
     * whose full name equals the current one.
     */
    public static final String LIGHT_TAG_INTRO_INIT = "I";
    public static final String LIGHT_TAG_INTRO_COUNTDOWN = "C";
    public static final String LIGHT_TAG_WORK_START = "G";
    public static final String LIGHT_TAG_WORK_COUNTDOWN = "O";
    public static final String LIGHT_TAG_WORK_MAIN = "W";
    public static final String LIGHT_TAG_REST_MAIN = "R";
    public static final String LIGHT_TAG_BREAK_INTRO = "S";
    public static final String LIGHT_TAG_BREAK_COUNTDOWN = "C";
    public static final String LIGHT_TAG_BREAK_MAIN = "B";
    public static final String LIGHT_TAG_REST_COUNTDOWN = "C";
    public static final String LIGHT_TAG_STOP = "S";
    public static final String LIGHT_TAG_END = "END";
    /**
     * Handled by lights() apart from the tags: both cancel queued QlcControl jobs before switching
     * off.
     */
    public static final String LIGHT_COMMAND_STOP = "STOP";
    public static final String LIGHT_COMMAND_END = "END";

    /**
     * The only message kind the lights handler acts on; its obj carries the task to run.
     */
    private static final int MSG_LIGHTS_POLL = 0;

    public String mPlaylistId;
    private String mKioskDeviceId;
    /**
     * True only through the lights-only constructor, where work, restBreak and lights queue light
     * steps. False in the UI constructor, where lights() and every light branch do nothing.
     */
    private boolean mIsLightsController;
    /**
     * Uppercased class category plus a trailing space, or empty; prefixed to every tag except END.
     */
    private String mLightCategory;
    /**
     * Full name of the light last sent; starts at the intro-init tag and is then written only by
     * light steps on the lights thread.
     */
    private String mCurrentLight;
    private CompositorCallback mCallback;
    /**
     * Set by the finish step, release and stop; cleared by start.
     */
    private boolean mIsFinished;

    public static final float MUSIC_VOLUME_WORK = 0.5f;
    private static final float MUSIC_VOLUME_REST = 0.3f;

    /**
     * Show thread and its handler drive the task queue; both are created by createThreads.
     */
    private HandlerThread mShowThread;
    private CompositorHandler mShowThreadHandler;
    /**
     * runnable tasks to execute
     **/
    private LinkedBlockingQueue<CompositorTask> mTasks;

    /**
     * Exists only in lights-controller mode, so that job dispatch runs on its own thread rather
     * than on the show thread.
     */
    private HandlerThread mLightsThread;
    private Handler mLightsHandler;

    /**
     * Main-looper handler for UI steps; it exists only in UI mode and is nulled by
     * CompositorHandler.release.
     */
    private UiHandler mUiHandler;

    private Playlist mPlaylist;
    private boolean mPlayVideoInLoop;

    private ViewGroup mContentFrame;

    private PlaylistTimer playlistTimer;
    /**
     * Length in ms of the class presentation video, or 0 when there is none; restBreak carves it
     * out of each rest countdown.
     */
    private long presentationVideoLenMs;
    /**
     * Longest duration in ms found for each video index across all class items; see
     * setupVideosDurations.
     */
    private HashMap<Integer, Long> videosDurations;

    private boolean mEnabledHr;
    /**
     * Every overlay the UI constructor creates, released by release and stop; null in lights mode.
     */
    private ArrayList<PlaylistOverlay> overlays;

    // Overlays -------------------------------------------------
    private IntroOverlay overlayIntro;
    private StartOverlay overlayStart;
    private ComeOnOverlay overlayComeOn;
    private StopOverlay overlayStop;
    private CDOverlay overlayCd;
    private TipsOverlay overlayTips;
    private NextExerciseOverlay overlayNextExercise;
    private VideoOverlay overlayVideo;
    private VideoRestOverlay overlayVideoRest;
    private AttentionOverlay overlayAttention;
    private ExerciseOverlay overlayExercise;
    private HrOverlay overlayHr;

    /**
     * Cached parsed colors; 0 means not parsed yet.
     */
    private int redColor;
    private int greenColor;

    private GroupClassVideosAdapterNew mVideosAdapter;
    private ArrayList<PlaylistClassItem> stations;
    private RecyclerView video_list;
    private RecyclerView hr_list;
    /**
     * Background music whose volume musicVolume fades between the work and rest levels.
     */
    private MP3Player musicPlayer;
    private MP3Player voicePlayer;

    private TextView title;
    private ViewGroup root;

    /**
     * Does nothing here; countdowns are queued through overlayCd instead.
     */
    @Override
    public void showCountdown(int color, int colorAlt, int duration) {}

    /**
     * Lights-only constructor. It builds no overlays and never assigns playlistTimer, so intro()
     * here queues only a plain 5 s wait.
     */
    public ShowCompositorNew(Playlist playlist, String deviceId) {
        // Must be set before createThreads, which reads it to start the lights thread instead of
        // the UI handler.
        mIsLightsController = true;
        createThreads();
        mKioskDeviceId = deviceId;
        mPlaylistId = playlist._id;
        mEnabledHr = playlist.enable_HR;
        presentationVideoLenMs = 0;
        // The presentation length counts only when the video has a URL; its duration is taken as
        // seconds.
        if (playlist.class_presentation_video != null && !Empty.is(playlist.class_presentation_video.getUrl())) {
            presentationVideoLenMs = (long) (playlist.class_presentation_video.duration * 1000);
        }
        playlist.forcePlaylistVideosDuration();
        setupVideosDurations(playlist);
        // For category "yoga" the prefix is "YOGA ", so the first light is "YOGA I".
        mLightCategory = Empty.is(playlist.class_category) ? "" : playlist.class_category.toUpperCase() + " ";
        mCurrentLight = mLightCategory + LIGHT_TAG_INTRO_INIT;
    }

    /**
     * UI constructor. mIsLightsController stays false, so createThreads builds the main-looper
     * UiHandler, and every overlay is wired to the given views and players.
     */
    public ShowCompositorNew(Context context, Playlist playlist, String deviceId, ExoPlayerView restVideoView, GroupClassVideosAdapterNew videosAdapter,
                             GroupClassUsersAdapter hrAdapter, LayoutInflater layoutInflater, MP3Player musicPlayer,
                             MP3Player voicePlayer, ViewGroup root, TextView title, ViewGroup contentFrame,
                             ViewGroup contentFrameFullscreen, RecyclerView video_list, RecyclerView hr_list) {
        createThreads();
        this.root = root;
        this.title = title;
        setupVideosDurations(playlist);
        mPlayVideoInLoop = playlist.playVideoInLoop;
        this.playlistTimer = playlist.class_timer;
        this.mVideosAdapter = videosAdapter;
        // stations and the timer prefixes are set only when the adapter has items; otherwise
        // stations stays null.
        if (videosAdapter != null && !Empty.is(videosAdapter.getItems())) {
            stations = (ArrayList<PlaylistClassItem>) videosAdapter.getItems();
            mVideosAdapter.setTimerPrefixes(context.getString(R.string.remaining), context.getString(R.string.work_rest_work),
                    context.getString(R.string.work_rest_rest), context.getString(R.string.work_rest_break),
                    context.getString(R.string.work_rest_intro));
        }
        this.musicPlayer = musicPlayer;
        this.voicePlayer = voicePlayer;
        this.video_list = video_list;
        this.hr_list = hr_list;
        mPlaylist = playlist;
        mKioskDeviceId = deviceId;
        mContentFrame = contentFrame;

        mPlaylistId = playlist._id;

        mLightCategory = Empty.is(playlist.class_category) ? "" : playlist.class_category.toUpperCase() + " ";
        mCurrentLight = mLightCategory + LIGHT_TAG_INTRO_INIT;

        mEnabledHr = playlist.enable_HR;

        // Both lists start hidden, and alphaOut leaves a non-visible view untouched.
        video_list.setVisibility(View.INVISIBLE);
        hr_list.setVisibility(View.GONE);

        presentationVideoLenMs = 0;
        if (playlist.class_presentation_video != null) {
            String videoUrl = playlist.class_presentation_video.getUrl();
            if (!Empty.is(videoUrl)) {
                // The rest-video overlay exists only when the URL is non-empty, and restBreak
                // queues its steps only when it exists.
                overlayVideoRest = new VideoRestOverlay(this, restVideoView, videoUrl,
                        mPlayVideoInLoop, mVideosAdapter, video_list);
                presentationVideoLenMs = (long) (playlist.class_presentation_video.duration * 1000);
            }
        }

        overlayIntro = new IntroOverlay(this, mPlaylist, layoutInflater, contentFrameFullscreen, title);
        overlayStart = new StartOverlay(this, layoutInflater, mContentFrame);
        overlayComeOn = new ComeOnOverlay(this, voicePlayer, mPlaylist, layoutInflater, mContentFrame);
        overlayStop = new StopOverlay(this, voicePlayer, mPlaylist, layoutInflater, mContentFrame);
        // overlayHr stays null when HR is off; CDOverlay receives it either way.
        if (mEnabledHr) {
            overlayHr = new HrOverlay(this, hrAdapter, video_list, hr_list);
        }
        overlayCd = new CDOverlay(this, voicePlayer, layoutInflater, mContentFrame, overlayHr);
        overlayAttention = new AttentionOverlay(this, mVideosAdapter);
        overlayTips = new TipsOverlay(this, mVideosAdapter);
        overlayNextExercise = new NextExerciseOverlay(this, mVideosAdapter, video_list);
        overlayExercise = new ExerciseOverlay(this, mVideosAdapter);
        overlayVideo = new VideoOverlay(this, mVideosAdapter, video_list);

        // The order of this list is the order in which release and stop release the overlays.
        overlays = new ArrayList<>();
        if (mEnabledHr) {
            overlays.add(overlayHr);
        }
        overlays.add(overlayIntro);
        overlays.add(overlayCd);
        overlays.add(overlayTips);
        overlays.add(overlayStart);
        overlays.add(overlayAttention);
        overlays.add(overlayComeOn);
        overlays.add(overlayStop);
        overlays.add(overlayNextExercise);
        overlays.add(overlayExercise);
        overlays.add(overlayVideo);
        if (overlayVideoRest != null) {
            overlays.add(overlayVideoRest);
        }
    }

    /**
     * Skipped for an active livestream, which leaves videosDurations null, as it also stays when
     * class_items is null. For each video index the largest duration across items wins. Items
     * whose videos last 20 s and 30 s, and 25 s and 10 s, give {0: 25000, 1: 30000}.
     */
    private void setupVideosDurations(Playlist playlist){
        if (playlist.enable_livestream && !Empty.is(playlist.class_livestream)) {
            return;
        }
        if (playlist.class_items != null){
            videosDurations = new HashMap<>();
            for (PlaylistClassItem classItem:playlist.class_items) {
                if (classItem == null) {
                    continue;
                }

                for (int i = 0; i < classItem.videos.size(); i++) {
                    PlaylistMedia video  = classItem.videos.get(i);
                    if (video == null) {
                        continue;
                    }

                    // A video without a cloudinary_id counts as 10 s; otherwise its duration is
                    // taken as seconds.
                    long duration = Empty.is(video.cloudinary_id) ? 10 * 1000L : (long) video.duration * 1000L;

                    Long oldDuration = videosDurations.get(i);
                    if (oldDuration == null || oldDuration < duration) {

                        videosDurations.put(i, duration);
                    }
                }
            }
        }
    }

    /**
     * Starts the lights thread (lights controller) or the UI handler, and the show thread.
     */
    public void createThreads() {
        // The mode decides the second thread: a lights HandlerThread whose handler runs each light
        // step it receives, or a UiHandler on the main looper. The show thread is started in both
        // cases.
        if (mIsLightsController) {
            mLightsThread = new HandlerThread("show-lights");
            mLightsThread.start();
            mLightsHandler = new Handler(mLightsThread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    CompositorTask currentTask = (CompositorTask) msg.obj;
                    if (currentTask == null) {
                        // just exit
                        return;
                    }
                    if (msg.what == MSG_LIGHTS_POLL) {
                        currentTask.run();
                    }
                }
            };
        } else {
            mUiHandler = new UiHandler(Looper.getMainLooper());
        }

        // An existing queue is kept, so steps queued before a repeated call survive it.
        if (mTasks == null) {
            mTasks = new LinkedBlockingQueue<>();
        }

        mShowThread = new HandlerThread("show-main");
        mShowThread.start();
        // CompositorHandler holds the same queue instance that the builder methods add to.
        mShowThreadHandler = new CompositorHandler(mShowThread, mTasks);
    }

    /**
     * Queues two steps whose durations add up to desiredDuration. The first is a 350 ms fade-out
     * of the title, content frame and both lists. The second shows the text for desiredDuration
     * minus 350 ms, so 10000 ms gives 350 then 9650.
     */
    @Override
    public ShowCompositorNew showText(final String textToShow, final long desiredDuration) {
            mTasks.add(new CompositorTask(SCENE_FADE_DURATION){

                @Override
                public void onTaskStart() {
                    Scene scene = new Scene(root);
                    Fade fadeOut = new Fade(Fade.OUT);
                    fadeOut.setDuration(SCENE_FADE_DURATION);
                    TransitionManager.go(scene, fadeOut);
                    title.setVisibility(View.GONE);
                    root.setBackgroundColor(Color.BLACK);
                    // safeDelete is set, so once faded each view is set GONE and the content frame
                    // also loses its child views.
                    alphaOut(mContentFrame, SCENE_FADE_DURATION, true);
                    alphaOut(hr_list, SCENE_FADE_DURATION, true);
                    alphaOut(video_list, SCENE_FADE_DURATION, true);
                }
            });

            // Built with the no-argument constructor: an anonymous subclass of the varargs one that
            // captures textToShow gets a "varargs" constructor ending in a String, which the JVM
            // refuses to link once Robolectric has instrumented it.
            mTasks.add(new CompositorTask() {
                {
                    // The instance initializer sets the inherited duration field, since no
                    // duration goes through this constructor.
                    duration = desiredDuration - SCENE_FADE_DURATION;
                }

                @Override
                public void onTaskStart() {
                    title.setText(textToShow);
                    title.setAlpha(1);
                    Scene scene2 = new Scene(root);
                    Fade fadeIn = new Fade(Fade.IN);
                    fadeIn.setDuration(SCENE_FADE_DURATION);
                    TransitionManager.go(scene2, fadeIn);
                    title.setVisibility(View.VISIBLE);
                }
            });

        return this;
    }

    /**
     * Fades a visible, non-transparent view to alpha 0 over duration ms; null, non-visible or
     * already transparent views are left untouched.
     */
    private void alphaOut(final View v, final int duration, boolean safeDelete) {
        if (v == null) {
            return;
        }
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v.getAlpha() == 0) {
            return;
        }
        // Stops any running fade on this view before the new one starts.
        v.animate().cancel();
        ViewPropertyAnimator anim = v.animate().alpha(0).setDuration(duration);
        if (safeDelete) {
            anim.setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(final Animator animation) {
                    if (v == mContentFrame) {
                        ((ViewGroup) v).removeAllViews();
                    }
                    v.setVisibility(View.GONE);
                }
            });
        }
        else {
            // A view's ViewPropertyAnimator keeps its listener between animations. Clearing it
            // stops an earlier safeDelete listener from hiding this view when this fade ends.
            anim.setListener(null);
        }
        anim.start();
    }

    /**
     * Queues one light step lasting desiredDuration, built from cmd and the duration only. In UI
     * mode nothing is queued.
     */
    @Override
    public ShowCompositorInterface lights(final String lightTag, final String cmd, final long desiredDuration) {
        if (!mIsLightsController) {
            return this;
        }

        mTasks.add(new CompositorTask(cmd, desiredDuration) {

            @Override
            public void onTaskStart() {
                // Checked again when the step runs. Without a kiosk device id no job is made, and
                // the step only takes up its time.
                if (!mIsLightsController) {
                    return;
                }

                if (Empty.is(mKioskDeviceId)) {
                    return;
                }

                QlcControlJob job;
                // STOP and END first cancel every queued QlcControl job, then switch off with
                // offAndEnable; neither updates mCurrentLight.
                if (LIGHT_COMMAND_STOP.equals(light)) {
                    DigitalSignageApp.getJobManager().cancelJobsInBackground(null, TagConstraint.ANY, "QlcControl");

                    job = new QlcControlJob(mPlaylistId, mKioskDeviceId, mLightCategory + LIGHT_TAG_STOP, null, QlcButtonStatus.offAndEnable);
                } else if (LIGHT_COMMAND_END.equals(light)) {
                    DigitalSignageApp.getJobManager().cancelJobsInBackground(null, TagConstraint.ANY, "QlcControl");

                    job = new QlcControlJob(mPlaylistId, mKioskDeviceId, LIGHT_TAG_END, null, QlcButtonStatus.offAndEnable);
                } else {
                    // With prefix "YOGA " and current light "YOGA I", tag "G" sends a job enabling
                    // "YOGA G" with "YOGA I" as the previous light, then records "YOGA G".
                    if ((mLightCategory + light).equals(mCurrentLight)) {
                        // qlc command does not change, so skip
                        return;
                    }

                    job = new QlcControlJob(mPlaylistId, mKioskDeviceId, mLightCategory + light, mCurrentLight, QlcButtonStatus.enableAndDisable);
                    mCurrentLight = mLightCategory + light;
                }

                DigitalSignageApp.getJobManager().addJobInBackground(job);
            }
        });

        return this;
    }

    /**
     * Without a class timer, as is always the case in lights mode, the intro is a 5 s wait.
     * Otherwise it queues the intro overlay step and then steps from the other overlays for
     * BLOCK_INTRO and exercise 0, ending with a 5 s overlayCd step. It returns the intro overlay's
     * task.
     */
    public CompositorTask intro() {
        if (playlistTimer == null){
            return waitTask(DUR_5);
        }
        CompositorTask introTask = overlayIntro.addTask(DUR_5);
        overlayVideo.startTimer((int) FIXED_VIDEO_DURATION, -1, BLOCK_INTRO);
        overlayNextExercise.addTask(DUR_3, BLOCK_INTRO, 0);
        overlayVideo.playTask(BLOCK_INTRO, 0);
        overlayExercise.addTask(DUR_5, BLOCK_INTRO, 0, 1);
        overlayComeOn.addTask(DUR_2, R.string.get_ready, 1);
        overlayCd.addTask(DUR_5, 5, getRedColor(), getGreenColor(), 5, 0, 0, 5, 3);
        return introTask;
    }

    /**
     * Queues one work block of time seconds. In lights mode the light steps add up to the block:
     * for time 45 with HR on, 1 + 4 + 10 s, a 13 s countdown, 12 s of work light and a final 5 s
     * countdown make 45 s. In UI mode the matching overlay steps are queued instead.
     */
    public void work(int time, int round, int setRound) {
        // Fades the music to the work level first; this is a no-op in lights mode.
        musicVolume(MUSIC_VOLUME_WORK);

        if (mIsLightsController) {
            lights("work_START", LIGHT_TAG_WORK_START, DUR_1);
            // countdown 4
            lights("work_CD_4", LIGHT_TAG_WORK_COUNTDOWN, DUR_4);
            lights("work_WORK", LIGHT_TAG_WORK_MAIN, DUR_10);
        }
        else {
            overlayVideo.restartUi(setRound);
            overlayExercise.update(setRound, BLOCK_INTRO);
            overlayVideo.startTimer(time, getGreenColor(), BLOCK_WORK);
            overlayStart.addTask(DUR_1);
            // The opening countdown in the UI runs from time - 1 down four values, so time 45
            // gives 44 to 40.
            int startVal = time - 1;
            int endVal = startVal - 4;
            overlayCd.addTask(DUR_4, time, getGreenColor(), getGreenColor(), startVal, endVal, time - startVal, time - endVal);
            overlayTips.addTask(DUR_5, setRound);
            overlayExercise.addTask(DUR_5, BLOCK_INTRO, setRound);
        }
        // 25 s of the block are fixed steps: the 15 s opening, 5 s of main light or attention, and
        // the 5 s closing countdown. Blocks of 40 s or more reserve 2 s more.
        long negative = 25 * 1000l;
        long remaining = time * 1000l - negative;
        if (time >= 40) {
            negative = 25 * 1000l + DUR_2;
            remaining = time * 1000l - negative;
        }
        // With time 25 or less nothing is left, and the middle countdown is skipped.
        if (remaining > 0) {
            if (mIsLightsController) {
                if (time >= 35 && mEnabledHr) {
                    // substract 5 sec for heartbeat animation
                    remaining -= DUR_5;
                }
                // The name carries the length, for example work_CD_13000.
                lights("work_CD_" + remaining, LIGHT_TAG_WORK_COUNTDOWN, remaining);
            } else {
                // remaining is in ms
                int startVal = (int) ((time * 1000l - 15 * 1000) / 1000);
                int endVal = (int) ((time * 1000l - 15 * 1000l - remaining) / 1000);
                overlayCd.addTask(remaining, time, getGreenColor(), getGreenColor(), startVal, endVal, time - startVal, time - endVal, BLOCK_WORK);
            }
        }
        // The main work light covers the 5 s attention step, plus the 2 s step for blocks of 40 s
        // or more, plus 5 s for the HR step when that is shown.
        if (mIsLightsController) {
            if (time >= 40) {
                remaining = 7 * 1000l;
            }
            else {
                remaining = DUR_5;
            }
            if (time >= 35 && mEnabledHr) {
                remaining += DUR_5;
            }

            lights("work_WORK", LIGHT_TAG_WORK_MAIN, remaining);
        }
        else {
            overlayAttention.addTask(DUR_5, setRound);
            if (time >= 40) {
                overlayComeOn.addTask(DUR_2, R.string.come_on);
            }
            if (time >= 35 && mEnabledHr) {
                overlayHr.addTask(DUR_5);
            }
        }

        // Closing countdown from 5 to 0; in the UI it is given green and then red as its colors.
        if (mIsLightsController) {
            lights("work_CD_5", LIGHT_TAG_WORK_COUNTDOWN, DUR_5);
        }
        else {
            overlayCd.addTask(DUR_5, time, getGreenColor(), getRedColor(), 5, 0, time - 5, time, 3);
        }
    }

    /**
     * Shared body of rest and break. time seconds are made of 12 s of fixed steps (1 + 4 + 4 + 3),
     * the presentation video if any, and a countdown for the rest. block, lightMain and lightCd
     * pick the kind and its light tags.
     */
    public void restBreak(int time, int round, int setRound, int block, String lightMain, String lightCd) {

        // The music drops to the rest level.
        musicVolume(MUSIC_VOLUME_REST);
        long negative = DUR_4 + DUR_4 + DUR_1 + DUR_3;
        long remaining = time * 1000l - negative;
        // the presentation video takes its time from the remaining countdown
        long presentationVideoLenMs = this.presentationVideoLenMs;
        // Time 30 with a 10 s video leaves 18000 ms, then 8000 after the video. Time 20 with a 15
        // s video clips the video to 8000 ms and leaves no countdown.
        if (presentationVideoLenMs > 0) {
            if (presentationVideoLenMs > remaining) {
                presentationVideoLenMs = remaining;
                remaining = 0;
            } else {
                remaining -= presentationVideoLenMs;
            }
        } else {
            presentationVideoLenMs = 0;
        }

        // The light steps add up to time: 1 s intro, 7 s plus the video on the main tag, the
        // countdown, 1 s back on the main tag and a 3 s countdown. For time 30 and a 10 s video
        // that is 1 + 17 + 8 + 1 + 3. Without a countdown the 1 s is folded into the main step.
        if (mIsLightsController) {
            lights("rest_INTRO", LIGHT_TAG_BREAK_INTRO, DUR_1);
            if (remaining > 0) {
                lights("rest_BODY", lightMain, 7 * 1000l + presentationVideoLenMs);
                // countdown: remaining
                lights("rest_CD_" + remaining, lightCd, remaining);
                // countdown: negative main
                lights("rest_GetReady_1", lightMain, DUR_1);
            } else {
                lights("rest_BODY", lightMain, 7 * 1000l + presentationVideoLenMs + DUR_1);
            }
            lights("rest_CD_3", lightCd, DUR_3);
        }
        else {
            // UI steps begin with the red block timer and the stop overlay, which gets BLOCK_WORK
            // for a break and BLOCK_INTRO otherwise.
            overlayVideo.startTimer(time, getRedColor(), block);
            overlayStop.addTask(DUR_1, block == BLOCK_BREAK ? BLOCK_WORK : BLOCK_INTRO);
            overlayVideo.stop(setRound);

            // From here setRound is the index of the coming set; the rest video gets the one just
            // finished.
            setRound++;
            overlayVideo.prepare(setRound);

            overlayNextExercise.addTask(DUR_3, round, setRound);
            overlayExercise.addTask(DUR_4, BLOCK_WORK, setRound, 1);

            // The rest video's step sits before the video resume step and its hide step after it,
            // both only when some video length remains.
            if (presentationVideoLenMs > 0 && overlayVideoRest != null){
                overlayVideoRest.addTask(presentationVideoLenMs, setRound - 1);
            }

            overlayVideo.resumeTask(BLOCK_INTRO, setRound);
            if (presentationVideoLenMs > 0 && overlayVideoRest != null){
                overlayVideoRest.addHideTask(setRound);
            }

            // For time 30 and a 10 s video, finalTime is 30 - 8 - 10 = 12, endVal is 12 - 8 = 4
            // and finalTimeInSec is 26. The countdown runs 12 to 4, and the last 4 s are get-ready
            // plus the 3-to-0 countdown.
            if (remaining > 0) {
                // cd time
                long finalTime =
                        (time * 1000l - DUR_1 - DUR_3 - DUR_4 - presentationVideoLenMs) / 1000l;
                int endVal = (int) (finalTime - remaining / 1000l);
                int finalTimeInSec = (int) (time - 4l);
                overlayCd.addTask(remaining, time, getRedColor(), getRedColor(), (int) finalTime, endVal, finalTimeInSec - (int) finalTime, finalTimeInSec);
            }

            // get ready
            overlayComeOn.addTask(DUR_1, R.string.get_ready);

            // final countdown 3
            overlayCd.addTask(DUR_3, time, getRedColor(), getGreenColor(), 3, 0, time - 3, time, 3);
        }
    }

    /**
     * Rest between sets: block BLOCK_REST with the R main tag and the C countdown tag.
     */
    public void rest(int time, int round, int setRound) {
        restBreak(time, round, setRound, BLOCK_REST, LIGHT_TAG_REST_MAIN, LIGHT_TAG_REST_COUNTDOWN);
    }

    /**
     * Break between rounds: block BLOCK_BREAK with the B main tag and the C countdown tag.
     */
    public void breakBetweenRound(int time, int round, int setRound) {
        restBreak(time, round, setRound, BLOCK_BREAK, LIGHT_TAG_BREAK_MAIN, LIGHT_TAG_BREAK_COUNTDOWN);
    }

    /**
     * Queues a step that fades the music from its current volume to value over one second, in
     * steps of one tenth; 0.5 to 0.3 passes 0.5, 0.4 and 0.3. It does nothing in lights mode,
     * without a player, or when the volume already matches.
     */
    private void musicVolume(final float value) {
        if (mIsLightsController) {
            return;
        }

        mTasks.add(new CompositorTask() {
            @Override
            public void onTaskStart() {
                if (musicPlayer == null || musicPlayer.mPlayer == null) {
                    return;
                }
                float cur = musicPlayer.mPlayer.getVolume();
                if (cur == value) {
                    return;
                }
                ValueAnimator valueAnimator = ValueAnimator.ofFloat(cur, value);
                valueAnimator.setDuration(VOLUME_FADE_DURATION);
                valueAnimator.addUpdateListener(valueAnimator1 -> {
                    if (musicPlayer != null && musicPlayer.mPlayer != null ) {
                        // Rounds to one decimal, so an animated 0.47 becomes 0.5.
                        float f = (float) Math.round(((float) valueAnimator1.getAnimatedValue() * 10));
                        musicPlayer.setVolume(f / 10);
                    }
                });
                valueAnimator.start();
            }
        });
    }

    /**
     * Starts the queue and the music together; the music starts even when the queue is empty.
     */
    public void startMain() {
        start();
        if (musicPlayer != null) {
            musicPlayer.play();
        }
    }

    /**
     * An empty queue leaves the show idle; otherwise the first step is polled on the show thread.
     */
    @Override
    public void start() {
        if (Empty.is(mTasks)) {
            return;
        }

        mIsFinished = false;
        mShowThreadHandler.start();
    }

    /**
     * Queues the final step. When the show reaches it, mIsFinished is set and callback.onFinish
     * runs. Call it after every other step is queued, since steps run in queue order.
     */
    @Override
    public void finish(CompositorCallback callback) {
        mCallback = callback;
        CompositorTask compositorTask = new CompositorTask() {
            @Override
            public void onTaskStart() {
                mIsFinished = true;
                if (mCallback != null) {
                    mCallback.onFinish();
                }
            }
        };
        compositorTask.isFinish = true;
        mTasks.add(compositorTask);
    }

    @Override
    public boolean isFinished() {
        return mIsFinished;
    }

    /**
     * Full teardown: drops pending steps and releases the overlays, the UI handler, the adapter
     * schedulers and both threads.
     */
    @Override
    public void release() {
        mIsFinished = true;

        // clear tasks, we are going to die now
        mTasks.clear();

        if (!Empty.is(overlays)) {
            for (PlaylistOverlay overlay : overlays) {
                overlay.release();
            }
        }
        if (mUiHandler != null) {
            mUiHandler.release();
        }

        // remove any pending tasks
        if (mLightsHandler != null) {
            mLightsHandler.removeCallbacksAndMessages(null);
        }

        if (mVideosAdapter != null) {
            mVideosAdapter.releaseSchedulers();
        }

        // quit lights thread
        if (mLightsThread != null) {
            mLightsThread.quit();
            mLightsThread = null;
        }

        // clean up show thread
        if (mShowThread != null) {
            mShowThread.quit();
            // The interrupt makes the isInterrupted checks in CompositorHandler stop scheduling if
            // a message is being handled at that moment.
            mShowThread.interrupt();
            mShowThread = null;
        }

        if (mShowThreadHandler != null) {
            // This also nulls mUiHandler, so any later executeTask posts no UI work.
            mShowThreadHandler.release();
        }

        // The overlays are released again once the threads stop, then the list is dropped, so a
        // later stop skips them.
        if (!Empty.is(overlays)) {
            for (PlaylistOverlay overlay : overlays) {
                overlay.release();
            }
            overlays = null;
        }
    }

    /**
     * Like release, but it first stops the adapter's videos and clears the show handler's pending
     * messages directly. It leaves mShowThreadHandler, mUiHandler, the overlays list and the
     * adapter schedulers in place.
     */
    @Override
    public void stop() {
        if (mVideosAdapter != null) {
            mVideosAdapter.stop(-1);
        }
        mIsFinished = true;

        // clear tasks, we are going to die now
        mTasks.clear();

        if (overlays != null) {
            for (PlaylistOverlay overlay : overlays) {
                overlay.release();
            }
        }
        if (mUiHandler != null) {
            mUiHandler.release();
        }

        // remove any pending tasks
        if (mLightsHandler != null) {
            mLightsHandler.removeCallbacksAndMessages(null);
        }

        // quit lights thread
        if (mLightsThread != null) {
            mLightsThread.quit();
            mLightsThread = null;
        }

        // Drops the scheduled next or finish message, so the show cannot advance.
        mShowThreadHandler.removeCallbacksAndMessages(null);

        // clean up show thread
        if (mShowThread != null) {
            mShowThread.quit();
            mShowThread.interrupt();
            mShowThread = null;
        }
    }

    @Override
    public String getPlaylistId() {
        return mPlaylistId;
    }

    /**
     * Queues a plain CompositorTask of duration ms and returns it.
     */
    @Override
    public CompositorTask waitTask(long duration) {
        CompositorTask task = new CompositorTask(duration);
        mTasks.add(task);
        return task;
    }

    /**
     * Lays out the timer. Every set gets a work block, followed by a rest unless it is the last
     * set of its round. The last set of each round except the final one is followed by a break, so
     * 2 rounds of 3 sets give W R W R W B W R W R W. Without a timer, a livestream playlist gets
     * one 30 s work block.
     */
    @Override
    public ShowCompositorInterface buildWorkRest(Playlist playlist) {
        if (playlist.class_timer != null){
            int rounds = playlist.class_timer.rounds;
            int setsRound = playlist.class_timer.sets;

            if (rounds > 0) {
                for (int i = 0; i < rounds; i++) {
                    for (int j = 0; j < setsRound; j++) {
                        // j is the set index within its round and is passed as setRound.
                        work(playlist.class_timer.work, i, j);
                        if (j == setsRound - 1) {
                            if (i != rounds - 1) {
                                breakBetweenRound(playlist.class_timer.breakBetweenRounds, i, j);
                            }
                        } else {
                            rest(playlist.class_timer.rest, i, j);
                        }
                    }
                }
            }
        }
        else {
            if (playlist.enable_livestream) {
                work(LIVESTREAM_DURATION_SEC, 0, 0);
            }
        }
        return this;
    }

    /**
     * UI mode only, as overlayVideo is null in lights mode.
     */
    public ShowCompositorNew prepareVideo(){
        overlayVideo.prepare(0);
        return this;
    }

    /**
     * Appends a caller-built step to the same queue that the builders use.
     */
    public void addTask(CompositorTask task){
        mTasks.add(task);
    }

    /**
     * Needs UI mode before release, since mUiHandler is null in lights mode and after
     * CompositorHandler.release.
     */
    public void post(Runnable runnable){
        mUiHandler.post(runnable);
    }

    public void showIntro(){
        overlayIntro.onShow(0);
    }

    /**
     * Runs the queue on the show thread. Each step is executed, and after its remaining duration
     * the next one is polled; UI steps get an extra finish message that posts onTaskEnd to the
     * main looper first.
     */
    private class CompositorHandler extends Handler {

        private static final int MSG_EXECUTE_NEXT = 0;
        private static final int MSG_EXECUTE_FINISH = 1;
        private static final int MSG_PAUSE = 2;
        private static final int MSG_RESUME = 3;

        /**
         * The same queue instance as the outer mTasks.
         */
        private LinkedBlockingQueue<CompositorTask> mTasks;
        private CompositorTask mCurrentTask;

        public CompositorHandler(HandlerThread thread, LinkedBlockingQueue<CompositorTask> tasks) {
            super(thread.getLooper());
            mTasks = tasks;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_EXECUTE_NEXT:
                    // poll returns null once the queue is empty; then nothing runs and no further
                    // message is scheduled, which ends the show.
                    mCurrentTask = mTasks.poll();
                    executeTask();
                    waitAndNextTask();
                    break;
                case MSG_EXECUTE_FINISH:
                    executeTaskFinish();
                    break;
                case MSG_PAUSE:
                    pauseTask();
                    break;
                // Resume reschedules using whatever duration the task reports as left.
                case MSG_RESUME:
                    resumeTask();
                    waitAndNextTask();
                    break;
            }
        }

        /**
         * UI steps end through MSG_EXECUTE_FINISH so that onTaskEnd is posted before the next
         * poll. Non-UI steps, and every step once no UI handler exists, go straight to the next
         * poll.
         */
        private void waitAndNextTask() {
            if (mCurrentTask != null && !Thread.currentThread().isInterrupted()) {
                long milliseconds = mCurrentTask.getRemainingDuration();
                // wait until task is finish
                if (mCurrentTask.nonUi || mUiHandler == null) {
                    sendEmptyMessageDelayed(MSG_EXECUTE_NEXT, milliseconds);
                }
                else {
                    sendEmptyMessageDelayed(MSG_EXECUTE_FINISH, milliseconds);
                }
            }
        }

        private void pauseTask() {
            if (mCurrentTask != null) {
                mCurrentTask.pause();
            }
        }

        private void resumeTask() {
            if (mCurrentTask != null) {
                mCurrentTask.resume();
            }
        }

        private void executeTask() {
            if (mCurrentTask == null) {
                return;
            }
            // Light steps go to the lights thread only in lights mode; outside it such a step runs
            // nothing but still takes up its time.
            if (mCurrentTask.isLights) {
                if (mIsLightsController && mLightsHandler != null) {
                    mLightsHandler.sendMessage(mLightsHandler.obtainMessage(MSG_LIGHTS_POLL, mCurrentTask));
                }
            } else {
                mCurrentTask.updateDuration();
                // Non-UI steps run inline on the show thread. UI steps are posted to the main
                // looper, or run nothing when no UI handler exists.
                if (mCurrentTask.nonUi) {
                    mCurrentTask.run();
                } else if (mUiHandler != null){
                    mUiHandler.post(mCurrentTask);
                }
            }
        }

        private void executeTaskFinish() {
            if (mCurrentTask == null) {
                return;
            }

            if (!mCurrentTask.nonUi && mUiHandler != null) {
                mUiHandler.post(mCurrentTask::onTaskEnd);
            }

            // The chain stops here if release or stop has interrupted the show thread.
            if (!Thread.currentThread().isInterrupted()) {
                sendEmptyMessage(MSG_EXECUTE_NEXT);
            }
        }

        /**
         * Clears the pending finish or next message first, so a paused step is not advanced;
         * resuming reschedules from the step's remaining time.
         */
        public void togglePlayPause(boolean pause) {
            removeCallbacksAndMessages(null);
            if (pause) {
                sendEmptyMessage(MSG_PAUSE);
            } else {
                sendEmptyMessage(MSG_RESUME);
            }
        }

        public void start() {
            sendEmptyMessage(MSG_EXECUTE_NEXT);
        }

        /**
         * Also nulls the outer mUiHandler, which moves later steps onto the non-UI path.
         */
        public void release() {
            removeCallbacksAndMessages(null);
            mUiHandler = null;
        }
    }

    /**
     * A Handler that drops all messages once a {@link #MSG_RELEASE} has been dispatched.
     */
    public static class UiHandler extends Handler {
        private static final int MSG_RELEASE = 1010;

        private boolean released;

        public UiHandler(Looper looper) {
            super(looper);
        }

        /**
         * Release is itself a queued message, so messages sent before it still run. Everything
         * after it, including posted runnables, is dropped.
         */
        @Override
        public void dispatchMessage(Message msg) {
            if (released) {
                return;
            }
            if (msg.what == MSG_RELEASE) {
                released = true;
                removeCallbacksAndMessages(null);
                return;
            }
            super.dispatchMessage(msg);
        }

        /**
         * Asynchronous: the handler counts as released only when this message reaches the front of
         * the main-looper queue.
         */
        public void release() {
            sendEmptyMessage(MSG_RELEASE);
        }
    }

    public void setCurrentOverlay(PlaylistOverlay overlay){
    }

    /**
     * Parsed once and cached; the parsed opaque color is never 0, so the check only triggers on
     * first use.
     */
    private int getRedColor() {
        if (redColor == 0){
            redColor = Color.parseColor("#d13d28");
        }
        return redColor;
    }

    private int getGreenColor() {
        if (greenColor == 0){
            greenColor = Color.parseColor("#59ff33");
        }
        return greenColor;
    }
}
