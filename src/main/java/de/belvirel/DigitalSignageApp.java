/*
 * Application class that boots the process. In the main process it installs the crash-restart
 * handler and ANR watchdog, then sets up logging, the default EventBus, the job queue, HTTP and
 * the image loader with memory-trim handling, then the app singletons, in that order. A process
 * whose name ends in ":phoenix" returns right after the base setup. Static helpers restart the app
 * through an alarm or a delayed relaunch and send it to the background. A process lifecycle
 * observer forwards foreground and background changes to PusherManager and BackgroundManager.
 */
package de.belvirel;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.SystemClock;

import androidx.core.app.AlarmManagerCompat;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.multidex.MultiDexApplication;

import com.birbit.android.jobqueue.JobManager;
import com.github.anrwatchdog.ANRWatchDog;
import com.google.android.exoplayer2.util.Log;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import de.belvirel.api.PingClient;
import de.belvirel.background.BackgroundManager;
import de.belvirel.background.PhoenixService;
import de.belvirel.background.PusherManager;
import de.belvirel.cache.MediaCache;
import de.belvirel.cache.PlaylistCache;
import de.belvirel.database.AppDatabase;
import de.belvirel.helper.DeviceUuidFactory;
import de.belvirel.helper.Logcat;
import de.belvirel.helper.OkHttpImageDownloader;
import de.belvirel.helper.PlaylistManager;
import de.belvirel.helper.Preferences;
import de.belvirel.interfaces.RfidManager;
import de.belvirel.jobs.ProxyUpdateWork;
import de.belvirel.ui.login.LoginActivity;
import de.lorletec.OkHttp;
import de.lorletec.common.utils.Cloudinary;
import de.lorletec.common.utils.CrashUtils;
import de.lorletec.common.utils.Empty;
import de.lorletec.common.utils.L;
import de.lorletec.common.utils.ProcessUtils;
import de.lorletec.common.utils.SystemUtils;

import java.util.Collection;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.danlew.android.joda.JodaTimeAndroid;

import org.greenrobot.eventbus.EventBus;

public class DigitalSignageApp extends MultiDexApplication {
    private final static String TAG = "DBG.DigitalSignageApp";
    private final static boolean DEBUG = false;

    /**
     * Set in initJobManager during onCreate; stays null in the ":phoenix" process, and the restart
     * path checks for that.
     */
    public static JobManager jobManager;

    /**
     * Reset to false in globalInits before it is passed to PusherManager.initialize.
     */
    public static boolean isKiosk;

    /**
     * Created by Feature.createRfid in globalInits.
     */
    public static RfidManager rfidManager;

    @Override
    public void onCreate() {
        super.onCreate();
        SystemUtils.whitelistChatty();

        String name = ProcessUtils.getMyProcessName();
        // The ":phoenix" process skips every app initialization below; only the base Application
        // setup runs there.
        if(name != null && name.endsWith(":phoenix")) {
            return;
        }
        // Installed before the other initializers, so a crash in any of them still triggers the
        // restart logic.
        initRestartAfterException();

        initLogging();
        // installDefaultEventBus must run before anything calls EventBus.getDefault(), so the bus
        // is set up ahead of the singletons in globalInits.
        initBus();
        initJobManager();
        OkHttp.init();

        initImageLoader();

        globalInits();
    }

    private void clearMemory() {
        // Drops every image held in memory, then hints the VM to collect.
        ImageLoader.getInstance().getMemoryCache().clear();
        System.gc();
    }

    private void globalInits() {
        isKiosk = false;
        Preferences pref = Preferences.getInstance(this);
        if (pref.getBool("logcat_to_file")) {
            Logcat.logToFile(this, true);
        }
        Cloudinary.init(BuildConfig.CLOUDINARY_CLOUD_NAME, pref.getContentDomain());
        JodaTimeAndroid.init(this);
        AppDatabase.initialize(this);
        FlavorManager.initialize(this);
        PlaylistManager.initialize();
        PlaylistCache.initialize(this);
        // The lifecycle observer registered in initImageLoader calls getInstance on PusherManager
        // and BackgroundManager, so both must be initialized here.
        PusherManager.initialize(isKiosk);
        PingClient.initialize(this);
        rfidManager = Feature.createRfid(getApplicationContext(), pref);

        BackgroundManager.initialize(this);

        MediaCache.initialize(this);
        ProxyUpdateWork.update(this);
    }

