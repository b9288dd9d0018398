/*
 * A Runnable that tracks a millisecond budget across pauses, for subclasses that override the
 * start and end hooks. run() is final: it stamps the start time and then calls onTaskStart, so
 * subclasses customize through the hooks. The expected order is run, then pause and
 * getRemainingDuration, then resume.
 */
package de.belvirel.ui.groupClass;

import de.lorletec.common.utils.SystemUtils;

public class CompositorTask implements Runnable {

    private long startTime;
    private long elapsedTime;
    public long duration;
    public boolean isFinish;
    public boolean nonUi;
    public String light;
    public boolean isLights;
    public int[] args;
    private static final boolean DEBUG = false;
    private static final String TAG = "DBG.CompositorTask";

    public CompositorTask() {

    }

    public CompositorTask(long duration, int... args) {
        this.duration = duration;
        this.args = args;

    }

    public CompositorTask(boolean nonUi) {
        this.nonUi = nonUi;

    }

    /**
     * Only this constructor sets isLights.
     */
    public CompositorTask(String light, long duration){
        this.light = light;
        this.duration = duration;
        isLights = true;
    }

    @Override
    public final void run() {
        startTime = System.nanoTime();
        onTaskStart();
    }

    public void updateDuration(){
    }

    public long getRemainingDuration() {
        // Takes off the time measured by the last pause and zeroes it, so a second call without a
        // new pause subtracts nothing. Example: duration 5000, paused 1200 ms after start, returns
        // 3800. The field itself may go negative; only the returned value is clamped to 0.
        duration = duration - elapsedTime;
        elapsedTime = 0;
        return duration < 0 ? 0 : duration;
    }

    public void pause() {
        // Measures from the last run or resume, scaled by SystemUtils.NANO_IN_MS.
        elapsedTime = (System.nanoTime() - startTime) / SystemUtils.NANO_IN_MS;
    }

    public void resume() {
        startTime = System.nanoTime();
    }

    public void onTaskStart() {
    }

    public void onTaskEnd() {
    }


}
