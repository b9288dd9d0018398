/*
 * Runs the signage app's background work after login: it keeps a wake lock, listens on the event
 * bus and the push channel, polls the server through background jobs, and drives the background
 * audio player, course announcements and the queue screen. Startup waits for the
 * DiskCacheInitCompleted event or a call to login(); either path reaches onAppStarted, and
 * release() takes apart what it built. A single-thread scheduler re-runs a 15-second check of
 * working hours and the active timeslot, and also runs course announcements and delayed light-off
 * commands. Server results come back as bus events whose handlers store mDevice and mPlaylist and
 * feed the audio player. allowTimeslotChangeCheck holds timeslot switching back while a new
 * playlist is still downloading.
 */
package de.belvirel.background;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import androidx.fragment.app.FragmentManager;

import com.birbit.android.jobqueue.JobManager;
import com.birbit.android.jobqueue.TagConstraint;
import com.alsavio.AudioMixer;
import com.alsavio.ExoPlayerBackground;

import de.belvirel.BuildConfig;
import de.belvirel.DigitalSignageApp;
import de.belvirel.FlavorManager;
import de.belvirel.R;
import de.belvirel.ShowFragmentForegroundEvent;
import de.belvirel.api.PingClient;
import de.belvirel.api.RestClient;
import de.belvirel.cache.MediaCache;
import de.belvirel.cache.PlaylistCache;
import de.belvirel.database.AppDatabase;
import de.belvirel.database.model.CourseDB;
import de.belvirel.events.ConnectionResumedEvent;
import de.belvirel.events.DeviceSearchResultEvent;
import de.belvirel.events.DiskCacheInitCompleted;
import de.belvirel.events.MessageEvent;
import de.belvirel.events.MoveAppToBackgroundEvent;
import de.belvirel.events.PauseShowEvent;
import de.belvirel.events.PlaylistChangedEvent;
import de.belvirel.events.PlaylistDownloadFinishedEvent;
import de.belvirel.events.PlaylistSearchResultEvent;
import de.belvirel.events.PoiSearchResultEvent;
import de.belvirel.events.ShowMessageDialogEvent;
import de.belvirel.events.TimeslotChangedEvent;
import de.belvirel.events.WebCacheClearEvent;
import de.belvirel.events.show.ResumeShowEvent;
import de.belvirel.helper.DeviceUuidFactory;
import de.belvirel.helper.PlaylistManager;
import de.belvirel.helper.Preferences;
import de.belvirel.interfaces.HotelApp;
import de.belvirel.interfaces.MusicPlaylistProvider;
import de.belvirel.jobs.AppUpdateJob;
import de.belvirel.jobs.GetDevicesQueryJob;
import de.belvirel.jobs.GetForegroundPlaylistJob;
import de.belvirel.jobs.GetLivestreamStatusJob;
import de.belvirel.jobs.GetMediaJob;
import de.belvirel.jobs.GetPlaylistForDeviceJob;
import de.belvirel.jobs.GetPoiJob;
import de.belvirel.jobs.LoadCoursesJob;
import de.belvirel.jobs.ProxyUpdateWork;
import de.belvirel.jobs.QlcControlJob;
import de.belvirel.model.Device;
import de.belvirel.model.playlist.Playlist;
import de.belvirel.queue.QueueManager;
import de.belvirel.ui.MainActivity;
import de.belvirel.ui.login.LoginActivity;
import de.lorletec.api.events.PauseResumeBgAudio;
import de.lorletec.api.jobs.BaseJob;
import de.lorletec.api.model.playlist.Livestream;
import de.lorletec.api.model.playlist.PlaylistHoursScheduleItem;
import de.lorletec.api.model.pusher.PusherPlaylistUpdateData;
import de.lorletec.api.model.qlc.QlcButtonStatus;
import de.lorletec.common.utils.Compare;
import de.lorletec.common.utils.Empty;
import de.lorletec.common.utils.L;
import de.lorletec.common.utils.SystemUtils;
import de.lorletec.nonapi.SongPlaylist;
import de.dravaro.Rooms;
import de.dravaro.RoomsPlaylistEvent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.DateTime;
import org.joda.time.LocalDateTime;

/**
 * Push-channel callbacks from PusherManager arrive through the pusherEvent methods below and
 * mostly turn into the same polls the scheduler and the ping callback start.
 */
public class BackgroundManager implements PusherManager.PusherEvents {

    private static final String TAG = "DBG.BackgroundManager";
    /**
     * When true, a few lifecycle steps are logged through L.d; other log lines are always written.
     */
    private static final boolean DEBUG = true;

    private static final int COURSES_LOAD_MINUTES = 10;
    /**
     * 10 minutes is 600 seconds; the same window sets how far ahead a course is announced and how
     * often courses are polled.
     */
    private static final long COURSES_ANNOUNCE_BEFORE_SECONDS = TimeUnit.MINUTES.toSeconds(COURSES_LOAD_MINUTES);

    /**
     * The timeslot check re-arms itself with this delay, so one check starts 15 seconds after the
     * previous one ends.
     */
    private static final int TIMESLOT_CHANGE_CHECK_FREQUENCY_SEC = 15;

    /**
     * Set by initialize(); getInstance() returns null until initialize() has been called.
     */
    private static volatile BackgroundManager INSTANCE;

    /**
     * These random tags are fixed for the lifetime of the instance, so cancelAndAddJob can cancel
     * the pending job of the same kind before it enqueues a new one.
     */
    private final String jobLsId = UUID.randomUUID().toString();
    private final String jobIdGetPoi = UUID.randomUUID().toString();
    private final String jobIdgetDevice = UUID.randomUUID().toString();
    private final String jobIdgetPlaylist = UUID.randomUUID().toString();

    /**
     * Guards onAppStarted so that the cache-init path and the login path do not start twice;
     * release() clears it so a later login can start again.
     */
    private boolean isInit;
    private boolean isLoggedIn;
    /**
     * Set once a restart alarm has been scheduled, which stops closeAndScheduleAppIfRequired from
     * scheduling again until isLaunched() clears it.
     */
    private boolean scheduled;
    private final  Context mAppContext;

    private de.belvirel.model.Device mDevice;
    private Playlist mPlaylist;

    private QueueManager mQueueManager;

    private String jobIdForegroundPlaylist;
    private Rooms mRooms;

    // member intern
    private PowerManager.WakeLock wakeLock;
    /**
     * Id of the timeslot last applied; an empty string means no timeslot matched, and null (at
     * start or after resetTimeSlot) means nothing has been applied yet.
     */
    private String timeslotId;

