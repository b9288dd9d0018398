/*
 * Queues video-list actions as tasks on the shared compositor instead of running them at once.
 * Each public method wraps one adapter call in a CompositorTask, and the call runs only when the
 * compositor starts that task. Every task first returns early if the compositor field is null at
 * that moment. restartUi and startTimer also make this overlay the compositor's current overlay
 * before acting. playTask and resumeTask hand their duration and args to the task itself.
 */
package de.belvirel.ui.groupClass.overlays;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import de.belvirel.ui.groupClass.CompositorTask;
import de.belvirel.ui.groupClass.newClass.GroupClassVideosAdapterNew;
import de.belvirel.ui.groupClass.newClass.ShowCompositorNew;

public class VideoOverlay extends PlaylistOverlay {
    private static final String TAG = "DBG.VideoOverlay";
    private final GroupClassVideosAdapterNew mVideosAdapter;
    private final RecyclerView video_list;

    public VideoOverlay(ShowCompositorNew showCompositor, GroupClassVideosAdapterNew videosAdapter, RecyclerView list) {
        super(showCompositor);
        mVideosAdapter = videosAdapter;
        video_list = list;
    }

    /**
     * When the task starts, it makes the list visible, fades it in over 350 ms and has the adapter
     * prepare the given set.
     */
    public void prepare(int set) {
        showCompositor.addTask(new CompositorTask() {
            @Override
            public void onTaskStart() {
                // The check happens when the task runs, not when it is queued, so a compositor
                // field that is null by then makes the task a no-op.
                if (showCompositor == null) {
                    return;
                }
                video_list.setVisibility(View.VISIBLE);
                alphaIn(video_list, 350);
                mVideosAdapter.prepare(set);
            }
        });
    }

    /**
     * duration and args go to the task itself; args[0] is read as the set, so at least one
     * argument is required.
     */
    public void playTask(final int duration, final int... args) {
        // args[0] is read only inside onTaskStart, so an empty args array throws when the task
        // starts rather than when it is queued.
        showCompositor.addTask(new CompositorTask(duration, args) {
            @Override
            public void onTaskStart() {
                if (showCompositor == null) {
                    return;
                }
                final int set = args[0];
                mVideosAdapter.play(set);
            }
        });

    }

    /**
     * Queued with the same duration and args as playTask, but the adapter resumes its current
     * playback instead of starting a set.
     */
    public void resumeTask(final int duration, final int... args) {
        showCompositor.addTask(new CompositorTask(duration, args) {
            @Override
            public void onTaskStart() {
                if (showCompositor == null) {
                    return;
                }
                final int set = args[0];
                mVideosAdapter.resume();
            }
        });

    }

    /**
     * Marks this overlay as current on the compositor, then has the adapter seek the given set
     * back to its start.
     */
    public void restartUi(int set) {
        showCompositor.addTask(new CompositorTask() {
            @Override
            public void onTaskStart() {
                if (showCompositor == null) {
                    return;
                }
                showCompositor.setCurrentOverlay(VideoOverlay.this);
                mVideosAdapter.seekTo0(set);
            }
        });
    }

    /**
     * Built with the boolean CompositorTask constructor instead of the empty or duration form. It
     * makes this overlay current, then starts the adapter's timer for the block with the given
     * length in seconds and the given color.
     */
    public void startTimer(final int blockDurationSec, int color, int block) {
        showCompositor.addTask(new CompositorTask(true) {
            @Override
            public void onTaskStart() {
                if (showCompositor == null) {
                    return;
                }
                showCompositor.setCurrentOverlay(VideoOverlay.this);
                mVideosAdapter.startTimer(blockDurationSec, color, block);
            }
        });
    }

    /**
     * Stops the given set's videos, but only once the compositor reaches this task.
     */
    public void stop(int set) {
        showCompositor.addTask(new CompositorTask() {
            @Override
            public void onTaskStart() {
                if (showCompositor == null) {
                    return;
                }
                mVideosAdapter.stopVideos(set);
            }
        });
    }

}
