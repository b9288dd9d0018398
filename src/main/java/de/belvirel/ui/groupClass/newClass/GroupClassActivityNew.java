/*
 * Runs a group class playlist on a signage screen. It unwraps the playlist from the launching
 * Intent, picks one of three layouts (automatic, heart-rate fullscreen, standard), starts media
 * caching, and builds the video grid and the heart-rate users grid. It then sets up either a
 * compositor (automatic classes) or a title, description and interval timer (other classes). Three
 * readiness flags (data cached, server found, videos prepared) must all be set before a
 * client-ready status goes out over the pusher manager. A force-play callback then starts the
 * class, while EventBus events fill the users grid and stop, reset or reload the class.
 */
package de.belvirel.ui.groupClass.newClass;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Space;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.alsavio.ExoPlayerView;
import com.alsavio.MP3Player;
import com.alsavio.ZivaVideoListener;

import de.belvirel.DigitalSignageApp;
import de.belvirel.R;
import de.belvirel.background.PusherManager;
import de.belvirel.cache.MediaCache;
import de.belvirel.events.GroupClassPlaylistEvent;
import de.belvirel.events.HrEvent;
import de.belvirel.helper.Preferences;
import de.belvirel.model.playlist.Playlist;
import de.belvirel.ui.groupClass.CompositorTask;
import de.belvirel.ui.groupClass.GroupClassUsersAdapter;
import de.belvirel.ui.groupClass.GroupPlaylistPusherCallback;
import de.belvirel.ui.groupClass.GroupPlaylistsPusherManager;
import de.lorletec.api.events.PauseResumeBgAudio;
import de.lorletec.api.model.playlist.PlaylistClassItem;
import de.lorletec.api.model.playlist.PlaylistClassType;
import de.lorletec.api.model.playlist.PlaylistTimer;
import de.lorletec.common.interfaces.MediaCacheContentProviderAdapter;
import de.lorletec.common.utils.Empty;
import de.lorletec.common.utils.SystemUtils;
import de.lorletec.common.utils.TintUtils;
import de.lorletec.common.view.circlesLoadingIndicator.AVLoadingIndicatorView;
import de.lorletec.common.view.recycler.AutoHeightGridLayoutManager;
import de.lorletec.common.view.recycler.DashboardDividerItemDecoration;
import de.lorletec.common.view.recycler.RecyclerWrapper;
import de.lorletec.common.view.timer.TimerBase;
import de.lorletec.common.view.timer.TimerIntervalGroupPlaylist;

import eightbitlab.com.blurview.BlurView;
import eightbitlab.com.blurview.RenderScriptBlur;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.parceler.Parcels;

public class GroupClassActivityNew extends AppCompatActivity {

    public static final String TAG = "DBG.GroupClassActivity";
    public static final boolean DEBUG = false;

    /**
     * Intent extra keys, written by start() and read back by preparePlaylist().
     */
    public static final String EXTRA_PLAYLIST = "EXTRA_PLAYLIST";
    public static final String EXTRA_PUSHER_CHANNEL_HR = "EXTRA_PUSHER_CHANNEL_HR";
    public static final String EXTRA_KIOSK_DEVICE = "EXTRA_KIOSK_DEVICE";

    /**
     * Created only for automatic classes, so null checks on it elsewhere gate automatic-only steps
     * such as showing the intro after caching.
     */
    private ShowCompositorNew compositor;

    private GroupClassVideosAdapterNew mVideosAdapter;
    private RecyclerWrapper<PlaylistClassItem, GroupClassVideosAdapterNew.VideosHolder> mList;

    private GroupClassUsersAdapter mHrAdapter;
    /**
     * Created by initHrList(), either during setup when the playlist enables heart rate or lazily
     * on the first HrEvent.
     */
    private RecyclerWrapper<HrEvent, GroupClassUsersAdapter.UsersHolder> mHrList;
    /**
     * Its mColumnsCount is changed together with the grid span count in onHrEventInt(), so item
     * spacing matches the column count.
     */
    private DashboardDividerItemDecoration decoration;


    private GroupPlaylistsPusherManager mGroupPlaylistsPusherManager;

