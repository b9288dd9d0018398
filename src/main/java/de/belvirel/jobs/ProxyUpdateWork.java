/*
 * Runs as a one-time WorkManager worker that reschedules itself. Each run checks the network and
 * device approval, loads the device's playlist into the database, and fires asynchronous requests
 * for the distinct media URLs whose entries are proxy-cacheable. Scheduling goes through
 * scheduleProxyUpdate, which cancels all work tagged TAG and then enqueues one unique request
 * whose delay comes from a schedule string such as "h_6". Delayed requests carry an "at_<epoch
 * ms>" tag holding their target time, which update reads to cancel pending work and re-enqueue it
 * with only the remaining delay. Each return in doWork reports success, so the next run comes from
 * the reschedule rather than from a WorkManager retry.
 */
package de.belvirel.jobs;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;

import de.belvirel.api.RestClient;
import de.belvirel.cache.MediaCache;
import de.belvirel.cache.PlaylistCache;
import de.belvirel.database.model.MediaDB;
import de.belvirel.helper.DeviceUuidFactory;
import de.belvirel.helper.NetworkUtil;
import de.belvirel.helper.Preferences;
import de.belvirel.model.Device;
import de.belvirel.model.playlist.Playlist;
import de.lorletec.OkHttp;
import de.lorletec.common.utils.DateUtils;
import de.lorletec.common.utils.Empty;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.joda.time.DateTime;
import org.joda.time.Duration;

public class ProxyUpdateWork extends Worker {

    private static final String TAG = "DBG.ProxyUpdateWork";
    private static final boolean DEBUG = true;

