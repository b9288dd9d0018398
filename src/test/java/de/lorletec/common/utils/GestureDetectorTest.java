/*
 * Drives GestureDetector with hand-made down and up events timed by SystemClock, which
 * Robolectric's paused main looper moves on only when idle is called. Each test therefore sets
 * exactly how long a finger stays down and how long the clock runs after a tap. The listener
 * appends "tap x" or "long x" to seen, and each check compares that list with the gestures
 * expected by then.
 */
package de.lorletec.common.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Feeds raw touch events as MainActivityBase.dispatchTouchEvent does (through SettingsGestureDetector)
 * and runs the main looper's clock forward.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GestureDetectorTest {

    /**
     * The platform's timeouts, so the waits below follow whatever values this SDK gives.
     */
    private static final int DOUBLE_TAP = ViewConfiguration.getDoubleTapTimeout();
    private static final int LONG_PRESS = ViewConfiguration.getLongPressTimeout();

    private final List<String> seen = new ArrayList<>();
    private GestureDetector detector;
    /**
     * Time of the last down, which every later event of the same gesture must carry as its down
     * time.
     */
    private long downTime;

    @Before
    public void setUp() {
        detector = new GestureDetector(RuntimeEnvironment.getApplication(), new GestureDetector.OnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                seen.add("tap " + (int) e.getX());
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                seen.add("long " + (int) e.getX());
            }
        });
    }

    private void touch(int action, float x) {
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) {
            downTime = now;
        }
        // y is fixed, so only x tells gestures apart in seen; the event is recycled once the
        // detector has handled it.
        MotionEvent ev = MotionEvent.obtain(downTime, now, action, x, 100, 0);
        detector.onTouchEvent(ev);
        ev.recycle();
    }

    private void tap(float x) {
        touch(MotionEvent.ACTION_DOWN, x);
        idle(50);
        touch(MotionEvent.ACTION_UP, x);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void singleTapIsConfirmedAfterTheDoubleTapTimeout() {
        tap(10);
        // The confirm timer counts from the up: counted from the down, 50 ms earlier, it would
        // fire at DOUBLE_TAP - 50 after the up, and this check would already see it.
        idle(DOUBLE_TAP - 10);
        assertEquals(Collections.emptyList(), seen);
        idle(10);
        assertEquals(Collections.singletonList("tap 10"), seen);

        // a double tap confirms no single tap
        tap(20);
        idle(50);
        tap(20);
        // Long enough for any double-tap or long-press timer still pending to fire.
        idle(DOUBLE_TAP + LONG_PRESS);
        assertEquals(Collections.singletonList("tap 10"), seen);
    }

    @Test
    public void longPressIsReportedWhileHeldAndIsNoTap() {
        touch(MotionEvent.ACTION_DOWN, 30);
        idle(LONG_PRESS - 10);
        assertEquals(Collections.emptyList(), seen);
        idle(10);
        assertEquals(Collections.singletonList("long 30"), seen);

        touch(MotionEvent.ACTION_UP, 30);
        idle(DOUBLE_TAP + LONG_PRESS);
        assertEquals(Collections.singletonList("long 30"), seen);
    }

    @Test
    public void pauseDropsPendingGesturesAndIgnoresTouchesUntilResume() {
        tap(10);
        // Pausing before the double-tap timeout ends drops the pending confirm of tap 10.
        detector.pause();
        touch(MotionEvent.ACTION_DOWN, 20);
        // Held past the long-press timeout while paused, and still no long press appears.
        idle(DOUBLE_TAP + LONG_PRESS);
        touch(MotionEvent.ACTION_UP, 20);
        idle(DOUBLE_TAP + LONG_PRESS);
        assertEquals(Collections.emptyList(), seen);

        detector.resume();
        tap(30);
        // Confirms tap 30; the press after it, held LONG_PRESS, reports long 40, and its up adds
        // no tap.
        idle(DOUBLE_TAP);
        touch(MotionEvent.ACTION_DOWN, 40);
        idle(LONG_PRESS);
        touch(MotionEvent.ACTION_UP, 40);
        assertEquals(Arrays.asList("tap 30", "long 40"), seen);
    }
}
