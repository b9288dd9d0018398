package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import android.widget.EditText;

import de.belvirel.R;
import de.belvirel.ui.login.LoginActivity;
import stubs.server.StubServers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The host's part that Robolectric leaves to the caller: it runs the main looper and its clock in
 * step with real time (so the app's background threads and its main-thread handlers both move, and
 * the system's time tick comes each minute), hands an exception on the main thread to the thread's
 * uncaught-exception handler, starts the activities that the app asks for and stops the one they
 * replace, finishes those that finish, and draws the screen into a PNG.
 */
public class Host {
    private ActivityController<? extends Activity> current;
    /** the machine's time at the last step */
    private long lastStep;

    /**
     * Starts the stand-ins from stubs/ on a free loopback port and sets the device up for them; call it
     * from @BeforeClass, which runs before Robolectric creates the app.
     */
    public static StubServers standIns() throws IOException {
        StubServers servers = new StubServers(Integer.getInteger("stub.port", 0), new File(System.getProperty("basedir"), "stubs/data"),
                StubServers.DEFAULT_KEY, StubServers.DEFAULT_SECRET);
        System.setProperty("host.server", servers.getBaseUrl());
        return servers;
    }

    /** Starts the app from its launcher activity and, if the login form shows, logs in with the setup ID as a user would. */
    public Activity launch(String setupId) {
        Activity a = start(LoginActivity.class);
        // the form shows (its first frame is drawn) before the user types
        runUntil(100, null);
        if (setupId != null && a.findViewById(R.id.username) != null && !a.isFinishing()) {
            ((EditText) a.findViewById(R.id.username)).setText(setupId);
            a.findViewById(R.id.loginButton).performClick();
        }
        return a;
    }

    public Activity start(Class<? extends Activity> cls) {
        return launch(new Intent(RuntimeEnvironment.getApplication(), cls));
    }

    public Activity current() {
        return current == null ? null : current.get();
    }

    /** Runs the app for ms milliseconds of real time, or until done says true. */
    public boolean runUntil(long ms, BooleanSupplier done) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            step();
            if (done != null && done.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    /** Runs the app until an activity of that class is in front. */
    public <T extends Activity> T await(Class<T> cls, long ms) {
        runUntil(ms, () -> cls.isInstance(current()));
        if (!cls.isInstance(current())) {
            throw new AssertionError("expected " + cls.getSimpleName() + " in front, but it is " + current());
        }
        return cls.cast(current());
    }

    private void step() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // the clock moves with real time: up to the machine's time, or on by the real time since the
        // last step where a test ran it ahead on purpose
        long now = System.currentTimeMillis();
        long clock = SystemClock.uptimeMillis();
        long to = Math.max(now, clock + (lastStep == 0 ? 0 : now - lastStep));
        lastStep = now;
        if (to / 60000 != clock / 60000) {
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        }
        try {
            shadowOf(Looper.getMainLooper()).idleFor(to - clock, TimeUnit.MILLISECONDS);
        } catch (RuntimeException | Error e) {
            // as on Android, an exception on the main thread goes to its uncaught-exception handler,
            // unless it is the app's own exit (HostApp)
            if (e != HostApp.exitedAt) {
                Thread main = Thread.currentThread();
                main.getUncaughtExceptionHandler().uncaughtException(main, e);
            }
        }
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next != null && next.getComponent() != null) {
            launch(next);
        } else if (current != null && current.get().isFinishing()) {
            current.pause().stop().destroy();
            current = null;
        }
    }

    @SuppressWarnings("unchecked")
    private Activity launch(Intent intent) {
        Class<? extends Activity> cls;
        try {
            cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        ActivityController<? extends Activity> previous = current;
        current = Robolectric.buildActivity(cls, intent).setup();
        if (previous != null && previous.get() != current.get()) {
            previous.pause().stop();
            if (previous.get().isFinishing() || (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                previous.destroy();
            }
        }
        System.out.println("host: screen " + cls.getSimpleName());
        return current.get();
    }

    /** Draws the front activity's window; null when no activity is shown. */
    public Bitmap draw() {
        Activity a = current();
        if (a == null) {
            return null;
        }
        View root = a.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        return b;
    }

    public static void save(Bitmap b, File file) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
