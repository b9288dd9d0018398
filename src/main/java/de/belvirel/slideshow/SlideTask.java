package de.belvirel.slideshow;

import android.os.SystemClock;

import de.belvirel.model.Slide;
import de.lorletec.common.utils.Empty;

import java.util.ArrayList;

/**
 * This is a {@link ScheduledTask} for slides.
 * It provides a pause and resume functionality for the execution time.
 */
public class SlideTask extends ScheduledTask<SlideTask> {
    public Slide mSlide;
    private long mExecutedAt;
    public int mNextTaskIndex;
    public long mLeftDuration;
    public long mTaskPlayedDuration;

    /**
     * Creates a new task for a slide.
     */
    public SlideTask(Slide slide) {
        mSlide = slide;
    }

    /**
     * Start the execution of the task and wait for the remaining time.
     */
    @Override
    public void run() {
        // Records when the task started, so pause() can add the time the slide was shown.
        mExecutedAt = SystemClock.uptimeMillis();
        if (mLifecycleListener != null) {
            // Without a lifecycle listener nothing is scheduled, so the task never ends.
            sendMessageDelayed(MESSAGE_TASK_END, this, mLeftDuration);
        }
    }

    /**
     * Pause the execution.
     */
    public void pause(long nowMillis) {
        // Adds up over several pause and resume cycles.
        mTaskPlayedDuration += nowMillis - mExecutedAt;
        cancel();
    }

    /**
     * Resume the execution.
     */
    public void resume(long nowMillis, long pausedAtMillis) {
        // adjust the execution time
        // if the time was paused lets exclude the time
        mExecutedAt = nowMillis;
        long timePaused = 0;
        // A negative pause time means the paused interval is not counted.
        if (pausedAtMillis >= 0) {
            timePaused = nowMillis - pausedAtMillis;
        }
        // recalculate the duration
        mLeftDuration = Math.round(mSlide.duration * 1000 - mTaskPlayedDuration - timePaused);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SlideTask)) return false;

        SlideTask task = (SlideTask) o;

        // Timing fields are ignored, so start() can tell when the list of slides has not changed.
        if (mNextTaskIndex != task.mNextTaskIndex) return false;
        return mSlide.equals(task.mSlide);

    }

    public static ArrayList<SlideTask> getSlidesTasks(ArrayList<Slide> slides) {
        if (Empty.is(slides)) {
            return new ArrayList<>(0);
        }

        ArrayList<SlideTask> tasks = new ArrayList<>();

        int slidesSize = slides.size();
        int index = 1;
        for (Slide slide : slides) {
            SlideTask task = new SlideTask(slide);
            // Example: with 3 slides the next indices are 1, 2 and 0, so the last slide wraps to
            // the first.
            if (index == slidesSize) {
                // start over with the first one
                task.mNextTaskIndex = 0;
            } else {
                // show the next slide
                task.mNextTaskIndex = index;
            }
            // calculate for how long the slide should be shown
            task.mLeftDuration = Math.round(slide.duration * 1000);
            tasks.add(task);
            index++;
        }

        return tasks;
    }
}
