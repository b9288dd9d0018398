/*
 * Runs the full-screen playlist display. It binds the layout, builds a ShowController that drives
 * the slides, and reacts to its state changes by switching between a logo-and-message screen and
 * the content area. Each slide becomes a ContentFragmentBase that is added hidden to the content
 * container. Once the fragment reports that it is visible, older fragments are released and
 * removed, so existingFragments and mCurrentVisibleFragment track what is on screen. Overlays
 * (courses, static image, QR code, queue) arrive as EventBus events, and the QR back-stack entry
 * stops and restarts content. Preferences and bus events drive the timer overlay, the progress
 * bars and the clock.
 */
package de.belvirel.ui.base;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import de.belvirel.BuildConfig;
import de.belvirel.Config;
import de.belvirel.DigitalSignageApp;
import de.belvirel.Feature;
import de.belvirel.FlavorManager;
import de.belvirel.R;
import de.belvirel.ShowFragmentForegroundEvent;
import de.belvirel.background.BackgroundManager;
import de.belvirel.background.PhoenixService;
import de.belvirel.cache.WebCacheManager;
import de.belvirel.database.model.CourseDB;
import de.belvirel.events.MoveAppToBackgroundEvent;
import de.belvirel.events.PlaylistDownloadProgressEvent;
import de.belvirel.events.TimeslotChangedEvent;
import de.belvirel.helper.DeviceUuidFactory;
import de.belvirel.helper.PlaylistManager;
import de.belvirel.helper.Preferences;
import de.belvirel.helper.SettingsGestureDetector;
import de.belvirel.interfaces.SimpleCallback;
import de.belvirel.model.Device;
import de.belvirel.model.MediaType;
import de.belvirel.model.Slide;
import de.belvirel.model.playlist.Playlist;
import de.belvirel.queue.QueueFragment;
import de.belvirel.slideshow.ShowController;
import de.belvirel.ui.FragmentAddCallback;
import de.belvirel.ui.MainActivity;
import de.belvirel.ui.fragments.ContentVideoViewFragmentExo;
import de.belvirel.ui.fragments.CourseAnnounceFragment;
import de.belvirel.ui.fragments.QrFragment;
import de.belvirel.ui.fragments.StaticImageFragment;
import de.belvirel.ui.fragments.WorkRestFragment;
import de.belvirel.ui.login.LoginActivity;
import de.belvirel.ui.settings.SettingsActivity;
import de.belvirel.view.TimerView;
import de.lorletec.api.events.PauseResumeBgAudio;
import de.lorletec.common.utils.AnimationUtils;
import de.lorletec.common.utils.CrashUtils;
import de.lorletec.common.utils.Empty;
import de.lorletec.common.utils.GestureDetector;
import de.lorletec.common.utils.L;
import de.lorletec.common.utils.SystemUtils;
import de.lorletec.common.view.ClockTextView;
import de.lorletec.common.view.RingProgressBar;
import de.lorletec.common.view.timer.TimerBase;
import de.lorletec.common.view.timer.TimerCountdown;
import de.lorletec.common.view.timer.TimerInterval;
import de.lorletec.common.view.timer.TimerStopwatch;

import java.util.ArrayList;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.parceler.Parcels;

/**
 * Implements ShowController's callbacks for state changes, messages and slides. The hooks
 * onShortTap, pauseScreenCycle and resumeScreenCycle do nothing here and are left for subclasses
 * to override.
 */
public abstract class MainActivityBase extends BaseWorkUiActivity implements ShowController.OnStateChangeListener {
    protected static final boolean DEBUG = true;
    public static final String TAG = "DBG.MainActivityBase";

    /**
     * Intent extra holding one parceled Slide, which onCreate shows at once instead of waiting for
     * the playlist.
     */
    public static final String EXTRA_TEST_VALUE = "EXTRA_TEST_VALUE";
    /**
     * Intent extra holding a parceled list of slides, which onCreate shows one after another
     * through displaySlides.
     */
    public static final String EXTRA_TEST_VALUES = "EXTRA_TEST_VALUES";

    @BindView(R.id.root)
    ViewGroup root;

    @BindView(R.id.progress_bar)
    RingProgressBar progressBar;
    @BindView(R.id.progress_bar_intermediate)
    ProgressBar progressBarIntermediate;

    @BindView(R.id.progress_ring)
    RingProgressBar ringProgressBar;

    @BindView(R.id.content)
    ViewGroup content;

    @BindView(R.id.timer)
    TimerView timerView;

    @BindView(R.id.message)
    TextView message;
    @BindView(R.id.message_wrapper)
    View messageWrapper;

    @BindView(R.id.timer_container)
    ViewGroup timerViewContainer;
    @BindView(R.id.fullscreen)
    ImageButton fullscreenButton;

    @BindView(R.id.play_pause)
    ImageView play_pause;
    @BindView(R.id.clock)
    ClockTextView clock;

    /**
     * Counters for the ring progress bar: progressTotalItems is set by an event with a positive
     * total, and progressLoadedItems counts the item events that follow it.
     */
    private int progressTotalItems;
    private int progressLoadedItems;
    @BindView(R.id.logo)
    ImageView logo;

    @BindView(R.id.android_device_id)
    TextView android_device_id;

