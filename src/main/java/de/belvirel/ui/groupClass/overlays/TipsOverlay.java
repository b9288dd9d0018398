/*
 * Forwards a show to the videos adapter by calling showTips with args[0], and does nothing on
 * hide.
 */
package de.belvirel.ui.groupClass.overlays;

import de.belvirel.ui.groupClass.newClass.GroupClassVideosAdapterNew;
import de.belvirel.ui.groupClass.newClass.ShowCompositorNew;

public class TipsOverlay extends PlaylistOverlay {
	private final GroupClassVideosAdapterNew videosAdapter;

	public TipsOverlay(ShowCompositorNew showCompositor, GroupClassVideosAdapterNew videosAdapter) {
		super(showCompositor);
		this.videosAdapter = videosAdapter;
	}

	@Override
	public void onShow(long dur, int... args) {
		// Needs at least one argument, or the array access throws before showTips is reached.
		videosAdapter.showTips(args[0]);
	}

	@Override
	protected void onHide() {

	}
}