    private void initBus() {
        // With DEBUG false, events without subscribers are neither posted nor logged, and
        // subscriber exceptions are not rethrown.
        EventBus.builder()
                .sendNoSubscriberEvent(DEBUG)
                .throwSubscriberException(DEBUG)
                .logNoSubscriberMessages(DEBUG)
                .sendSubscriberExceptionEvent(false)
                .addIndex(new DsEventBusIndex())
                .installDefaultEventBus();

    }

    @SuppressWarnings("deprecation")
    private void initImageLoader() {
        ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(this);
        // Images are cached only in memory, never on disk, and are downloaded through
        // OkHttpImageDownloader.
        DisplayImageOptions.Builder optionsBuilder = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(false);
        config.defaultDisplayImageOptions(optionsBuilder.build())
                .imageDownloader(new OkHttpImageDownloader(this));
        ImageLoader.getInstance().init(config.build());

        // The constructor registers the observer with the process lifecycle; the local variable
        // itself is not used again.
        AppLifecycleObserver observer = new AppLifecycleObserver(ProcessLifecycleOwner.get().getLifecycle());

        registerComponentCallbacks(new ComponentCallbacks2() {
            @Override
            public void onConfigurationChanged(Configuration newConfig) {
            }

            @Override
            public void onLowMemory() {
                clearMemory();
            }

            @Override
            public void onTrimMemory(int level) {
                // With the standard constants, BACKGROUND and higher levels clear everything. The
                // half-drop branch matches RUNNING_CRITICAL (15) and any level strictly between
                // UI_HIDDEN and BACKGROUND. UI_HIDDEN, RUNNING_LOW and RUNNING_MODERATE do
                // nothing.
                if (level >= ComponentCallbacks2.TRIM_MEMORY_BACKGROUND) {
                    clearMemory();
                } else if (level > ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN || level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL) {
                    // drop about half of the cached images
                    Collection<String> keys = ImageLoader.getInstance().getMemoryCache().keys();
                    if (Empty.is(keys)) {
                        return;
                    }
                    // The counter is checked after each removal, so limit + 1 entries go; for
                    // example, 10 keys gives limit 5, and 6 entries are removed before the break.
                    int limit = keys.size() / 2;
                    int c = 0;
                    for (String key : keys) {
                        ImageLoader.getInstance().getMemoryCache().remove(key);
                        if (++c > limit) {
                            break;
                        }
                    }
                }
            }
        });
    }

    private void initLogging() {
        // Tags crash reports with this device's setup id and UUID.
        CrashUtils.initCrashUserData(DeviceUuidFactory.getDsSetupId(this), DeviceUuidFactory.getDeviceUuidStr(this));
        // Integer.MAX_VALUE is above every ExoPlayer log level, so ExoPlayer's own logging is
        // silenced.
        Log.setLogLevel(Integer.MAX_VALUE);
    }

