package de.lorletec.common.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Runs a task at a fixed rate on the main thread. pause() keeps the time left until the next
 * run, and resume() continues from there. After release() nothing runs any more.
 */
public class PausableTimer {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable task;
    private long period;
    /** uptime of the next run while running */
    private long nextRun;
    /** time left until the next run while paused, -1 when not paused */
    private long remaining = -1;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // the next run is fixed before the task runs, so a slow task does not shift the rate
            nextRun += period;
            handler.postAtTime(this, nextRun);
            task.run();
        }
    };

    /**
     * Replaces any earlier schedule.
     *
     * @param delay  time to the first run in milliseconds
     * @param period time between runs in milliseconds
     */
    public void scheduleAtFixedRate(Runnable task, long delay, long period) {
        handler.removeCallbacks(tick);
        this.task = task;
        this.period = period;
        remaining = -1;
        nextRun = SystemClock.uptimeMillis() + delay;
        handler.postAtTime(tick, nextRun);
    }

    public void pause() {
        if (task == null || remaining >= 0) {
            return;
        }
        handler.removeCallbacks(tick);
        remaining = Math.max(0, nextRun - SystemClock.uptimeMillis());
    }

    public void resume() {
        if (task == null || remaining < 0) {
            return;
        }
        nextRun = SystemClock.uptimeMillis() + remaining;
        remaining = -1;
        handler.postAtTime(tick, nextRun);
    }

    public void release() {
        handler.removeCallbacks(tick);
        task = null;
        remaining = -1;
    }
}