    /**
     * Maximum of the ring bar; the loaded fraction of items is scaled to the range 0 to 100.
     */
    public static final int MAX_PROGRESS = 100;
    private static final long FADE_OUT_DURATION = 2000;
    private static final long FADE_IN_DURATION = 1500;

    protected ShowController controller;
    protected EventBus bus = EventBus.getDefault();
    private boolean prefsShowClock;
    protected ScheduledThreadPoolExecutor mScheduler;
    /**
     * Fragment most recently made visible; showClock reads its media type, and onDestroy releases
     * it.
     */
    private ContentFragmentBase mCurrentVisibleFragment;
    /**
     * Fragments added to the content container, with the newest last; it is null until the first
     * slide, and a newly added fragment stays hidden until it reports visible content.
     */
    private ArrayList<ContentFragmentBase> existingFragments;
    private SettingsGestureDetector gestureDetector;
    /**
     * Rebuilt on every showTimer call; the action listener checks it for null because a
     * misconfigured interval timer leaves it unset.
     */
    private TimerBase timer;
    private WebCacheManager webCacheManager;
    /**
     * Reset in onCreate and set to true once the settings screen returns, so subclasses can tell
     * that case apart.
     */
    protected boolean settingsActivityResumed;
    @BindView(R.id.webview)
    WebView webView;

    /**
     * Set while a QR fragment is shown through showQrFragment; the back-stack listener clears it
     * once the stack empties.
     */
    private QrFragment mQrFragment;
    /**
     * Read in each onStart; decides whether swapping slides fades out the fragments being
     * replaced.
     */
    private boolean useTransitions;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The restart service is started first, and only when the platform allows starting
        // activities from the background.
        if (Feature.isStartActivitiesFromBgAllowed(this)) {
            Log.d(TAG, "initRestartAfterException: startService");
            PhoenixService.start(this);
        }

        Log.d(TAG, "onCreate1: ");

        // Window flags for keeping the screen on and hiding the system UI are applied before the
        // layout is inflated.
        SystemUtils.keepScreenOn(this);
        SystemUtils.hideSystemUI(this, DigitalSignageApp.isKiosk);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        preferences.setLaunchSuccess();

        // Binding must come before any use of the @BindView fields, such as webView on the next
        // lines.
        ButterKnife.bind(this);
        settingsActivityResumed = false;

        // Released again in onDestroy.
        webCacheManager = new WebCacheManager(this, webView, preferences);

        CrashUtils.initCrashUserData(DeviceUuidFactory.getDsSetupId(this), DeviceUuidFactory.getDeviceUuidStr(this));

        // prepare shared settings
        SettingsActivity.initDefaults(preferences, getResources());
        // Cached here and refreshed in onActivityResult after the settings screen, so showClock
        // does not query preferences on every slide.
        prefsShowClock = preferences.showClock();

        android_device_id.setText(DeviceUuidFactory.getDsSetupId(this));

        // The listener field already exists at this point because field initializers run before
        // onCreate.
        timerView.setOnTimerActionListener(onTimerActionListener);


        // Applies the stored fullscreen state of the timer; updateTimerView also writes that state
        // back to preferences.
        updateTimerView(preferences.isTimerFullscreen());

