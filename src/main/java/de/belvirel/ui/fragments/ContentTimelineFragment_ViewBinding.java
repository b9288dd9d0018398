/*
 * Assigns ten view fields of ContentTimelineFragment from a given source view and clears them on
 * unbind. The constructor looks up each id under source and casts it to the field's type. unbind
 * nulls the same ten fields and drops its target reference, so a later call throws instead of
 * repeating the work.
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

/**
 * Binds the timeline fragment's views. The video view is optional, since the image layout has
 * none; every other view is required in both layouts.
 */
public class ContentTimelineFragment_ViewBinding implements Unbinder {
  private ContentTimelineFragment target;

  public ContentTimelineFragment_ViewBinding(ContentTimelineFragment target, View source) {
    this.target = target;

    // Each required lookup fails with an exception naming the field when the id is missing under
    // source or has another type.
    target.description = Utils.findRequiredViewAsType(source, R.id.description, "field 'description'", TextView.class);
    target.likes = Utils.findRequiredViewAsType(source, R.id.likes, "field 'likes'", TextView.class);
    target.comments = Utils.findRequiredViewAsType(source, R.id.comments, "field 'comments'", TextView.class);
    target.shares = Utils.findRequiredViewAsType(source, R.id.shares, "field 'shares'", TextView.class);
    target.authorName = Utils.findRequiredViewAsType(source, R.id.authorName, "field 'authorName'", TextView.class);
    target.created = Utils.findRequiredViewAsType(source, R.id.created, "field 'created'", TextView.class);
    target.authorAvatar = Utils.findRequiredViewAsType(source, R.id.authorAvatar, "field 'authorAvatar'", ImageView.class);
    // The optional lookup leaves videoView null when the layout has no R.id.video, so code that
    // uses it has to check for null.
    target.videoView = Utils.findOptionalViewAsType(source, R.id.video, "field 'videoView'", ExoPlayerView.class);
    target.imageView = Utils.findRequiredViewAsType(source, R.id.image, "field 'imageView'", ImageView.class);
    target.content_frame = Utils.findRequiredViewAsType(source, R.id.content_frame, "field 'content_frame'", ViewGroup.class);
  }

  @Override
  public void unbind() {
    ContentTimelineFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target first makes any later unbind hit the check above.
    this.target = null;

    target.description = null;
    target.likes = null;
    target.comments = null;
    target.shares = null;
    target.authorName = null;
    target.created = null;
    target.authorAvatar = null;
    // Nulled like the rest, whether or not it was found.
    target.videoView = null;
    target.imageView = null;
    target.content_frame = null;
  }
}
