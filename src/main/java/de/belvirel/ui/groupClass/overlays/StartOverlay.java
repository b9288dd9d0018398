/*
 * Overlay that only inflates the start layout into the content frame; showing, fading and removal
 * all come from the base class.
 */
package de.belvirel.ui.groupClass.overlays;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import de.belvirel.R;
import de.belvirel.ui.groupClass.newClass.ShowCompositorNew;

public class StartOverlay extends PlaylistOverlay {

	public StartOverlay(ShowCompositorNew showCompositor, LayoutInflater layoutInflater, ViewGroup contentFrame) {
		super(showCompositor, layoutInflater, contentFrame, R.layout.activity_playlist_start);
	}

}