    /**
     * Created in onAppStarted, or on demand by postDelayed and scheduleAtFixedRate; release()
     * shuts it down and sets it to null, which also ends the self-rescheduling timeslot check.
     */
    private ScheduledThreadPoolExecutor scheduler;
    private ScheduledFuture<?> lightsOffFuture;
    /**
     * Non-null only while course polling is switched on; courseNextAnnounceCheck reads it as that
     * switch.
     */
    private ScheduledFuture<?> loadClassesFuture;

    /**
     * Maps each scheduled announcement to the courses it will show; the lists are the same objects
     * the announcements hold, so pruning a list here changes what that announcement posts.
     */
    private HashMap<ScheduledFuture<?>, ArrayList<CourseDB>> classesAnnounceFuture;

    private final EventBus bus;
    private final Preferences preferences;

    /**
     * False before startup, while a new playlist is fetched and downloaded, and after release;
     * true again after PlaylistDownloadFinishedEvent for the current playlist or when
     * updateChangedContent finds no full update is needed.
     */
    private final AtomicBoolean allowTimeslotChangeCheck;
    // Wenn manuell Pause gedrückt wurde
    private final AtomicBoolean manuallyPaused;

    /**
     * Kept as a field so updateClassAnnounce schedules and removes the same Runnable object.
     */
    private final Runnable regularPollCourses = () -> pollForCourses(false);

    private final JobManager jobManager;

    // Background Audio player
    private ExoPlayerBackground mBgAudioPlayer;
    /**
     * One mixer is created per manager and handed to every ExoPlayerBackground built in
     * addPlaylistToPlayer.
     */
    public AudioMixer mAudioMixer;

    /**
     * Scheduled with a one-shot delay and re-armed at the end of each run rather than at a fixed
     * rate, so two checks never overlap on the scheduler thread.
     */
    private final Runnable regularCheckTimeslots = new Runnable() {
        @Override
        public void run() {
            PingClient.getInstance().updateState();

            // The working-hours check runs first; if it sends the app to the background, the
            // timeslot check still runs in the same pass.
            closeAndScheduleAppIfRequired();
            timeslotChangeCheck();

            // After release() the field is null, so the chain stops instead of re-arming on a
            // shut-down executor.
            if (scheduler != null) {
                // re-schedule
                scheduler.schedule(regularCheckTimeslots, TIMESLOT_CHANGE_CHECK_FREQUENCY_SEC, TimeUnit.SECONDS);
            }
        }
    };

    /**
     * Only sets up fields and a subscriber; nothing is polled or scheduled until the disk cache
     * reports ready or login() runs.
     */
    public BackgroundManager(final Context context) {
        if (DEBUG) L.d(TAG, "New");

        // The application context is kept, so the manager holds no reference to the Activity or
        // Service that created it.
        this.mAppContext = context.getApplicationContext();
        this.preferences = Preferences.getInstance();
        this.bus = EventBus.getDefault();
        this.jobManager = DigitalSignageApp.getJobManager();
        this.allowTimeslotChangeCheck = new AtomicBoolean(false);
        this.manuallyPaused = new AtomicBoolean(false);

        mAudioMixer = new AudioMixer();

        // This anonymous subscriber is registered apart from this object, so release()
        // unregistering this leaves it in place and every later DiskCacheInitCompleted still
        // reaches it; ASYNC mode runs it on a bus background thread.
        bus.register(new Object() {
            @Subscribe(threadMode = ThreadMode.ASYNC)
            public void onDiskCacheInitCompleted(DiskCacheInitCompleted event) {
                BackgroundManager.this.isLoggedIn = BackgroundManager.this.preferences.isLoggedIn();
                L.d(TAG, "DiskCacheInitCompleted.isLoggedIn:" + BackgroundManager.this.isLoggedIn);
                // A user who is not logged in gets a release() instead of a start, except in
                // testing builds, which start anyway.
                if (!BackgroundManager.this.isLoggedIn && !BuildConfig.IS_TESTING.get()) {
                    BackgroundManager.this.release();
                    return;
                }
                BackgroundManager.this.onAppStarted(false);
            }
        });
    }

    /**
     * Called from the cache-init subscriber with false and from login() with true; loggedIn is
     * passed on to loadAllData, where it only matters for hotel builds.
     */
    private void onAppStarted(final boolean loggedIn) {
        if (this.isInit) return;
        this.isInit = true;

        L.d(TAG, "onAppStarted:");

        // The wake lock is created once and reused; it is acquired without a timeout and stays
        // held until release().
        if (wakeLock == null) {
            PowerManager powerManager = (PowerManager) mAppContext.getSystemService(Context.POWER_SERVICE);
            if (powerManager != null) {
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, mAppContext.getString(R.string.app_name));
                wakeLock.acquire();
            }
        }

        // EventBus throws when the same subscriber registers twice, and a restart after release()
        // would otherwise register again.
        if (!bus.isRegistered(this)) bus.register(this);

        // PUSHER START
        PusherManager.getInstance().init(preferences, bus, this);

        if (DigitalSignageApp.rfidManager != null) DigitalSignageApp.rfidManager.onLogin();

        // Timeslot checks are allowed from here on; until now timeslotChangeCheck returned early.
        allowTimeslotChangeCheck.set(true);

        // On each reconnect the manager posts ConnectionResumedEvent, re-polls with the usual
        // intervals, and lets the audio player, media cache and push channel resume their own
        // network work.
        PingClient.getInstance().setCallback(mAppContext, connected -> {
            L.d(TAG, "PingClient.Connection resumed: " + connected);
            if (!connected) return;

            bus.post(new ConnectionResumedEvent());
            loadAllData(false, false);

            if (mBgAudioPlayer != null) mBgAudioPlayer.onNetworkConnected();
            MediaCache.getInstance().onNetworkConnected();
            PusherManager.getInstance().onNetworkConnected();
        });

