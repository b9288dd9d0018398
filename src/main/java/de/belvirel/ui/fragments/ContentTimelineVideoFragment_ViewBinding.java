/*
 * Fills ten view fields of ContentTimelineVideoFragment by id from a source view and clears them
 * again on unbind. Unlike the timeline binding with the optional video, here the player is looked
 * up as required, along with a background image and a blur layer. unbind nulls the fields and its
 * own target reference, so it can run only once per binding.
 */
package de.belvirel.ui.fragments;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.alsavio.ExoPlayerView;

import de.belvirel.R;

import eightbitlab.com.blurview.BlurView;

/**
 * Binds the timeline video fragment's view fields. Every view is required, so the inflated layout
 * must contain all ten ids with these types.
 */
public class ContentTimelineVideoFragment_ViewBinding implements Unbinder {
	private ContentTimelineVideoFragment target;

	/**
	 * Lookups search source and its descendants, so source has to be the fragment's inflated view.
	 */
	public ContentTimelineVideoFragment_ViewBinding(ContentTimelineVideoFragment target, View source) {
		this.target = target;

		target.root = Utils.findRequiredViewAsType(source, R.id.root, "field 'root'", ViewGroup.class);
		// The view at R.id.video becomes the player field; a view of another type at that id makes
		// binding fail.
		target.videoView = Utils.findRequiredViewAsType(source, R.id.video, "field 'videoView'", ExoPlayerView.class);
		target.image_bg = Utils.findRequiredViewAsType(source, R.id.image_bg, "field 'image_bg'", ImageView.class);
		target.image_blur = Utils.findRequiredViewAsType(source, R.id.image_blur, "field 'image_blur'", BlurView.class);
		target.authorAvatar = Utils.findRequiredViewAsType(source, R.id.authorAvatar, "field 'authorAvatar'", ImageView.class);
		target.authorName = Utils.findRequiredViewAsType(source, R.id.authorName, "field 'authorName'", TextView.class);
		target.content_frame = Utils.findRequiredViewAsType(source, R.id.content_frame, "field 'content_frame'", ViewGroup.class);
		target.description = Utils.findRequiredViewAsType(source, R.id.description, "field 'description'", TextView.class);
		target.likes = Utils.findRequiredViewAsType(source, R.id.likes, "field 'likes'", TextView.class);
		target.comments = Utils.findRequiredViewAsType(source, R.id.comments, "field 'comments'", TextView.class);
	}

	@Override
	public void unbind() {
		ContentTimelineVideoFragment target = this.target;
		// Throws on a second call rather than clearing fields that are already null.
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		target.root = null;
		// Only the field is cleared; nothing here stops or releases the player.
		target.videoView = null;
		target.image_bg = null;
		target.image_blur = null;
		target.authorAvatar = null;
		target.authorName = null;
		target.content_frame = null;
		target.description = null;
		target.likes = null;
		target.comments = null;
	}
}
