/*
 * Drives a fixed-rate tick loop for timers and passes display updates to a listener on the main
 * thread. start() schedules one shared Runnable every 100 ms on a single-thread executor. Each
 * tick first counts through an intro period and calls onIntroTick, and after the intro hands the
 * tick to the subclass's onTick. During the intro and shortly after it, each tick also posts the
 * countdown and go messages from string resources. Every listener callback is posted through a
 * main-looper Handler, so setOntimerchangeListener must be called before start(); the static
 * helpers format millisecond durations as minutes, seconds and hundredths.
 */
package de.lorletec.common.view.timer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import de.lorletec.common.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Base class for a timer.
 */
public abstract class TimerBase {
    /**
     * Intro length that the countdown and stopwatch timers pass to this constructor.
     */
    public static final int INTRO_PERIOD_MS = 3000;
    /**
     * Tick interval in milliseconds; it is also the amount each unpaused tick adds to timeElapsed
     * and passes to onTick.
     */
    private static final long PERIOD = 100;

    /**
     * How long the go message stays after the intro ends; together with intro_len it bounds the
     * ticks that post messages.
     */
    private static final int GO_MESSAGE_DISPLAY_DURATION_MS = 2000;

    /**
     * Single-thread executor, so ticks never overlap; stop() shuts it down and sets it to null, so
     * each start() builds a new one.
     */
    private ScheduledThreadPoolExecutor mScheduler;

    /**
     * Volatile because pause() and resume() write it on the caller's thread while the scheduler
     * thread reads it on every tick.
     */
    private volatile boolean isPaused = false;

    /**
     * Milliseconds of unpaused ticks since the last reset; only the tick Runnable advances it.
     */
    private long timeElapsed = 0;

    /**
     * Bound to the main looper so every listener callback runs on the UI thread rather than on the
     * scheduler thread.
     */
    private Handler mUiHandler = new Handler(Looper.getMainLooper());

    private OnTimerChange onTimerChange;

    private String timer_go;
    private String timer_one;
    private String timer_two;
    private String timer_three;
    private int intro_len;
    /**
     * Status codes passed to onIntervalValueChange; the interval timers use them to name their
     * phases.
     */
    public static final int WORK = 0;
    public static final int REST = 1;
    public static final int BREAK = 2;
    public static final int INTRO = 3;

    public TimerBase(Context context, int intro_len_ms) {
        this.intro_len = intro_len_ms;
        timer_go = context.getString(R.string.timer_go);
        timer_one = context.getString(R.string.timer_one);
        timer_two = context.getString(R.string.timer_two);
        timer_three = context.getString(R.string.timer_three);
    }

    /**
     * While paused, the tick still fires but changes nothing, so counting freezes until resume().
     * With intro_len 3000, the ticks at 100 to 3000 go to onIntroTick and the first onTick comes
     * at 3100.
     */
    private final Runnable runnable = () -> {
        if (!isPaused) {
            timeElapsed += PERIOD;
            if (timeElapsed > intro_len) {
                onTick(PERIOD);
            } else {
                onIntroTick(timeElapsed);
            }
            // Shows "3", "2", "1" during the intro, then "GO" for a while, then clears the message
            if (timeElapsed <= (intro_len + GO_MESSAGE_DISPLAY_DURATION_MS + PERIOD)) {
                String message = "";
                if (timeElapsed < (intro_len + GO_MESSAGE_DISPLAY_DURATION_MS)) {
                    if (timeElapsed > intro_len) {
                        message = timer_go;
                    } else if (timeElapsed > intro_len - 1000) {
                        message = timer_one;
                    } else if (timeElapsed > intro_len - 2000) {
                        message = timer_two;
                    } else if (timeElapsed > intro_len - 3000) {
                        message = timer_three;
                    }
                }

                onDisplayMessage(message);
            }
        }
    };

    /**
     * Called every {@link #PERIOD} ms once the intro is over.
     *
     * @param elapsed The time elapsed since the last tick in milliseconds
     */
    abstract void onTick(long elapsed);


    public void onIntervalValueChange(int status, int round, int interval) {
        mUiHandler.post(() -> onTimerChange.onIntervalValueChange(status, round, interval));
    }

    public void onDisplayValueChange(String displayValue) {
        mUiHandler.post(() -> onTimerChange.onDisplayValueChange(displayValue));
    }

