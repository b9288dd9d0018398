package de.belvirel.slideshow;

import android.os.SystemClock;

import de.belvirel.database.model.MediaDB;
import de.belvirel.events.show.DisplaySlideEvent;
import de.belvirel.model.Slide;
import de.lorletec.api.model.playlist.PlaylistItem;
import de.lorletec.common.utils.Compare;
import de.lorletec.common.utils.Empty;
import de.lorletec.common.utils.L;

import java.util.ArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.greenrobot.eventbus.EventBus;

/**
 * Cycles through a list of slide tasks on a single-thread scheduler. It posts a DisplaySlideEvent
 * for each slide and starts the next task when the current one ends.
 */
public class SlideShow {
    private static final String TAG = "DBG.SlideShow";
    private static final boolean DEBUG = false;

    private EventBus bus = EventBus.getDefault();


    /**
     * Takes a list of {@link Slide}
     * <p>
     * It is assumed that the list is sorted by the order each slide should appear
     * so in the list the first entry gets shown first and the last one shown last.
     * <p>
     * If the list is empty, the slide show stops
     */
    public void start(ArrayList<Slide> slides) {
        // create tasks for the slides
        ArrayList<SlideTask> tasks = SlideTask.getSlidesTasks(slides);

        // An empty list also stops any show that is already running, so old slides do not keep
        // cycling.
        if (Empty.is(tasks)) {
            L.d(TAG, "slideshow is empty, no media has been found in the database");
            stop();
            return;
        }

        // An equal list keeps the current slide and its timer running. Equality compares each
        // task's slide and next index, not the time left.
        if (Compare.equalsList(mTasks, tasks)) {
            return;
        }

        // stop the running slides and start again with new tasks
        stop();

        // set current tasks
        mTasks = tasks;
        mCurrentTaskIndex = 0;

        // prepare the slideshow
        mScheduler = new ScheduledThreadPoolExecutor(1);

        // start the slide show with the first task
        startTask(mTasks.get(0));
    }

    /**
     * Makes the task current, resets its remaining and played time from the slide duration and
     * submits it. For example, a duration of 7.5 s gives 7500 ms.
     */
    private void startTask(SlideTask next) {
        mCurrentTask = next;
        // calculate for how long the slide should be shown
        mCurrentTask.mLeftDuration = Math.round(mCurrentTask.mSlide.duration * 1000);
        mCurrentTask.mTaskPlayedDuration = 0;
        // set the lifecycle listener
        mCurrentTask.setLifecycleListener(new TaskLifecycle<SlideTask>() {
            @Override
            public void onStart(SlideTask entry) {
            }

            // mNextTaskIndex is 0 for the last task, so the show loops back to the first slide.
            @Override
            public void onEnd(SlideTask entry) {
                // get the index of the next slide
                mCurrentTaskIndex = entry.mNextTaskIndex;
                // start the appropriate slide
                startTask(mTasks.get(mCurrentTaskIndex));
            }
        });

        // tell the slide to update its view
        bus.post(new DisplaySlideEvent(mCurrentTask.mSlide));
        // and start it
        mCurrentTaskFuture = (ScheduledFuture<?>) mScheduler.submit(mCurrentTask);
    }

    /**
     * Starts the slide show where it was paused.
     */
    public void resume(boolean excludePausedTime) {
        // Nothing can resume before start() or after stop(), because stop() clears the tasks and
        // drops the scheduler.
        if (mCurrentTask == null || Empty.is(mTasks) || mScheduler == null) {
            return;
        }

        // This uses the same uptime clock as SlideTask and pause(), so the differences between
        // timestamps are consistent.
        long currentMillis = SystemClock.uptimeMillis();

        // Passing -1 leaves the paused interval out of the remaining time. Passing the pause time
        // counts the paused interval as time the slide was shown.
        mCurrentTask.resume(currentMillis, excludePausedTime ? -1 : mPausedAtTime);

        // If the time is already used up, go on to the next slide instead of resubmitting a task
        // with no delay left. A next index past the end falls back to the first slide.
        if (mCurrentTask.mLeftDuration <= 0) {
            // start the next slide
            if (mCurrentTask.mNextTaskIndex >= mTasks.size()) {
                mCurrentTaskIndex = 0;
                startTask(mTasks.get(0));
            } else {
                mCurrentTaskIndex = mCurrentTask.mNextTaskIndex;
                startTask(mTasks.get(mCurrentTaskIndex));
            }
        } else {
            // tell the scheduler again to run task
            mCurrentTaskFuture = (ScheduledFuture<?>) mScheduler.submit(mCurrentTask);
        }
    }

