/*
 * Connects CourseAnnounceFragment's seven view fields to the views with matching ids inside a
 * given view, and clears them again on unbind. The constructor fills each field through Butter
 * Knife's required lookup, and unbind nulls the same fields along with the target reference.
 */
package de.belvirel.ui.fragments;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.AppCompatTextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import de.belvirel.R;

public class CourseAnnounceFragment_ViewBinding implements Unbinder {
  private CourseAnnounceFragment target;

  @UiThread
  public CourseAnnounceFragment_ViewBinding(CourseAnnounceFragment target, View source) {
    this.target = target;

    // Each lookup throws when no view with that id is found or it has the wrong type, and the
    // quoted field name appears in the message.
    target.image = Utils.findRequiredViewAsType(source, R.id.image, "field 'image'", ImageView.class);
    target.title = Utils.findRequiredViewAsType(source, R.id.announce_title, "field 'title'", AppCompatTextView.class);
    target.descr = Utils.findRequiredViewAsType(source, R.id.announce_descr, "field 'descr'", AppCompatTextView.class);
    target.location = Utils.findRequiredViewAsType(source, R.id.announce_location, "field 'location'", AppCompatTextView.class);
    target.next_next = Utils.findRequiredViewAsType(source, R.id.announce_next_next, "field 'next_next'", AppCompatTextView.class);
    target.otherDaysTitle = Utils.findRequiredViewAsType(source, R.id.other_days_title, "field 'otherDaysTitle'", AppCompatTextView.class);
    target.otherDays = Utils.findRequiredViewAsType(source, R.id.announce_other_days, "field 'otherDays'", AppCompatTextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    CourseAnnounceFragment target = this.target;
    // A second unbind call fails here, because the first one already cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.image = null;
    target.title = null;
    target.descr = null;
    target.location = null;
    target.next_next = null;
    target.otherDaysTitle = null;
    target.otherDays = null;
  }
}
