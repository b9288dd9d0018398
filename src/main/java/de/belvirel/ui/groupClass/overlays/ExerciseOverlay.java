/*
 * Overlay with no view of its own that shows an exercise through the videos adapter. It can also
 * change that exercise mid-show by queuing a task on the compositor. Hiding leaves the adapter
 * untouched.
 */
package de.belvirel.ui.groupClass.overlays;

import de.belvirel.ui.groupClass.CompositorTask;
import de.belvirel.ui.groupClass.newClass.GroupClassVideosAdapterNew;
import de.belvirel.ui.groupClass.newClass.ShowCompositorNew;

public class ExerciseOverlay extends PlaylistOverlay {
    private static final boolean DEBUG = false;
    private static final String TAG = "DBG.ExerciseOverlay";

    private final GroupClassVideosAdapterNew videosAdapter;

    public ExerciseOverlay(ShowCompositorNew showCompositor, GroupClassVideosAdapterNew videosAdapter) {
        super(showCompositor);
        this.videosAdapter = videosAdapter;
    }

    @Override
    public void onShow(long dur, int... args) {
        // Arguments are block, set and an optional update flag. Block 1 selects the small video,
        // update 1 asks the adapter to update its list, and a missing third argument counts as 0.
        int block = args[0];
        int set = args[1];
        int update = args.length > 2 ? args[2] : 0;
        boolean smallVideo = block == 1;
        boolean updateList = update == 1;
        videosAdapter.showExercise(set, smallVideo, updateList);
    }

    @Override
    public void update(int... args) {
        final int set = args[0];
        int smallVideo = args[1];
        // An update is queued only when the second argument is 0. The task checks showCompositor
        // again because release sets it to null, and a queued task can start after that.
        if (smallVideo == 0) {
            showCompositor.addTask(new CompositorTask() {
                @Override
                public void onTaskStart() {
                    if (showCompositor == null || videosAdapter == null) {
                        return;
                    }

                    videosAdapter.updateExercise(set, false);
                }
            });
        }
    }

    @Override
    protected void onHide() {
    }

}
