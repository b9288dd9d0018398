/*
 * Shows a full-screen web page built from the stored POI and device ids and lets that page call
 * back into the app through a JavaScript bridge. It also reacts to group-class playlist events
 * posted on EventBus. Those events drive light-control jobs, and for automatic playlists they
 * drive a compositor timeline of timed steps. An idle counter fed by every touch ends the screen
 * when it runs out, either by restarting the main activity or by finishing this one. QR overlays,
 * playlist playback and the page's own screensaver callbacks pause and resume that counter.
 * Subscribers only receive events between onStart and onStop, where registration happens.
 */
package de.belvirel.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.birbit.android.jobqueue.TagConstraint;

import de.belvirel.BuildConfig;
import de.belvirel.DigitalSignageApp;
import de.belvirel.R;
import de.belvirel.ShowFragmentForegroundEvent;
import de.belvirel.background.BackgroundManager;
import de.belvirel.background.PusherManager;
import de.belvirel.events.GroupClassPlaylistEvent;
import de.belvirel.events.MoveAppToBackgroundEvent;
import de.belvirel.events.ShowMessageDialogEvent;
import de.belvirel.helper.Preferences;
import de.belvirel.helper.WebUtils;
import de.belvirel.helper.ZFNMobile;
import de.belvirel.jobs.QlcControlJob;
import de.belvirel.model.playlist.Playlist;
import de.belvirel.ui.base.BaseWorkUiActivity;
import de.belvirel.ui.base.MainActivityBase;
import de.belvirel.ui.fragments.QrFragment;
import de.belvirel.ui.groupClass.CompositorTask;
import de.belvirel.ui.groupClass.GroupPlaylistsPusherManager;
import de.belvirel.ui.groupClass.newClass.ShowCompositorInterface;
import de.belvirel.ui.groupClass.newClass.ShowCompositorNew;
import de.belvirel.ui.settings.SettingsActivity;
import de.lorletec.api.events.PauseResumeBgAudio;
import de.lorletec.api.model.qlc.QlcButtonStatus;
import de.lorletec.common.utils.Empty;
import de.lorletec.common.utils.GestureDetector;
import de.lorletec.common.utils.L;
import de.lorletec.common.utils.ScreenDurationCounter;
import de.lorletec.common.utils.SystemUtils;
import de.lorletec.common.utils.WebViewFileUpload;
import de.lorletec.common.view.WebViewCompat;