    /**
     * Pauses the slide show exactly where it is.
     */
    public void pause() {
        if (Empty.is(mTasks)) {
            return;
        }

        // cancel slide if any
        mPausedAtTime = SystemClock.uptimeMillis();
        // The same timestamp is stored here and given to the task, so resume() measures the pause
        // from the moment the played time stopped growing.
        if (mCurrentTask != null) {
            mCurrentTask.pause(mPausedAtTime);
        }
        // cancel future as well
        if (mCurrentTaskFuture != null) {
            // true interrupts the task if it is running.
            mCurrentTaskFuture.cancel(true);
        }
        // and also clear the queue
        if (mScheduler != null) {
            if (mScheduler.getQueue() != null) {
                // Only the queue is cleared. The scheduler stays alive so resume() can submit to
                // it again.
                mScheduler.getQueue().clear();
            }
        }
    }

    /**
     * Updates the slides showing the given media and may restart or refresh the current slide.
     *
     * @param media         the media whose slides are updated
     * @param stateListener notified when the current slide changed
     * @param timeSlotItems the playlist items, or null if there is no playlist
     */
    public void update(MediaDB media, ShowController.OnStateChangeListener stateListener, ArrayList<PlaylistItem> timeSlotItems) {
        if (Empty.is(mTasks)) {
            return;
        }
        SlideTask task;
        String mediaId = media.getMediaId();
        int tasksLength;

        // if we have a playlist
        if (timeSlotItems != null) {

            // update the durations of the slides that displays a new time slot
            // also update the SlideTask accordingly
            PlaylistItem playlistItem;
            // Precondition: playlist items line up with mTasks by position, and there are no more
            // items than tasks.
            int playlistMediaLength = timeSlotItems.size();
            for (int i = 0; i < playlistMediaLength; i++) {
                playlistItem = timeSlotItems.get(i);
                task = mTasks.get(i);
                // A slide changes only if both the playlist item and the task at the same position
                // show this media.
                if (playlistItem.getMediaId().equals(mediaId) && playlistItem.getMediaId().equals(task.mSlide.mediaId)) {
                    // update the media fields and slide duration
                    boolean updated = task.mSlide.fillFromMediaDB(media);
                    // Only a new duration resets the remaining time. The current slide restarts
                    // only if its media fields also changed.
                    if (task.mSlide.duration != playlistItem.duration) {
                        task.mSlide.duration = playlistItem.duration;
                        task.mLeftDuration = Math.round(playlistItem.duration * 1000);
                        if (updated) {
                            if (i == mCurrentTaskIndex) {
                                restartCurrentTask();
                            }
                        }
                    }
                }
            }
        } else {
            // update the fields of every slide fitting for this media
            tasksLength = mTasks.size();
            for (int i = 0; i < tasksLength; i++) {
                task = mTasks.get(i);
                if (task.mSlide.mediaId.equals(mediaId)) {
                    if (task.mSlide.fillFromMediaDB(media) && i == mCurrentTaskIndex) {
                        // Without a playlist, the current slide is refreshed in place through the
                        // listener and its timer is not restarted.
                        stateListener.updateSlide(task.mSlide);
                    }
                }
            }
        }
    }

    /**
     * Cancels both the task and its future before starting again, so the old run cannot also end
     * the slide.
     */
    private void restartCurrentTask() {
        // restart the current task
        if (mCurrentTask != null) {
            mCurrentTask.cancel();
        }
        if (mCurrentTaskFuture != null) {
            mCurrentTaskFuture.cancel(true);
        }
        startTask(mTasks.get(mCurrentTaskIndex));
    }

    /**
     * Stops the slide show immediately and tasks get canceled.
     */
    public void stop() {
        // After this, isEmpty() is true and pause(), resume() and update() return early.
        if (mTasks != null) {
            mTasks.clear();
        }
        stopExecutor();
    }

    private void stopExecutor() {
        // cancel the slide
        if (mCurrentTask != null) {
            mCurrentTask.cancel();
        }
        // cancel the future
        if (mCurrentTaskFuture != null) {
            mCurrentTaskFuture.cancel(true);
        }
        // and also clear the queue
        if (mScheduler != null) {
            if (mScheduler.getQueue() != null) {
                mScheduler.getQueue().clear();
            }
            // shut down the scheduler as well
            mScheduler.shutdownNow();
            // A null scheduler makes resume() return early until start() creates a new one.
            mScheduler = null;
        }
    }

    /**
     * Indicates if there are any running tasks;
     *
     * @return false if there are tasks
     */
    public boolean isEmpty() {
        // True before start(), after stop(), and after start() with no slides.
        return Empty.is(mTasks);
    }

    private ArrayList<SlideTask> mTasks;
    private ScheduledThreadPoolExecutor mScheduler;
    private ScheduledFuture<?> mCurrentTaskFuture;
    private SlideTask mCurrentTask;
    /**
     * Position in mTasks of the slide on screen. It is updated when a slide ends.
     */
    private int mCurrentTaskIndex;
    /**
     * Uptime in milliseconds of the last pause(), read by resume().
     */
    private long mPausedAtTime;
}
