package host;

import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.SystemClock;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.preference.PreferenceManager;
import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.impl.WorkManagerImpl;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

import de.belvirel.DigitalSignageApp;
import de.belvirel.background.PusherManager;
import de.belvirel.cache.MediaCache;
import de.belvirel.database.AppDatabase;
import de.belvirel.helper.Preferences;

/**
 * The host's part of starting DigitalSignageApp under Robolectric (robolectric.properties names it).
 * Android starts each run of the app in a new process and installs the manifest's content providers
 * (androidx.startup: WorkManager, ProcessLifecycleOwner) before Application.onCreate. Robolectric
 * keeps one JVM and installs no providers, so this clears what a new process would not have, then
 * installs the startup provider, then runs the app's own onCreate.
 * With -Dhost.server=URL (the stand-ins in stubs/) the device is set up to talk to that server.
 */
public class HostApp extends DigitalSignageApp {

    /** What the app's own exits and kills would end; the JVM stays for the test runner. */
    public static volatile Throwable exitedAt;

    @Override
    public void onCreate() {
        if (!(System.getSecurityManager() instanceof ProcessExit)) {
            System.setSecurityManager(new ProcessExit());
        }
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if ("|ANR-WatchDog|".equals(t.getName())) {
                t.interrupt();
            }
        }
        if (jobManager != null) {
            // the previous run's job queue would go on working against this run's singletons
            Thread stop = new Thread(jobManager::destroy);
            stop.start();
            try {
                stop.join(5000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        if (PusherManager.getInstance() != null) {
            // the previous run's websocket would go on receiving this run's channels
            PusherManager.getInstance().disconnect();
        }
        if (MediaCache.getInstance() != null) {
            // the previous run's downloads would end against this run's database
            MediaCache.getInstance().pause(true);
        }
        AppDatabase db = (AppDatabase) getStatic(AppDatabase.class, "instance");
        if (db != null) {
            db.close();
            clearStatic(AppDatabase.class, "instance");
        }
        clearStatic(EventBus.class, "defaultInstance");
        clearStatic(Preferences.class, "instance");
        clearStatic(AppInitializer.class, "sInstance");
        clearStatic(WorkManagerImpl.class, "sDefaultInstance");
        clearStatic(WorkManagerImpl.class, "sDelegatedInstance");
        deviceBasics();
        String server = System.getProperty("host.server");
        if (server != null) {
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putString("server_url", server)
                    .putBoolean("cache_proxy_server_enabled", true)
                    .putString("cache_proxy_server_addr", server.replaceAll("/$", ""))
                    .commit();
        }
        freshProcessLifecycle();
        Robolectric.setupContentProvider(InitializationProvider.class, getPackageName() + ".androidx-startup");
        super.onCreate();
        Thread.UncaughtExceptionHandler app = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            System.out.println("host: uncaught in " + t.getName());
            e.printStackTrace(System.out);
            app.uncaughtException(t, e);
        });
    }

    /**
     * What a device has and Robolectric leaves out: one wall clock at the machine's date and time for
     * the app's code as for the libraries (with the app's packages instrumented, System.currentTimeMillis
     * there reads Robolectric's clock, which starts near 0; Host moves it on with real time), frames
     * that come with that clock (an unpaused Choreographer moves the clock on by itself), free storage
     * (Robolectric's StatFs has 0 free bytes for any path not registered) and a network with validated
     * internet (WorkManager's CONNECTED constraint needs it).
     */
    private void deviceBasics() {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        for (File dir : new File[]{getDataDir(), getCacheDir(), getExternalFilesDir(null), getExternalCacheDir()}) {
            if (dir != null) {
                ShadowStatFs.registerStats(dir, 4_000_000, 2_000_000, 2_000_000);
            }
        }
        ConnectivityManager cm = getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** Turns System.exit into an exception, as the app's process would end here. */
    static class ProcessExit extends SecurityManager {
        @Override
        public void checkExit(int status) {
            for (StackTraceElement f : Thread.currentThread().getStackTrace()) {
                if (f.getClassName().startsWith("org.apache.maven.surefire")) {
                    return;
                }
            }
            SecurityException e = new SecurityException("host: the app's process exits with " + status);
            exitedAt = e;
            e.printStackTrace(System.out);
            throw e;
        }

        @Override
        public void checkPermission(java.security.Permission perm) {
        }

        @Override
        public void checkPermission(java.security.Permission perm, Object context) {
        }
    }

    /** ProcessLifecycleOwner is a process-wide singleton: give it the state of a new process. */
    private static void freshProcessLifecycle() {
        try {
            Object owner = ProcessLifecycleOwner.get();
            set(owner, "startedCounter", 0);
            set(owner, "resumedCounter", 0);
            set(owner, "pauseSent", true);
            set(owner, "stopSent", true);
            set(owner, "registry", new LifecycleRegistry((LifecycleOwner) owner));
            Field f = Class.forName("androidx.lifecycle.LifecycleDispatcher").getDeclaredField("initialized");
            f.setAccessible(true);
            ((AtomicBoolean) f.get(null)).set(false);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Object o, String name, Object value) throws ReflectiveOperationException {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    private static Object getStatic(Class<?> c, String name) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void clearStatic(Class<?> c, String name) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