    public void initRestartAfterException() {
        // This handler replaces the default one for every thread. It restarts through
        // PhoenixService when background activity starts are allowed, and otherwise relaunches
        // directly after a delay.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            // the application crashed!!
            if (Feature.isStartActivitiesFromBgAllowed(this)) {
                // starts the Phoenix process
                PhoenixService.restart(this);

                // waiting for 1000ms and close the app
                new Thread() {
                    @Override
                    public void run() {
                        // The one-second pause gives PhoenixService.restart time to run before
                        // this process is killed.
                        SystemClock.sleep(1000);
                        android.os.Process.killProcess(android.os.Process.myPid());
                        Runtime.getRuntime().exit(0);
                    }
                }.start();

            } else {
                // start the app again after *two seconds*
                startAppWithDelay(2);
            }
        });

        // Flags the main thread as hung after 10000 ms without a response, even while a debugger
        // is attached.
        new ANRWatchDog(10000)
                .setReportMainThreadOnly()
                .setIgnoreDebugger(true)
                .start();
    }

    //region alarm

    /**
     * Starts the application again after the given delay and kills the current process.
     */
    public void startAppWithDelay(int delayInSeconds) {
        try {
            // get() blocks the caller until the task runs; the task kills the process, so normally
            // get() never returns, and only failures or interruption reach the catch.
            ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
            executor.schedule(() -> {
                // The job queue is destroyed before the process dies; it can be null when onCreate
                // has not reached initJobManager.
                if (jobManager != null) {
                    jobManager.destroy();
                }
                startActivity(getAppStartIntent(DigitalSignageApp.this));
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(0);
            }, delayInSeconds, TimeUnit.SECONDS).get();
        } catch (Exception e) {
            L.e(TAG, e, "DefaultUncaughtExceptionHandler");
        }
    }

    private void initJobManager() {
        // loadFactor(1) is passed to the job queue builder.
        com.birbit.android.jobqueue.config.Configuration config = new com.birbit.android.jobqueue.config.Configuration.Builder(this)
                .loadFactor(1)
                .build();
        jobManager = new JobManager(config);
    }

    /**
     * Moves the app to background.
     */
    public static void moveAppToBackground(Activity activity) {
        if (activity == null) {
            return;
        }

        // Stops PhoenixService only in the mode where the crash handler uses it.
        if (Feature.isStartActivitiesFromBgAllowed(activity)) {
            PhoenixService.stop(activity);
        }

        // sending the application to background (not finish()) by starting the home screen
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(startMain);
    }

    /**
     * Sets the alarm time BUT the AlarmManager is cleared before this
     */
    public static void scheduleAlarmToRestartTheApp(Context context, long scheduledAlarmTime) {
        if (context == null) {
            return;
        }
        Intent startIntent = getAppStartIntent(context);
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarm != null) {
            // Request code 0 and the same intent match any earlier alarm, so cancel removes it and
            // at most one restart alarm stays pending.
            PendingIntent pending = PendingIntent.getActivity(context, 0, startIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            alarm.cancel(pending);
            // scheduledAlarmTime is wall-clock epoch milliseconds (RTC_WAKEUP); the alarm fires
            // exactly, wakes the device and also runs in idle mode.
            AlarmManagerCompat.setExactAndAllowWhileIdle(alarm, AlarmManager.RTC_WAKEUP, scheduledAlarmTime, pending);
        }
    }

    /**
     * Returns an Intent to start the current app (it is the regular launcher MAIN activity)
     * the start activity is the LoginActivity
     */
    public static Intent getAppStartIntent(Context context) {
        final Intent launchIntent = new Intent(Intent.ACTION_MAIN, null);
        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        launchIntent.setClass(context, LoginActivity.class);
        // NEW_TASK together with CLEAR_TASK drops any existing task, so LoginActivity starts as
        // the only activity.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return launchIntent;
    }

    public static JobManager getJobManager() {
        return jobManager;
    }

    //region App LifecycleObserver

    private static class AppLifecycleObserver
            implements DefaultLifecycleObserver {
        /**
         * Adds itself to the given lifecycle, so creating the object is enough to start receiving
         * events.
         */
        public AppLifecycleObserver(Lifecycle lifecycle) {
            lifecycle.addObserver(this);
        }

        @Override
        public void onStart(LifecycleOwner owner) {
            // Called when the first activity of the process becomes visible.
            PusherManager.getInstance().onAppStart();
            BackgroundManager.getInstance().onAppStart();
        }

        @Override
        public void onStop(LifecycleOwner owner) {
            // Called when no activity of the process is visible any longer.
            PusherManager.getInstance().onAppStop();
            BackgroundManager.getInstance().onAppStop();
        }
    }

    //endregion

}
