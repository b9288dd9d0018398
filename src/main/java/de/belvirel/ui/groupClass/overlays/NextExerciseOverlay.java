/*
 * Overlay with no view of its own that fades the video list in and asks the adapter to show the
 * next exercise for the round and set in the first two arguments. Hiding clears the adapter
 * content.
 */
package de.belvirel.ui.groupClass.overlays;

import androidx.recyclerview.widget.RecyclerView;

import de.belvirel.ui.groupClass.newClass.GroupClassVideosAdapterNew;
import de.belvirel.ui.groupClass.newClass.ShowCompositorNew;

public class NextExerciseOverlay extends PlaylistOverlay {
	private static final String TAG = "DBG.NextExerciseOverlay";

	private final GroupClassVideosAdapterNew videosAdapter;
	private final RecyclerView video_list;

	public NextExerciseOverlay(ShowCompositorNew showCompositor,
							   GroupClassVideosAdapterNew videosAdapter,
							   RecyclerView list) {
		super(showCompositor);
		this.videosAdapter = videosAdapter;
		this.video_list = list;
	}

	@Override
	public void onShow(long dur, int... args) {

		int round = args[0];
		int set = args[1];

		// alphaIn returns early when the list is already fully visible, so repeated shows do not
		// restart the fade.
		alphaIn(video_list, 350);
		videosAdapter.showNextExercise(round, set);
	}

	@Override
	protected void onHide() {
		videosAdapter.hideContent();
	}

}
