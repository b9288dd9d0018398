package de.belvirel.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import de.belvirel.R;
import de.belvirel.api.PingClient;
import de.belvirel.events.ConnectionResumedEvent;
import de.belvirel.helper.NetworkUtil;
import de.belvirel.helper.Preferences;
import de.belvirel.ui.MainActivity;
import de.belvirel.ui.settings.SettingsActivity;
import de.lorletec.common.utils.FileUtils;
import host.Host;
import host.HostApp;
import stubs.server.StubServers;

/**
 * Jobs around the media: the self-update at the app's start (AppUpdateJob, AppUpdate up to the
 * root installer, whose shell is the stand-in stubs/bin/su), the device's background music
 * (ExoPlayerBackground) paused by the settings screen and resumed by the playing screen, and the
 * caching-proxy warm-up (ProxyUpdateWork through WorkManager) booked when its schedule is set, and
 * PingClient noticing the server go and come back.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaJobsTest {
    private static final int NEW_VERSION = 12206151;
    private static StubServers servers;
    private final Host host = new Host();
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void standIns() throws Exception {
        servers = Host.standIns();
    }

    @Test
    public void updateMusicAndProxyWarmUp() throws Exception {
        // the user has automatic updates on
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("enable_autoupdate", true).commit();
        File apk = new File(FileUtils.getTempDir(app, null), "app_" + NEW_VERSION + ".apk");
        hostReadsDownloadedApk(apk);
        host.runUntil(200, null);
        host.launch("DEMO1234");
        host.await(MainActivity.class, 20000);

        // the start asks the server for the version, downloads the newer APK and has the root shell
        // install it; the app then ends itself with an alarm to start again 15 s later
        File suLog = new File(System.getenv("SU_LOG"));
        String install = "su: pm install -r " + apk.getAbsolutePath();
        assertTrue(host.runUntil(20000, () -> read(suLog).contains(install)));
        assertTrue(host.runUntil(5000, () -> HostApp.exitedAt != null));
        assertEquals(Files.size(new File(System.getProperty("basedir"), "stubs/data/media/app.apk").toPath()), apk.length());
        List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
        assertEquals(1, alarms.size());
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarms.get(0).getType());
        assertEquals(app.getPackageName(), shadowOf(alarms.get(0).operation).getSavedIntent().getComponent().getPackageName());

        // the server gives the device a music stream: it plays in the background
        Preferences prefs = Preferences.getInstance();
        ServerAdmin.changeDevice(servers, "[{\"op\":\"replace\",\"path\":\"/music_streams\",\"value\":[{\"stream\":\"" + servers.getBaseUrl() + "media/music.wav\"}]}]");
        BackgroundManager bm = BackgroundManager.getInstance();
        assertTrue(host.runUntil(15000, bm::hasPlayingBg));

        // the settings screen pauses the music; there the proxy schedule is set to every 30 minutes
        SettingsActivity settings = (SettingsActivity) host.start(SettingsActivity.class);
        assertTrue(host.runUntil(5000, () -> !bm.hasPlayingBg()));
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings);
        ListPreference schedule = fragment.findPreference("cache_proxy_server_schedule");
        assertTrue(schedule.callChangeListener("m_30"));
        schedule.setValue("m_30");

        // leaving the settings warms the proxy up at once (HEAD requests for the playlist's media)
        // and books the next run in 30 minutes (REPLACE under the same name, which also ends the
        // running one)
        int before = servers.getRest().get("media_requests").size();
        settings.finish();
        WorkManager wm = WorkManager.getInstance(app);
        long[] next = new long[1];
        assertTrue(host.runUntil(20000, () -> (next[0] = nextRun(wm)) > 0));
        long inMinutes = (next[0] - org.joda.time.DateTimeUtils.currentTimeMillis()) / 60000;
        assertTrue("next run in " + inMinutes + " min", inMinutes >= 29 && inMinutes <= 30);
        assertTrue(host.runUntil(5000, () -> servers.getRest().get("media_requests").size() > before));
        assertTrue(servers.getRest().get("media_requests").get(before).getAsString().startsWith("HEAD "));

        // back on the playing screen the music plays again
        host.start(MainActivity.class);
        assertTrue(host.runUntil(5000, bm::hasPlayingBg));

        // the server goes out of reach: the ping of the 15 s loop notices; when it is back, the app
        // hears that the connection resumed, reloads its data and retries the music
        EventBus.getDefault().register(this);
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler appHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            crashes.add(e);
            appHandler.uncaughtException(t, e);
        });
        servers.setReachable(false);
        assertTrue(host.runUntil(20000, () -> !PingClient.getInstance().mAvailable.get()));
        assertTrue(NetworkUtil.isNetworkNotAvailable(app));
        servers.setReachable(true);
        assertTrue(host.runUntil(20000, () -> resumed));
        assertTrue(PingClient.getInstance().mAvailable.get());
        assertTrue(host.runUntil(10000, bm::hasPlayingBg));
        assertEquals(List.of(), crashes);
    }

    private volatile boolean resumed;

    @Subscribe
    public void onConnectionResumed(ConnectionResumedEvent e) {
        resumed = true;
    }

    /**
     * The host's package manager reads no APK (Robolectric's finds nothing in a file): it is told
     * what the downloaded file holds, this app in the new version, signed with the installed app's key.
     */
    private void hostReadsDownloadedApk(File apk) {
        PackageManager pm = app.getPackageManager();
        Signature key = new Signature("308201a2".getBytes(StandardCharsets.US_ASCII));
        shadowOf(pm).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[]{key};
        PackageInfo archive = new PackageInfo();
        archive.packageName = app.getPackageName();
        archive.versionCode = NEW_VERSION;
        archive.signatures = new Signature[]{key};
        shadowOf(pm).setPackageArchiveInfo(apk.getAbsolutePath(), archive);
    }

    /** the time ProxyUpdateWork's pending run is booked for (its "at_<ms>" tag), 0 if none */
    private static long nextRun(WorkManager wm) {
        try {
            for (WorkInfo w : wm.getWorkInfosByTag("DBG.ProxyUpdateWork").get()) {
                for (String tag : w.getTags()) {
                    if (w.getState() == WorkInfo.State.ENQUEUED && tag.startsWith("at_")) {
                        return Long.parseLong(tag.substring(3));
                    }
                }
            }
            return 0;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static String read(File f) {
        try {
            return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
}