    /**
     * Assumed non-null after preparePlaylist(); onCreate dereferences it straight away.
     */
    private Playlist playlist;
    private String mPusherChannelHr;
    private boolean mAutoPlaylist;
    private String mKioskDeviceId, mDeviceId;
    private Preferences prefs;
    /**
     * mAvatarSize is one eighth of the stored screen width, for example 1920 / 8 = 240, and is
     * passed to the pusher manager.
     */
    private int mScreenWidth, mAvatarSize;
    /**
     * Exists only after a non-automatic, non-livestream class is force-started; shut down and
     * nulled by reset(), release() and stop events.
     */
    private ScheduledThreadPoolExecutor mScheduler;
    private int timerColor, timerColorInactive;
    private int colorWork, colorRest;

    /**
     * musicPlayer exists only when the playlist has audio, and voicePlayer only for automatic
     * classes; either may be null.
     */
    private MP3Player musicPlayer, voicePlayer;
    private TimerIntervalGroupPlaylist timer;

    /**
     * All three must be true before playlistReadyNotifyKiosk() sends anything. Only release()
     * clears isServerConnected, and reset() clears none of them.
     */
    private boolean allDataCached, isServerConnected, isVideosPrepared;
    /**
     * Shared between the cache callback's thread and the UI thread, so reads and updates that
     * decide completion hold the activity's monitor.
     */
    private int mPlaylistItemsTotal, mPlaylistItemsDownloaded;

    @BindView(R.id.content_frame)
    ViewGroup content_frame;
    @BindView(R.id.content_frame_full)
    ViewGroup content_frame_full;
    @BindView(R.id.root)
    ViewGroup root;
    @BindView(R.id.timer_frame)
    ViewGroup timer_frame;
    @BindView(R.id.timer_frame_padding)
    Space timer_frame_padding;
    @BindView(R.id.description_frame)
    ViewGroup description_frame;
    @BindView(R.id.description_frame_padding)
    Space description_frame_padding;
    @BindView(R.id.video_list)
    RecyclerView video_list;
    @BindView(R.id.hr_list)
    RecyclerView hr_list;
    @BindView(R.id.video)
    ExoPlayerView video;

    @BindView(R.id.blurView)
    BlurView blurView;

    @BindView(R.id.title)
    TextView title;
    @BindView(R.id.description)
    TextView description;

    @BindView(R.id.work_rest_title)
    TextView work_rest_title;
    @BindView(R.id.clock)
    TextView clock;
    @BindView(R.id.round)
    TextView round;
    @BindView(R.id.interval)
    TextView interval;
    @BindView(R.id.work_rest)
    TextView work_rest;

    @BindView(R.id.progress_bg)
    View progress_bg;
    @BindView(R.id.progress_line)
    ProgressBar progress_line;
    @BindView(R.id.progress_loading)
    AppCompatTextView progress_loading;
    @BindView(R.id.circles_progress)
    AVLoadingIndicatorView circles_progress;

    private CompositorTask introTask;

    // +++- stations filter
    private SparseArray<String> stationsNames;
    /**
     * Station indexes whose device list contains this device's id; when empty, HR events are not
     * filtered by station.
     */
    private LinkedHashSet<Integer> stationsHrFilter;
    // stations filter -+++

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before setContentView, because the layout choice reads mAutoPlaylist and the
        // playlist.
        preparePlaylist();
        if (mAutoPlaylist) {
            setContentView(R.layout.group_class_activity_automatic_new);
        } else if (playlist.isClassHrFullScreen()) {
            setContentView(R.layout.group_class_activity_fullscreen);
        } else {
            setContentView(R.layout.group_class_activity);
        }
        ButterKnife.bind(this);

        boolean isKiosk = DigitalSignageApp.isKiosk;
        SystemUtils.keepScreenOn(this);
        SystemUtils.hideSystemUI(this, isKiosk);
        SystemUtils.autoHideNavigation(this, isKiosk);

        prefs = Preferences.getInstance();
        mDeviceId = prefs.getDeviceId();
        mScreenWidth = prefs.getScreenWidth();
        // Integer division, so the remainder is dropped.
        mAvatarSize = mScreenWidth / 8;

        // Order matters: the players and the video and HR adapters must exist before
        // setupCompositor() hands them to the compositor. connectToPusher() comes last because its
        // callbacks can run the readiness check against flags set by the steps before it.
        setupAudio();
        cachePlaylist();
        setupStations();
        setupVideosPlaylist();
        if (mAutoPlaylist) {
            setupCompositor();
        } else {
            setupTitleDescription();
        }
        connectToPusher();