        // A new single-thread executor per start; on API 21 and above cancelled tasks are dropped
        // from its queue at once instead of waiting for their delay to pass.
        scheduler = new ScheduledThreadPoolExecutor(1);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            scheduler.setRemoveOnCancelPolicy(true);
        }

        if (DEBUG) L.d(TAG, "regularCheckTimeslots.schedule: ");
        // The first timeslot check runs 15 seconds after startup; later ones are re-armed by the
        // Runnable itself.
        scheduler.schedule(regularCheckTimeslots, TIMESLOT_CHANGE_CHECK_FREQUENCY_SEC, TimeUnit.SECONDS);

        // updateClassAnnounce needs the scheduler created just above, so it must come after it;
        // loadAllData(true, …) then forces the POI and device polls past their interval checks.
        updateClassAnnounce();
        loadAllData(true, loggedIn);
    }

    /**
     * Undoes onAppStarted roughly in reverse and drops the device, playlist and queue, so a later
     * onAppStarted starts from a clean state.
     */
    public void release() {
        this.isInit = false;

        if (mBgAudioPlayer != null) {
            mBgAudioPlayer.release();
            mBgAudioPlayer = null;
        }

        if (loadClassesFuture != null) {
            loadClassesFuture.cancel(true);
            loadClassesFuture = null;
        }

        // Pending course announcements are cancelled one by one before the scheduler itself is
        // shut down.
        if (!Empty.is(classesAnnounceFuture)) {
            Log.d(TAG, "courses release: ");
            for (ScheduledFuture<?> future : classesAnnounceFuture.keySet()) {
                future.cancel(true);
            }
            classesAnnounceFuture.clear();
        }

        this.allowTimeslotChangeCheck.set(false);

        if (scheduler != null) {
            // shutdownNow interrupts a running task and drops queued ones, including the timeslot
            // chain and any light-off command.
            scheduler.shutdownNow();
            scheduler = null;
        }

        PingClient.getInstance().release(mAppContext);
        PusherManager.getInstance().disconnect();
        PlaylistCache.getInstance().release();

        if (DigitalSignageApp.rfidManager != null) DigitalSignageApp.rfidManager.onLogoff();

        bus.unregister(this);

        // The lock reference is cleared only when the lock was held; an unheld lock is kept and
        // reused by the next start.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
        }

        if (mQueueManager != null) {
            mQueueManager.release();
            mQueueManager = null;
        }

        mPlaylist = null;
        mDevice = null;
        L.release();
    }

    /**
     * Prüfe ob Timeslot Wechsel notwendig wird damit die Playlist gewechselt werden kann.
     */
    private void timeslotChangeCheck() {
        // Without a playlist there is no timeslot to compare, so timeslotId keeps its last value.
        if (mPlaylist == null) return;

        // no change on manual pause or disabled timeslot by other update
        if (!allowTimeslotChangeCheck.get() || manuallyPaused.get()) {
            return;
        }

        // The local time is read once so the livestream fallback and the schedule lookup use the
        // same moment.
        LocalDateTime now = LocalDateTime.now();

        // check if we have general live stream subscription for this playlist
        PlaylistHoursScheduleItem newtimeslot = null;
        // A livestream bound to the playlist's timeslot wins over the schedule only when
        // PusherManager knows it is active; when its state is unknown, a GetLivestreamStatusJob is
        // queued, its result reaches onGetLivestreamStatusEvent, and this pass falls back to the
        // scheduled timeslot.
        Livestream livestream = mPlaylist.getLivestreamForTimeslot();
        PusherManager pm = PusherManager.getInstance();

        if (livestream != null) {
            Boolean active = pm.isLivestreamActive(livestream);
            Log.d(TAG, "timeslotChangeCheck: isLivestreamActive: " + active);
            // live streamactive status is not known yet, get the status from server
            if (active == null) {
                jobManager.addJobInBackground(new GetLivestreamStatusJob(livestream._id, jobLsId));
            } else if (active) {
                // livestream is active. set timeslot
                newtimeslot = livestream.timeslot();
                Log.d(TAG, "timeslotChangeCheck: newTimeSlot: " + newtimeslot);
            }
        }
        // Runs every pass, also with a null livestream, so PusherManager can follow the playlist's
        // current livestream.
        pm.updateSubscriptionLivestream(livestream);

        if (newtimeslot == null) {
            newtimeslot = mPlaylist.getTimeslot(now);
        }

        // Example: stored id "a", and the schedule now yields "b": timeslotId becomes "b", the
        // timeslot's music is sent to the player and a sticky TimeslotChangedEvent is posted; a
        // later pass that yields "b" again posts nothing. With no timeslot the id is "", so a
        // stored "" also causes no event.
        String newId = newtimeslot == null ? "" : newtimeslot.getId();
        if (!Compare.equals(newId, timeslotId)) {
            timeslotId = newId;
            L.d(TAG, "current timeslot has been changed, new timeslot id=" + timeslotId);

            addAudioToPlayerTimeslot(newtimeslot);
            // Posted sticky so a subscriber that registers later still receives the current
            // timeslot.
            bus.postSticky(new TimeslotChangedEvent(mPlaylist, newtimeslot));
        }
    }

    /**
     * Clears the stored id so the next timeslotChangeCheck compares the current timeslot against
     * no stored id.
     */
    public void resetTimeSlot() {
        timeslotId = null;
    }


    /////////////////////////  COURSES  ///////////////////////////////////////////////////

    // Prüfe ob nächste Kurse anfallen und setze Message in MQ zum Banner einblenden

    private void courseNextAnnounceCheck() {
        // Runs after each course load; it brings the scheduled announcements in line with today's
        // courses from the database, keyed by seconds until start, and each announcement fires 600
        // seconds before its courses begin.
        Log.d(TAG, "courseNextAnnounceCheck");

        if (loadClassesFuture == null) {
            // канал выключен в настройках, всё очистили уже
            return;
        }

        if (mDevice == null || !mDevice.isApproved()) {
            return;
        }

        if (scheduler == null) return;

        // Outside working hours, when the setting asks for them, nothing is scheduled or
        // cancelled.
        if (preferences.isConsideringWorkingHours()
                && !mDevice.isWorkingHours(DateTime.now(), null)) {
            return;
        }
        Log.d(TAG, "courseNextAnnounceCheck:::");

        HashMap<Integer, ArrayList<CourseDB>> map = AppDatabase.getInstance().getCoursesListToday();
        // An empty result means no courses are left today, so every pending announcement is
        // cancelled.
        if (Empty.is(map)) {
            Log.d(TAG, "no future courses. Cancel all");
            // no future courses today. Cancel all future
            if (!Empty.is(classesAnnounceFuture)) {
                for (ScheduledFuture<?> future : classesAnnounceFuture.keySet()) {
                    future.cancel(true);
                }
                classesAnnounceFuture.clear();
            }
            return;
        }

        // создали контейнер будильников, если не создавали раньше
        if (classesAnnounceFuture == null) {
            classesAnnounceFuture = new HashMap<>();
        }

        // get saved IDs
        HashSet<String> ids = new HashSet<>();
        // Ids of all courses still in the database, used to drop courses that vanished from an
        // announcement already due soon.
        for (ArrayList<CourseDB> list : map.values()) {
            for (CourseDB course : list) {
                ids.add(course.getId());
            }
        }

        // Futures are collected here and removed after the loop, since removing map entries while
        // iterating entrySet would throw ConcurrentModificationException.
        HashSet<ScheduledFuture<?>> cancel = new HashSet<>();

        // An announcement due within the next 600 seconds is kept and only pruned; one further
        // out, or one whose delay is already negative, is cancelled. Example: a future with 300
        // seconds left is kept, one with 900 seconds left is cancelled.
        for (Map.Entry<ScheduledFuture<?>, ArrayList<CourseDB>> entry : classesAnnounceFuture.entrySet()) {
            ScheduledFuture<?> future = entry.getKey();
            long timeStart = future.getDelay(TimeUnit.SECONDS);
            // Если этот будильник не в прошлом также она не позже N минут от сейчас, то оставить его
            if (timeStart >= 0 && timeStart < COURSES_ANNOUNCE_BEFORE_SECONDS) {
                ArrayList<CourseDB> courses = entry.getValue();
                Iterator<CourseDB> iterator = courses.iterator();
                while (iterator.hasNext()) {
                    CourseDB course = iterator.next();
                    if (!ids.contains(course.getId())) {
                        // no such course anymore. Remove
                        Log.d(TAG, "courseNextAnnounceCheck.not exist in CMS. Remove: " + course.getId());
                        // Removing through the iterator lets the list shrink while it is being
                        // walked.
                        iterator.remove();
                    }
                }

                // An announcement left with no courses has nothing to show, so it is cancelled and
                // marked for removal.
                if (Empty.is(courses)) {
                    Log.d(TAG, "courseNextAnnounceCheck.cancel future: ");
                    // этот будильник больше ничего не оповещает
                    future.cancel(true);
                    // помечаем на удаление из мапы
                    cancel.add(future);
                }
                continue;
            }

            // Иначе удалим будильник. В начало мапы попал будильник когда больше чем за N минут до события
            // Либо уже пришел, но не отработал
            Log.d(TAG, "courseNextAnnounceCheck.cancel future > " + COURSES_LOAD_MINUTES + "min: " + future.getDelay(TimeUnit.SECONDS));
            future.cancel(true);
            cancel.add(future);
        }

        if (!Empty.is(cancel)) {
            for (ScheduledFuture<?> future : cancel) {
                classesAnnounceFuture.remove(future);
            }
        }

        // go, schedule another

        for (Map.Entry<Integer, ArrayList<CourseDB>> entry : map.entrySet()) {

            // удоляем курсы, что произойдут за 10 минут. Не берем их, их уже назначили в менеджере
            // будем брать только те, что больше чем через неполных 10 минут

            Integer secondsUntilStart = entry.getKey();
            // Example: courses 300 seconds away are skipped here; courses 1800 seconds away get an
            // announcement in 1800 − 600 = 1200 seconds.
            if (secondsUntilStart < COURSES_ANNOUNCE_BEFORE_SECONDS) {
                Log.d(TAG, "CourseAnnounce.don't add in:" + secondsUntilStart + " count:" + entry.getValue().size());
                continue;
            }

            final ArrayList<CourseDB> courses = entry.getValue();
            // The announcement posts the whole group of courses sharing that start offset as one
            // foreground course fragment.
            CourseAnnounce announce = new CourseAnnounce(entry.getValue()) {
                @Override
                public void run() {
                    Log.d(TAG, "CourseAnnounce.run: " + courses.get(0).getStart());
                    if (Empty.is(courses) || bus == null) return;
                    bus.post(new ShowFragmentForegroundEvent(ShowFragmentForegroundEvent.TYPE_COURSE, courses));
                }
            };

            // выставляем наш будильник на начало курса, минус 10 минут,
            // единый будильник будет показывать все курсы в этом промежутке времени
            ScheduledFuture<?> future = scheduler.schedule(announce, secondsUntilStart - COURSES_ANNOUNCE_BEFORE_SECONDS,
                    TimeUnit.SECONDS);

            // Stored so later checks can prune or cancel this announcement and release() can
            // cancel it.
            classesAnnounceFuture.put(future, courses);
        }

    }

    ///////////////////////////////////////////////////////////////////////////////////////

    public void login(final Activity activity) {
        // Marking the user logged in first lets the polls started from onAppStarted pass
        // pollingServerDisabled().
        this.isLoggedIn = true;

        final boolean canRun;
        // Keine Cache-Init falls keine Caches benötigt werden
        if (preferences.allowCache()) {
            // When caching is allowed, onAppStarted runs here only if MediaCache.init returns
            // true; without caching it always runs.
            canRun = MediaCache.getInstance().init(activity, true);
        } else {
            canRun = true;
        }
        if (canRun) onAppStarted(true);

        // MainActivity is started directly on the main thread and posted through runOnUiThread
        // from any other thread.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            MainActivity.start(activity);
        } else {
            activity.runOnUiThread(() -> MainActivity.start(activity));
        }

        // update rfid for new login
        if (DigitalSignageApp.rfidManager != null) {
            // The RFID manager gets the POI and project of the new login.
            DigitalSignageApp.rfidManager.login(preferences.getPoiId(), preferences.getProjectId());
        }
    }

    public void logoff() {
        // Order matters: preferences and database are wiped first, release() then stops polling,
        // push and scheduling, and only then are the service stopped and the login screen opened.
        this.isLoggedIn = false;

        preferences.logoff();
        AppDatabase.getInstance().clear();

        release();

        PhoenixService.stop(mAppContext);

        LoginActivity.start(mAppContext);

        ProxyUpdateWork.update(mAppContext);
    }

    /**
     * Hotel builds refresh their flavor cache only when not in the middle of logging in; other
     * builds poll POI and device, forced when onStart is true. An app update check is queued in
     * every case.
     */
    private void loadAllData(final boolean onStart, final boolean loggingIn) {
        Log.d(TAG, "loadAllData: " + onStart + " " + loggingIn);

        if (BuildConfig.IS_HOTEL_APP) {
            if (!loggingIn) FlavorManager.updateCache(jobManager, onStart, loggingIn);
        } else {
            pollForPoiChange(onStart);
            pollForDeviceChange(onStart);

        }

        jobManager.addJobInBackground(new AppUpdateJob(0, null));
    }

    private void pollForPoiChange(boolean forceUpdateNow) {
        // Unless forced, a poll is skipped while its interval has not passed; the interval is
        // marked passed before the POI id is checked, so an empty id still starts a new interval.
        if (pollingServerDisabled() || (!forceUpdateNow && preferences.isGetPoiIntervalNotPassed())) {
            return;
        }

        preferences.setGetPoiIntervalPassed();

        String poiId = preferences.getPoiId();
        if (Empty.is(poiId)) return;

        L.d(TAG, "pollForPoiChange");
        cancelAndAddJob(new GetPoiJob(poiId, jobIdGetPoi));
    }

    public void pollForDeviceChange(final boolean forceUpdateNow) {
        // Same interval rule as the POI poll; a device without a UUID is not polled.
        if (pollingServerDisabled() || (!forceUpdateNow && preferences.isGetDeviceIntervalNotPassed())) {
            return;
        }

        preferences.setGetDeviceIntervalPassed();

        UUID deviceUUID = DeviceUuidFactory.getDeviceUuid(mAppContext);
        if (deviceUUID == null) return;

        L.d(TAG, "pollForDeviceChange");
        cancelAndAddJob(new GetDevicesQueryJob(deviceUUID, jobIdgetDevice));
    }

    /**
     * Only an approved device reacts to a single changed media item; it first refreshes the
     * playlist from PlaylistManager, then queues a GetMediaJob for that item in that playlist.
     */
    private void getMediaChange(final String mediaId) {
        if (pollingServerDisabled() || mDevice == null || !mDevice.isApproved()) {
            return;
        }

        PlaylistManager.getInstance().getPlaylist(mAppContext, false, (newPlaylist, alternate, foreground) -> {
            mPlaylist = newPlaylist;

            addAudioToPlayerPlaylist(newPlaylist);

            if (newPlaylist == null) return;
            L.d(TAG, "getMediaChange");
            jobManager.addJobInBackground(new GetMediaJob(mediaId, newPlaylist.getId(), null));
        });
    }

    private void pollForCourses(boolean forceUpdateNow) {
        // Course polling needs the course build flag, server polling, an approved device and the
        // announcement setting; forceUpdateNow is passed on to the job.
        if (!BuildConfig.COURSES_ENABLED || pollingServerDisabled()) return;
        if (mDevice == null || !mDevice.isApproved() || !preferences.showClassAnnounce()) {
            return;
        }

        String poiId = preferences.getPoiId();
        if (Empty.is(poiId)) return;

        L.d(TAG, "pollForCourses");
        jobManager.addJobInBackground(new LoadCoursesJob(poiId, forceUpdateNow));
    }

    /**
     * Timeslot switching is turned off here and stays off until a finished download or
     * updateChangedContent turns it on again, so the old timeslot keeps playing meanwhile.
     */
    private void pollForPlaylistChange() {
        if (pollingServerDisabled() || mDevice == null || !mDevice.isApproved()) {
            return;
        }

        String deviceId = mDevice.getId();
        if (Empty.is(deviceId)) return;

        L.d(TAG, "pollForPlaylistChange:");

        // disable timeslot change check until new playlist is downloaded
        allowTimeslotChangeCheck.set(false);

        PlaylistManager.getInstance().getPlaylist(mAppContext, false, (newPlaylist, alternate, foreground) -> {
            mPlaylist = newPlaylist;

            addAudioToPlayerPlaylist(mPlaylist);

            // The device job is queued after the local playlist has been applied, replacing any
            // pending one with the same tag.
            cancelAndAddJob(new GetPlaylistForDeviceJob(deviceId, jobIdgetPlaylist));
        });
    }


    @Subscribe
    public void onGetForegroundPlaylistEvent(GetForegroundPlaylistJob.GetForegroundPlaylistEvent event) {
        // Only a foreground playlist is applied; it replaces mPlaylist and its media are loaded
        // into the playlist cache without a forced refresh.
        PlaylistManager.getInstance().getPlaylist(mAppContext, false, (newPlaylist, alternate, foreground) -> {
            if (!foreground || newPlaylist == null) return;
            Log.d(TAG, "onGetForegroundPlaylistEvent: " + newPlaylist._id);
            mPlaylist = newPlaylist;
            addAudioToPlayerPlaylist(newPlaylist);

            PlaylistCache.getInstance().loadPlaylist(mAppContext, mPlaylist.getId(), false);
        });
    }


    /**
     * Room commands apply to the foreground playlist; stop, pause and resume act only when
     * PlaylistManager's current playlist is in the foreground and has the event's playlist id.
     */
    @Subscribe
    public void onRoomsEvent(RoomsPlaylistEvent event) {
        Log.d(TAG, "onRoomsEvent: " + event.eventType);

        switch (event.eventType) {
            case playlist_start:
                // Starting a playlist ends any manual pause and resumes background audio before
                // the foreground job is queued under the shared lazy tag.
                manuallyPaused.set(false);
                if (mBgAudioPlayer != null) mBgAudioPlayer.pauseResume(false);

                cancelAndAddJob(new GetForegroundPlaylistJob(event.playlistId, getJobIdForegroundPlaylist()));
                break;

            case playlist_stop:
                // The pending foreground job is cancelled by the same tag used at start, so a late
                // result cannot bring the stopped playlist back.
                jobManager.cancelJobsInBackground(null, TagConstraint.ALL, getJobIdForegroundPlaylist());
                PlaylistManager.getInstance().getPlaylist(mAppContext, false, (newPlaylist, alternate, foreground) -> {
                    if (foreground && newPlaylist != null && Compare.equals(newPlaylist._id, event.playlistId)) {
                        Log.d(TAG, "playlist_stop: " + newPlaylist._id);

                        // Clearing the foreground playlist and reading again yields the regular
                        // playlist, which then becomes current with no timeslot.
                        PlaylistManager.getInstance().setForegroundPlaylist(null);
                        PlaylistManager.getInstance().getPlaylist(mAppContext, false, (newPlaylist1, alternate1, foreground1) -> {
                            mPlaylist = newPlaylist1;
                            addAudioToPlayerPlaylist(newPlaylist1);

                            bus.post(new TimeslotChangedEvent(mPlaylist, null));
                            manuallyPaused.set(false);
                            if (mBgAudioPlayer != null) mBgAudioPlayer.pauseResume(false);
                        });
                    }
                });
                break;

            case playlist_pause:
                PlaylistManager.getInstance().getPlaylist(mAppContext, false, (newPlaylist, alternate, foreground) -> {
                    if (foreground && newPlaylist != null && Compare.equals(newPlaylist._id, event.playlistId)) {
                        Log.d(TAG, "playlist_pause: " + newPlaylist._id);

                        // Setting manuallyPaused also blocks timeslotChangeCheck and later resume
                        // requests until a start, stop or resume clears it.
                        manuallyPaused.set(true);
                        if (mBgAudioPlayer != null) mBgAudioPlayer.pauseResume(true);
                        bus.post(new PauseShowEvent());
                    }
                });
                break;

            case playlist_resume:
                PlaylistManager.getInstance().getPlaylist(mAppContext, false, (newPlaylist, alternate, foreground) -> {
                    if (foreground && newPlaylist != null && Compare.equals(newPlaylist._id, event.playlistId)) {
                        Log.d(TAG, "playlist_resume: " + newPlaylist._id);

                        manuallyPaused.set(false);
                        if (mBgAudioPlayer != null) mBgAudioPlayer.pauseResume(false);
                        bus.post(new ResumeShowEvent());
                    }
                });
                break;
        }
    }

    @Subscribe
    public void onGetLivestreamStatusEvent(GetLivestreamStatusJob.GetLivestreamStatusEvent event) {
        PusherManager.getInstance().updateLivestreamStatus(event.result);
    }

    @Subscribe
    public void onPauseResumeBgAudio(PauseResumeBgAudio event) {
        // A pause request is always applied, while a resume is ignored during a manual pause.
        if (mBgAudioPlayer == null) return;

        if (event.pause) {
            mBgAudioPlayer.pauseResume(true);
        } else if (!manuallyPaused.get()) {
            mBgAudioPlayer.pauseResume(false);
        }
    }

    @Subscribe
    public void onLoadCoursesEvent(LoadCoursesJob.LoadCoursesEvent event) {
        courseNextAnnounceCheck();
    }

    @Subscribe
    public void onDeviceSearchResultEvent(DeviceSearchResultEvent event) {
        // A device missing on the server leads to the same full logoff as a delete pushed by the
        // server.
        if (!event.isFound()) {
            // Auf dem Server wurde das Device gelöscht -> Logout
            pusherEventDeviceDelete();
            return;
        }

        mDevice = event.device;

        L.d(TAG, "device found, Id " + mDevice.getId() + " approved: " + mDevice.isApproved() + " setup_id:" + mDevice.device_setup_id);

        // The push channel connects for every device found, approved or not; only an approved
        // device gets the playlist poll and the queue.
        PusherManager.getInstance().connect(mDevice);
        addAudioToPlayerDevice(mDevice);

        if (mDevice.isApproved()) {
            // прочитать текущую опубликованную playlist
            pollForPlaylistChange();
            subscribeToRoomsChannels();
            updateQueue();
        } else {
            bus.post(new MessageEvent(mAppContext.getString(R.string.msg_created_waiting_approval), false));
        }

        // Forced on every result; pollForCourses itself returns for an unapproved device.
        pollForCourses(true);
    }

    @Subscribe
    public void onPoiSearchResultEvent(PoiSearchResultEvent event) {
        if (!event.isFound()) {
            // POI auf dem Server nicht gefunden
            return;
        }

        // The POI is passed to the push channel, and the queue is re-evaluated because its setting
        // can change with the POI.
        L.d(TAG, "poi found, Id: " + event.poi);
        PusherManager.getInstance().updatePoi(event.poi);
        updateQueue();
    }

    @Subscribe
    public void onPlaylistSearchResultEvent(PlaylistSearchResultEvent event) {
        // needFullPlaylistUpdate compares against the old mPlaylist, so it has to run before
        // mPlaylist is overwritten.
        PlaylistManager.getInstance().getPlaylist(mAppContext, true, (newPlaylist, alternate, foreground) -> {
            addAudioToPlayerPlaylist(newPlaylist);

            if (newPlaylist != null) {
                int size = SystemUtils.getSafeLength(newPlaylist.getItems(LocalDateTime.now()));
                L.d(TAG, String.format("playlist found on server: %s count: %s", newPlaylist.getName(), size));
                bus.post(new MessageEvent(mAppContext.getString(R.string.msg_playlist_found, newPlaylist.getName(), size), false));

                boolean needFullUpdate = needFullPlaylistUpdate(event, newPlaylist, mPlaylist);
                mPlaylist = newPlaylist;

                updateChangedContent(needFullUpdate);

            } else {
                // no playlist for this device
                mPlaylist = null;

                // nothing to show
                preferences.setPlaylistDownloaded(false);
                PlaylistManager.getInstance().setAltPlaylist(null, null);

                bus.post(new WebCacheClearEvent());
                bus.postSticky(new TimeslotChangedEvent(null, null));
                // pause playlist cache manager
                PlaylistCache.getInstance().pause(true);

                L.d(TAG, "playlist NOT found for device _id " + mDevice.getId());
                bus.post(new MessageEvent(mAppContext.getString(R.string.msg_playlist_not_found, mDevice.getId()), false));
            }
        });
    }

    @Subscribe
    public void onPlaylistChangedEvent(PlaylistChangedEvent event) {
        PlaylistManager.getInstance().getPlaylist(mAppContext, false, (newPlaylist, alternate, foreground) -> {
            mPlaylist = newPlaylist;
            addAudioToPlayerPlaylist(newPlaylist);
        });
    }

    @Subscribe
    public void onPlaylistDownloadFinishedEvent(PlaylistDownloadFinishedEvent event) {
        // Only the download of the playlist currently held re-enables timeslot switching; finished
        // downloads of older playlists are ignored.
        if (event.playlist == null || mPlaylist == null || !event.playlist.getId().equals(mPlaylist.getId())) return;

        // all media downloaded. we are good to continue with
        // updating images, web and setting new playlist as current
        allowTimeslotChangeCheck.set(true);
    }


    @Override
    public void pusherEventDeviceUpdate() {
        pollForDeviceChange(true);
    }

    @Override
    public void pusherEventDeviceDelete() {
        logoff();
    }


    @Override
    public void pusherEventPoiUpdate() {
        pollForPoiChange(true);
        pollForCourses(true);
    }

    @Override
    public void pusherEventPlaylistUpdate(PusherPlaylistUpdateData eventData) {
        // A change to one media item of the current playlist triggers only a media fetch; any
        // other update polls the whole playlist.
        if (eventData != null && !Empty.is(eventData.mediaId) && mPlaylist != null && mPlaylist.getId().equals(eventData.playlistId)) {
            getMediaChange(eventData.mediaId);
        } else {
            pollForPlaylistChange();
        }
    }

    @Override
    public void pusherEventPostUpdate(final String id, final String category) {
        // News and category updates apply only when the flavor provides a HotelApp; otherwise they
        // are dropped.
        HotelApp hotelApp = FlavorManager.getFlavorApp();
        if (hotelApp == null) return;

        final RestClient restClient = RestClient.getInstance();

        hotelApp.postUpdate(restClient.getNewsItem(id), category, restClient);
    }

    @Override
    public void pusherEventPostDelete(final String id, final String category) {
        HotelApp hotelApp = FlavorManager.getFlavorApp();
        if (hotelApp == null) return;

        hotelApp.postDelete(id, category);
    }

    @Override
    public void pusherEventCategoryDelete(final String category) {
        HotelApp hotelApp = FlavorManager.getFlavorApp();
        if (hotelApp == null) return;

        hotelApp.categoryDelete(category);
    }

    @Override
    public void pusherEventCategoryUpdate(final String categoryId, final String type) {
        HotelApp hotelApp = FlavorManager.getFlavorApp();
        if (hotelApp == null) return;

        hotelApp.categoryUpdate(RestClient.getInstance().getCategory(categoryId), categoryId, type,
                RestClient.getInstance());
    }

    @Override
    public void pusherEventRegisterRfid() {
        // The scan starts only when an RFID manager exists, but the prompt dialog is shown in any
        // case.
        if (DigitalSignageApp.rfidManager != null) DigitalSignageApp.rfidManager.scanRfid();
        bus.post(new ShowMessageDialogEvent(R.string.register_rfid_start, 0L));
    }

    @Override
    public void pusherEventRfidGatesControl() {
        Log.d(TAG, "pusherEventRfidGatesControl: ");

        if (DigitalSignageApp.rfidManager != null) DigitalSignageApp.rfidManager.openRelay();
    }

    //////////////////////////////////////////////////////////////////////////////////////////

    private void cancelAndAddJob(final BaseJob job) {
        // Nach dem Canceln des bisherigen Jobs neuen addJob(job)
        jobManager.cancelJobsInBackground(result -> jobManager.addJobInBackground(job), TagConstraint.ALL, job.eventId);
    }

    /**
     * The tag is created on first use and reused, so a stop can cancel a start's pending job.
     */
    private String getJobIdForegroundPlaylist() {
        if (jobIdForegroundPlaylist == null) {
            jobIdForegroundPlaylist = UUID.randomUUID().toString();
        }
        return jobIdForegroundPlaylist;
    }

    private void subscribeToRoomsChannels() {
    }

    /**
     * Replaces INSTANCE with a new manager on each call.
     */
    static public void initialize(final Context context) {
        // Singleton. call once
        INSTANCE = new BackgroundManager(context);
    }

    static public BackgroundManager getInstance() {
        return INSTANCE;
    }

    /////////////////////////////////////////////////////////////////////////////////////////
    private void closeAndScheduleAppIfRequired() {
        // Only an approved device that honours working hours, with no restart alarm pending, is
        // checked.
        if (mDevice == null || !mDevice.isApproved() || !preferences.isConsideringWorkingHours() || scheduled) {
            return;
        }

        DateTime now = DateTime.now();
        DateTime startNext = mDevice.getNextStartDateTime(now);

        // No action when there is no next start or the device is inside working hours right now.
        if (startNext == null
                || mDevice.isWorkingHours(now, startNext)
                || mAppContext == null) {
            return;
        }

        // After the alarm is set and the app moved to the background, the flag keeps later
        // 15-second checks from repeating it until isLaunched().
        scheduled = true;

        Log.d(TAG, "scheduleAlarmToRestartTheApp: " + startNext);
        DigitalSignageApp.scheduleAlarmToRestartTheApp(mAppContext, startNext.getMillis());
        bus.post(new MoveAppToBackgroundEvent());
    }

    /////////////////////////////////////////////////////////////////////////////////////////

    private void addAudioToPlayerDevice(Device device) {
        // A null source clears only its own slot and never creates a player; a non-null one goes
        // through addPlaylistToPlayer.
        if (device == null) {
            if (mBgAudioPlayer != null) {
                mBgAudioPlayer.setDevicePlaylist(null);
            }
        } else {
            addPlaylistToPlayer(device);
        }
    }

    private void addAudioToPlayerPlaylist(Playlist playlist) {
        if (playlist == null) {
            if (mBgAudioPlayer != null) {
                mBgAudioPlayer.setPlaylistPlaylist(null);
            }
        } else {
            addPlaylistToPlayer(playlist);
        }
    }

    public void addAudioToPlayerTimeslot(PlaylistHoursScheduleItem playlist) {
        if (playlist == null) {
            if (mBgAudioPlayer != null) {
                mBgAudioPlayer.setTimeSlotPlaylist(null);
            }
        } else {
            addPlaylistToPlayer(playlist);
        }
    }

    /**
     * The player has three separate slots, device, playlist and timeslot, and the runtime type
     * picks the slot; an unapproved device clears the device slot. The player is created on first
     * use.
     */
    private void addPlaylistToPlayer(MusicPlaylistProvider<SongPlaylist> playlist) {
        if (mBgAudioPlayer == null) mBgAudioPlayer = new ExoPlayerBackground(mAppContext, MediaCache.getInstance(), mAudioMixer);

        if (playlist instanceof Device) {
            if (((Device) playlist).isApproved()) {
                mBgAudioPlayer.setDevicePlaylist(playlist.getMusicPlaylist());
            } else {
                mBgAudioPlayer.setDevicePlaylist(null);
            }
        } else if (playlist instanceof Playlist) {
            mBgAudioPlayer.setPlaylistPlaylist(playlist.getMusicPlaylist());
        } else if (playlist instanceof PlaylistHoursScheduleItem) {
            mBgAudioPlayer.setTimeSlotPlaylist(playlist.getMusicPlaylist());
        }
    }

    public boolean hasPlayingBg() {
        if (mBgAudioPlayer == null) return false;

        return mBgAudioPlayer.hasPlayingBg();
    }


    /**
     * With no device yet: if the clock reports a year before 2018 the cached device is used,
     * otherwise a non-forced poll is queued and mDevice is returned as it stands, null until a
     * device result arrives.
     */
    public Device getDevice() {
        if (mDevice == null) {
            int currentYear = Calendar.getInstance().get(Calendar.YEAR);
            if (currentYear < 2018) {
                mDevice = preferences.getCachedDevice();
                addAudioToPlayerDevice(mDevice);
            } else {
                loadAllData(false, false);
            }
        }
        return mDevice;
    }


    /**
     * Server polling is off when logged out or when the clock reports a year before 2018.
     */
    private boolean pollingServerDisabled() {
        int currentYear = Calendar.getInstance().get(Calendar.YEAR);
        return !isLoggedIn || currentYear < 2018;
    }

    /**
     * A full update reloads the playlist into the cache with a forced refresh and leaves timeslot
     * switching off; otherwise switching is allowed again at once.
     */
    private void updateChangedContent(boolean needFullUpdate) {
        if (needFullUpdate) {
            if (mPlaylist != null) PlaylistCache.getInstance().loadPlaylist(mAppContext, mPlaylist.getId(), true);
        } else {
            // enable timeslot change check as no update necessary
            allowTimeslotChangeCheck.set(true);
        }
    }

    /**
     * Example: same id, same updated value and same hash with no forced update return the stored
     * download state, so a download left unfinished is resumed; a new hash returns true and clears
     * the download flag.
     */
    private boolean needFullPlaylistUpdate(PlaylistSearchResultEvent event, Playlist newPlaylist, Playlist oldPlaylist) {
        if (newPlaylist == null && oldPlaylist == null) return false;

        boolean update = false;
        if (event.forceUpdatePlaylist
                || oldPlaylist == null
                || newPlaylist == null
                || !newPlaylist.getId().equals(oldPlaylist.getId())// другой плейлист подсунули
                || !newPlaylist.getUpdated().equals(oldPlaylist.getUpdated())//updatedAt изменился
                || !newPlaylist.getMd5Hash().equals(oldPlaylist.getMd5Hash())) {//hashJson изменился (контент поменялся)
            update = true;
        }

        if (update) {
            preferences.setPlaylistDownloaded(false);
            return true;
        }

        return !preferences.isPlaylistDownloaded();
    }

    public Playlist getPlaylist() {
        return mPlaylist;
    }

    /**
     * Does nothing when no light-off command is pending or it was already cancelled.
     */
    public void offLightAfterDelayCancel() {
        if (scheduler == null || lightsOffFuture == null || lightsOffFuture.isCancelled()) return;

        Log.d(TAG, "offLightAfterDelay.cancel: ");
        lightsOffFuture.cancel(true);
    }

    /**
     * Any earlier pending command is cancelled first, so only the newest delay counts; with 30000
     * ms an offAll QlcControlJob is queued 30 seconds later.
     */
    public void offLightAfterDelayAdd(String playlistId, String deviceId, long delayInMs) {
        if (scheduler == null) return;

        Log.d(TAG, "offLightAfterDelay.add: " + delayInMs);

        offLightAfterDelayCancel();

        lightsOffFuture = scheduler.schedule(() -> {
            Log.d(TAG, "offLightAfterDelay.run()");
            DigitalSignageApp.getJobManager().addJobInBackground(new QlcControlJob(playlistId, deviceId, null, null, QlcButtonStatus.offAll));
        }, delayInMs, TimeUnit.MILLISECONDS);
    }

    /**
     * Creates an executor when none exists, such as before startup or after release; onAppStarted
     * later installs a new one in its place.
     */
    public ScheduledFuture<?> postDelayed(Runnable runnable, long delay, TimeUnit timeUnit) {
        if (scheduler == null) {
            scheduler = new ScheduledThreadPoolExecutor(1);
        }

        return scheduler.schedule(runnable, delay, timeUnit);
    }

    public ScheduledFuture<?> scheduleAtFixedRate(Runnable runnable, long initialDelay, long delay, TimeUnit timeUnit) {
        if (scheduler == null) {
            scheduler = new ScheduledThreadPoolExecutor(1);
        }

        return scheduler.scheduleAtFixedRate(runnable, initialDelay, delay, timeUnit);
    }

    /**
     * Turning announcements on polls courses at once and then every 10 minutes, first after 10;
     * turning them off cancels polling and every pending announcement.
     */
    public void updateClassAnnounce() {
        if (!BuildConfig.COURSES_ENABLED || scheduler == null) return;

        boolean showClassAnnounce = preferences.showClassAnnounce();
        Log.d(TAG, "updateCourseAnnounce: " + showClassAnnounce);

        if (showClassAnnounce) {
            if (loadClassesFuture == null) {
                pollForCourses(true);
                // пока канал не включен сделаем первоначальный опрос и включим
                Log.d(TAG, "updateCourseAnnounce.scheduleAtFixedRate: ");
                loadClassesFuture = scheduler.scheduleAtFixedRate(regularPollCourses, COURSES_LOAD_MINUTES, COURSES_LOAD_MINUTES, TimeUnit.MINUTES);
            }
            return;
        }

        if (loadClassesFuture != null) {
            Log.d(TAG, "updateCourseAnnounce.cancel(true): "); // maybeInterruptIfRunning
            loadClassesFuture.cancel(true);
            loadClassesFuture = null;

            scheduler.remove(regularPollCourses);

            if (!Empty.is(classesAnnounceFuture)) {
                Log.d(TAG, "courses release: ");
                for (ScheduledFuture<?> future : classesAnnounceFuture.keySet()) {
                    future.cancel(true);// cancel в потоке, если вывод на экран начался
                }
                classesAnnounceFuture.clear();
            }
        }
    }

    /**
     * On app start, background audio resumes only when not paused by hand, and the queue resumes.
     */
    public void onAppStart() {
        if (mBgAudioPlayer != null) mBgAudioPlayer.onAppStart(!manuallyPaused.get());
        if (mQueueManager != null) mQueueManager.resume();
    }

    public void onAppStop() {
        if (mBgAudioPlayer != null) mBgAudioPlayer.onAppStop();
        if (mQueueManager != null) mQueueManager.pause();
    }

    /**
     * Clears the restart flag so a later working-hours check can schedule a new restart alarm.
     */
    public void isLaunched() {
        Log.d(TAG, "isLaunched: ");
        scheduled = false;
    }

    private void updateQueue() {
        // The queue runs only in builds with the queue flag and never in testing builds.
        if (!BuildConfig.QUEUE_ENABLED || BuildConfig.IS_TESTING.get()) return;

        if (!preferences.isProjectQueueEnabled()) {
            // wenn der Device im Projekt / Enterprise ist und Queue deaktiviert wird
            disableQueue();
            return;
        }

        if (mDevice == null) return;

        // The queue manager is created and started once for an approved device; an unapproved
        // device or a disabled project queue tears it down.
        if (mDevice.isApproved()) {
            if (mQueueManager == null) {
                mQueueManager = new QueueManager();
                mQueueManager.start();
            }
        } else {
            disableQueue();
        }
    }

    private void disableQueue() {
        if (mQueueManager != null) {
            mQueueManager.release();
            mQueueManager.stop();
            mQueueManager = null;
        }
    }

    /**
     * These calls forward to the queue manager and do nothing while no queue is running.
     */
    public void hideQueueWithDelay() {
        if (mQueueManager != null) mQueueManager.hideQueueWithDelay();
    }

    public void setCallUpDuration(int duration) {
        if (mQueueManager != null) mQueueManager.setCallUpDuration(duration);
    }

    public void setHealthEnabled(boolean enabled) {
        if (mQueueManager != null) mQueueManager.setHealthEnabled(enabled);
    }

    public void setHealthCycleDuration(int duration) {
        if (mQueueManager != null) mQueueManager.setHealthCycleDuration(duration);
    }

    public void pauseQueue() {
        if (mQueueManager != null) mQueueManager.pause();
    }

    public void resumeQueue() {
        if (mQueueManager != null) mQueueManager.resume();
    }

    public void showQueueFragment(FragmentManager fragmentManager, Object data, boolean show, int subType) {
        if (mQueueManager != null) mQueueManager.showQueueFragment(fragmentManager, data, show, subType);
    }

}
