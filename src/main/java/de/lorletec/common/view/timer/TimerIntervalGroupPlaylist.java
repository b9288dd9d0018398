/*
 * Interval timer built on a status machine of INTRO, WORK, REST and BREAK, with an optional break
 * between rounds. During the intro it only reports INTRO. Its first tick after the intro moves to
 * WORK without counting down. Work and rest then alternate for each interval. When a round other
 * than the last ends and the break length is positive, a BREAK phase runs before the next round's
 * first work. Times are shown with its own formatter, which puts a colon before the hundredths.
 */
package de.lorletec.common.view.timer;

import android.content.Context;

import java.util.Calendar;

/**
 * Interval timer for group Playlists.
 */

public class TimerIntervalGroupPlaylist extends TimerBase {

    private int rounds;
    private int intervals;
    private int duration_work;
    private int duration_rest;
    private int duration_break;

    /**
     * Current phase, one of the base status codes; onTick switches on it.
     */
    private int status = INTRO;
    private int currentRound;
    private int currentInterval;
    private int currentDurationWork;
    private int currentDurationRest;
    private int currentDurationBreak;

    public TimerIntervalGroupPlaylist(Context context, int rounds, int intervals, int work_duration, int rest_duration, int introLen, int break_duration) {
        super(context, introLen);
        this.rounds = rounds;
        this.intervals = intervals;
        this.duration_work = 1000 * work_duration;
        this.duration_rest = 1000 * rest_duration;
        this.duration_break = 1000 * break_duration;
    }

    @Override
    protected void onIntroTick(long elapsed) {
        onIntervalValueChange(INTRO, currentRound, currentInterval);
    }

    /**
     * Called every {@link #PERIOD} ms.
     *
     * @param elapsed The time elapsed in milliseconds
     */
    @Override
    void onTick(long elapsed) {
        switch (status) {
            case INTRO:
                // This tick only enters WORK with the full work time; decrementing starts on the
                // next tick.
                startWorking();
                break;
            case WORK:
                currentDurationWork -= (int) (elapsed);
                if (currentDurationWork <= 0) {//switch to rest
                    status = REST;
                    currentDurationRest = duration_rest;
                    onIntervalValueChange(REST, currentRound, currentInterval);
                    onDisplayValueChange(formatTime(currentDurationRest));
                } else {
                    onDisplayValueChange(formatTime(currentDurationWork));
                }
                break;
            case REST:
                currentDurationRest -= (int) (elapsed);
                if (currentDurationRest <= 0) {//change interval
                    currentInterval++;
                    if (currentInterval > intervals) {
                        currentInterval = 1;
                        currentRound++;
                        if (currentRound > rounds) {
                            stop();
                            onFinished();
                            return;
                        } else if (duration_break > 0) {
                            status = BREAK;
                            currentDurationBreak = duration_break;
                            onIntervalValueChange(BREAK, currentRound, 1);
                            return;
                        }
                    }
                    startWorking();
                } else {
                    onDisplayValueChange(formatTime(currentDurationRest));
                }
                break;
            case BREAK:
                currentDurationBreak -= (int) (elapsed);
                if (currentDurationBreak <= 0) {
                    // currentInterval was set to 1 before the break, so work resumes at interval 1
                    // of the new round.
                    startWorking();
                } else {
                    onDisplayValueChange(formatTime(currentDurationBreak));
                }
                break;
        }

    }

    @Override
    public void reset() {
        super.reset();
        // Posted after stop(), so the display ends at zero.
        onDisplayValueChange(formatTime(0));
    }

    private void startWorking() {
        status = WORK;
        currentDurationWork = duration_work;
        onIntervalValueChange(WORK, currentRound, currentInterval);
        onDisplayValueChange(formatTime(currentDurationWork));
    }

    @Override
    void resetTimerValues() {
        super.resetTimerValues();
        status = INTRO;
        currentRound = 1;
        currentInterval = 1;
        currentDurationRest = duration_rest;
        onIntervalValueChange(INTRO, currentRound, currentInterval);
    }

    private String formatTime(long timeMs) {
        // Unlike getTimeFormatted, this joins the hundredths with a colon: 2350 ms gives the
        // sdfMmSS text followed by :35.
        int hundredths = (int) (timeMs % 1000) / 10;
        Calendar aCal = Calendar.getInstance();
        aCal.setTimeInMillis(timeMs);
        String dt = sdfMmSS.format(aCal.getTime());
        return dt + String.format(":%02d", hundredths);
    }


}
