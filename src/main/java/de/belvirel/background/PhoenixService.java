/*
 * A foreground service that keeps the app alive by polling, once a minute on a background
 * AppChecker thread, whether the app's package is still running, and relaunching it if not.
 * Intents carry one of three actions. A start records the caller's process id and launches the
 * checker if none is live. A restart, sent either by the action or by the checker through
 * RestartCallback, destroys the job manager, waits three seconds, kills the recorded process and
 * starts the app's launch intent. A stop interrupts the checker and ends the service.
 */
package de.belvirel.background;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;

import de.belvirel.DigitalSignageApp;
import de.belvirel.R;
import de.lorletec.common.utils.SystemUtils;

/**
 * Service that restarts the app if it stops running
 */
public class PhoenixService extends Service implements RestartCallback {
    /**
     * Actions dispatched in onStartCommand; any other action, or a null intent, is handled as a
     * start.
     */
    public static final String ACTION_START = "ACTION_START";
    public static final String ACTION_RESTART = "ACTION_RESTART";
    public static final String ACTION_STOP = "ACTION_STOP";
    private static final String TAG = "DBG.PhoenixService";
    /**
     * Delay between polls of the app state
     */
    private static final int SLEEP_DELAY = 60000;
    /**
     * Time for App to restart
     */
    private static final int RESTART_DELAY_MS = 3000;
    private static final boolean DEBUG = false;
    /**
     * Taken from the start intent's PID extra, or -1 when the extra is missing; a fresh instance
     * holds 0 until a start intent arrives, so killProcess runs only once a positive id has been
     * recorded.
     */
    private int appPid;
    private AppChecker appChecker;

    /**
     * Returns a plain binder
     *
     * @param intent -
     * @return new Binder
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new Binder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // An explicit restart interrupts the checker; a later start intent then creates a fresh
        // one, because the old checker counts as interrupted.
        if (intent != null && ACTION_RESTART.equals(intent.getAction())) {
            restartWithDelay(true);
        } else if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            if (appChecker != null && !appChecker.isInterrupted()) {
                appChecker.interrupt();
            }
            stopSelf();
        } else {
            if (intent != null) {
                appPid = intent.getIntExtra("PID", -1);
            }
            // Called on every start so the service keeps foreground status under notification id
            // 1.
            startForeground(1, notif());
            // Creates a new checker only if none exists or the old one was interrupted or has
            // ended, so repeated starts don't add polling threads.
            if (appChecker == null || appChecker.isInterrupted() || !appChecker.isAlive()) {
                appChecker = new AppChecker((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE), getPackageName(), this);
                appChecker.start();
            }
        }

        // START_STICKY makes the system recreate the service after it is killed and redeliver a
        // null intent, which takes the start branch.
        return START_STICKY;
    }


    /**
     * Method to restart app
     *
     * @param forceStopAppChecker - interrupt appChecker before restarting
     */
    private void restartWithDelay(boolean forceStopAppChecker) {
        // Runs on its own thread so the three-second sleep does not block the service's main
        // thread.
        new Thread() {
            @Override
            public void run() {
                if (forceStopAppChecker && appChecker != null) {
                    appChecker.interrupt();
                }
                // Stops background jobs before the process is killed; skipped when no job manager
                // exists.
                if (DigitalSignageApp.jobManager != null)
                    DigitalSignageApp.jobManager.destroy();

                SystemClock.sleep(RESTART_DELAY_MS);

                if (appPid > 0) {
                    android.os.Process.killProcess(appPid);
                }

                // Relaunches the app even when no process id was recorded and nothing was killed.
                startActivity(DigitalSignageApp.getAppStartIntent(PhoenixService.this));
            }
        }.start();
    }

    /**
     * RestartCallback method, called by AppChecker when the app is not running
     */
    @Override
    public void onDoRestart() {
        // Passes false so the checker keeps polling after the relaunch.
        restartWithDelay(false);
    }


    /**
     * Creating notification on system level
     *
     * @return Notification builder
     */
    private Notification notif() {
        String channelId = "autorestart";
        // Notification channels exist only from API 26; the sound is cleared on both the channel
        // and the builder so the notification stays silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(channelId, "Autorestart service", NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setSound(null, null);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        return new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.assets_restart_service_icon)
                .setContentTitle(getString(R.string.app_name))
                .setSound(null)
                .setContentText("Autorestart service")
                .build();
    }

    /**
     * Static handler for PhoenixService
     *
     * @param activity -
     */
    public static void start(Activity activity) {
        if (activity == null) return;

        Intent intent = new Intent(PhoenixService.ACTION_START, null, activity, PhoenixService.class);
        // Records the calling activity's process id so a later restart can kill that process.
        intent.putExtra("PID", android.os.Process.myPid());
        activity.startService(intent);
    }

    /**
     * Static handler for PhoenixService
     *
     * @param context - application context
     */
    public static void restart(Context context) {
        if (context == null) return;

        Intent intent = new Intent(PhoenixService.ACTION_RESTART, null, context, PhoenixService.class);
        // Restart and stop are also delivered through startService, so they go through
        // onStartCommand like a start.
        context.startService(intent);
    }

    /**
     * Method to stop PhoenixService if need
     *
     * @param context - application context
     */
    public static void stop(Context context) {
        if (context == null) return;

        Intent intent = new Intent(PhoenixService.ACTION_STOP, null, context, PhoenixService.class);
        context.startService(intent);
    }

    /**
     * This thread used to check running state of the app
     */
    private static class AppChecker extends Thread {
        private ActivityManager am;
        private RestartCallback callback;
        private String packageName;

        public AppChecker(ActivityManager am, String packageName, RestartCallback callback) {
            this.am = am;
            this.packageName = packageName;
            this.callback = callback;
        }

        @Override
        public void run() {
            // SystemClock.sleep ignores interrupts but keeps the flag set, so an interrupt takes
            // effect only after the current sleep ends, up to 60 s later; the checks after
            // sleeping stop a restart from firing after an interrupt.
            while (!isInterrupted()) {

                SystemClock.sleep(SLEEP_DELAY);

                if (isInterrupted()) break;

                boolean isRunning = SystemUtils.isAppRunning(am, packageName);
                if (!isRunning) {
                    if (isInterrupted()) break;
                    callback.onDoRestart();
                    // Extra pause after asking for a restart, giving the relaunch time before the
                    // next poll.
                    SystemClock.sleep(RESTART_DELAY_MS);
                }
            }
        }
    }
}
