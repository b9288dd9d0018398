/*
 * Binds the views of ContentTimelineImageFragment with ButterKnife. The constructor looks up
 * eleven views under the given source view and writes them into the fragment's fields. unbind()
 * sets the same fields back to null, and it may be called only once per binding.
 */
package de.belvirel.ui.fragments;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import de.belvirel.R;

import eightbitlab.com.blurview.BlurView;

public class ContentTimelineImageFragment_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind(), which marks the binding as cleared for any later unbind() call.
   */
  private ContentTimelineImageFragment target;

  public ContentTimelineImageFragment_ViewBinding(ContentTimelineImageFragment target,
      View source) {
    this.target = target;

    // Each lookup throws IllegalStateException when the id is absent under source or the view has
    // a different type, so the layout must contain all eleven ids. The quoted string names the
    // field in that message.
    target.root = Utils.findRequiredViewAsType(source, R.id.root, "field 'root'", ViewGroup.class);
    target.image_foreground = Utils.findRequiredViewAsType(source, R.id.image_foreground, "field 'image_foreground'", ImageView.class);
    target.image_bg = Utils.findRequiredViewAsType(source, R.id.image_bg, "field 'image_bg'", ImageView.class);
    target.image_blur = Utils.findRequiredViewAsType(source, R.id.image_blur, "field 'image_blur'", BlurView.class);
    target.authorAvatar = Utils.findRequiredViewAsType(source, R.id.authorAvatar, "field 'authorAvatar'", ImageView.class);
    target.authorName = Utils.findRequiredViewAsType(source, R.id.authorName, "field 'authorName'", TextView.class);
    target.content_frame = Utils.findRequiredViewAsType(source, R.id.content_frame, "field 'content_frame'", ViewGroup.class);
    target.description = Utils.findRequiredViewAsType(source, R.id.description, "field 'description'", TextView.class);
    target.likes = Utils.findRequiredViewAsType(source, R.id.likes, "field 'likes'", TextView.class);
    target.comments = Utils.findRequiredViewAsType(source, R.id.comments, "field 'comments'", TextView.class);
    target.descriptionScroll = Utils.findRequiredViewAsType(source, R.id.description_scroll, "field 'descriptionScroll'", ScrollView.class);
  }

  @Override
  public void unbind() {
    ContentTimelineImageFragment target = this.target;
    // A second unbind() call lands here rather than silently clearing the fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The binder reference is dropped before the view fields are nulled, so the fragment no longer
    // reaches its views through this object.
    this.target = null;

    target.root = null;
    target.image_foreground = null;
    target.image_bg = null;
    target.image_blur = null;
    target.authorAvatar = null;
    target.authorName = null;
    target.content_frame = null;
    target.description = null;
    target.likes = null;
    target.comments = null;
    target.descriptionScroll = null;
  }
}
