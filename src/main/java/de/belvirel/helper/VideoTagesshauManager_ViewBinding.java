/*
 * Binds a VideoTagesshauManager's title and description fields to AppCompatTextView children of
 * the source view by id; the constructor throws if either view is missing or of another type.
 */
package de.belvirel.helper;

import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import de.belvirel.R;

public class VideoTagesshauManager_ViewBinding implements Unbinder {
  private VideoTagesshauManager target;

  public VideoTagesshauManager_ViewBinding(VideoTagesshauManager target, View source) {
    this.target = target;

    target.mTitle = Utils.findRequiredViewAsType(source, R.id.title, "field 'mTitle'", AppCompatTextView.class);
    target.mDescription = Utils.findRequiredViewAsType(source, R.id.description, "field 'mDescription'", AppCompatTextView.class);
  }

  @Override
  public void unbind() {
    VideoTagesshauManager target = this.target;
    // Unbinding twice throws, because the first call sets target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTitle = null;
    target.mDescription = null;
  }
}
