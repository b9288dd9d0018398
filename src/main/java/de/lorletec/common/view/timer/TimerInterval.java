/*
 * Runs rounds of work and rest intervals after an intro of configurable length. resetTimerValues,
 * reached from start() and stop(), puts the timer at round 1, interval 1, in the work phase. Each
 * onTick decrements the current phase's remaining time and posts it. When work runs out the timer
 * switches to rest, and when rest runs out it advances the interval, then the round, and stops
 * after the last rest of the last round. Phase changes are reported with the WORK and REST codes.
 */
package de.lorletec.common.view.timer;

import android.content.Context;

/**
 * Interval timer.
 */
public class TimerInterval extends TimerBase {

    private int rounds;
    private int intervals;
    private int duration_work;
    private int duration_rest;


    /**
     * Phase flag: true counts down currentDurationWork, false counts down currentDurationRest.
     */
    private boolean isWorking = true;
    private int currentRound;
    private int currentInterval;
    private int currentDurationWork;
    private int currentDurationRest;

    public TimerInterval(Context context, int rounds, int intervals, int work_duration, int rest_duration, int introLen) {
        super(context, introLen);
        this.rounds = rounds;
        this.intervals = intervals;
        // Durations arrive in seconds and are stored in milliseconds.
        this.duration_work = 1000 * work_duration;
        this.duration_rest = 1000 * rest_duration;
    }

    /**
     * Called every {@link #PERIOD} ms.
     *
     * @param elapsed The time elapsed in milliseconds
     */
    @Override
    void onTick(long elapsed) {
        if (isWorking) {
            currentDurationWork -= (int) (elapsed);
            // The tick that empties work displays the full rest time, so zero is never shown for
            // work.
            if (currentDurationWork <= 0) {//switch to rest
                isWorking = false;
                currentDurationRest = duration_rest;
                onIntervalValueChange(REST, currentRound, currentInterval);
                String timer_value = getTimeFormatted(sdfMmSs, currentDurationRest);
                onDisplayValueChange(timer_value);
            } else {
                String timer_value = getTimeFormatted(sdfMmSs, currentDurationWork);
                onDisplayValueChange(timer_value);
            }
        } else {
            currentDurationRest -= (int) (elapsed);
            if (currentDurationRest <= 0) {//change interval
                currentInterval++;
                // With rounds 2 and intervals 3, the rest of interval 3 wraps the interval to 1
                // and moves to round 2. The same step in round 2 makes the round 3, and the timer
                // finishes.
                if (currentInterval > intervals) {
                    currentInterval = 1;
                    currentRound++;
                    if (currentRound > rounds) {
                        // stop() resets the values and posts WORK for round 1, interval 1, before
                        // onFinished is posted.
                        stop();
                        onFinished();
                        return;
                    }
                }

                isWorking = true;
                currentDurationWork = duration_work;
                onIntervalValueChange(WORK, currentRound, currentInterval);
                String timer_value = getTimeFormatted(sdfMmSs, currentDurationWork);
                onDisplayValueChange(timer_value);
            } else {
                String timer_value = getTimeFormatted(sdfMmSs, currentDurationRest);
                onDisplayValueChange(timer_value);
            }
        }
    }

    @Override
    void resetTimerValues() {
        super.resetTimerValues();
        currentRound = 1;
        currentInterval = 1;
        currentDurationRest = duration_rest;
        currentDurationWork = duration_work;
        isWorking = true;
        onIntervalValueChange(WORK, currentRound, currentInterval);
    }

    public int getRounds() {
        return rounds;
    }

    public int getIntervals() {
        return intervals;
    }

    public int getDuration_work() {
        return duration_work;
    }

    public int getDuration_rest() {
        return duration_rest;
    }

}