import java.net.URLEncoder;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ScreensaverActivity extends BaseWorkUiActivity implements ZFNMobile.JSCallbacks {

    private static final boolean DEBUG = true;
    public static final String TAG = "DBG.ScreensaverActivity";

    /**
     * Captured from the app-wide kiosk flag in onCreate and reused when a popup closes, so system
     * UI is hidden the same way again.
     */
    private boolean isKiosk;

    @BindView(R.id.root)
    ViewGroup root;

    @BindView(R.id.warning)
    TextView warning;
    @BindView(R.id.webview)
    WebView webview;

    /**
     * Idle timeout driver; it is null after onDestroy, which is why every use is null-checked.
     */
    private ScreenDurationCounter screenDurationCounter;
    /**
     * Overlay web view stacked on the main page by jsOnOpenPopup. A non-null value means a popup
     * is showing, and back presses close it before anything else.
     */
    private WebView popup;

    /**
     * Created only in counter-app builds, so the activity-result and permission forwarders do
     * nothing in other builds.
     */
    private WebViewFileUpload mFileUploadModule;

    //
    // qlc+ & classes
    //

    // classes auto
    private ShowCompositorInterface compositor;
    /**
     * Holds the first 5000 ms wait step returned by setupCompositor.
     */
    private CompositorTask compositorGetReadyTask;

    /**
     * Read once in onCreate; an empty id finishes the activity before any timer, listener or page
     * is set up.
     */
    private String deviceId;

    /**
     * Last playlist received through MODE_INIT or MODE_RESET; the delayed END task reads it when
     * it runs, not when it is scheduled.
     */
    private Playlist playlist;
    /**
     * Seconds, because stdPlaylistLightEndSchedule posts the task with TimeUnit.SECONDS.
     * MODE_RESET reuses the value left by the last MODE_PLAY.
     */
    private long stdPlaylistDuration;
    /**
     * Pending END-light task for a standard playlist. Whether it is still pending is how
     * jsOnRequestPlaylistState decides that such a playlist is playing.
     */
    private ScheduledFuture<?> stdPlaylistLightEndFuture;
    /**
     * Makes MODE_INIT send the enable job only once per run; MODE_STOP and MODE_SOFT_STOP clear it
     * so the next run enables again.
     */
    private boolean stdPlaylistQlcEnabled;

    /**
     * Light button name. For automatic playlists it is the upper-cased class category plus a
     * space, so category "yoga" gives "YOGA " and the intro job uses "YOGA I".
     */
    private String qlcLightCat = "";
    /**
     * Chooses, in every playlist event, between the compositor path and the standard END-timer
     * path.
     */
    private boolean isAutoPlaylist = false;

    /**
     * Non-null once a QR overlay was opened; the back stack listener clears it when the stack
     * becomes empty.
     */
    private QrFragment mQrFragment;
    /**
     * Exposed to the page as "ZFNMobile"; it is recreated on each loadUrl and is also used to push
     * playlist state back to the page.
     */
    private ZFNMobile jsInterface;

    private GestureDetector gestureDetector;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Screen and system UI flags are applied before the layout is set; the assignment inside
        // the call also stores the kiosk flag.
        SystemUtils.keepScreenOn(this);
        SystemUtils.hideSystemUI(this, isKiosk = DigitalSignageApp.isKiosk);
        SystemUtils.autoHideNavigation(this, isKiosk);

        setContentView(R.layout.activity_screensaver);
        // Binds root, warning and webview from the layout, so it must follow setContentView and
        // precede every use of those views.
        ButterKnife.bind(this);

        deviceId = preferences.getDeviceId();
        if (Empty.is(deviceId)) {
            Toast.makeText(this, "Device is not logged in", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // The web view is configured before loadUrl adds the bridge and client. The counter and
        // gesture detector are created before any touch can reach dispatchTouchEvent.
        setupWebView();
        createScreensCycle();
        setupGestures();
        setupBackStackListener();

        String url;
        // Counter builds fill a template with placeholders. Other builds pick the host by the
        // template preference and, for the old template only, by orientation.
        if (BuildConfig.IS_COUNTER_APP) {
            mFileUploadModule = new WebViewFileUpload(this, webview);

            url = "https://counter-kiosk.example/%poi%/%device%";
            // The device placeholder is filled first; the POI placeholder is replaced only if
            // present, so poi "p9" and device "d1" give a path ending in "/p9/d1".
            url = url.replace("%device%", deviceId);
            if (url.contains("%poi%")) {
                String poiId = Preferences.getInstance(this).getPoiId();
                url = url.replace("%poi%", poiId);
            }
        } else {
            boolean isHorizontal = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
            String host;
            if (preferences.isNewTemplate()) {
                host = "https://kiosk-v2.example";
            } else {
                host = isHorizontal ? "https://kiosk-horizontal.example" : "https://kiosk.example";
            }
            url = host + "/" + preferences.getPoiId();
            // The device id is form-encoded as a path segment, so "a b" becomes "a+b". If encoding
            // throws, the raw id is appended instead.
            try {
                url = String.format("%s/%s", url, URLEncoder.encode(deviceId, "UTF-8"));
            } catch (Exception e) {
                e.printStackTrace();
                url = String.format("%s/%s", url, deviceId);
            }
        }

        Uri uri = Uri.parse(url);
        // Appends the stored screen size, giving for example
        // "?viewportwidth=1080&viewportheight=1920", so the page can lay itself out for the
        // display.
        uri = uri.buildUpon().appendQueryParameter("viewportwidth", preferences.getScreenWidthStr()).appendQueryParameter("viewportheight", preferences.getScreenHeightStr()).build();
        loadUrl(uri.toString());
    }

    private void createScreensCycle() {
        // create timer for screen cycle
        screenDurationCounter = new ScreenDurationCounter(new ScreenDurationCounter.ScreenDurationCounterCallback() {
            @Override
            public void onFinish() {
                // When time runs out, the main activity is started if the web app acts as home or
                // the screen cycle is enabled. Otherwise this screen just closes.
                if (BuildConfig.FEATURE_WEBAPP_AS_HOME || preferences.screenCycleEnabled()) {
                    MainActivityBase.start(ScreensaverActivity.this, true);
                } else {
                    finish();
                }
            }

            @Override
            public void onShowWarning() {
                warning.setVisibility(View.VISIBLE);
            }

            @Override
            public void onHideWarning() {
                warning.setVisibility(View.GONE);
            }

            @Override
            public long getScreenDuration() {
                return preferences.getScreensaverScreenDuration();
            }

            @Override
            public boolean screenCycleEnabled() {
                return preferences.screenCycleEnabled();
            }
        });
    }

    private void setupGestures() {
        // A long press anywhere opens settings, because dispatchTouchEvent feeds every touch to
        // this detector before the views see it.
        gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                if (!isFinishing() && !isDestroyed()) {
                    if (getResources().getBoolean(R.bool.password_required_for_settings)) {
                        View commentView = LayoutInflater.from(ScreensaverActivity.this).inflate(R.layout.view_settings_password, null);
                        EditText passwordEdit = commentView.findViewById(R.id.password);

                        final DialogInterface.OnClickListener l = (dialog, which) -> {
                            // The typed text must equal the stored password exactly. Cancel, a
                            // wrong password and the positive button all just dismiss the dialog.
                            if (which == DialogInterface.BUTTON_POSITIVE && preferences.getSettingsPassword().equals(passwordEdit.getText().toString())) {
                                SettingsActivity.start(ScreensaverActivity.this);
                            }
                        };

                        AlertDialog dialog = new AlertDialog.Builder(ScreensaverActivity.this)
                                .setTitle(R.string.password_title)
                                .setView(commentView)
                                .setPositiveButton(R.string.password_ok, l)
                                .setNegativeButton(R.string.password_cancel, l)
                                .create();

                        // Checked again right before showing, so no dialog is attached to an
                        // activity that started finishing while it was being built.
                        if (!isDestroyed() && !isFinishing()) dialog.show();
                    } else {
                        SettingsActivity.start(ScreensaverActivity.this);
                    }
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop means the @Subscribe handlers only run
        // while the activity is started.
        EventBus.getDefault().register(this);
        EventBus.getDefault().post(new PauseResumeBgAudio(false));
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops the detector's pending gesture work before the activity leaves the screen.
        if (gestureDetector != null) gestureDetector.cancel();
        EventBus.getDefault().unregister(this);
    }

    private void setupBackStackListener() {
        // Keys on the back stack entry name "QrFragment", which must match the name passed to
        // addToBackStack in showQrFragment.
        getSupportFragmentManager().addOnBackStackChangedListener(() -> {
            FragmentManager fragmentManager = getSupportFragmentManager();

            int count = fragmentManager.getBackStackEntryCount();
            if (count > 0) {
                String fragmentTag = fragmentManager.getBackStackEntryAt(count - 1).getName();

                if ("QrFragment".equals(fragmentTag)) {
                    // While the QR overlay is on top, long presses and the idle timeout are paused
                    // so the overlay is not interrupted.
                    if (gestureDetector != null) gestureDetector.pause();
                    if(screenDurationCounter!=null) screenDurationCounter.pauseTimer();
                }
            } else {
                // The stack emptying resumes gestures and the timer only if a QR fragment was
                // shown, so unrelated pops leave them untouched.
                if (mQrFragment != null) {
                    mQrFragment = null;
                    if (gestureDetector != null) gestureDetector.resume();
                    if (screenDurationCounter != null) screenDurationCounter.onResume();
                }
            }
        });
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void checkinResultEvent(ShowMessageDialogEvent event) {
        // Forwards to the base class dialog helper, using the event's resolved text, code and
        // auto-hide delay.
        showTextDialog(event.titleStr, event.getText(this), event.code, event.hideDelay);
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void startGroupClassEvent(GroupClassPlaylistEvent event) {
        L.d(TAG, "startGroupClassEvent: " + event.modeToStr() + " isAutoPlaylist:" + isAutoPlaylist);
        switch (event.mode) {
            case GroupClassPlaylistEvent.MODE_INIT:
                // Cancels any pending delayed light-off from a previous run. An event without a
                // playlist stops here and changes nothing else.
                BackgroundManager.getInstance().offLightAfterDelayCancel();
                if (event.playlist != null) {
                    playlist = event.playlist;
                    isAutoPlaylist = playlist.isClassAutomatic();
                } else {
                    break;
                }

                GroupPlaylistsPusherManager playlistManager = PusherManager.getInstance().getPlaylistManager();
                // Hands the playlist to the pusher-side manager, which jsOnRequestPlaylistState
                // later compares against by id.
                if (playlistManager != null) playlistManager.setPlaylist(playlist);

                // are autoplaylist?
                if (isAutoPlaylist) {
                    // Any previous compositor is released before a new timeline is built for this
                    // playlist, then the intro light job is queued.
                    if (compositor != null) compositor.release();
                    setupCompositor();

                    qlcLightCat = playlist.class_category.toUpperCase() + " ";
                    DigitalSignageApp.getJobManager().addJobInBackground(new QlcControlJob(event.playlistId, deviceId, qlcLightCat + "I", null, QlcButtonStatus.offAndEnable));
                } else {
                    // Clears an END timer left from an earlier run. The enable job is sent only
                    // when this device has a button in the playlist and it was not already
                    // enabled.
                    stdPlaylistLightEndCancel();

                    qlcLightCat = playlist.getQlcpButton(deviceId);
                    if (!Empty.is(qlcLightCat)) {
                        if (!stdPlaylistQlcEnabled) {
                            stdPlaylistQlcEnabled = true;
                            DigitalSignageApp.getJobManager().addJobInBackground(new QlcControlJob(event.playlistId, deviceId, qlcLightCat, null, QlcButtonStatus.offAndEnable));
                        }
                    }
                }
                break;
            case GroupClassPlaylistEvent.MODE_PLAY:
                // Automatic playlists start the prepared compositor. Standard ones compute the
                // total duration for the event's devices and schedule the END light after it.
                if (isAutoPlaylist) {
                    if (compositor != null) compositor.start();
                } else {
                    stdPlaylistDuration = playlist.getTotalPlaylistDuration(event.devices);
                    stdPlaylistLightEndSchedule();
                }
                // The idle timer is paused in both cases so the screen is not left during a class.
                if (screenDurationCounter != null) screenDurationCounter.pauseTimer();
                break;
            case GroupClassPlaylistEvent.MODE_RESET:
                BackgroundManager.getInstance().offLightAfterDelayCancel();
                if (event.playlist != null) {
                    playlist = event.playlist;
                    isAutoPlaylist = playlist.isClassAutomatic();
                }
                // An automatic reset rebuilds the compositor only if one already exists. A
                // standard reset reschedules END with the duration from the last MODE_PLAY,
                // because stdPlaylistDuration is not recomputed here.
                if (isAutoPlaylist) {
                    qlcLightCat = playlist.class_category.toUpperCase() + " ";
                    // rebuild a running compositor for the updated playlist
                    if (compositor != null) {
                        compositor.release();
                        setupCompositor();
                    }
                    DigitalSignageApp.getJobManager().addJobInBackground(new QlcControlJob(event.playlistId, deviceId, qlcLightCat + "I", null, QlcButtonStatus.offAndEnable));
                } else {
                    qlcLightCat = playlist.getQlcpButton(deviceId);
                    stdPlaylistLightEndSchedule();
                }
                break;
            case GroupClassPlaylistEvent.MODE_STOP:
                if (!Empty.is(event.playlistId)) {
                    // clear old jobs and set END light immediately
                    DigitalSignageApp.getJobManager().cancelJobsInBackground(null, TagConstraint.ANY, "QlcControl");

                    DigitalSignageApp.getJobManager().addJobInBackground(new QlcControlJob(event.playlistId, deviceId, "END", null, QlcButtonStatus.offAndEnable));
                    offLightAfterDelay(event.playlistId, false);
                }
                // fall through
            case GroupClassPlaylistEvent.MODE_SOFT_STOP:
                // Shared by MODE_STOP and MODE_SOFT_STOP: the compositor is stopped and dropped,
                // or the END timer is cancelled and the enable guard reset for the next MODE_INIT.
                if (isAutoPlaylist) {
                    if (compositor != null) {
                        compositor.stop();
                        compositor = null;
                    }
                } else {
                    stdPlaylistLightEndCancel();
                    stdPlaylistQlcEnabled = false;
                }

                // Restarts the idle countdown from the full duration once the class has ended.
                if (screenDurationCounter != null) screenDurationCounter.resetAndResume();
                break;
        }
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void moveAppToBackground(MoveAppToBackgroundEvent event) {
        DigitalSignageApp.moveAppToBackground(this);
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void showFragmentForegroundEvent(ShowFragmentForegroundEvent event) {
        if (event.type == ShowFragmentForegroundEvent.TYPE_QR) {
            // The event's hide flag is inverted into the open argument.
            showQrFragment((String) event.data, !event.hide);
        }
    }

    public void showQrFragment(String data, boolean open) {
        Log.d(TAG, "showQrEvent: " + open + " " + mQrFragment);

        if (open) {
            FragmentManager fragmentManager = getSupportFragmentManager();

            // If the tagged fragment is already a visible QrFragment, opening again is ignored
            // instead of stacking a second overlay.
            if (mQrFragment != null) {
                Fragment findQrFragment = fragmentManager.findFragmentByTag("QrFragment");
                if (findQrFragment instanceof QrFragment && findQrFragment.isVisible()) {
                    return;
                }
            }

            mQrFragment = QrFragment.create(data);

            // Adding to the back stack under "QrFragment" is what makes the back stack listener
            // pause gestures and the timer. commitAllowingStateLoss lets the change go through
            // even after the activity state was saved.
            fragmentManager.beginTransaction()
                    .addToBackStack("QrFragment")
                    .replace(R.id.announce_fragment, mQrFragment, "QrFragment")
                    .commitAllowingStateLoss();
        } else {
            // Closing removes the fragment and pops the stack. The emptied stack then triggers the
            // listener, which clears mQrFragment and resumes gestures and the timer.
            if (mQrFragment != null && mQrFragment.isAdded()) {
                FragmentManager fragmentManager = getSupportFragmentManager();

                fragmentManager.beginTransaction()
                        .remove(mQrFragment)
                        .commitAllowingStateLoss();

                fragmentManager.popBackStack();
            }
        }
    }

    private void stdPlaylistLightEndSchedule() {
        // Cancelling first keeps at most one END task pending.
        stdPlaylistLightEndCancel();
        Log.d(TAG, "stdPlaylistLightEndSchedule: " + stdPlaylistDuration);
        // run light end qlc hook after duration time
        Runnable scheduleLightEndFuture = () -> {
            Log.d(TAG, "scheduleLightEndFuture.run(): " + stdPlaylistDuration);
            DigitalSignageApp.getJobManager().addJobInBackground(new QlcControlJob(playlist._id, deviceId, "END", null, QlcButtonStatus.offAndEnable));

            offLightAfterDelay(playlist._id, true);
        };
        // A duration of 2700 fires the task after 45 minutes.
        stdPlaylistLightEndFuture = BackgroundManager.getInstance().postDelayed(scheduleLightEndFuture, stdPlaylistDuration, TimeUnit.SECONDS);
    }

    private void stdPlaylistLightEndCancel() {
        if (stdPlaylistLightEndFuture != null && !stdPlaylistLightEndFuture.isCancelled()) {
            Log.d(TAG, "stdPlaylistLightEndCancel: ");
            // cancel(true) may interrupt a running task. Nulling the field makes
            // jsOnRequestPlaylistState report not playing.
            stdPlaylistLightEndFuture.cancel(true);
            stdPlaylistLightEndFuture = null;
        }
    }

    private void setupCompositor() {
        // Without a playlist no new compositor is built.
        if (playlist == null) return;

        compositor = new ShowCompositorNew(playlist, deviceId);

        // The timeline waits 5000 ms and then 10000 ms, and runs a lights step "C" for 5000 ms. It
        // then runs the playlist's work and rest items, followed by lights steps "STOP" for 5000
        // ms and "END" for 0 ms, and finally calls compositorFinish.
        compositorGetReadyTask = compositor.waitTask(5000L);

        compositor.waitTask(10000L);

        compositor
                .lights("", "C", 5000L)
                // workout items
                .buildWorkRest(playlist)
                .lights("", "STOP", 5000L)
                .lights("", "END", 0L)
                // calling compositor finish method
                .finish(this::compositorFinish);
    }

    private void compositorFinish() {
        // When the timeline ends, connected users are disconnected from the playlist, the delayed
        // light-off is scheduled and the page's play button is reset.
        GroupPlaylistsPusherManager playlistManager = PusherManager.getInstance().getPlaylistManager();
        if (playlistManager != null) playlistManager.disconnectUsers();

        offLightAfterDelay(playlist._id, true);
    }

    private void offLightAfterDelay(String playlistId, boolean notifyUi) {
        Log.d(TAG, "offLightAfterDelay: " + preferences.getEndLightDuration());
        // The end-light preference is in minutes and is converted to milliseconds, so 5 becomes
        // 300000.
        BackgroundManager.getInstance().offLightAfterDelayAdd(playlistId, deviceId, TimeUnit.MINUTES.toMillis(preferences.getEndLightDuration()));
        if (notifyUi) setPlaylistButtonState(playlistId, false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The counter follows the activity lifecycle so time does not run out while the activity
        // is paused.
        if (screenDurationCounter != null) screenDurationCounter.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (screenDurationCounter != null) screenDurationCounter.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are also forwarded to the counter and, in counter builds, to the file upload
        // helper that started the request.
        if (screenDurationCounter != null) screenDurationCounter.onActivityResult(requestCode);
        if (mFileUploadModule != null) {
            mFileUploadModule.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (mFileUploadModule != null) {
            mFileUploadModule.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Timers and the compositor are stopped so nothing scheduled by this activity fires after
        // it is gone. A pending END light for a standard playlist is dropped rather than sent.
        if (screenDurationCounter != null) {
            screenDurationCounter.onDestroy();
            screenDurationCounter = null;
        }
        if (compositor != null) {
            compositor.release();
            compositor = null;
        }
        stdPlaylistLightEndCancel();
        // History and cookies are cleared so the next session starts without the previous page
        // state.
        webview.clearHistory();
        WebUtils.clearCookies(this);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open popup first, then walks the page's history, and only leaves the
        // activity when there is no history left.
        if (popup != null) {
            jsOnClosePopup();
            return;
        }
        if (webview.canGoBack()) {
            webview.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {
        WebSettings settings = webview.getSettings();
        settings.setAllowFileAccessFromFileURLs(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setAllowUniversalAccessFromFileURLs(true);
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);

        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);

        String userAgentExtra = "";
        if (!Empty.is(userAgentExtra)) {
            settings.setUserAgentString(settings.getUserAgentString() + " " + userAgentExtra);
        }

        // mimic web chrome
        settings.setSaveFormData(false);
        webview.clearFormData();
        // The autofill API exists only from Android O, so older versions skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webview.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        }

        // Mixed content and cookie handling are set through the shared helper, the same way the
        // popup does it.
        WebUtils.applyMixedContent(webview, settings);
        WebUtils.allowCookies(webview);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every touch reaches the detector and the idle counter before the view hierarchy, so
        // touches inside the web page still count as activity; super still delivers the event.
        if(gestureDetector!=null) gestureDetector.onTouchEvent(ev);
        if(screenDurationCounter!=null) screenDurationCounter.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    private void loadUrl(String url) {
        // The bridge is added before loading so the page's scripts can reach it from the first
        // load.
        jsInterface = new ZFNMobile(this, this, preferences.getToken());
        webview.addJavascriptInterface(jsInterface, "ZFNMobile");

        webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any SSL error cancels that request instead of proceeding.
                handler.cancel();
            }
        });

        L.d(TAG, "loadUrl: " + url);
        webview.loadUrl(url);
    }

    // --------------
    // webview
    // --------------

    @Override
    public void jsOnScreensaverStateChanged(boolean screensaver) {
        // The page reports its own screensaver state: the idle timer pauses while it shows and
        // restarts from the full duration when it hides.
        if(screenDurationCounter==null) return;

        if (screensaver) {
            screenDurationCounter.pauseTimer();
        } else {
            screenDurationCounter.resetAndResume();
        }
    }

    @Override
    public void jsOnRequestPlaylistState(final String playlistId) {
        boolean isPlaying = false;

        GroupPlaylistsPusherManager playlistManager = PusherManager.getInstance().getPlaylistManager();
        // A playlist counts as playing only if the pusher manager holds the same id and is not
        // released. Then either the compositor for that id is unfinished, or the standard END task
        // is still pending.
        if(playlistManager != null && playlistId.equals(playlistManager.mPlaylistId) && !playlistManager.mIsReleased){
            if (isAutoPlaylist) {
                if (compositor != null && playlistId.equals(compositor.getPlaylistId())) {
                    isPlaying = !compositor.isFinished();
                }
            } else {
                isPlaying = stdPlaylistLightEndFuture!=null && !stdPlaylistLightEndFuture.isCancelled() && !stdPlaylistLightEndFuture.isDone();
            }
        }

        setPlaylistButtonState(playlistId, isPlaying);
    }

    private void setPlaylistButtonState(final String playlistId, final boolean isPlaying) {
        // Finishing is checked before posting and again when the posted code runs, since the
        // activity may start finishing in between.
        if (isFinishing()) return;

        runOnUiThread(() -> {
            if (isFinishing()) return;
            jsInterface.updatePlaylistState(webview, playlistId, isPlaying);
        });
    }

    @Override
    public void jsOnOpenPopup(final String url, final int margin) {
        if (isFinishing()) return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A new popup replaces any existing one, which is removed and destroyed first.
                if (popup != null) {
                    root.removeView(popup);
                    popup.destroy();
                }
                popup = new WebViewCompat(ScreensaverActivity.this);
                WebSettings settings = popup.getSettings();
                settings.setJavaScriptEnabled(true);
                settings.setDomStorageEnabled(true);

                // mimic web chrome
                settings.setSaveFormData(false);
                popup.clearFormData();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    popup.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
                }

                settings.setLoadWithOverviewMode(true);
                settings.setUseWideViewPort(true);

                String userAgentExtra = "";
                if (!Empty.is(userAgentExtra)) {
                    settings.setUserAgentString(settings.getUserAgentString() + " " + userAgentExtra);
                }
                // Setting a WebViewClient makes links load inside the popup rather than being
                // handed to another app.
                popup.setWebViewClient(new WebViewClient());
                WebUtils.allowCookies(popup);
                WebUtils.applyMixedContent(popup, settings);

                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                // Layout margins are in pixels, so a margin of 120 leaves a 120 px strip of the
                // main page visible above the popup.
                params.topMargin = margin;
                root.addView(popup, params);

                popup.loadUrl(url);
            }
        });
    }

    @Override
    public void jsOnClosePopup() {
        // Nothing happens without an open popup; otherwise closing is posted to the UI thread.
        if(popup==null) return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Loading, cache, history and cookies are cleared even when the activity is
                // finishing. View removal and system UI hiding happen only when it is not
                // finishing.
                popup.stopLoading();
                popup.clearCache(true);
                popup.clearHistory();
                WebUtils.clearCookies(ScreensaverActivity.this);

                if (isFinishing()) return;
                SystemUtils.hideSystemUI(ScreensaverActivity.this, isKiosk);
                root.removeView(popup);
                popup.destroy();
                popup = null;
            }
        });
    }

    public static void start(Context context) {
        // FLAG_ACTIVITY_CLEAR_TOP reuses an existing instance in the task and clears activities
        // above it, instead of stacking a second screensaver.
        Intent i = new Intent(context, ScreensaverActivity.class);
        // prevent from starting duplicate activities
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(i);
    }
}