    public void onDisplayMessage(String msg) {
        mUiHandler.post(() -> onTimerChange.onDisplayMessage(msg));
    }

    public void onFinished() {
        mUiHandler.post(() -> onTimerChange.onFinished());
    }

    /**
     * Resets first, then stop() shuts down any running executor and resets again. The tick is then
     * scheduled with its first run one PERIOD from now.
     */
    public void start() {
        resetTimerValues();
        stop();
        if (mScheduler == null || mScheduler.isShutdown()) {
            mScheduler = new ScheduledThreadPoolExecutor(1);
        }
        mScheduler.scheduleAtFixedRate(runnable, PERIOD, PERIOD, TimeUnit.MILLISECONDS);
    }

    /**
     * Posts the intro time still left: with 3000 and 2300 elapsed, 700 ms remain, shown as
     * 00:00.70.
     */
    protected void onIntroTick(long timeElapsed) {
        long mIntroTimeLeft = intro_len - timeElapsed;
        String timer_value = getTimeShortFormatted(mIntroTimeLeft);
        onDisplayValueChange(timer_value);
    }

    public void setOntimerchangeListener(OnTimerChange onTimerChange) {
        this.onTimerChange = onTimerChange;
    }


    /**
     * Subclasses override this to restore their own counters and call super so that timeElapsed is
     * cleared as well.
     */
    void resetTimerValues() {
        timeElapsed = 0;
    }

    public void pause() {
        isPaused = true;
    }

    public void resume() {
        isPaused = false;
    }

    public void reset() {
        stop();
    }

    /**
     * Also called from onTick on the scheduler thread when a timer finishes. shutdownNow ends
     * further ticks, and the reset leaves the next start() at zero.
     */
    public void stop() {
        mUiHandler.removeCallbacks(null);
        if (mScheduler != null) {
            mScheduler.shutdownNow();
            mScheduler = null;
        }
        isPaused = false;
        resetTimerValues();
    }

    static final SimpleDateFormat sdfMmSS = new SimpleDateFormat("mm:ss", Locale.getDefault());

    static final SimpleDateFormat sdfMmSs = new SimpleDateFormat("mm:ss.", Locale.getDefault());

    static final SimpleDateFormat sdfHhMmSs = new SimpleDateFormat("HH:mm:ss.", Locale.getDefault());

    static {
        // UTC, so a duration in milliseconds is formatted as itself and not shifted by the
        // device's time zone.
        sdfMmSs.setTimeZone(TimeZone.getTimeZone("UTC"));
        sdfHhMmSs.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Appends hundredths to the formatter's output: 2350 ms gives 350 / 10 = 35, so with sdfMmSs
     * the result is 00:02.35.
     */
    static String getTimeFormatted(SimpleDateFormat sdf, long timeMs) {
        int hundredths = (int) (timeMs % 1000) / 10;
        Calendar aCal = Calendar.getInstance();
        aCal.setTimeInMillis(timeMs);
        String newFormat = sdf.format(aCal.getTime());
        return newFormat + String.format("%02d", hundredths);
    }

    public static String getTimeShortFormatted(long timeMs) {
        return getTimeFormatted(sdfMmSs, timeMs);
    }

    /**
     * Implemented by the display side; TimerBase invokes each method through the main-thread
     * Handler.
     */
    public interface OnTimerChange {
        void onDisplayValueChange(String time_value);

        void onDisplayMessage(String message);

        void onIntervalValueChange(int status, int round, int interval);

        void onFinished();
    }

    public enum Type {
        Interval, Countdown, StopWatch, timerType;

        /**
         * Returns the timer type for the preference entry value:
         * "0" is the stop watch, "1" the interval timer and "2" the countdown.
         *
         * @param timerTypeValue The preference entry value
         * @return The timer type
         */
        public static Type fromPreferenceEntryValue(String timerTypeValue) {
            // A null value makes the String switch throw NullPointerException; any unmatched
            // string throws IllegalStateException.
            switch (timerTypeValue) {
                case "0":
                    return StopWatch;
                case "1":
                    return Interval;
                case "2":
                    return Countdown;
                default:
                    throw new IllegalStateException("invalid timer type preference value: " + timerTypeValue);
            }
        }
    }
}