    public ProxyUpdateWork(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public ListenableWorker.Result doWork() {
        if (DEBUG) Log.d(TAG, "doWork: start " + getId());
        Context context = getApplicationContext();
        Preferences p = Preferences.getInstance();
        // When offline, the run only reschedules and reports success, so the missed run is covered
        // by the next scheduled one.
        if (NetworkUtil.isNetworkNotAvailable(context)) {
            // reschedule
            scheduleProxyUpdate(context);
            return ListenableWorker.Result.success();
        }
        RestClient api = RestClient.getInstance();
        // The device is looked up by this install's UUID; a missing or unapproved device gets no
        // caching, only a reschedule.
        Device device = api.getDevicesQuery(DeviceUuidFactory.getDeviceUuidStr(context));
        if (device == null || !device.isApproved()) {
            // never caching if there is no device
            // reschedule
            scheduleProxyUpdate(context);
            return ListenableWorker.Result.success();
        }
        Playlist playlist = api.getPlaylistForDevice(device.getId());
        // Loads the playlist into the database using the stored screen size; the returned map
        // pairs each media row with its URL.
        HashMap<MediaDB, String> m = PlaylistCache.loadPlaylistToDatabaseMain(p.getScreenWidth(), p.getScreenHeight(), playlist, true, null);
        if (!Empty.is(m)) {
            // A set, so a URL shared by several media entries is requested once; entries that are
            // not proxy-cacheable or have empty URLs are skipped.
            HashSet<String> urls = new HashSet<>();
            for (Map.Entry<MediaDB, String> e : m.entrySet()) {
                MediaDB mediaDB = e.getKey();
                if (mediaDB.isProxyCacheable()) {
                    String url = e.getValue();
                    if (!Empty.is(url)) {
                        urls.add(url);
                    }
                }
            }
            if (!Empty.is(urls)) {
                OkHttpClient client = OkHttp.getInstance();
                // One shared callback for all calls: failures are dropped and each response is
                // closed unread, which releases its connection back to the client.
                Callback callback = new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                        response.close();
                    }
                };
                for (String url : urls) {
                    Request r = MediaCache.getSafeRequest(url, true);
                    // getSafeRequest returned no request for this URL, so it is skipped.
                    if (r == null) {
                        continue;
                    }
                    Call c = client.newCall(r);
                    // enqueue is asynchronous, so doWork returns and reschedules before the
                    // downloads finish.
                    c.enqueue(callback);
                }
            }
        }
        scheduleProxyUpdate(context);
        return ListenableWorker.Result.success();
    }

    /**
     * Instance overload used by doWork: reads the schedule from preferences and always waits the
     * full interval instead of starting now.
     */
    private void scheduleProxyUpdate(Context context) {
        // reschedule
        scheduleProxyUpdate(context, Preferences.getInstance(context).getProxyServerSchedule(), false);
    }

    /**
     * Builds a network-constrained one-time request. With a positive delay it also adds an "at_"
     * tag holding the absolute target time; for example, 30 MINUTES adds "at_" plus now +
     * 1,800,000 ms. It is enqueued as unique work with REPLACE, so it replaces any unfinished
     * request under the same name.
     */
    private static void enqueueWork(Context context, long time, TimeUnit timeUnit) {
        OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(ProxyUpdateWork.class)
                .addTag(TAG)
                .setConstraints(new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build());
        if (time > 0) {
            if (DEBUG) Log.d(TAG, "enqueueWork: " + time + " " + timeUnit);
            builder.addTag("at_" + getTargetTimeMs(time, timeUnit)).setInitialDelay(time, timeUnit);
        } else {
            if (DEBUG) Log.d(TAG, "enqueueWork: 0");
        }
        WorkManager.getInstance(context).enqueueUniqueWork("ProxyUpdateWork", ExistingWorkPolicy.REPLACE, builder.build());
    }

    /**
     * Converts a delay to an absolute epoch-millisecond target by adding it to the current time.
     * Zero, or a unit other than minutes, hours, days or milliseconds, yields 0. Example: 2 HOURS
     * at epoch ms 1,000,000 gives 1,000,000 + 7,200,000 = 8,200,000.
     */
    private static long getTargetTimeMs(long time, TimeUnit timeUnit) {
        if (time == 0) {
            return 0;
        }
        Duration d = null;
        switch (timeUnit) {
            case MINUTES:
                d = Duration.standardMinutes(time);
                break;
            case HOURS:
                d = Duration.standardHours(time);
                break;
            case DAYS:
                d = Duration.standardDays(time);
                break;
            case MILLISECONDS:
                d = Duration.millis(time);
                break;
        }
        if (d == null) {
            return 0;
        }
        DateTime t = DateTime.now().withDurationAdded(d, 1);
        if (DEBUG)
            Log.d(TAG, "getTargetTime: " + DateUtils.format(t.toDate(), new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault())));
        return t.getMillis();
    }

    /**
     * Cancels every request tagged TAG, whatever its unique name or delay.
     */
    private static void stopProxySchedule(Context context) {
        if (DEBUG) Log.d(TAG, "stopProxySchedule: ");
        WorkManager.getInstance(context).cancelAllWorkByTag(TAG);
    }

    /**
     * Schedule next cache load
     *
     * @param context context
     */
    public static void scheduleProxyUpdate(Context context, String schedule, boolean startNow) {
        // Existing work is always cancelled first, so "never", an empty schedule, a string without
        // an underscore or a count that fails to parse all leave nothing scheduled.
        stopProxySchedule(context);
        if (!"never".equals(schedule) && !Empty.is(schedule)) {
            if (startNow) {
                // startNow runs immediately without an "at_" tag, so update has nothing to re-time
                // for this request.
                enqueueWork(context, 0, TimeUnit.MILLISECONDS);
            } else {
                // The schedule has the form "<unit>_<count>". "h_6" gives 6 hours, "m_30" gives 30
                // minutes, and any other prefix, such as "d_1", counts days; only the second part
                // is parsed as the count.
                String[] split = schedule.split("_");
                if (split.length <= 1) {
                    return;
                }
                TimeUnit timeUnit;
                if (split[0].startsWith("h")) {
                    timeUnit = TimeUnit.HOURS;
                } else if (split[0].startsWith("m")) {
                    timeUnit = TimeUnit.MINUTES;
                } else {
                    timeUnit = TimeUnit.DAYS;
                }
                try {
                    // A non-numeric count throws NumberFormatException, which is swallowed,
                    // leaving no work queued.
                    enqueueWork(context, Integer.parseInt(split[1]), timeUnit);
                } catch (Throwable tr) {
                }
            }
        }
    }

    /**
     * Re-enqueues pending or running work with the delay left until its stored target time
     */
    public static void update(Context context) {
        // Nothing is re-timed while the clock reads a year before 2018, because the remaining
        // delays are derived from the current time.
        if (Calendar.getInstance().get(Calendar.YEAR) < 2018) {
            return;
        }
        // With the schedule disabled, all pending work is cancelled instead of re-timed.
        if (!Preferences.getInstance(context).isProxyServerScheduleEnabled()) {
            stopProxySchedule(context);
            return;
        }
        WorkManager workManager = WorkManager.getInstance(context);
        ListenableFuture<List<WorkInfo>> fut = workManager.getWorkInfosByTag(TAG);
        try {
            // get blocks the calling thread until WorkManager returns the list.
            List<WorkInfo> list = fut.get();
            for (WorkInfo wi : list) {
                // Only running or enqueued work is re-timed; work in any other state is skipped.
                boolean needsUnregister = wi.getState() == WorkInfo.State.RUNNING | wi.getState() == WorkInfo.State.ENQUEUED;
                if (!needsUnregister) continue;
                for (String tag : wi.getTags()) {
                    if (!tag.startsWith("at_")) continue;
                    String s = tag.substring("at_".length());
                    if (!Empty.is(s)) {
                        // The old request is cancelled before its replacement is enqueued;
                        // enqueueWork also uses REPLACE on the same unique name.
                        workManager.cancelWorkById(wi.getId());
                        long time = 0;
                        try {
                            time = Long.parseLong(s);
                        } catch (Throwable tr) {
                            continue;
                        }
                        // Remaining delay = target - now. For example, a target of 10:30 checked
                        // at 10:10 gives 1,200,000 ms, and re-enqueuing with that delay writes a
                        // new "at_" tag for about the same target.
                        time = time - DateTime.now().getMillis();
                        if (DEBUG) Log.d(TAG, "has work in past -> relaunch in " + time + " " + wi.getId());
                        if (time < 0) {
                            time = 0;
                        }
                        // it was supposed to run in the past -> run now
                        enqueueWork(context, time, TimeUnit.MILLISECONDS);
                    }
                }
            }
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
        }
    }
}
