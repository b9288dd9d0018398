package de.lorletec.common.view.timer;

import android.content.Context;

/**
 * Stop watch.
 */
public class TimerStopwatch extends TimerBase {

    private int elapsed;

    public TimerStopwatch(Context context) {
        super(context, INTRO_PERIOD_MS);
    }

    /**
     * Called every {@link #PERIOD} ms.
     * @param elapsed The time elapsed in milliseconds
     */
    @Override
    void onTick(long elapsed) {
        // Only ticks after the intro are added, so the intro is not counted.
        this.elapsed += (int) (elapsed);

        String timer_value = getTimeFormatted(sdfHhMmSs, this.elapsed);
        onDisplayValueChange(timer_value);
    }

    @Override
    void resetTimerValues() {
        super.resetTimerValues();
        elapsed = 0;
    }
}
