/*
 * Fills the manager's view fields from an inflated layout and clears them again, in ButterKnife's
 * Unbinder form. The constructor looks up the five required views through
 * Utils.findRequiredViewAsType, which fails when a view is absent or has the wrong type. It finds
 * the two logos with a plain findViewById, so they can stay null. unbind sets all seven fields
 * back to null and works only once.
 */
package de.belvirel.helper;

import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.alsavio.ExoPlayerView;

import de.belvirel.R;

public class VideoWithMessagesManager_ViewBinding implements Unbinder {
  private VideoWithMessagesManager target;

  public VideoWithMessagesManager_ViewBinding(VideoWithMessagesManager target, View source) {
    this.target = target;

    target.mTitle = Utils.findRequiredViewAsType(source, R.id.title, "field 'mTitle'", AppCompatTextView.class);
    target.mDescription1 = Utils.findRequiredViewAsType(source, R.id.description_1, "field 'mDescription1'", AppCompatTextView.class);
    target.mDescription2 = Utils.findRequiredViewAsType(source, R.id.description_2, "field 'mDescription2'", AppCompatTextView.class);
    target.mMessagesFrame = Utils.findRequiredViewAsType(source, R.id.message_frame, "field 'mMessagesFrame'", ConstraintLayout.class);
    target.videoView = Utils.findRequiredViewAsType(source, R.id.videoView, "field 'videoView'", ExoPlayerView.class);
    target.top_logo1 = source.findViewById(R.id.top_logo1);
    target.top_logo2 = source.findViewById(R.id.top_logo2);
  }

  @Override
  public void unbind() {
    VideoWithMessagesManager target = this.target;
    // A second unbind throws, which is why release sets its Unbinder to null after the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTitle = null;
    target.mDescription1 = null;
    target.mDescription2 = null;
    target.mMessagesFrame = null;
    target.videoView = null;
    target.top_logo1 = null;
    target.top_logo2 = null;
  }
}
