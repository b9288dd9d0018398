package de.belvirel.ui.fragments;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.alsavio.ExoPlayerView;

import de.belvirel.R;

/**
 * Binds the video fragment's player. It is required in each of the three layouts the fragment may
 * inflate (plain, with messages, Tagesschau).
 */
public class ContentVideoViewFragmentExo_ViewBinding implements Unbinder {
	private ContentVideoViewFragmentExo target;

	public ContentVideoViewFragmentExo_ViewBinding(ContentVideoViewFragmentExo target, View source) {
		this.target = target;

		target.videoView = Utils.findRequiredViewAsType(source, R.id.videoView, "field 'videoView'", ExoPlayerView.class);
	}

	@Override
	public void unbind() {
		ContentVideoViewFragmentExo target = this.target;
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		target.videoView = null;
	}
}
