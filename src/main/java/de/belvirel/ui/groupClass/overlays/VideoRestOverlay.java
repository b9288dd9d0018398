/*
 * Swaps the group video list for a separate rest video. Showing pauses the adapter, fades the list
 * out and the rest video in over 750 ms, and starts the rest video. A queued hide task does the
 * reverse: it stops the rest video and fades back over 350 ms. The constructor loads the rest URI
 * once with repeat mode off. When loop is set, a state listener restarts playback by seeking to 0
 * each time the player reports the ended state while playWhenReady is true.
 */
package de.belvirel.ui.groupClass.overlays;

import androidx.recyclerview.widget.RecyclerView;

import com.alsavio.ExoPlayerView;

import de.belvirel.ui.groupClass.CompositorTask;
import de.belvirel.ui.groupClass.newClass.GroupClassVideosAdapterNew;
import de.belvirel.ui.groupClass.newClass.ShowCompositorNew;

public class VideoRestOverlay extends PlaylistOverlay {

    private static final String TAG = "DBG.VideoRestOverlay";
    private final GroupClassVideosAdapterNew mVideosAdapter;
    private final RecyclerView video_list;
    private final ExoPlayerView restVideo;

    public VideoRestOverlay(ShowCompositorNew showCompositor, ExoPlayerView video, String resturi,
                            boolean loop, GroupClassVideosAdapterNew videosAdapter, RecyclerView list) {
        super(showCompositor);
        restVideo = video;
        mVideosAdapter = videosAdapter;
        video_list = list;

        // 0: no repeat
        restVideo.setRepeatMode(0);
        restVideo.setUrl(resturi, null);
        if (loop) {
            // 4: playback ended, start again from the beginning
            restVideo.setStateListener((playWhenReady, state) -> {
                if (playWhenReady && state == 4) {
                    restVideo.seekTo(0, 0);
                }
            });
        }
    }

    @Override
    protected void onShow(long duration, int... args) {
        final int set = args[0];
        // The group videos are paused, not stopped, so the hide task can bring the list back
        // without preparing it again.
        mVideosAdapter.pause();
        alphaOut(video_list, 750);
        alphaIn(restVideo, 750);
        restVideo.start(0, null);
    }

    /**
     * Queued rather than run at once, so the return to the list waits its turn in the compositor.
     * It makes this overlay current before it fades anything.
     */
    public void addHideTask(int set) {
        showCompositor.addTask(new CompositorTask() {
            @Override
            public void onTaskStart() {
                if (showCompositor == null) {
                    return;
                }
                showCompositor.setCurrentOverlay(VideoRestOverlay.this);
                restVideo.stop();
                alphaOut(restVideo, 350);
                alphaIn(video_list, 350);
            }
        });
    }

    @Override
    protected void onHide() {

    }
}
