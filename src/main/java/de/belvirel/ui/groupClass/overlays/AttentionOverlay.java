/*
 * Overlay with no view of its own that passes show and hide on to the videos adapter.
 */
package de.belvirel.ui.groupClass.overlays;

import de.belvirel.ui.groupClass.newClass.GroupClassVideosAdapterNew;
import de.belvirel.ui.groupClass.newClass.ShowCompositorNew;

public class AttentionOverlay extends PlaylistOverlay {
	private GroupClassVideosAdapterNew videosAdapter;

	public AttentionOverlay(ShowCompositorNew showCompositor, GroupClassVideosAdapterNew videosAdapter) {
		super(showCompositor);
		this.videosAdapter = videosAdapter;
	}

	@Override
	protected void onShow(long dur, int... args) {
		// The first argument goes to the adapter, so the task must supply at least one argument or
		// this line throws.
		videosAdapter.showAttention(args[0]);
	}

	@Override
	protected void onHide() {
		videosAdapter.hideContent();
	}

}