        // dispatchTouchEvent feeds every touch to this detector except touches on the visible
        // timer; a confirmed single tap goes to onShortTap.
        gestureDetector = new SettingsGestureDetector(this, new GestureDetector.OnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return onShortTap();
            }
        });

        L.d(TAG, "onCreate2: ");
        ringProgressBar.setMax(MAX_PROGRESS);
        // Registered before the controller exists; onStart registers again only after onStop has
        // unregistered, so registering twice is avoided.
        bus.register(this);
        setupBackStackListener();

        // The activity serves both as context and as the state listener, so onStateChange,
        // displaySlide and the other callbacks come back here.
        controller = new ShowController(this, this);
        Intent intent = getIntent();
        // The test paths give the controller an empty playlist and device, so the null-playlist
        // check in displaySlide passes; testStop then keeps the controller from driving the
        // content.
        if (intent.hasExtra(EXTRA_TEST_VALUE)) {
            Playlist playlist = new Playlist();
            Device device = new Device();
            controller.setPlaylistDevice(playlist, device);
            Slide slide = Parcels.unwrap(intent.getParcelableExtra(EXTRA_TEST_VALUE));
            if (slide != null) {
                controller.testStop();
                displaySlide(slide);
            }
        } else if (intent.hasExtra(EXTRA_TEST_VALUES)) {
            Playlist playlist = new Playlist();
            Device device = new Device();
            controller.setPlaylistDevice(playlist, device);
            ArrayList<Slide> slides = Parcels.unwrap(intent.getParcelableExtra(EXTRA_TEST_VALUES));
            if (slides != null) {
                controller.testStop();
                displaySlides(slides);
            }
        }

        // The playlist is fetched with or without test extras; its callback hands the result to
        // the controller and starts the show.
        PlaylistManager.getInstance().getPlaylist(this, true, (playlist1, forceReload, fromCache) -> {
            controller.setPlaylist(playlist1);
            controller.loadAndStartShow();
        });
    }

    /**
     * When the top back-stack entry is "QrFragment", content stops and the screen cycle pauses.
     * When the stack empties after a QR fragment, mQrFragment is cleared and content restarts. Any
     * other non-empty stack changes nothing.
     */
    private void setupBackStackListener() {
        getSupportFragmentManager().addOnBackStackChangedListener(() -> {
            FragmentManager fm = getSupportFragmentManager();
            int count = fm.getBackStackEntryCount();

            if (count > 0) {
                FragmentManager.BackStackEntry backStackEntry = fm.getBackStackEntryAt(count - 1);
                if ("QrFragment".equals(backStackEntry.getName())) {
                    stopContent();
                    pauseScreenCycle();
                }
            } else {
                if (mQrFragment != null) {
                    mQrFragment = null;
                    startContent();
                    resumeScreenCycle();
                }
            }
        });
    }

    private void displaySlides(final ArrayList<Slide> slides) {
        // Created lazily with one thread; onDestroy clears its pending tasks and shuts it down.
        if (mScheduler == null) {
            mScheduler = new ScheduledThreadPoolExecutor(1);
        }
        // Slides are scheduled 3 seconds apart on the executor's single worker thread, which hands
        // each one to the main thread: the first at 0 s, the second at 3 s, the third at 6 s.
        int secondsDelay = 0;
        for (final Slide slide : slides) {
            mScheduler.schedule(() -> {
                runOnUiThread(() -> displaySlide(slide));
            }, secondsDelay, TimeUnit.SECONDS);
            secondsDelay += 3;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Regaining focus, for example after a dialog closes, reapplies the hidden system UI.
        if (hasFocus) {
            SystemUtils.hideSystemUI(this, DigitalSignageApp.isKiosk);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Outside testing, a device that is not logged in is logged off and sent to the login
        // screen; the return skips startContent for the finishing activity.
        if (!BuildConfig.IS_TESTING.get() && !preferences.isLoggedIn()) {
            BackgroundManager.getInstance().logoff();

            LoginActivity.start(this);
            finish();
            return;
        }

        useTransitions = preferences.isUseTransition();

        L.d(TAG, "onStart: " + controller);

        // greenrobot EventBus rejects a second registration, so the check matters on the first
        // start after onCreate has already registered.
        if (!bus.isRegistered(this)) {
            bus.register(this);
        }

        startContent();
        EventBus.getDefault().post(new PauseResumeBgAudio(false));
    }

    /**
     * Start showing content: slides and timer
     */
    private void startContent() {
        // The controller is null after onDestroy, and startContent is also reached from the
        // back-stack listener.
        if (controller != null) {
            controller.onStart();
        }
        showTimer();
    }

    @Override
    protected void onStop() {
        super.onStop();
        L.d(TAG, "onStop: ");

        // unregister events
        if (bus.isRegistered(this)) {
            // Once unregistered, non-sticky events posted while stopped are missed, while a sticky
            // TimeslotChangedEvent is delivered again on the next register.
            bus.unregister(this);
        }

        stopContent();
    }

    /**
     * Stop anything that displays content
     */
    private void stopContent() {
        // The timer view stops before the controller, so a running timer does not keep ticking
        // while hidden.
        timerView.stop();

        if (controller != null) {
            controller.onStop();
        }
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy: START");
        super.onDestroy();

        if (mCurrentVisibleFragment != null) {
            mCurrentVisibleFragment.release();
            mCurrentVisibleFragment = null;
        }

        // Clearing the queue drops slides not yet shown before shutdownNow interrupts the worker
        // thread.
        if (mScheduler != null) {
            if (mScheduler.getQueue() != null) {
                mScheduler.getQueue().clear();
            }
            mScheduler.shutdownNow();
            mScheduler = null;
        }

        // Each remaining fragment is released before the list is dropped.
        if (!Empty.is(existingFragments)) {
            for (ContentFragmentBase frag : existingFragments) {
                frag.release();
            }
            existingFragments = null;
        }

        // Nulling the controller makes the null-checking paths, such as stopContent and
        // checkAndRestartToAltPlaylist, skip it after destruction.
        controller = null;

        webCacheManager.release();

        Log.d(TAG, "onDestroy: END");
    }

    @Override
    public void onStateChange(Playlist playlist, ShowController.State oldState, ShowController.State newState, boolean silent) {
        // A repeated state is ignored, so the same state twice does not replay fades or fragment
        // removal.
        if (oldState == newState) {
            // no change in state. return
            return;
        }

        switch (newState) {
            // INITIAL falls through into READY: both hide the controls and the content and show
            // the message, device id and logo, while only READY sets the buffering text.
            case INITIAL:
                // show logo
            case READY:
                // hide controls
                play_pause.setVisibility(View.GONE);

                if (newState == ShowController.State.READY) {
                    message.setText(R.string.buffering_started);
                }

                content.setVisibility(View.GONE);
                messageWrapper.setVisibility(View.VISIBLE);
                android_device_id.setVisibility(View.VISIBLE);
                logo.setVisibility(View.VISIBLE);

                // remove widget if exists before displaying new playlist
                FragmentManager fm = getSupportFragmentManager();
                // Old content and widget fragments are removed so the next playlist starts empty;
                // state loss is allowed because this callback can run after the state has been
                // saved.
                ContentFragmentBase contentFragment = (ContentFragmentBase) fm.findFragmentById(R.id.content);
                WorkRestFragment widgetFragment = (WorkRestFragment) fm.findFragmentById(R.id.work_rest_widget_container);
                if (widgetFragment != null || contentFragment != null) {
                    FragmentTransaction ft = fm.beginTransaction();
                    if (widgetFragment != null) {
                        ft.remove(widgetFragment);
                    }
                    if (contentFragment != null) {
                        ft.remove(contentFragment);
                    }
                    ft.commitAllowingStateLoss();
                }
                break;
            case PLAYING:
                content.setVisibility(View.VISIBLE);
                messageWrapper.setVisibility(View.GONE);
                android_device_id.setVisibility(View.GONE);
                logo.setVisibility(View.GONE);
                if (play_pause != null) {
                    AnimationUtils.setVisibilityGone(play_pause);
                }
                break;
            // Same layout as PLAYING, but the play/pause icon is faded in unless the change is
            // silent.
            case PAUSED:
                content.setVisibility(View.VISIBLE);
                messageWrapper.setVisibility(View.GONE);
                android_device_id.setVisibility(View.GONE);
                logo.setVisibility(View.GONE);
                if (!silent && play_pause != null) {
                    AnimationUtils.setVisibilityVisible(play_pause);
                }
                break;
        }
    }

    @Override
    public void onDisplayMessage(String msg) {
        message.setText(msg);
        // The message stays hidden only while playing; in READY or PAUSED the new text becomes
        // visible.
        messageWrapper.setVisibility(controller.getState() == ShowController.State.PLAYING ? View.GONE : View.VISIBLE);
    }

    @Override
    public void updateSlide(Slide slide) {
        L.d(TAG, "updateSlide: " + slide.toString());
        ContentFragmentBase contentFragment = (ContentFragmentBase) getSupportFragmentManager().findFragmentById(R.id.content);
        // Reloads only when the fragment in the container shows an equal slide; an update for any
        // other slide is ignored.
        if (contentFragment != null && contentFragment.slide != null && contentFragment.slide.equals(slide)) {
            contentFragment.loadContent();
        }
    }

    @Override
    public void displaySlide(final Slide slide) {
        // The test paths in onCreate set an empty playlist first so they can get past this check.
        if (controller.getPlaylist() == null) {
            L.w(TAG, "try to display as slide but the playlist is null");
            return;
        }

        L.i(TAG, "Slide: " + slide.type + " " + slide.mediaId + " " + slide.url + " " + slide.trimTitle());

        final ContentFragmentBase contentFragment = ContentFragmentBase.newInstance(slide);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // Two paths: the first slide (list null or empty) replaces the container and shows at
        // once, while later slides are added hidden and swapped in by onContentVisible.
        if (!Empty.is(existingFragments)) {

            contentFragment.setCallback(new FragmentAddCallback(contentFragment) {

                @Override
                public void onVideoReadyToStart() {
                    // release first Fragment if there is another one ready (in playlist)
                    if (existingFragments != null && existingFragments.size() >= 2) {
                        ContentFragmentBase existingFragment = existingFragments.get(0);
                        if (existingFragment instanceof ContentVideoViewFragmentExo) {
                            ((ContentVideoViewFragmentExo) existingFragment).release();
                        }
                    }
                }

                @Override
                public void onContentVisible() {
                    if (fragment == null) {
                        return;
                    }

                    FragmentTransaction ft = fm.beginTransaction();

                    // toggle fadeout for previous fragments
                    if (useTransitions) {
                        ft.setCustomAnimations(0, R.animator.fade_out_2000);
                    }

                    // A stopped fragment is neither shown nor kept, but the older fragments are
                    // removed all the same.
                    if (!fragment.mStopped) {
                        mCurrentVisibleFragment = fragment;

                        showClock();
                        ft.show(fragment);
                        // Taken out of the list before the loop, so the loop does not release the
                        // fragment that was just shown.
                        existingFragments.remove(fragment);
                    }

                    // remove all old fragments from UI and list
                    for (ContentFragmentBase cf : existingFragments) {
                        cf.release();
                        ft.remove(cf);
                    }

                    // add current fragment
                    existingFragments.clear();
                    if (!fragment.mStopped) {
                        existingFragments.add(fragment);
                    }

                    // commit all changes to fragment
                    ft.commitAllowingStateLoss();
                }

                @Override
                public void onContentNotAvailable(String url) {
                    if (fragment == null) {
                        return;
                    }

                    // this is special for ExoPlayer..
                    if (fragment instanceof ContentVideoViewFragmentExo) {
                        L.d(TAG, "onContentNotAvailable 1");
                        checkAndRestartToAltPlaylist();
                    } else {
                        // remove from slide list
                        FragmentManager fm = getSupportFragmentManager();
                        fm.beginTransaction().remove(fragment).commitAllowingStateLoss();

                        fragment.release();
                        existingFragments.remove(fragment);
                    }
                }
            });

            // Added hidden; it becomes visible only in onContentVisible once its content is ready.
            ft.add(R.id.content, contentFragment).hide(contentFragment);

            // More than one entry means an earlier swap never completed, so only one old fragment
            // is kept: the last visible one, or else the last entry. For example, with A visible
            // and B pending, A is kept and B is released.
            if (existingFragments.size() > 1) {
                // keep the visible fragment and remove all others
                ContentFragmentBase showFrag = null;
                for (ContentFragmentBase frag : existingFragments) {
                    if (frag.isVisible()) {
                        showFrag = frag;
                    }
                }
                if (showFrag == null) {
                    // at least take the last one
                    showFrag = existingFragments.get(existingFragments.size() - 1);
                }

                for (ContentFragmentBase currFrag : existingFragments) {
                    if (currFrag.equals(showFrag)) {
                        continue;
                    }

                    currFrag.release();
                    ft.remove(currFrag);
                }

                existingFragments.clear();
                existingFragments.add(showFrag);
            }

            ft.commitAllowingStateLoss();
            // Appended after the trim, so the list becomes the kept fragment followed by the new
            // one.
            existingFragments.add(contentFragment);
        } else {
            existingFragments = new ArrayList<>();
            existingFragments.add(contentFragment);

            // Only video fragments get a callback on this path, and only for unavailable content.
            if (contentFragment instanceof ContentVideoViewFragmentExo) {
                contentFragment.setCallback(new FragmentAddCallback(contentFragment) {
                    @Override
                    public void onContentNotAvailable(String url) {
                        L.d(TAG, "onContentNotAvailable 2");
                        checkAndRestartToAltPlaylist();
                    }
                });
            }

            mCurrentVisibleFragment = contentFragment;
            showClock();

            // The replace clears anything else in the container, such as fragments restored by the
            // system.
            ft.replace(R.id.content, contentFragment).commitAllowingStateLoss();
        }
    }

    protected void checkAndRestartToAltPlaylist() {
        // Restarts only when an alternate playlist exists and its _id differs from the current
        // playlist; a null playlist, the same id or a missing current playlist leaves the show
        // running.
        PlaylistManager.getInstance().getAltPlaylist((playlist, forceReload, fromCache) -> {
            if (playlist == null) {
                return;
            }

            if (controller != null && controller.getPlaylist() != null && !controller.getPlaylist()._id.equals(playlist._id)) {

                if (controller.getDevice() == null) {
                    L.d(TAG, "checkAndRestartToAltPlaylist: " + " DEV=NULL" + ", P:" + playlist._id);
                } else {
                    L.d(TAG, "checkAndRestartToAltPlaylist: " + controller.getDevice().getId() + ", P:" + playlist._id);
                }

                // The flag is set before finish, so whatever reads pendingRestart during shutdown
                // sees it.
                pendingRestart = true;
                finish();
            }
        }, true, false, false);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // A touch inside the visible timer's hit rectangle reaches the timer's views, but it skips
        // the gesture detector and returns false.
        if (timerViewContainer.getVisibility() == View.VISIBLE) {
            Rect outRect = new Rect();
            timerViewContainer.getHitRect(outRect);

            if (outRect.contains((int) ev.getX(), (int) ev.getY())) { // touches on the timer bypass the gesture detector
                super.dispatchTouchEvent(ev);
                return false;
            }
        }

        if (gestureDetector != null) {
            gestureDetector.onTouchEvent(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Short tap
     */
    protected boolean onShortTap() {
        return false;
    }

    /**
     * Called by the back-stack listener when a QR fragment covers the content; resumeScreenCycle
     * is its counterpart when the stack empties.
     */
    protected void pauseScreenCycle() {
    }

    protected void resumeScreenCycle() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.d(TAG, "onActivityResult: ");

        switch (requestCode) {
            // Returning from settings refreshes the clock, restarts the show with the new
            // settings, removes the course announcement if it is now disabled, and refreshes the
            // announcements in the background; resultCode is not checked.
            case Config.SETTINGS_REQUEST_CODE:
                prefsShowClock = preferences.showClock();
                showClock();

                settingsActivityResumed = true;

                controller.loadAndStartShow();

                if (!preferences.showClassAnnounce()) {
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    Fragment fragment = fragmentManager.findFragmentById(R.id.announce_fragment);
                    if (fragment instanceof CourseAnnounceFragment) {
                        fragmentManager.beginTransaction()
                                .setCustomAnimations(R.animator.fade_in_2000, R.animator.fade_out_2000)
                                .remove(fragment)
                                .commitAllowingStateLoss();
                    }
                }

                BackgroundManager.getInstance().updateClassAnnounce();

                break;
        }
    }

    public void showClock() {
        // hide clock when disabled, without visible content or during Tagesschau videos
        if (!prefsShowClock || mCurrentVisibleFragment == null || mCurrentVisibleFragment.getType() == MediaType.VIDEO_TAGESSHAU) {
            clock.setVisibility(View.GONE);
            return;
        }

        // Messaging videos get 0.03 instead of 0.05 as the clock's percent width.
        if (mCurrentVisibleFragment != null && mCurrentVisibleFragment.getType() == MediaType.VIDEO_WITH_MESSAGES) {
            clock.setPercentWidth(0.03f);
        } else {
            clock.setPercentWidth(0.05f);
        }

        clock.setVisibility(View.VISIBLE);
    }

    public void showTimer() {
        // Rebuilt on each call, which happens on every onStart and after a QR fragment closes, so
        // a timer from before always gives way to a fresh one.
        if (!preferences.isTimerVisible()) {
            hideTimer();
            return;
        }

        timerViewContainer.setVisibility(View.VISIBLE);
        TimerBase.Type type = preferences.getTimerType();

        // Reset so that an interval configuration missing its count or rounds leaves the timer
        // null and reaches the disabled branch below.
        timer = null;
        switch (type) {
            case Countdown:
                int duration = preferences.getCountdownTimerDuration();
                timer = new TimerCountdown(this, duration);
                break;
            case Interval:
                Integer intervals = preferences.getIntervalTimerIntervals();
                Integer rounds = preferences.getIntervalTimerRounds();
                Integer workDuration = preferences.getIntervalTimerWork();
                Integer restDuration = preferences.getIntervalTimerRest();
                // Only the interval count and the rounds are required; the work and rest durations
                // go through as they are, even if null.
                if (intervals != null && rounds != null) {
                    timer =
                            new TimerInterval(this, rounds, intervals, workDuration,
                                    restDuration,
                                    TimerBase.INTRO_PERIOD_MS);
                }
                break;
            case StopWatch:
                timer = new TimerStopwatch(this);
                break;
        }

        // The title is the enum constant's name, for example Countdown.
        timerView.setTitle(type.toString());

        if (timer != null) {
            timerView.enableButtonsDependingOnState(false);
            timer.setOntimerchangeListener(new TimerBase.OnTimerChange() {
                @Override
                public void onDisplayValueChange(String value) {
                    timerView.setDisplayText(value);
                }

                @Override
                public void onDisplayMessage(String value) {
                    timerView.setMessageText(value);
                }

                @Override
                public void onFinished() {
                    timerView.setDisplayText(getString(R.string.timer_finished));
                }

                @Override
                public void onIntervalValueChange(int status, int round, int interval) {
                    if (timer instanceof TimerInterval) {
                        TimerInterval tInterval = (TimerInterval) timer;
                        String labelWord =
                                status == TimerBase.WORK ? getString(R.string.interval_work) : getString(R.string.interval_rest);
                        final String labelTxt =
                                labelWord + ": rnd " + round + "/" + tInterval.getRounds() +
                                        " int " + interval + "/" + tInterval.getIntervals();
                        timerView.setMessageText(labelTxt);
                    }
                }
            });

            // set ready state
            timerView.setDisplayText(getString(R.string.timer_ready_message));
            // The listener is attached again because hideTimer or the disabled branch may have
            // cleared it.
            timerView.setOnTimerActionListener(onTimerActionListener);
            timerView.setMessageText("");
        } else {
            timerView.disableButtons();
            timerView.setMessageText(getString(R.string.timer_not_set));
            timerView.setOnTimerActionListener(null);
            L.w(TAG, "timer values are not set, cannot create timer");
        }
    }

    private TimerView.OnTimerActionListener onTimerActionListener = new TimerView.OnTimerActionListener() {
        @Override
        public void onTimerPlay() {
            if (timer != null) {
                timer.start();
            }
        }

        @Override
        public void onTimerPause() {
            if (timer != null) {
                timer.pause();
            }
        }

        @Override
        public void onTimerResume() {
            if (timer != null) {
                timer.resume();
            }
        }

        @Override
        public void onTimerStop() {
            // Stopping resets the display to the ready message; pausing keeps the last value
            // shown.
            if (timer != null) {
                timer.stop();
                timerView.setDisplayText(getString(R.string.timer_ready_message));
            }
        }
    };

    private void hideTimer() {
        timerView.setOnTimerActionListener(null);
        timerViewContainer.setVisibility(View.GONE);
    }

    //
    // Events
    //

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onPlaylistDownloadProgressEvent(final PlaylistDownloadProgressEvent event) {
        // Playlist download: a negative progress shows the indeterminate bar, and any other value
        // shows the determinate bar at that value.
        if (event.type == PlaylistDownloadProgressEvent.TYPE_PLAYLIST) {
            // normal progress bar
            if (event.progress < 0) {
                progressBarIntermediate.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            } else {
                progressBarIntermediate.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(event.progress);
            }
        } else {
            // progress ring; negative total hides it
            if (event.totalItems < 0) {
                ringProgressBar.setVisibility(View.GONE);
            } else {
                if (event.totalItems > 0) {
                    progressTotalItems = event.totalItems;
                    progressLoadedItems = 0;
                } else {
                    ++progressLoadedItems;
                }

                if (progressLoadedItems < progressTotalItems) {
                    // Float division before rounding: 1 of 3 gives 33.33, which rounds to 33.
                    final int percentage = Math.round(((float) progressLoadedItems / (float) progressTotalItems) * MAX_PROGRESS);
                    ringProgressBar.setProgress(percentage);
                    // Alpha is restored because the closing fade left it at 0.
                    ringProgressBar.setAlpha(1f);
                    ringProgressBar.setVisibility(View.VISIBLE);
                } else {
                    ringProgressBar.animate()
                            .setDuration(300)
                            .alpha(0)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    ringProgressBar.setVisibility(View.GONE);
                                }
                            })
                            .start();
                }
            }
        }
    }

    /**
     * Sticky delivery means a change posted while this activity was unregistered still arrives
     * when onStart registers again.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN_ORDERED)
    public void onTimeslotChangedEvent(TimeslotChangedEvent event) {
        // we remove the sticky event here, so no other activity handles it
        bus.removeStickyEvent(event);

        if (controller != null) {
            controller.onTimeslotChangedEvent(event);
        }

        Log.d(TAG, "TimeslotChangedEvent: " + event.playlist);

        if (event.playlist == null) {
            // A total of -1 makes every later item event fail loaded < total, so the ring fades
            // out instead of showing progress.
            progressTotalItems = -1;
            ringProgressBar.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            progressBarIntermediate.setVisibility(View.VISIBLE);
        }

        // show or remove work/rest widget
        final FragmentManager fm = getSupportFragmentManager();
        WorkRestFragment f = (WorkRestFragment) fm.findFragmentById(R.id.work_rest_widget_container);

        // The playlist decides for each timeslot whether the work/rest widget shows; replace swaps
        // any existing widget, and otherwise an existing one is removed.
        if (event.playlist != null && event.playlist.isDisplayWidget(event.timeslot)) {
            final WorkRestFragment widgetFragment = WorkRestFragment.newInstance(event.playlist.getDisplayWidgetMedia(),
                    event.playlist.isDisplayWidgetTimer(event.timeslot));
            fm.beginTransaction()
                    .replace(R.id.work_rest_widget_container, widgetFragment)
                    .commitAllowingStateLoss();
        } else if (f != null) {
            fm.beginTransaction()
                    .remove(f)
                    .commitAllowingStateLoss();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void moveAppToBackground(MoveAppToBackgroundEvent event) {
        DigitalSignageApp.moveAppToBackground(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void showFragmentForegroundEvent(ShowFragmentForegroundEvent event) {
        // The show flag passed on is always the inverse of event.hide; image events without data
        // use image resource 0.
        switch (event.type) {
            case ShowFragmentForegroundEvent.TYPE_COURSE:
                // data: courses
                if (event.data == null) {
                    return;
                }
                // Course data must be an ArrayList of CourseDB, or this cast fails.
                showCoursesAnnounceFragment((ArrayList<CourseDB>) event.data);
                break;
            case ShowFragmentForegroundEvent.TYPE_IMAGE:
                // data: image res
                if (event.data == null) {
                    showStaticImageFragment(0, !event.hide);
                } else {
                    showStaticImageFragment((Integer) event.data, !event.hide);
                }
                break;
            case ShowFragmentForegroundEvent.TYPE_QR:
                // data: deep link
                showQrFragment((String) event.data, !event.hide);
                break;

            case ShowFragmentForegroundEvent.TYPE_QUEUE:
                final FragmentManager fm = getSupportFragmentManager();
                if (event.hide) {
                    hideFragments(fm, QueueFragment.class, "QueueFragment");
                } else {
                    // Showing the queue is left to BackgroundManager along with the data and the
                    // subtype.
                    BackgroundManager.getInstance().showQueueFragment(fm, event.data, !event.hide, event.subType);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Hides the announce fragment only when its class equals clazz exactly, not a subclass, then
     * calls popBackStack once for each back-stack entry with the given name.
     */
    private void hideFragments(final FragmentManager fm, final Class<? extends Fragment> clazz, String backstackName) {
        final Fragment announceFragment = fm.findFragmentById(R.id.announce_fragment);
        if (announceFragment != null && clazz.equals(announceFragment.getClass())) {
            fm.beginTransaction()
                    .setCustomAnimations(R.animator.fade_in_2000, R.animator.fade_out_2000)
                    .hide(announceFragment)
                    .commitAllowingStateLoss();
        }

        int backStackCount = fm.getBackStackEntryCount();
        if (backStackCount > 0) {
            for (int i = 0; i < backStackCount; i++) {
                if (backstackName.equals(fm.getBackStackEntryAt(i).getName())) {
                    fm.popBackStack();
                }
            }
        }
    }

    private void showStaticImageFragment(final int imageRes, final boolean show) {
        Log.d(TAG, "showStaticImageFragment: " + imageRes + " " + show);
        final FragmentManager fm = getSupportFragmentManager();
        final Fragment f = fm.findFragmentByTag("StaticImageFragment");

        // is showing -> update
        // has to show and not showing --> add
        if (show) {
            // A visible image fragment is updated in place; otherwise a new one replaces the
            // announce container under a back-stack entry named "StaticImageFragment".
            if ((f instanceof StaticImageFragment) && f.isVisible()) {
                ((StaticImageFragment) f).updateImage(imageRes);
            } else {
                fm.beginTransaction()
                        .addToBackStack("StaticImageFragment")
                        .replace(R.id.announce_fragment, StaticImageFragment.create(imageRes), "StaticImageFragment")
                        .commit();
            }
        } else if ((f instanceof StaticImageFragment) && f.isAdded()) {
            fm.beginTransaction()
                    .remove(f)
                    .commit();
        }
    }

    private void showCoursesAnnounceFragment(final ArrayList<CourseDB> courses) {
        Log.d(TAG, "showCoursesAnnounceFragment: " + courses);

        // An empty course list shows nothing and leaves the playlist running.
        if (Empty.is(courses)) {
            return;
        }

        final FragmentManager fm = getSupportFragmentManager();

        // make sure there is no other fragment being shown
        final Fragment old = fm.findFragmentById(R.id.announce_fragment);

        // Only one announcement is shown at a time. A new course list is dropped while one, or
        // another fragment such as a QR code or static image, is on screen.
        if (old != null) {
            Log.d(TAG, "showCoursesAnnounceFragment: ALREADY SHOWING. EXIT");
            return;
        }

        controller.onStop(); // stop playlist while messages are shown
        Log.d(TAG, "showCoursesAnnounceFragment: NEW");
        // When the announcement reports success, it is faded out and the controller starts again,
        // ending the pause from controller.onStop above.
        final CourseAnnounceFragment fragment =
                CourseAnnounceFragment.newInstance(courses,
                        new SimpleCallback() {
                            @Override
                            public void onSuccess() {
                                // we are done displaying announce fragment, remove it
                                final Fragment announceFragment = fm.findFragmentById(R.id.announce_fragment);
                                if (announceFragment instanceof CourseAnnounceFragment) {
                                    fm.beginTransaction()
                                            .setCustomAnimations(R.animator.fade_in_2000, R.animator.fade_out_2000)
                                            .remove(announceFragment)
                                            .commitAllowingStateLoss();
                                }

                                controller.onStart();// resume playlist
                            }
                        });
        // No back-stack entry is added, so the back-stack listener does not react to course
        // announcements.
        fm.beginTransaction().setCustomAnimations(R.animator.fade_in_2000, R.animator.fade_out_2000).replace(R.id.announce_fragment, fragment).commitAllowingStateLoss();
    }

    private void showQrFragment(final String data, final boolean show) {
        Log.d(TAG, "showQrFragment: show: " + show + " " + mQrFragment);
        if (show) {
            final FragmentManager fm = getSupportFragmentManager();
            // A QR fragment that is already visible is kept as it is; otherwise a new one is
            // created, even if an old reference remains.
            if (mQrFragment != null) {
                final Fragment f = fm.findFragmentByTag("QrFragment");
                if ((f instanceof QrFragment) && f.isVisible()) {
                    return;
                }
            }
            mQrFragment = QrFragment.create(data);
            // The "QrFragment" back-stack entry makes the back-stack listener stop content and
            // pause the screen cycle.
            fm.beginTransaction()
                    .addToBackStack("QrFragment")
                    .replace(R.id.announce_fragment, mQrFragment, "QrFragment")
                    .commitAllowingStateLoss();
        } else if (mQrFragment != null && mQrFragment.isAdded()) {
            final FragmentManager fm = getSupportFragmentManager();
            fm.beginTransaction()
                    .remove(mQrFragment)
                    .commitAllowingStateLoss();
            fm.popBackStack();
        }
    }

    @OnClick(R.id.fullscreen)
    public void onFullScreenButtonClick() {
        // The view tag holds the current mode; a missing tag counts as windowed, so the first tap
        // switches to fullscreen.
        Boolean isFullscreen = (Boolean) timerView.getTag(R.id.key_fullscreen);
        if (isFullscreen == null) isFullscreen = false;
        updateTimerView(!isFullscreen);
    }

    private void updateTimerView(Boolean isFullscreen) {
        if (isFullscreen == null) isFullscreen = false;

        // The mode is stored both on the view, for the toggle, and in preferences, for the next
        // onCreate.
        timerView.setTag(R.id.key_fullscreen, isFullscreen);
        preferences.setIsTimerFullscreen(isFullscreen);

        if (isFullscreen) {
            fullscreenButton.setImageResource(R.drawable.ic_fullscreen_exit);
            timerViewContainer.setLayoutParams(new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT));
        } else {
            fullscreenButton.setImageResource(R.drawable.ic_fullscreen);

            ConstraintLayout.LayoutParams l;
            // At rotation 0 or 180 the timer is a full-width strip pinned to the bottom; otherwise
            // it is a full-height column pinned to the end edge.
            if (getWindowManager().getDefaultDisplay().getRotation() == Surface.ROTATION_0
                    || getWindowManager().getDefaultDisplay().getRotation() == Surface.ROTATION_180) {
                l = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
                l.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
            } else {
                l = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.MATCH_PARENT);
                l.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
            }

            timerViewContainer.setLayoutParams(l);
        }
    }

    public static void start(Context context) {
        start(context, false);
    }

    public static void start(Context context, boolean forcePlaylist) {
        // forcePlaylist always opens the playlist. Otherwise the web app opens when the build flag
        // is set or screen cycling is enabled, and missing preferences fall back to the playlist.
        if (forcePlaylist) {
            launchPlaylist(context);
        } else if (BuildConfig.FEATURE_WEBAPP_AS_HOME) {
            FlavorManager.startWebApp(context);
        } else {
            Preferences p = Preferences.getInstance();
            if (p != null && p.screenCycleEnabled()) {
                FlavorManager.startWebApp(context);
            } else {
                launchPlaylist(context);
            }
        }
    }

    private static void launchPlaylist(Context context) {
        Intent i = new Intent(context, MainActivity.class);
        // NEW_TASK lets a non-activity context start the activity, and CLEAR_TASK finishes every
        // other activity in that task, so MainActivity is left alone.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(i);
    }
}
