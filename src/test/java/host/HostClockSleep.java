package host;

import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * SystemClock.sleep as on a device (robolectric.properties names it): on a background thread it
 * waits until the clock has moved on by that much, which Host does in step with real time, or a
 * test on purpose (Robolectric's own returns at once and moves the clock), and never longer than
 * that real time. On the main thread the clock moves, as Robolectric does.
 */
@Implements(SystemClock.class)
public class HostClockSleep extends ShadowPausedSystemClock {
    @Implementation
    protected static void sleep(long ms) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            ShadowPausedSystemClock.sleep(ms);
            return;
        }
        long until = SystemClock.uptimeMillis() + ms;
        long realUntil = System.currentTimeMillis() + ms;
        boolean interrupted = false;
        while (SystemClock.uptimeMillis() < until && System.currentTimeMillis() < realUntil) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }
}