        EventBus.getDefault().post(new PauseResumeBgAudio(true));
    }

    private void connectToPusher() {
        // Without an HR channel no pusher connection is made, so isServerConnected stays false and
        // the client-ready status is never sent.
        if (Empty.is(mPusherChannelHr)) return;

        mGroupPlaylistsPusherManager = PusherManager.getInstance()
                .getPlaylistManager();

        // If the pusher service has no playlist manager, the class cannot be coordinated and the
        // activity closes.
        if (Empty.is(mPusherChannelHr) || mGroupPlaylistsPusherManager == null) {
            finish();
            return;
        }

        // The manager is shared through PusherManager, so its flags are set for this playlist on
        // every connect, including reconnects from an INIT event.
        mGroupPlaylistsPusherManager.mHrEnabled = playlist.enable_HR;
        mGroupPlaylistsPusherManager.mIsReleased = false;

        GroupPlaylistPusherCallback callback = new GroupPlaylistPusherCallback() {

            @Override
            public void onSubscribed() {
                // Pings the server once subscribed; the reply is expected to arrive as
                // onServerFound.
                if (playlist == null || mGroupPlaylistsPusherManager == null) return;
                mGroupPlaylistsPusherManager.sendStatus(playlist._id, mDeviceId,
                        "STATUS_PING_SERVER", -1L);
            }

            @Override
            public void onServerFound() {
                isServerConnected = true;
                playlistReadyNotifyKiosk();
            }

            @Override
            public void onForcePlay(final long getReadyLeftTime) {
                // Callbacks may arrive off the main thread, and starting the class touches views
                // and players.
                runOnUiThread(() -> tryToStartTimer(getReadyLeftTime));
            }
        };

        mGroupPlaylistsPusherManager.setCallback(callback);
        mGroupPlaylistsPusherManager.setAvatarSize(mAvatarSize);
        // An already subscribed manager won't report subscription again, so the callbacks are
        // replayed by hand. When a subscription is still in progress, nothing more is started and
        // the callback set above is relied on.
        if (mGroupPlaylistsPusherManager.isSubscribed()) {

            callback.onSubscribed();
            if (mGroupPlaylistsPusherManager.isServerFound()) {
                callback.onServerFound();
            }

        } else if (!mGroupPlaylistsPusherManager.isSubscribing()) {
            mGroupPlaylistsPusherManager.subscribe();
        }
    }

    /**
     * Chains the automatic show: prepare the video, the intro, the work/rest segments built from
     * the playlist, an "END" text for 5000 ms, and finally closing the activity. reset() calls it
     * again to rebuild the chain after a release.
     */
    private void setupCompositor() {
        compositor = new ShowCompositorNew(this, playlist, mKioskDeviceId, video, mVideosAdapter,
                mHrAdapter, getLayoutInflater(), musicPlayer, voicePlayer, root, title, content_frame,
                content_frame_full, video_list, hr_list);
        introTask = compositor.prepareVideo().intro();
        compositor.buildWorkRest(playlist).showText("END", 5000L).finish(this::finish);
    }

    private void cachePlaylist() {

        MediaCacheContentProviderAdapter cacheCallback = new MediaCacheContentProviderAdapter() {
            @Override
            public void onCompleteNetwork(final String url, final File result, final boolean success) {
                // Every completion counts, whether the download succeeded or not.
                final boolean reachedTotal;
                synchronized (GroupClassActivityNew.this) {
                    ++mPlaylistItemsDownloaded;
                    // The total > 0 guard stops callbacks that fire while downloadPlaylist is
                    // still running (total still 0) from ending the progress early. With total 3,
                    // only the third callback gives 3 >= 3 and starts the fade.
                    reachedTotal = mPlaylistItemsTotal > 0 && mPlaylistItemsDownloaded >= mPlaylistItemsTotal;
                }
                progress_line.setProgress(mPlaylistItemsDownloaded);
                if (reachedTotal) {
                    runOnUiThread(() -> {
                        // update on UI thread, not on download thread
                        progress_line.animate().setDuration(300).alpha(0f).setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                hideProgress();
                                allDataCached = true;
                                if (compositor != null) {
                                    // In automatic mode the intro is held back until all media is
                                    // cached.
                                    compositor.showIntro();
                                }
                                playlistReadyNotifyKiosk();
                            }
                        }).start();
                    });

                }
            }
        };

        // A total of zero, or every item already complete when downloadPlaylist returns, means the
        // data counts as cached at once and no progress is shown. The counter is reset before the
        // downloads start, as they complete on the download thread, cached files possibly before
        // downloadPlaylist returns.
        final boolean allDownloaded;
        synchronized (this) {
            mPlaylistItemsDownloaded = 0;
            // For example, two items both already cached may raise the counter to 2 before the
            // call returns 2, which gives 2 >= 2, so no progress bar is shown.
            mPlaylistItemsTotal = MediaCache.getInstance().downloadPlaylist(playlist, cacheCallback);
            allDownloaded = mPlaylistItemsDownloaded >= mPlaylistItemsTotal;
        }
        if (!allDownloaded) {
            showProgress();
            // The bar's max is the item count, so each finished item advances it by one step.
            progress_line.setMax(mPlaylistItemsTotal);
        } else {
            allDataCached = true;
            playlistReadyNotifyKiosk();
        }
    }

    private void showProgress() {
        progress_bg.setVisibility(View.VISIBLE);
        progress_line.setVisibility(View.VISIBLE);
        circles_progress.setVisibility(View.VISIBLE);
        progress_loading.setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        progress_bg.setVisibility(View.GONE);
        progress_line.setVisibility(View.GONE);
        circles_progress.setVisibility(View.GONE);
        progress_loading.setVisibility(View.GONE);
    }

    /**
     * Sends STATUS_CLIENT_READY only when caching, server discovery and video preparation have all
     * completed and the manager is subscribed. It is called from each of those completion points,
     * so whichever finishes last triggers the send, and it may send again on a later call such as
     * from reset().
     */
    private void playlistReadyNotifyKiosk() {
        if (!allDataCached || !isServerConnected || !isVideosPrepared) {
            return;
        }
        if (mGroupPlaylistsPusherManager == null || !mGroupPlaylistsPusherManager.isSubscribed()) {
            return;
        }

        mGroupPlaylistsPusherManager.sendStatus(playlist._id, mDeviceId,
                "STATUS_CLIENT_READY", -1L);
    }

    private void setupTitleDescription() {
        title.setText(playlist.name);
        if (Empty.is(playlist.desc_str)) {
            description_frame.setVisibility(View.GONE);
            description_frame_padding.setVisibility(View.GONE);
        } else {
            // A stored size of 0 keeps the layout's own text size. Otherwise the text auto-sizes
            // in 1 px steps between 90% of the size and the full size, for example 36 to 40 px for
            // 40.
            int descriptionSize = prefs.getInt(R.string.key_messages_description, 0);
            if (descriptionSize > 0) {
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(description,
                        Math.round(descriptionSize * 0.9f), descriptionSize, 1, TypedValue.COMPLEX_UNIT_PX);
            }
            description.setText(playlist.desc_str);
        }

        colorWork = Color.GREEN;
        colorRest = Color.RED;
        timerColor = ContextCompat.getColor(this, R.color.button_text);
        timerColorInactive = ContextCompat.getColor(this, R.color.button_text_inactive);

        Typeface tfName = Typeface.createFromAsset(getAssets(), "digitalmono.ttf");
        clock.setTypeface(tfName);
        PlaylistTimer class_timer = playlist.class_timer;
        // Without a non-empty class timer the whole timer panel and its padding are hidden, and
        // timer stays null.
        if (class_timer != null && !class_timer.isEmpty()) {
            timer = new TimerIntervalGroupPlaylist(this,
                    class_timer.rounds, class_timer.intervals, class_timer.work, class_timer.rest,
                    class_timer.intro * 1000, class_timer.breakBetweenRounds);
            timer.setOntimerchangeListener(new TimerBase.OnTimerChange() {

                @Override
                public void onDisplayValueChange(String displayValue) {
                    clock.setText(displayValue);
                }

                @Override
                public void onFinished() {
                }

                @Override
                public void onDisplayMessage(String msg) {

                }

                @Override
                public void onIntervalValueChange(int status, int roundValue, int intervalValue) {

                    // Only WORK uses the green background with active text colours; REST, BREAK
                    // and INTRO all use red with the inactive colour, each with its own title.
                    switch (status) {
                        case TimerBase.WORK:
                            TintUtils.tintBackground(timer_frame, colorWork);
                            work_rest_title.setText(R.string.work_rest_work);
                            work_rest_title.setTextColor(timerColor);
                            clock.setTextColor(timerColor);
                            break;
                        case TimerBase.REST:
                            TintUtils.tintBackground(timer_frame, colorRest);
                            work_rest_title.setText(R.string.work_rest_rest);
                            work_rest_title.setTextColor(timerColorInactive);
                            clock.setTextColor(timerColorInactive);
                            break;
                        case TimerBase.BREAK:
                            TintUtils.tintBackground(timer_frame, colorRest);
                            work_rest_title.setText(R.string.work_rest_break);
                            work_rest_title.setTextColor(timerColorInactive);
                            clock.setTextColor(timerColorInactive);
                            break;
                        case TimerBase.INTRO:
                            TintUtils.tintBackground(timer_frame, colorRest);
                            work_rest_title.setText(R.string.work_rest_intro);
                            work_rest_title.setTextColor(timerColorInactive);
                            clock.setTextColor(timerColorInactive);
                            break;
                    }

                    // Shows progress as current over configured total, for example "2/5" rounds;
                    // work_rest shows the configured work and rest values.
                    round.setText(String.format("%d/%d", roundValue, playlist.class_timer.rounds));
                    interval.setText(String.format("%d/%d", intervalValue, playlist.class_timer.intervals));
                    work_rest.setText(String.format("%d/%d", playlist.class_timer.work, playlist.class_timer.rest));
                }
            });
        } else {
            timer_frame.setVisibility(View.GONE);
            timer_frame_padding.setVisibility(View.GONE);
        }
    }

    /**
     * Runs on the scheduler thread. The first check avoids posting work when no users are shown,
     * and the check repeats on the UI thread because the activity may be finishing or the adapter
     * emptied by then.
     */
    private void timeTick() {

        if (mHrAdapter == null || mHrAdapter.isEmpty()) {
            return;
        }
        runOnUiThread(() -> {
            if (isFinishing() || mHrAdapter == null || mHrAdapter.isEmpty()) {
                return;
            }
            mHrAdapter.timeTick();
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // HR and class events reach this activity only between onStart and onStop.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }


    /**
     * Returns the class to its start without closing: automatic classes stop the videos, while
     * other classes restart them. Media is rewound, the scheduler is discarded, and an automatic
     * compositor is rebuilt from scratch. The readiness flags are kept, so the ready status can be
     * sent again at once.
     */
    private void reset() {
        if (mVideosAdapter != null) {
            if (mAutoPlaylist) {
                mVideosAdapter.stop(-1);
            } else {
                mVideosAdapter.restart();
            }
        }
        if (video != null) {
            video.reset(false);
        }
        if (timer != null) {
            timer.reset();
        }
        if (musicPlayer != null) {
            musicPlayer.reset(false);
        }
        if (voicePlayer != null) {
            voicePlayer.reset(false);
        }
        if (mScheduler != null) {
            if (mScheduler.getQueue() != null) {
                mScheduler.getQueue().clear();
            }
            mScheduler.shutdownNow();
            mScheduler = null;
        }
        if (compositor != null) {
            compositor.release();
            setupCompositor();
        }
        System.gc();
        playlistReadyNotifyKiosk();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // release() nulls every field it frees, so a second call, for example after an INIT event
        // has already released, skips every step.
        release();
    }

    private void release() {
        if (mVideosAdapter != null) {
            mVideosAdapter.release();
            mVideosAdapter = null;
        }
        if (video != null) {
            video.release();
            video = null;
        }
        if (timer != null) {
            timer.stop();
            timer = null;
        }
        if (musicPlayer != null) {
            musicPlayer.release();
            musicPlayer = null;
        }
        if (voicePlayer != null) {
            voicePlayer.release();
            voicePlayer = null;
        }
        if (mScheduler != null) {
            if (mScheduler.getQueue() != null) {
                mScheduler.getQueue().clear();
            }
            mScheduler.shutdownNow();
            mScheduler = null;
        }
        if (compositor != null) {
            compositor.release();
            compositor = null;
        }

        isServerConnected = false;
        if (mGroupPlaylistsPusherManager != null) {
            mGroupPlaylistsPusherManager.release(false, true);
            mGroupPlaylistsPusherManager = null;
        }

        System.gc();
    }

    private void setupAudio() {
        if (playlist.media.audio != null) {
            String url = playlist.media.audio.getUrl();
            // Music is set up only when the playlist carries an audio entry.
            musicPlayer = new MP3Player(this, 0.5f);
            musicPlayer.setUrl(url);
        }
        if (mAutoPlaylist) {
            voicePlayer = new MP3Player(this, 1.0f);
            voicePlayer.setRepeatMode(0);
        }
    }

    /**
     * Runs on the UI thread. Automatic classes pass the remaining get-ready time to the videos
     * adapter and start the compositor's main part, which relies on setupCompositor() having run.
     * Other classes start whichever of the timer, music and videos exist.
     */
    private void tryToStartTimer(final long getReadyLeftTime) {
        if (mAutoPlaylist) {
            mVideosAdapter.updateIntroLen(getReadyLeftTime);
            compositor.startMain();
        } else {
            if (timer != null) {
                timer.start();
            }
            if (musicPlayer != null) {
                musicPlayer.play();
            }
            if (mVideosAdapter != null) {
                mVideosAdapter.play();
            }
            // Livestream classes get no ticks and no automatic end. Otherwise HR tiles tick every
            // second after a one-second delay, and the activity closes after the playlist's total
            // duration in seconds, for example 1800 gives 30 minutes.
            if (!playlist.enable_livestream && !mAutoPlaylist) {
                long playlistTotal = playlist.getTotalPlaylistDuration();
                mScheduler = new ScheduledThreadPoolExecutor(1);
                mScheduler.scheduleAtFixedRate(this::timeTick,
                        1, 1, TimeUnit.SECONDS);
                mScheduler.schedule(this::finish, playlistTotal, TimeUnit.SECONDS);
            }
        }
    }

    private void preparePlaylist() {
        Intent intent = getIntent();
        if (intent != null) {
            playlist = Parcels.unwrap(intent.getParcelableExtra(EXTRA_PLAYLIST));
            mPusherChannelHr = intent.getStringExtra(EXTRA_PUSHER_CHANNEL_HR);
            mKioskDeviceId = intent.getStringExtra(EXTRA_KIOSK_DEVICE);
            // Any other class type leaves mAutoPlaylist false.
            if (playlist.class_type == PlaylistClassType.automatic) {
                mAutoPlaylist = true;
            }
        }
    }

    private void setupVideosPlaylist() {
        // With neither class items nor a livestream, no videos adapter is made and the HR list is
        // left to be created on the first HrEvent.
        if (Empty.is(playlist.class_items) && Empty.is(playlist.livestreamUrl)) {
            return;
        }
        boolean noAudio = playlist.media.audio == null || Empty.is(playlist.media.audio.getUrl());
        // Automatic classes count as prepared at once; others wait for the adapter's onThumbLoaded
        // callback.
        isVideosPrepared = mAutoPlaylist;
        mVideosAdapter = new GroupClassVideosAdapterNew(playlist, mAutoPlaylist,
                noAudio, new ZivaVideoListener() {
            @Override
            public void onThumbLoaded() {
                isVideosPrepared = true;
                if (!mAutoPlaylist) {
                    playlistReadyNotifyKiosk();
                }
            }
        });

        LinearLayoutManager layoutManager;
        int total = mVideosAdapter.getItemCount();
        // One item or fewer uses a single-column list. Otherwise items are spaced by 2%
        // (automatic) or 1% of the real screen width, for example 38 or 19 px at 1920, with 2
        // columns for 2 to 4 items and 3 columns from 5.
        if (total <= 1) {
            layoutManager = new LinearLayoutManager(this);
        } else {
            int spacing = (int) (prefs.getRealScreenWidth() * (mAutoPlaylist ? 0.02f : 0.01f));
            int spanCount = total >= 5 ? 3 : 2;
            layoutManager = new AutoHeightGridLayoutManager(this, spanCount, spacing);
            DashboardDividerItemDecoration gridDecoration = new DashboardDividerItemDecoration(spanCount, spacing);
            video_list.addItemDecoration(gridDecoration);
        }
        // Keeps up to total off-screen item views attached, and a zero pool size for view type 0
        // discards detached holders instead of reusing them for other items.
        video_list.setItemViewCacheSize(total);
        video_list.getRecycledViewPool().setMaxRecycledViews(0, 0);
        mList = new RecyclerWrapper<>();
        mList.init(video_list, 0, mVideosAdapter, false, false, layoutManager);
        mList.disableChangesAnimations();

        // Blurs the content behind it with radius 6, redrawing as the root changes, and uses the
        // window background to clear each frame.
        if (blurView != null) {
            Drawable windowBackground = getWindow().getDecorView().getBackground();
            blurView.setupWith(root)
                    .setFrameClearDrawable(windowBackground)
                    .setBlurAlgorithm(new RenderScriptBlur(this))
                    .setBlurRadius(6)
                    .setBlurAutoUpdate(true);
        }

        if (playlist.enable_HR) {
            initHrList();
        }
    }

    /**
     * Must run after mDeviceId is read. Items without a title are named from their zero-based
     * index, for example index 0 becomes "Station 1".
     */
    private void setupStations() {
        stationsHrFilter = new LinkedHashSet<>();
        if (Empty.is(playlist.class_items)) {
            stationsNames = new SparseArray<>();
            return;
        }

        stationsNames = new SparseArray<>(playlist.class_items.size());
        for (PlaylistClassItem item : playlist.class_items) {
            if (!Empty.is(item.devices) && item.devices.contains(mDeviceId)) {
                stationsHrFilter.add(item.index);
            }
            if (Empty.is(item.title)) {
                stationsNames.put(item.index, "Station " + (item.index + 1));
            } else {
                stationsNames.put(item.index, item.title);
            }
        }
    }

    private void showDescription(boolean show) {
        // Automatic classes keep their layout under the compositor's control.
        if (mAutoPlaylist) return; // autoplaylist has special compositor
        // With show true (no users left) the description and video list return and the HR list
        // hides. In HR fullscreen the videos adapter is refreshed, because hiding it had released
        // it.
        if (show) {
            if (Empty.is(playlist.desc_str)) {
                description_frame.setVisibility(View.GONE);
                description_frame_padding.setVisibility(View.GONE);
            } else {
                description.setVisibility(View.VISIBLE);
                description_frame.setVisibility(View.VISIBLE);
                description_frame.setBackgroundResource(R.drawable.shape_white_rounded_16);
                description_frame_padding.setVisibility(View.VISIBLE);
            }
            hr_list.setVisibility(View.GONE);
            video_list.setVisibility(View.VISIBLE);

            if (playlist.isClassHrFullScreen()) {
                if (mVideosAdapter != null) {
                    mVideosAdapter.notifyDataSetChanged();
                }
            }

        } else {
            // The frame stays visible but empty and without background, so the layout spacing is
            // kept while the HR list is shown.
            if (null != description) {
                description.setVisibility(View.GONE);
                description_frame.setBackground(null);
                description_frame.setVisibility(View.VISIBLE);
                description_frame_padding.setVisibility(View.VISIBLE);
            }
            hr_list.setVisibility(View.VISIBLE);
            if (playlist.isClassHrFullScreen()) {
                if (mVideosAdapter != null) {
                    mVideosAdapter.release();
                }
                // In HR fullscreen the users grid takes 95% of the width, and the videos are
                // released and hidden.
                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) hr_list.getLayoutParams();
                params.matchConstraintPercentWidth = 0.95f;
                hr_list.setLayoutParams(params);
                video_list.setVisibility(View.GONE);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onHrEvent(HrEvent event) {
        // Covers layouts or playlists where setup did not build the HR list.
        if (mHrList == null) {
            initHrList();
        }

        boolean isRemove = event.removeUser;
        // Removals bypass the station filter, so a user can always be taken off the grid.
        if (isRemove) {
            onHrEventInt(event);
            return;
        }

        // +++- stations filter
        if (event.stationIndex >= 0 && !Empty.is(stationsHrFilter) && !stationsHrFilter.contains(event.stationIndex)) {
            return;
        }
        if (event.stationIndex >= 0) {
            event.stationTitle = stationsNames.get(event.stationIndex);
        }
        // stations filter -+++

        onHrEventInt(event);
    }

    private void onHrEventInt(HrEvent event) {
        // Removing the last remaining user clears the grid and returns to the description view
        // instead of passing the event to the adapter.
        if (event.removeUser && mHrAdapter.size() <= 1) {
            showDescription(true);
            mHrAdapter.clear(false);
            return;
        }

        showDescription(false);

        mHrAdapter.onEvent(event, hr_list);
        if (mAutoPlaylist) {
            // The automatic videos adapter also gets the current user count.
            mVideosAdapter.onHrEvent(event, mHrAdapter.size());
        }

        // One user gives 1 column. Two users give 2 columns in HR fullscreen and 1 otherwise. Any
        // other count, including 0, gives 3.
        switch (mHrAdapter.size()) {
            case 1:
                ((GridLayoutManager) mHrList.mLinearLayoutManager).setSpanCount(1);
                decoration.mColumnsCount = 1;
                break;
            case 2:
                if (playlist.isClassHrFullScreen()) {
                    ((GridLayoutManager) mHrList.mLinearLayoutManager).setSpanCount(2);
                    decoration.mColumnsCount = 2;
                } else {
                    ((GridLayoutManager) mHrList.mLinearLayoutManager).setSpanCount(1);
                    decoration.mColumnsCount = 1;
                }
                break;
            default:
                ((GridLayoutManager) mHrList.mLinearLayoutManager).setSpanCount(3);
                decoration.mColumnsCount = 3;
                break;
        }
    }

    private void initHrList() {
        boolean isFullScreen = playlist.isClassHrFullScreen();
        // Spacing is 0.5% of the screen width, or 1% in fullscreen, for example 9 or 19 px at
        // 1920. The grid starts at 3 columns until onHrEventInt adjusts it.
        float ratio = 0.005F;
        if (isFullScreen) {
            ratio = 0.010F;
            hr_list.setBackground(null);
        }

        mHrAdapter = new GroupClassUsersAdapter(this, isFullScreen);
        int spacing = (int) (ratio * prefs.getScreenWidth());

        final int spanCount = 3;
        AutoHeightGridLayoutManager layoutManager = new AutoHeightGridLayoutManager(this, spanCount, spacing);
        decoration = new DashboardDividerItemDecoration(this, spanCount, spacing, Color.WHITE);
        hr_list.addItemDecoration(decoration);
        mHrList = new RecyclerWrapper<>(hr_list, mHrAdapter, false, false, layoutManager);
        mHrList.disableChangesAnimations();
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void startGroupClassEvent(GroupClassPlaylistEvent event) {
        // Automatic classes stop all media and the scheduler, then rebuild the compositor to show
        // only "END" for 5 seconds before closing; other classes close at once.
        if (event.mode == GroupClassPlaylistEvent.MODE_STOP || event.mode == GroupClassPlaylistEvent.MODE_SOFT_STOP) {

            if (mAutoPlaylist) {
                if (mVideosAdapter != null) {
                    mVideosAdapter.stop(-1);
                }
                if (video != null) {
                    video.reset(false);
                }
                if (timer != null) {
                    timer.reset();
                }
                if (musicPlayer != null) {
                    musicPlayer.reset(false);
                }
                if (voicePlayer != null) {
                    voicePlayer.reset(false);
                }
                if (mScheduler != null) {
                    if (mScheduler.getQueue() != null) {
                        mScheduler.getQueue().clear();
                    }
                    mScheduler.shutdownNow();
                    mScheduler = null;
                }
                if (compositor != null) {
                    compositor.stop();
                    compositor.createThreads();
                    compositor.showText("END", 5000L).finish(this::finish);
                    compositor.start();
                }
            } else {
                finish();
            }

        } else if (event.mode == GroupClassPlaylistEvent.MODE_RESET) {
            reset();
        } else if (mAutoPlaylist && event.mode == GroupClassPlaylistEvent.MODE_INIT) {
            if (event.playlistId.equals(playlist._id)) {
                connectToPusher();
                reset();
            } else {
                release();
                finish();
                start(this, event);
            }
        }
    }

    public static void start(Context context, GroupClassPlaylistEvent event) {
        // Ignores a missing event, a missing inner event or an error mode. Otherwise it passes the
        // Parceler-wrapped playlist, the HR channel and the kiosk device id as extras.
        if (event == null || event.event == null || event.mode == GroupClassPlaylistEvent.MODE_ERROR) {
            return;
        }

        Intent intent = new Intent(context, GroupClassActivityNew.class);
        intent.putExtra(EXTRA_PLAYLIST, Parcels.wrap(event.playlist));
        intent.putExtra(EXTRA_PUSHER_CHANNEL_HR, event.event.pusher_channel_hr);
        intent.putExtra(EXTRA_KIOSK_DEVICE, event.event.device_id);
        context.startActivity(intent);
    }
}
