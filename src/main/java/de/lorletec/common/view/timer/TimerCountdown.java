/*
 * Counts a duration given in seconds down to zero after the standard intro, posting the remaining
 * time on each tick and finishing at zero.
 */
package de.lorletec.common.view.timer;

import android.content.Context;

/**
 * Countdown timer.
 */
public class TimerCountdown extends TimerBase {
    private int countdownValue;

    private int duration;

    public TimerCountdown(Context context, int duration) {
        super(context, INTRO_PERIOD_MS);
        this.duration = 1000 * duration;
    }

    /**
     * Called every {@link #PERIOD} ms.
     * @param elapsed The time elapsed in milliseconds
     */
    @Override
    void onTick(long elapsed) {
        // From 10 s, which is 10000 ms, 100 ticks of 100 ms reach exactly 0. That value is
        // displayed before onFinished, and stop() then resets it.
        countdownValue -= (int) (elapsed);
        String timer_value = getTimeFormatted(sdfMmSs, countdownValue);
        onDisplayValueChange(timer_value);

        if (countdownValue <= 0) {
            onFinished();
            stop();
        }
    }

    @Override
    void resetTimerValues() {
        super.resetTimerValues();
        countdownValue = duration;
    }
}
